/*
 * Shows one audio playlist as a list with a player bar, and drives a bound AudioService by sending
 * it play, pause, stop, next and previous intents while listening for its local state, position,
 * title and error broadcasts. The playlist comes either straight from string-array resources or,
 * when those resources are expandable, from Audio39404_PlaylistManager. That manager loads,
 * expands and saves the playlist in the background and answers with broadcasts that replace the
 * playlist and hand it to the service. Service binding and all three receivers are set up in
 * onStart and torn down in onStop, so service broadcasts reach the UI only while the activity is
 * started. Context-menu actions route tracks to ringtone, notification or alarm sounds through a
 * write-settings and storage permission chain kept in two pending fields. Track info is fetched
 * through managed dialog 3 and shown in dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu callback, so one instance handles every input the list and the bar produce.
 */
public class Audio39404 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
	{

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Default Helper

	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper sDefaultHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled()
		{
		return sDefaultHelper.isEnabled(this, "none");
		}

	@Override
	public final String[] getActivityClasses()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Activity Layout / Lifecycle

	@Override
	protected final String getActivityTitle()
		{
		return getString(R.string.Audio39404_activity_title);
		}

	@Override
	protected final String getActivityType()
		{
		return "Audio";
		}

	@Override
	protected final void setContentLayout()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistAdapter
	 * can scroll back to it through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Order matters here. The music-control stub is inflated before the buttons are looked up,
		// and the RecyclerView and its layout manager exist before any playlist is attached. Saved
		// state is restored before the playlist branch, which reads showingTrackInfo and
		// pendingTrackInfo to choose the load age.
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart registers the three receivers with
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39404_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of being given a new one.
			stub.setInflatedId(-1);
			View included = stub.inflate();
			if (included == null)
				{
				stub.setVisibility(View.GONE);
				}
			}

		// The button may already have been found by setPlayButtonsVisible; the lookup runs only
		// while the field is null, the same lazy pattern used for the other player views.
		if (playButton == null)
			{
			playButton = (ImageButton) findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}
		if (pauseButton == null)
			{
			pauseButton = (ImageButton) findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}
		// Previous, next, shuffle and repeat are not kept in fields; they are looked up here only
		// to attach this activity as their listener, and onClick tells them apart by view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			{
			button.setOnClickListener(this);
			}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			{
			button.setOnClickListener(this);
			}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			button.setOnClickListener(this);
			}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
		// so the notifyDataSetChanged calls elsewhere do not relayout its parent.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info lookup was still running at save time; together with
		// showingTrackInfo it decides which maximum age the playlist load uses.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				{
				pendingTrackInfo = true;
				}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");
			// Only a saved title is pushed back into the bar; a null statusText leaves the
			// layout's text until updatePlayerUi runs in onStart.
			if (statusText != null)
				{
				setTrackTitle(statusText);
				}
			}

		Intent intent = getIntent();
		// The launch extras are read only on the first creation; after a recreation the bundle is
		// non-null, so a rotation does not replay the autoplay request. -1 means no track was
		// requested.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		// Reset on every creation; refreshPlaylistAdapter and onServiceConnected read it and clear
		// it once both the service and the playlist are present.
		startPlayWhenReady = false;
		// Three paths. While the manager is already loading or expanding, no new request is sent
		// and the pending result arrives through PlaylistManagerReceiver. An expandable playlist
		// is requested from the manager, and any other playlist is built synchronously from the
		// resource arrays.
		if (Audio39404_PlaylistManager.isLoadingOrExpanding(this))
			{
			// On a recreation playlistExpandable and needRefresh were restored from the bundle, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39404_track_types, R.array.Audio39404_track_files);
				needRefresh = playlistExpandable;
				}
			if (Audio39404_PlaylistManager.isExpanding(this))
				{
				// If the options menu does not exist yet, this only sets startProgressWhenReady,
				// and onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
				}
			}
		else
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39404_track_types, R.array.Audio39404_track_files);
			if (playlistExpandable)
				{
				// The age is a millisecond count passed to loadPlaylist as MAX_AGE_MILLISECS: 24 *
				// 60 * 60 * 1000 is 86,400,000, one day. It stays 0 while track info is showing or
				// being fetched.
				long loadAfterDays = 0;
				// needRefresh keeps the refresh item in the options menu; it is set only for
				// expandable playlists.
				needRefresh = true;
				if (showingTrackInfo == false && pendingTrackInfo == false)
					{
					loadAfterDays = 24 * 60 * 60 * 1000;
					}
				loadPlaylist(loadAfterDays);
				}
			else
				{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path string matches the one expandPlaylist gives its builder.
				builder.path = "Audio39404/playlist_341947_214224_39404";
				// addTracks returns a builder, and the returned one is the builder that gets
				// configured and built below.
				builder = builder.addTracks(this, R.array.Audio39404_track_files, R.array.Audio39404_track_titles, R.array.Audio39404_track_descriptions, R.array.Audio39404_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so the user's choice
				// survives restarts of the activity.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				// Attaches the adapter now; if the service is already bound this also starts a
				// pending AutoPlayTrack.
				refreshPlaylistAdapter();
				}
			}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			{
			rotation = display.getRotation(); // Screen orientation
			}

		// -1 is the sentinel that makes applyThemeColors(int) take its colors from the toolbar
		// theme.
		applyThemeColors(-1);
		}

	/**
	 * c == -1 means the primary color is derived from the toolbar theme; if that attribute
	 * resolves to 0, primaryColor keeps its previous value, at first its field default. Because -1
	 * is also the int value of opaque white (0xFFFFFFFF), an explicit white argument counts as the
	 * sentinel too. The secondary color falls back to the primary unless the theme derives one
	 * from it.
	 */
	private void applyThemeColors(int c)
		{
		if (c == -1)
			{
			// Take the colors from the toolbar theme
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
				}
			}
		else
			{
			primaryColor = c;
			}

		secondaryColor = primaryColor; // Default
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
			}

		// Play, pause, previous, next and the three text views take the primary color. Shuffle and
		// repeat take the secondary one, and updateShuffleIcon and updateRepeatIcon switch them to
		// primary when their mode is active.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			{
			tv.setTextColor(primaryColor);
			}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			{
			tv.setTextColor(primaryColor);
			}
		ImageView iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			{
			tv.setTextColor(primaryColor);
			}
		}

	/**
	 * Receives a bar color c and a tint t; c == -1 leaves the bar background untouched, while t
	 * goes through the same -1 sentinel rule as the private overload.
	 */
	@Override
	protected final void applyThemeColors(int c, int t)
		{
		if (c != -1)
			{
			barColor = c;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				{
				ll.setBackgroundColor(barColor);
				}
			}

		applyThemeColors(t);
		}

	private static String getEventName()
		{
		// Lower-casing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		// The player type is read again from the preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so that a second start without a stop, or a bind already
		// requested by playTrack, does not bind again; onStop clears both.
		if (serviceBound == false && bindRequested == false)
			{
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; audioService is set only
			// later in playerConnection.onServiceConnected, so on a first bind it is still null
			// right after this call.
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}

		// Each receiver field is null exactly when that receiver is not registered, because onStop
		// unregisters and nulls it; this keeps registration to once per start.
		if (audioReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				{
				broadcastManager.registerReceiver(audioReceiver, filter);
				}
			}
		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
				}
			}
		if (playlistReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				{
				broadcastManager.registerReceiver(playlistReceiver, filter);
				}
			}

		// If audioService is still null, as on the first start, this shows the disabled "no track"
		// state until onServiceConnected refreshes the bar.
		updatePlayerUi();
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();

		// Only expandable playlists are revisited after a restart. EXPANDED re-expands from the
		// resources, SAVED reloads the saved file with a one-day age, and any other status leaves
		// the list as it is.
		if (playlistExpandable)
			{
			AdManager.refresh();

			PlaylistStatus loadStatus = Audio39404_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (loadStatus == PlaylistStatus.SAVED)
				{
				loadPlaylist(24 * 60 * 60 * 1000);
				}
			}

		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// The scroll position and player state are written on every pause, so they are current
		// before the activity can be stopped or killed.
		savePlaybackState();

		retainingConfig = false;
		}

	@Override
	public final void refreshAds()
		{
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two jobs for the
		// same file are not started at once.
		if (playlistExpandable)
			{
			if (Audio39404_PlaylistManager.isSavingOrExpanding(this) == false)
				{
				savePlaylist();
				}
			}

		// Cancelling makes the task's loop stop at its next isCancelled check, and onPostExecute
		// is not called for a cancelled AsyncTask, so it cannot redraw the list after the stop.
		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		if (serviceBound == true)
			{
			// Only unbind: playback keeps running in the background
			this.unbindService(playerConnection);
			serviceBound = false;
			// bindRequested is cleared together with serviceBound so the next onStart binds again.
			bindRequested = false;
			}
		// The three receivers are unregistered and nulled so onStart can register fresh ones;
		// while stopped, no service or playlist broadcast reaches the UI.
		if (audioReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}
		if (ringtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		if (playlistReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}
		// Clearing the cached views makes setTrackTitle and updatePlayerUi look them up again
		// after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears startProgressWhenReady.
		stopRefreshAnimation();
		}

	@Override
	protected void onDestroy()
		{
		// A running track-info lookup is cancelled and pendingItem dropped; onSaveInstanceState
		// runs before this on a recreation, so the bundle already holds the item.
		if (pendingInfoTask != null)
			{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
			}
		pendingItem = null;

		audioService = null;
		// Stops the blink timer so its runnable no longer toggles currentTimeView.
		blinker.stop();

		super.onDestroy();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		// retainingConfig stays true from this call until the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// The item is written only while a lookup is pending; its presence in the bundle is what
		// sets pendingTrackInfo in onCreate.
		if (pendingItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
			{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
				{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Asks Audio39404_PlaylistManager to rebuild the playlist from the resource arrays. The
	 * builder gets no tracks here; it carries only the path, load mode and persisted shuffle and
	 * repeat modes. It is published through setCurrentPlaylist before the EXPAND intent starts.
	 * The answer, PLAYLIST_EXPANDED or an ERROR broadcast, is handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39404_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39404/playlist_341947_214224_39404";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39404_PlaylistManager.setCurrentPlaylist(builder.build());

		// Pass it to the loader/expander
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39404_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39404_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39404_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39404_track_types);

		// The file name is the same one loadPlaylist, savePlaylist and the autoplay load intent
		// use, so all of these requests refer to one saved playlist.
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39404_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation stops again on the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or in
		// onStop.
		startRefreshAnimation();
		}

	/**
	 * Attaches or updates the adapter, scrolls back to the saved row, then starts a pending
	 * autoplay if the service is already bound.
	 */
	private void refreshPlaylistAdapter()
		{
		if (recyclerView == null)
			{
			return;
			}

		// The adapter is created only once; later playlists are swapped into it with setPlaylist
		// instead of replacing it.
		if (recyclerView.getAdapter() == null)
			{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39404));
			}
		else
			{
			PlaylistAdapter removeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (removeAdapter != null)
				{
				removeAdapter.setPlaylist(this.playlist);
				}
			}

		// getPreferences is private to this activity, unlike getPrefs; "listIndex" is written by
		// savePlaybackState and defaults to 0.
		SharedPreferences aPrefs = getPreferences(Context.MODE_PRIVATE);
		if (aPrefs != null)
			{
			int position = aPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(position);
				}
			}

		if (playlist != null && audioService != null)
			{
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist, so a track playing or paused on this same list is not interrupted.
			// Example: AutoPlayTrack 3 while the service is paused on this playlist skips
			// playback, yet autoPlayTrack still becomes -1, so the request is used up either way.
			if (autoPlayTrack >= 0)
				{
				boolean loadedCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0 && (audioService.isStopped() || (audioService.isPaused() && loadedCurrent == false)))
					{
					playTrack(autoPlayTrack);
					}

				autoPlayTrack = -1;
				}
			else if (startPlayWhenReady)
				{
				boolean loadedCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (startPlayWhenReady && (audioService.isStopped() || (audioService.isPaused() && loadedCurrent == false)))
					{
					playTrack(0);
					}
				}

			// Cleared whenever both the playlist and the service exist, whether or not track 0
			// started.
			startPlayWhenReady = false;
			}
		}

	@Override
	public final void onItemClick(int position)
		{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			{
			return;
			}

		playTrack(position);
		getEventName();
		getString(R.string.Audio39404_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39404");
		}

	/**
	 * Selects index in the activity's playlist, then takes the item at that index from the
	 * adapter; nothing is sent unless that item exists and audioService is set. The service gets
	 * the whole playlist, a cleared retry count and autoplay off before the play intent carries
	 * TRACK_INDEX. recyclerView is dereferenced without a check, so this requires onCreate to have
	 * run.
	 */
	private void playTrack(int index)
		{
		if (playlist != null)
			{
			playlist.setCurrentIndex(index);
			}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			{
			item = (AudioItem) adapter.getItem(index);
			}

		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleView lets updatePlayerUi replace the title, since it rewrites the
				// title whenever titleView is null.
				titleView = null;

				// audioService can be non-null while serviceBound is false, after
				// onServiceDisconnected, which clears only the flag. The same play intent then
				// binds again and onServiceConnected refreshes the UI.
				if (serviceBound == false)
					{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					{
					updatePlayerUi();
					}
				}
			}
		}

	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private file from getPreferences that holds the scroll position and player state.
	 */
	private SharedPreferences getPrefs()
		{
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
		}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and persists the
	 * name under REPEAT_MODE. commit writes synchronously, so the next getRepeatMode call sees the
	 * new value. A toast appears only for a non-empty message: the menu passes null, the repeat
	 * button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatMode);
			}
		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * The local list is reshuffled whenever SHUFFLE is chosen. The service's list is shuffled as
	 * well only if its order differs from the local one, so a service list already in the same
	 * order is left as it is. Choosing SEQUENTIAL only changes the mode fields; no reordering
	 * happens here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}
		Playlist serviceList = null;
		if (audioService != null)
			{
			serviceList = audioService.getPlaylist();
			}
		if (serviceList != null)
			{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				if (playlist == null || (playlist != null && !serviceList.hasSameOrder(playlist)))
					{
					serviceList.shuffle();
					}
				}
			}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * The stored name is parsed with valueOf, which returns a constant or throws
	 * IllegalArgumentException for an unknown name, never null. The fallback chain below therefore
	 * runs only when getPrefs returns null, trying the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			}
		if (repeatMode == null)
			{
			if (playlist != null)
				{
				repeatMode = playlist.repeatMode;
				}
			else if (audioService != null)
				{
				repeatMode = audioService.getRepeatMode();
				}
			else
				{
				repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		return repeatMode;
		}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default and
	 * final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			}
		if (shuffleMode == null)
			{
			if (playlist != null)
				{
				shuffleMode = playlist.shuffleMode;
				}
			else if (audioService != null)
				{
				shuffleMode = audioService.getShuffleMode();
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		return shuffleMode;
		}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible and the layout manager
	 * reports -1. The playlist's player state and current index go into the same activity-private
	 * preferences.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savePosition == -1)
				{
				savePosition = 0;
				}

			SharedPreferences aPrefs = getPreferences(Context.MODE_PRIVATE);
			if (aPrefs != null)
				{
				SharedPreferences.Editor aEditor = aPrefs.edit();
				if (aEditor != null)
					{
					aEditor.putInt("listIndex", savePosition);
					if (playlist != null)
						{
						aEditor.putString("playerState", playlist.playerState.name());
						aEditor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					aEditor.commit();
					}
				}
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareMenuEnabled the share item is shown as an action with its icon; otherwise it
		// is removed from the inflated menu.
		if (shareMenuEnabled)
			{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh item stays only when needRefresh is set; keeping its reference lets
		// startRefreshAnimation act at once instead of deferring through startProgressWhenReady.
		if (needRefresh)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				{
				startRefreshAnimation(); // Note: This will set startProgressWhenReady=false.
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.createOptionsMenu(inflater, menu);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Runs each time the menu is shown, so the checked radio items always follow the persisted
		// modes.
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null)
			{
			SubMenu modeSubMenu = modeMenu.getSubMenu();
			if (modeSubMenu != null)
				{
				int curItem = R.id.shuffle_mode_off;
				Playlist.ShuffleMode curMode = getShuffleMode();
				if (curMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
					curItem = R.id.shuffle_mode_off;
					}
				else
					{
					curItem = R.id.shuffle_mode_on;
					}
				MenuItem item = modeSubMenu.findItem(curItem);
				if (item != null)
					{
					item.setChecked(true); // This just checks the radio marker: "On"/"Off"
					}
				}
			}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
			{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
				{
				int curItem = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other value keep the repeat_mode_off default.
				switch (repeatMode)
					{
					case ONE_TRACK:
						curItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						curItem = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
				MenuItem item = repeatSubMenu.findItem(curItem);
				if (item != null)
					{
					item.setChecked(true); // This just checks the radio marker: "Off"/"One"/"All"
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Cases that set result to true skip the call to super. The two shuffle cases leave it
		// false, so super.onOptionsItemSelected also runs for them, and the repeat cases count as
		// handled only when a playlist exists.
		boolean result = false;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				// Scrolls to the service's current index only when the service holds this
				// playlist; a -1 index or another playlist shows the no_current_track toast.
				if (isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1)
					{
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
					}
				else
					{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				result = true;
				break;
			case R.id.refresh:
				{
				result = true;
				// The scroll position is saved before the expand request replaces the adapter's
				// playlist, so refreshPlaylistAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio39404_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39404");
				Analytics.logDetail("Audio", "Refresh", null);
				}
				break;
			case R.id.share:
				{
				result = true;

				// The share text is built in this order. First comes the service's now-playing
				// text unless it equals the no_track string, followed after a space by the track
				// URI when shareable. Failing that, getNowPlayingText of the playlist's current
				// item is used, and only if still empty the label for selectedIndex. Example:
				// title "Psalm 23" with a shareable URI gives the listening_to text for "Psalm
				// 23", a space and the URI.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
					{
					String curTitle = audioService.getNowPlayingText();
					if (curTitle != null && curTitle.length() > 0 && curTitle.equals(getString(R.string.no_track)) == false)
						{
						nowPlayingText = getString(R.string.listening_to, curTitle);
						}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
						{
						if (item2.hasShareableUri())
							{
							if (nowPlayingText.length() > 0)
								{
								nowPlayingText += " ";
								}
							nowPlayingText += item2.uri;
							}
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
				if (nowPlayingText.length() == 0)
					{
					nowPlayingText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
					}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
				break;
			case R.id.stop:
				// Counts as handled even when no service is bound and nothing is sent.
				result = true;
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				break;
			}

		return result || super.onOptionsItemSelected(item);
		}

	/**
	 * True whenever the bound service holds the same playlist as this activity, whatever its
	 * playback state, so paused and stopped playback count too. Service-driven UI updates and the
	 * prev and next buttons use it to choose between acting through the service and acting on the
	 * local list.
	 */
	private boolean isCurrentPlaylistPlaying()
		{
		boolean playing = false;

		if (audioService != null && playlist != null)
			{
			Playlist playlistLoaded = audioService.getPlaylist();
			if (playlist.isSamePlaylist(playlistLoaded))
				{
				playing = true;
				}
			}

		return playing;
		}

	/**
	 * The context menu encodes the action in the group id and the track index in the item id;
	 * onContextItemSelected decodes both. The track-info entry (group 6) is added only when the
	 * item exists, and the ringtone entry (group 1) only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
		{
		if (playlist != null)
			{
			if (playlist.isValidIndex(index))
				{
				AudioItem item = playlist.getItem(index);
				if (item != null)
					{
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
					}
				else
					{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
					}
				if (ringtoneEnabled && hasTelephony())
					{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				if (notificationEnabled)
					{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
					}
				if (alarmEnabled)
					{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
					}
				if (shareEnabled)
					{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
					}
				}
			}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		boolean processed = false;
		// The item id carries the track index set by onCreateItemContextMenu; -1 sends the item
		// straight to super.
		int index = item.getItemId();
		if (index != -1)
			{
			int groupId = item.getGroupId();
			switch (groupId)
				{
				// Groups 1 to 3 need the write-settings permission first. Without it,
				// requestWriteSettings sends the user to the system screen and onActivityResult
				// resumes with the stored type and index. processed is set even when the feature
				// is off, so super never sees these groups.
				case 1:
					if (ringtoneEnabled)
						{
						if (canWriteSettings())
							{
							requestStorageAndSet(1, index);
							}
						else
							{
							requestWriteSettings(1, index);
							}
						}
					processed = true;
					break;
				case 2:
					if (notificationEnabled)
						{
						if (canWriteSettings())
							{
							requestStorageAndSet(2, index);
							}
						else
							{
							requestWriteSettings(2, index);
							}
						}
					processed = true;
					break;
				case 3:
					if (alarmEnabled)
						{
						if (canWriteSettings())
							{
							requestStorageAndSet(3, index);
							}
						else
							{
							requestWriteSettings(3, index);
							}
						}
					processed = true;
					break;
				case 4:
					if (shareEnabled)
						{
						// The share text for the chosen item comes from getNowPlayingText, with
						// the selectedIndex label as the fallback for an empty result; a missing
						// item or playlist shows a toast and starts no share.
						Intent shareIntent = null;
						if (playlist != null)
							{
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null)
								{
								String nowPlayingText = getNowPlayingText(item2);
								if (nowPlayingText.length() == 0)
									{
									nowPlayingText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, selectedIndex));
									}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								}
							else
								{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						if (shareIntent != null)
							{
							startActivity(shareIntent);
							}
						}
					processed = true;
					break;
				case 6:
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							item2.type.isLiveStream();
							// pendingItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the lookup.
							pendingItem = item2;
							showDialog(3);
							}
						}
					processed = true;
					break;
				case 11:
					{
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							if (item2.isDownloadable())
								{
								if (item2.type.isLiveStream() == false)
									{
									int requestCode = IdGenerator.next();
									Playlist curList = playlist;
									String title = item2.title;

									// The play intent carries the track index, player type 0, the
									// playlist id, the manager's action prefix and the title when
									// it is non-empty. It also carries a PendingIntent that starts
									// the manager's LOAD of the saved playlist file.
									Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

									if (curList != null)
										{
										playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", curList.id);
										}
									playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39404_PlaylistManager.getActionPrefix());

									if (title != null && title.isEmpty() == false)
										{
										playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
										}

									Intent loadIntent = Audio39404_PlaylistManager.createLoadIntent(this, "Audio39404_playlist.json");
									PendingIntent plIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
									playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", plIntent);

									// Both request codes come from IdGenerator. The system treats
									// PendingIntents with an equal request code and an intent
									// equal apart from extras as one, keeping the first extras
									// when flags are 0, so each download gets its own.
									PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (autoPlayIntent != null)
										{
										// With the cache service bound the download is requested
										// directly; otherwise a DOWNLOAD intent with AUTOPLAY true
										// and the same PendingIntent starts it.
										if (audioCacheService != null)
											{
											audioCacheService.downloadFile(item2.uri, false, true, autoPlayIntent);
											}
										else
											{
											Intent intentCache = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
											intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
											intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(intentCache);
											}

										getEventName();
										getString(R.string.Audio39404_activity_title);
										Analytics.logEvent("Audio", "Play", "Audio39404");
										}
									else
										{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					processed = true;
					}
					break;
				case 12:
					{
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							if (item2.isDownloadable())
								{
								if (item2.type.isLiveStream() == false)
									{
									// Same direct-or-intent choice as the autoplay download, with
									// AUTOPLAY false and no play intent.
									if (audioCacheService != null)
										{
										audioCacheService.downloadFile(item2.uri);
										}
									else
										{
										Intent intentCache = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
										intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
										startService(intentCache);
										}
									}
								}
							}
						}
					processed = true;
					}
					break;
				case 13:
					{
					// Cancelling needs the bound cache service; without it nothing is sent, unlike
					// download and delete, which fall back to an intent.
					if (playlist != null && audioCacheService != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							audioCacheService.cancelDownload(item2.uri);
							}
						}
					processed = true;
					}
					break;
				case 14:
					{
					// Groups 14 and 15 both play the chosen track through playTrack and log the
					// same event.
					playTrack(index);
					getEventName();
					getString(R.string.Audio39404_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39404");
					}
					processed = true;
					break;
				case 15:
					{
					playTrack(index);
					getEventName();
					getString(R.string.Audio39404_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39404");
					}
					processed = true;
					break;
				case 16:
					{
					// Pause (16) and stop (17) act only when the service holds this playlist and
					// the chosen index is its current track; other rows are ignored.
					if (audioService != null && playlist != null)
						{
						Playlist curList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(curList))
							{
							if (playlist.isCurrentIndex(index)) // Is this what is playing right now?
								{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								}
							}
						}
					processed = true;
					}
					break;
				case 17:
					{
					if (audioService != null && playlist != null)
						{
						Playlist curList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(curList))
							{
							if (playlist.isCurrentIndex(index)) // Is this what is playing right now?
								{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								}
							}
						}
					processed = true;
					}
					break;
				case 18:
					{
					// For the track now playing, the service seeks to 0 and the cache progress is
					// zeroed. For any other track only the cache progress is zeroed, which needs
					// the cache service, and the list redraws only if something changed.
					boolean changed = false;
					if (audioService != null && playlist != null)
						{
						Playlist curList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(curList))
							{
							if (playlist.isCurrentIndex(index)) // Is this what is playing right now?
								{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (audioCacheService != null)
									{
									audioCacheService.setProgress(playlist.getUri(index), 0);
									}

								changed = true;
								}
							else if (audioCacheService != null)
								{
								audioCacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
								}
							}
						else if (audioCacheService != null)
							{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
							}
						if (changed == true)
							{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}
					processed = true;
					}
					break;
				case 19:
					{
					// Deletion goes to the bound cache service directly, or through a DELETE
					// intent when it is not bound.
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.deleteFile(item2.uri);
								}
							else
								{
								Intent intentCache = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intentCache.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", item2.uri);
								startService(intentCache);
								}
							}
						}
					processed = true;
					}
					break;
				}
			}

		// Unmatched groups, or an item id of -1, go to the base class.
		if (processed == false)
			{
			return super.onContextItemSelected(item);
			}

		return true;
		}

	/**
	 * The pending type (1 ringtone, 2 notification, 3 alarm) and track index survive the
	 * explanation dialog, the system settings screen and the runtime permission request; -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Second step of the chain. The type doubles as the runtime-permission request code, so
	 * onRequestPermissionsResult switches on 1, 2 or 3. With storage already granted the sound is
	 * set at once and the pending pair cleared; otherwise the pair stays until the request
	 * resolves.
	 */
	private void requestStorageAndSet(int type, final int index)
		{
		pendingPermissionType = type;
		pendingPermissionArg = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// When the system asks for a rationale, the request is made only after the user
			// accepts the explanation dialog; declining or cancelling clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field at click time,
										// where it still holds the type stored above.
										ActivityCompat.requestPermissions(Audio39404.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
									}
								}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
								{
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								}
						});
				}
			else
				{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				}
			}
		else
			{
			// 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
			// onRequestPermissionsResult repeats the same mapping.
			switch (type)
				{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
			}
		}

	/**
	 * One listener receives both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
		}

	/**
	 * Results can be empty when the request is interrupted, so the length is checked before
	 * reading the first entry. The pending pair is cleared after every result, including request
	 * codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int req, String[] permissions, int[] results)
		{
		switch (req)
			{
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
					}
				break;
			default:
				super.onRequestPermissionsResult(req, permissions, results);
				break;
			}

		pendingPermissionType = -1;
		pendingPermissionArg = -1;
		}

	/**
	 * First step of the chain when the app may not modify system settings. The positive button
	 * opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettings(int type, final int index)
		{
		pendingPermissionType = type;
		pendingPermissionArg = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
							}
						}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
						}
				});
		}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need checking.
	 */
	private boolean canWriteSettings()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			return Settings.System.canWrite(this);
			}
		return true;
		}

	/**
	 * showingTrackInfo and the trackInfo strings hold the content of dialog 2; they are saved and
	 * restored so the dialog can be refilled after a recreation.
	 */
	boolean showingTrackInfo;
	int selectedIndex = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while dialog 3 is fetching; cleared by showTrackInfo, the asset error path, cancelling
	 * dialog 3 or onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * volatile, so a read always sees the latest write to this field from any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True only for a non-null value that differs from lastBadHtml. Example: with lastBadHtml "a",
	 * "b" gives true while "a" and null give false.
	 */
	private boolean isNewBadHtml(String html)
		{
		return (html != null && html.equals(lastBadHtml) == false);
		}

	/**
	 * Clears the pending lookup state at once, then does the UI work through handler. handler was
	 * created with the activity, so the work runs on the main thread. There the progress dialog 3
	 * is removed, the dialog 2 texts are rebuilt from the item and the metadata, and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
		{
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null)
			{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
					{
					removeDialog(3);

					// The metadata is compared by reference with StreamMetadata.empty(), so only
					// that exact object counts as missing. With data, the title becomes the item
					// title, a blank line and the song title, e.g. "Genesis 1", "", "Intro" on
					// three lines. The status block lists online (any non-zero status) or offline,
					// then listeners, peak, maximum and bitrate.
					if (info != null && info != StreamMetadata.empty())
						{
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
							}
						else
							{
							trackInfoTitle = item.title;
							}
						trackInfoShoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						}
					// Artist, album and year are cleared so onPrepareDialog hides those rows, and
					// the scroll offset is reset for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewBadHtml(item.uri))
						{
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
						}
					else
						{
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
			});
			}
		}

	/**
	 * These are managed dialogs: each id is built once here and refilled by onPrepareDialog on
	 * every show. removeDialog(3) discards the progress dialog so the next showDialog(3) builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog = null;
		switch (id)
			{
			case 2:
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
								{
								// Closing by OK or cancel clears showingTrackInfo, so a later save
								// does not bring the dialog back.
								showingTrackInfo = false;
								}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
								{
								showingTrackInfo = false;
								}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						// Cancel acts only while a task is running; it drops the task and the item
						// and removes the dialog so the next request builds it anew.
						if (pendingInfoTask != null)
							{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							removeDialog(3);
							}
						}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
		}

	/**
	 * Dialog 2 is filled from the stored strings, and each section's heading and divider are
	 * hidden when its string is empty. Preparing dialog 3 is what starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		TextView tv = null;
		switch (id)
			{
			case 2:
				// Nothing is filled unless the info is meant to show and the view exists.
				if (showingTrackInfo == false || trackInfoView == null)
					{
					return;
					}
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
						tv.setText(trackInfoTitle);
						}
					else
						{
						tv.setText(getString(R.string.track_has_no_title));
						}
					}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (tv != null)
						{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (tv != null)
						{
						tv.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (tv != null)
						{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (tv != null)
						{
						tv.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (tv != null)
						{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (tv != null)
						{
						tv.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (tv != null)
						{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (tv != null)
						{
						tv.setVisibility(View.GONE);
						}
					}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (tv != null)
						{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The saved offset is applied through post so it runs after this prepare
						// pass, once the new text is in place.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
									{
									scrollView.scrollTo(0, trackInfoScrollY);
									}
							});
							}
						}
					}
				else
					{
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (tv != null)
						{
						tv.setVisibility(View.GONE);
						}
					}
				break;
			case 3:
				{
				final AudioItem item = pendingItem;
				if (item != null)
					{
					// A live stream is queried with MediaLoader only when its URI differs from
					// lastBadHtml; a URI equal to it gets empty metadata at once, so the dialog
					// shows the title alone.
					if (item.type.isLiveStream())
						{
						if (isNewBadHtml(item.uri))
							{
							pendingItem = item;
							MediaLoader streamTask = new MediaLoader(new Audio39404ResultListener(this, item));
							pendingInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							return;
							}
						showTrackInfo(item, StreamMetadata.empty());
						return;
						}

					pendingItem = item;
					MetadataCallback listener = new Audio39404MetadataCallback(this, item);
					// Assets are opened relative to the playlist folder: folder "audio" and URI
					// "a.mp3" give "audio/a.mp3", and a null or empty folder leaves "a.mp3".
					// openFd throws IOException when the file cannot be opened; that path clears
					// the pending state and posts the error runnable.
					if (item.isAsset())
						{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						pendingInfoTask = assetTask;
						try
							{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
							}
						catch (IOException e)
							{
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null)
								{
								handler.post(new Audio39404ErrorRunnable(this, item));
								}
							return;
							}
						}
					// Items that are neither live streams nor assets are read by
					// RemoteMetadataTask from their URI.
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
					pendingInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
					return;
					}

				// Reached only when pendingItem is null; the user gets a toast and an analytics
				// detail is logged.
				if (handler != null)
					{
					handler.post(new Audio39404ToastRunnable(this));
					}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// The result code is not read; the permission is checked again. When granted and both
		// pending values are set, the chain continues to the storage step, and a refusal clears
		// the pending pair.
		if (requestCode == 50)
			{
			if (canWriteSettings())
				{
				if (pendingPermissionType != -1 && pendingPermissionArg != -1)
					{
					requestStorageAndSet(pendingPermissionType, pendingPermissionArg);
					}
				}
			else
				{
				pendingPermissionType = -1;
				pendingPermissionArg = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise PHONE_TYPE_NONE, as on a
	 * device without a phone radio, means no telephony.
	 */
	private boolean hasTelephony()
		{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			}
		return result;
		}

	/**
	 * Hands the track at index to SetRingtoneService together with the playlist folder and a
	 * RingtoneManager type. Each failure gets its own toast: unmounted external storage, no
	 * playlist, an invalid index or missing item, a live stream, or a ringtone on a device without
	 * telephony. Notification and alarm sounds do not need telephony.
	 */
	private void setAsSound(int index, int type)
		{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			AudioItem item = null;
			if (playlist != null)
				{
				if (playlist.isValidIndex(index))
					{
					item = playlist.getItem(index);
					}
				if (item != null)
					{
					if (item.type.isLiveStream() == false)
						{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
							{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							}
						else
							{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
		{
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

	/**
	 * Builds "title (artist, album, year)" from the details that are present, then appends the URI
	 * after a space when it is shareable. Example: title "Psalm 23", artist "A", no album and year
	 * "2001" give "Psalm 23 (A, 2001)"; with no details it is just "Psalm 23". Without a title the
	 * URI alone is used, and the result is always wrapped in the listening_to string, even for a
	 * null item.
	 */
	private String getNowPlayingText(AudioItem item)
		{
		String text = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					{
					// Title followed by the known details in parentheses
					String details = title + " (";
					if (hasArtist)
						{
						details = details + artist;
						if (hasAlbum)
							{
							details = details + ", " + album;
							}
						if (hasYear)
							{
							details = details + ", " + year;
							}
						}
					else if (hasAlbum)
						{
						details = details + album;
						if (hasYear)
							{
							details = details + ", " + year;
							}
						}
					else if (hasYear)
						{
						details = details + year;
						}
					title = details + ")";
					}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
				}
			else
				{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					{
					text = item.uri;
					}
				}
			}
		return getString(R.string.listening_to, text);
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
				{

				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action))
				{

				}
			}
		}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
	 * with the persisted modes, sync it into the service and refresh the list and icons. LOADED
	 * also saves it and refreshes the player bar, while EXPANDED stops the refresh animation.
	 * NOT_LOADED falls back to expanding from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Decided before playlist is replaced: the service gets the new list again below
				// only if it had no playlist or held the previous local one.
				boolean updatePlayer = false;
				if (audioService != null)
					{
					boolean matchesCurrent = true;
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
						{
						matchesCurrent = serviceList.isSamePlaylist(playlist);
						}
					updatePlayer = matchesCurrent;
					}

				// Modes are read from the preferences, so the user's choices override whatever the
				// manager's playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrList = Audio39404_PlaylistManager.getCurrentPlaylist();
				if (mgrList != null)
					{
					playlist = mgrList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after playlist is assigned, so the comparisons inside
					// syncServicePlaylist see the new list.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (updatePlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						}

					updateDisplayText();
					updatePlayerUi();
					updateSeekBarText();
					// A paused track on this list makes the current time blink, as the Paused
					// broadcast does.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (blinker != null)
							{
							blinker.start();
							}
						}
					refreshCacheStatus();
					}
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean updatePlayer = false;
				if (audioService != null)
					{
					boolean matchesCurrent = true;
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
						{
						matchesCurrent = serviceList.isSamePlaylist(playlist);
						}
					updatePlayer = matchesCurrent;
					}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrList = Audio39404_PlaylistManager.getCurrentPlaylist();
				if (mgrList != null)
					{
					playlist = mgrList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlayer)
						{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						}
					refreshCacheStatus();
					}

				stopRefreshAnimation();
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{

				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.broadcast.ERROR".equals(action))
				{
				// The status name is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING has
				// an effect, stopping the refresh animation.
				String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (status != null)
					{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
						{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
						}
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// Any broadcast this receiver gets triggers refreshCacheStatus.
			refreshCacheStatus();
			}
		}

	/**
	 * Each receiver field is non-null exactly while that receiver is registered, from onStart to
	 * onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private boolean retainingConfig;
	private LocalBroadcastManager broadcastManager;

	/**
	 * needRefresh keeps the refresh item in the menu; refreshMenuItem is that item once the menu
	 * exists, or null when it was removed.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * True when the track resources describe a playlist that the manager loads or expands; saved
	 * with the instance state.
	 */
	private boolean playlistExpandable;

	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so events for
			// another playlist never change this bar.
			if (isCurrentPlaylistPlaying() == false)
				{
				return;
				}

			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
				{
				// The state name must match an AudioService.PlaybackState constant; valueOf throws
				// on an unknown name and on null.
				String stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
					{
					case Preparing:
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}
						// setPlayButtonsVisible(true) shows pause and hides play, false the
						// reverse. startTitleBlink stops the blinker and leaves the current time
						// visible.
						setPlayButtonsVisible(true);
						startTitleBlink();
						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						startTitleBlink();
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
							setTrackTitle("");
							}
						break;
					case Playing:
						updateDisplayText();
						updatePlayerUi();
						setPlayButtonsVisible(true);
						startTitleBlink();
						break;
					// On pause the play button returns and the blinker starts toggling the current
					// time's visibility.
					case Paused:
						setPlayButtonsVisible(false);
						if (blinker != null)
							{
							blinker.start();
							}
						break;
					default:
						break;
					}

				// The list is redrawn after any state change so its rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}

				return;
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					// The position uses the same unit as the duration that updatePlayerUi sets as
					// the seek bar maximum.
					int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
					}
				updateSeekBarText();
				return;
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				updateNowPlayingText();
				String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
					{
					// Ignore the text while stopped unless the "no track" text is showing
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
						text = "";
						}
					}
				else
					{
					// A missing or empty text is shown as no_track.
					text = getString(R.string.no_track);
					}
				setTrackTitle(text);
				return;
				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action))
				{

				}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
				{
				// An error message replaces the title; no other state changes.
				String message = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (message != null)
					{
					setTrackTitle(message);
					}
				}
			}
		}

	/**
	 * On connection the activity takes the service, refreshes the bar and reconciles playlists. A
	 * non-empty service playlist that is the same as the local one replaces the local one, a
	 * missing or empty one is given the local list, and a different one is left alone. A pending
	 * AutoPlayTrack, or track 0 when startPlayWhenReady is set, then plays without the stopped or
	 * paused checks refreshPlaylistAdapter applies.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			updatePlayerUi();
			updateSeekBarText();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
				if (blinker != null)
					{
					blinker.start();
					}
				}

			if (playlist != null && audioService != null)
				{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
					{
					if (playlist.isSamePlaylist(serviceList))
						{
						// It matches, so use the service's playlist, which keeps its order
						playlist = serviceList;
						audioService.retryCount = 0;
						// refreshCacheStatus returns false, so autoplay is switched off here.
						audioService.setAutoPlay(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.setPlaylist(serviceList);
							}
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(refreshCacheStatus());
					}
				refreshCacheStatus();

				if (autoPlayTrack >= 0)
					{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayWhenReady = false;
					}
				else if (startPlayWhenReady)
					{
					playTrack(0);
					startPlayWhenReady = false;
					}
				}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its reference, which is why playTrack
			// can see a service without a binding and bind again.
			serviceBound = false;
			}
		};

	/**
	 * On connection the cache service merges the shared "audio_cache.dat" data and then selects
	 * this activity's own cache file; on disconnection the status listener is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio39404_cache.dat");
			refreshCacheStatus();
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			cacheServiceBound = false;
			cacheListener = null;
			refreshCacheStatus();
			}
		};

	/**
	 * Checks the cache service's entries for every playlist track against the files on disk and
	 * the current playback, off the main thread. activity must be set before execute. The loop
	 * stops early once cancelled, and the result tells whether any entry changed.
	 */
	final class PlaylistCacheTask extends AsyncTask
		{
		Audio39404 activity;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			Playlist list = activity.playlist;
			boolean refreshNeeded = false;
			if (list != null && activity.audioCacheService != null)
				{
				// Both flags come from the same setting. With it off, checkStored is false, so
				// every entry flagged as cached is unflagged and every DOWNLOADED entry is reset
				// to NONE, since the file check is never made.
				boolean checkStored = CacheSettings.isAutoDownloadEnabled();
				boolean willAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
					{
					boolean matchesCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// ap is the service's current item only when the service plays this playlist;
					// otherwise the empty placeholder is used.
					AudioItem ap = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && isCancelled() == false; i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String url = item.uri;
							boolean checkIsItemPlaying = item.isSameAs(ap);
							if (activity.audioCacheService.isKnown(url))
								{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Cached entries whose file is missing lose the flag; DOWNLOADED
								// entries are flagged when their file exists and reset to NONE
								// when it does not.
								if (cacheItem.cached)
									{
									if ((checkStored && activity.hasStoredFile(cacheItem.fileName)) == false)
										{
										activity.audioCacheService.setFlag(url, false);
										refreshNeeded = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (checkStored && activity.hasStoredFile(cacheItem.fileName))
										{
										activity.audioCacheService.setFlag(url, true);
										}
									else
										{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
									refreshNeeded = true;
									}

								CacheItem.CacheState nowPlayingState = cacheItem.state;
								// QUEUED entries are downloaded when auto download is on and the
								// item is downloadable and not a live stream. Entries still marked
								// PLAYING or STREAMING that are not the service's current track
								// become STOPPED.
								if (willAutoDownload && nowPlayingState == CacheItem.CacheState.QUEUED)
									{
									if (item.isDownloadable() && item.type.isLiveStream() == false)
										{
										activity.audioCacheService.downloadFile(item.uri);
										}
									}
								else if ((nowPlayingState == CacheItem.CacheState.PLAYING || nowPlayingState == CacheItem.CacheState.STREAMING)
										&& (matchesCurrent == false || checkIsItemPlaying == false))
									{
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									refreshNeeded = true;
									}
								}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the service is neither, the
							// entry is left unchanged and the loop moves on.
							if (matchesCurrent && checkIsItemPlaying)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										}
									else
										{
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										}
									}
								else
									{
									if (activity.audioService.isPaused() == false)
										{
										continue;
										}
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									}
								refreshNeeded = true;
								}
							}
						}
					}
				else
					{
					// Without audioService only the file checks run; entries that need no change
					// skip to the next item without requesting a redraw.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && isCancelled() == false; i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String url = item.uri;
							if (activity.audioCacheService.isKnown(url))
								{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
									{
									if (checkStored && activity.hasStoredFile(cacheItem.fileName))
										{
										continue;
										}
									activity.audioCacheService.setFlag(url, false);
									}
								else
									{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										{
										continue;
										}
									if (checkStored && activity.hasStoredFile(cacheItem.fileName))
										{
										activity.audioCacheService.setFlag(url, true);
										}
									else
										{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
									}
								refreshNeeded = true;
								}
							}
						}
					}
				}
			else if (activity.playlist != null)
				{
				AudioCacheService cache = activity.audioCacheService;
				}

			return new Boolean(refreshNeeded);
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean itemsUpdated = (Boolean) result;

			// Runs on the main thread; a cancelled task or an unchanged cache redraws nothing.
			if (isCancelled() == false && itemsUpdated && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}

		@Override
		protected final void onCancelled()
			{
			}

		}

	private PlaylistCacheTask cacheTask;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private void showToast(String text)
		{
		if (text != null && text.length() > 0)
			{
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheStatusCallback cacheListener;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * Used until a theme supplies colors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private int barColor;
	/**
	 * serviceBound is true while connected; bindRequested is true from the bind call until onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether the
	 * share menu item stays.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean startProgressWhenReady;

	/**
	 * Flips on every tick while currentTimeView exists, so the time shows and hides on alternate
	 * ticks.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
			{
			if (currentTimeView != null)
				{
				if (blinkState)
					{
					currentTimeView.setVisibility(View.VISIBLE);
					}
				else
					{
					currentTimeView.setVisibility(View.INVISIBLE);
					}
				blinkState = !blinkState;
				}
			}
	});

	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			int id = view.getId();
			if (id == R.id.play)
				{
				// Play resumes the playlist's current index, or 0 without a playlist; unlike
				// playTrack it does not switch autoplay off.
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio39404_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio39404");
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				// When the service holds this playlist it changes the track; otherwise only the
				// local selection moves and the list is redrawn, without starting playback.
				if (isCurrentPlaylistPlaying())
					{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.next)
				{
				if (isCurrentPlaylistPlaying())
					{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				// The shuffle button toggles between the two modes and shows a toast for the new
				// one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else
					{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (id == R.id.indicator_repeat)
				{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatLitteral = getRepeatMode();

				switch (repeatLitteral)
					{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}

	private boolean startPlayWhenReady;
	/**
	 * A track index from the AutoPlayTrack extra, -1 when none; consumed by refreshPlaylistAdapter
	 * or onServiceConnected, whichever first runs with both the playlist and the service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Expands the refresh item's action view when the menu exists. Before that it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu checks and which is saved across
	 * recreation.
	 */
	private void startRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			}
		else
			{
			startProgressWhenReady = true;
			}
		}

	private void stopRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.collapseActionView(refreshMenuItem);
			}
		startProgressWhenReady = false;
		}

	/**
	 * Re-finds the seek bar each time. When the service holds this playlist, the bar is enabled
	 * and filled from the service: the maximum and total come from the duration and the progress
	 * from the position. A -1 from either shows 0:00, and a one-second progress update is
	 * scheduled while playing. Otherwise the bar is disabled and reset to the no_track state.
	 */
	private void updatePlayerUi()
		{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			{
			if (audioService != null && isCurrentPlaylistPlaying())
				{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
					{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced when its view has not been found yet, or when it shows
					// nothing or no_track, so a message already on display is kept.
					if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
						{
						setTrackTitle(audioService.getNowPlayingText());
						}
					int millis = audioService.getCurrentPosition();
					if (millis != -1)
						{
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						}
					int duration = audioService.getDuration();
					if (duration != -1)
						{
						setTotalTime(TimeFormatter.format(duration));
						}
					else
						{
						setTotalTime("0:00");
						}
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						// Only user drags move playback, and only on this playlist; progress set
						// from code just updates the time text.
						if (fromUser && audioService != null)
							{
							if (isCurrentPlaylistPlaying())
								{
								audioService.seekTo(progress);
								}
							setCurrentTime(TimeFormatter.format(progress));
							}
						}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
				});

				setPlayButtonsVisible(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}

	/**
	 * Sends a LOAD request for the saved playlist file with the given maximum age in milliseconds;
	 * callers pass 0 or one day (86,400,000). The answer arrives as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long businessExpDays)
		{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.action.LOAD", null, this, Audio39404_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39404_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", businessExpDays);
		startService(intent);
		}

	private void savePlaylist()
		{
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39404.PlaylistManager.action.SAVE", null, this, Audio39404_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39404_playlist.json");
		// The playlist goes into the manager's shared slot before the SAVE intent is started, the
		// same hand-off expandPlaylist uses.
		Audio39404_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. It stops when playback pauses
	 * or stops, when audioService is null, or when seekBar is null after onStop. A -1 position
	 * shows 0:00, and the bar clamps the negative progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
			{
			if (audioService == null)
				{
				return;
				}

			if (seekBar != null)
				{
				int ms = audioService.getCurrentPosition();
				if (ms != -1)
					{
					seekBar.setProgress(ms);
					setCurrentTime(TimeFormatter.format(ms));
					}
				else
					{
					seekBar.setProgress(ms);
					setCurrentTime("0:00");
					}
				if (audioService.isPlaying())
					{
					seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			else
				{
				updateSeekBarText();
				}
			}
	};

	private void setPlayButtonsVisible(boolean visible)
		{
		// Combined with isCurrentPlaylistPlaying, so a service busy with another playlist always
		// shows the play button; true shows pause and hides play.
		visible &= isCurrentPlaylistPlaying();

		if (playButton == null)
			{
			playButton = (ImageButton) findViewById(R.id.play);
			}
		if (playButton != null)
			{
			if (visible)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton) findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			if (visible)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * The last title text, kept even when the view is missing; saved with the instance state and
	 * compared with no_track in several places.
	 */
	private String statusText;

	private void setTrackTitle(String title)
		{
		statusText = title;
		if (titleView == null)
			{
			titleView = (TextView) findViewById(R.id.track_title);
			}
		if (titleView != null)
			{
			titleView.setText(title);
			}
		}

	/**
	 * Stops the blinker and makes the time visible again; does nothing before currentTimeView has
	 * been found.
	 */
	private void startTitleBlink()
		{
		if (blinker != null && currentTimeView != null)
			{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	private void setCurrentTime(String time)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView) findViewById(R.id.time_current);
			}
		if (currentTimeView != null)
			{
			currentTimeView.setText(time);
			}
		}

	private void setTotalTime(String time)
		{
		if (totalTimeView == null)
			{
			totalTimeView = (TextView) findViewById(R.id.time_total);
			}
		if (totalTimeView != null)
			{
			totalTimeView.setText(time);
			}
		}

	/**
	 * Sequential restores the shuffle drawable in the secondary color; shuffle keeps the drawable
	 * and tints it primary. default shares the sequential case.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			{
			switch (shuffleMode)
				{
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	/**
	 * OFF uses the plain icon in the secondary color, ONE_TRACK the single-repeat icon in primary,
	 * and ALL_TRACKS the plain icon in primary; default shares the OFF case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			{
			switch (repeatMode)
				{
				default:
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	private int rotation = -1;

	// Hands the loaded playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newList)
		{
		// If the service has a list that neither matches the activity's playlist nor is the same
		// playlist as newList, the service is left untouched. Otherwise the service's current
		// track carries over: its index in the service list is used when that row holds the
		// current item, else the item is found in newList by identity and then by URI. Example:
		// the service plays URI X at index 4 of the old list, X sits at index 6 of newList, so
		// newList's current index becomes 6.
		if (audioService != null && newList != null)
			{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
				{
				Playlist.checkState();
				if (!serviceList.matches(playlist))
					{
					if (!serviceList.isSamePlaylist(newList))
						{
						return;
						}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
							{
							index = newList.indexOf(current);
							if (index == -1)
								{
								index = newList.indexOfUri(current.uri);
								}
							}
						else
							{
							index = -1;
							}
						}
					if (newList.isValidIndex(index))
						{
						newList.setCurrentIndex(index);
						}
					}
				// The playback state is copied so newList reflects what the service is doing.
				newList.playerState = audioService.getState();
				}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
			}
		}

	private boolean hasStoredFile(String fileName)
		{
		// False for a null or empty name or without a cache service; otherwise checks that the
		// file at the cache service's path exists. The cache task calls it from its background
		// thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
		}

	private static boolean updateDisplayText()
		{
		return true;
		}

	private static boolean updateSeekBarText()
		{
		return false;
		}

	private static boolean updateNowPlayingText()
		{
		return true;
		}

	private static boolean refreshCacheStatus()
		{
		// Returns false, the value onServiceConnected passes to setAutoPlay.
		return false;
		}
	}
