/*
 * Shows one audio playlist as a scrolling list and drives its playback through a bound
 * AudioService. The playlist is built at once from resource arrays, or, when those arrays describe
 * an expandable list, it is requested from Audio39387_PlaylistManager, whose broadcasts install
 * it, sync it with the service and refresh the list. onStart binds the service and registers the
 * local receivers, and onStop saves, unbinds and unregisters them, so updates arrive only while
 * the activity is started. Service broadcasts and a one-second poll keep the seek bar, times,
 * title and buttons current, while tone actions pass through a write-settings then storage
 * permission chain.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.dalvitix.dev10.englishaudiobiblecev.AudioService.PlaybackState;
import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.AdvanceReason;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.LoadMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and per-row
 * context-menu callback. The state fields are declared further down the class, near the code that
 * uses them.
 */
public class Audio39387 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	private static boolean sharedPrefsDone = true;

	/**
	 * Static, so every instance of this activity asks the same helper object; isHelperEnabled
	 * queries it with the fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39387_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * The order of steps matters here. The music controls stub is inflated before the buttons are
	 * looked up, because findViewById finds them only after inflation. The recycler and its layout
	 * manager are set up before any playlist is built, so refreshAdapter has a view to fill. Saved
	 * state is read before the playlist load age is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39387_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// being renamed by the stub.
			stub.setInflatedId(-1);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons later swaps their
		// visibility; the other buttons only need the shared click listener.
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}

		// This view is not null-checked, so the layout must contain R.id.recycler or the next line
		// throws.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the track info dialog is showing or still being loaded
		boolean showingTrackInfo;
		// The local flag also becomes true when a track-info fetch was in progress (a saved
		// pendingAudioItem), while the field records only whether the dialog itself was showing.
		// Both feed the load-age choice below.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingAudioItem) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text puts back whatever title was last shown, such as an error
			// message, instead of waiting for the next service broadcast.
			this.statusText = savedInstanceState.getString("StatusText");
			if (null != this.statusText) {
				setTrackTitle(statusText);
			}
			// The bundle key "StartProgressWhenActionReady" carries showRefreshAction, a refresh
			// spinner request that had not yet reached the menu.
			this.showRefreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The extra is read only on a fresh start. After recreation the activity keeps the same
		// intent, and re-reading the extra would start the same track again; -1 means no track was
		// requested.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// Skipped while the manager is loading or expanding, because that run's broadcast will
		// deliver the playlist.
		if (!Audio39387_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39387_track_types, R.array.Audio39387_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
				long maxAge = 1000L * 60L * 60L * 24L;
				// A max age of 0 is passed instead of a day when the track info dialog was showing
				// or being fetched at recreation time.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0L;
				}
				requestPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable playlist is built here from the four resource arrays under a
				// fixed id. Shuffle and repeat modes come from the stored player preferences, so
				// the user's last choice applies from the start.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio39387/playlist_341947_214224_39387";
				Playlist.PlaylistBuilder filesBuilder = builder.addTracks(this, R.array.Audio39387_track_files, R.array.Audio39387_track_titles, R.array.Audio39387_track_descriptions, R.array.Audio39387_track_types);
				filesBuilder.loadMode = LoadMode.AUTOMATIC;
				filesBuilder.shuffleMode = getShuffleMode();
				filesBuilder.repeatMode = getRepeatMode();
				filesBuilder.ownerClassName = getClass().getName();
				playlist = filesBuilder.build();

				refreshAdapter();
			}
		}
		else {
			// On recreation these flags were already restored from the bundle, so they are
			// computed again only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39387_track_types, R.array.Audio39387_track_files);
			}
			// Puts the refresh item into its expanded (progress) state for an expand that is
			// already running.
			if (Audio39387_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme rather than from a
		// given color.
		applyThemeColors(-1);
	}

	/**
	 * -1 is the sentinel for taking the accent from the toolbar theme. If there is no toolbar
	 * theme, accentColor keeps its previous value. The secondary color starts as the accent and is
	 * replaced by the theme's secondary color when a toolbar theme exists. Transport buttons, the
	 * title and both time labels get the accent. The shuffle and repeat indicators get the
	 * secondary color, and the update*Indicator methods later re-tint them with the accent when a
	 * mode is active.
	 */
	private void applyThemeColors(int baseColor) {
		// -1 means the color is taken from the toolbar theme
		if (baseColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = themeColor;
			}
		}
		else {
			accentColor = baseColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
			secondaryColor = themeColor;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A color of -1 leaves the controls background as it is; any other value is stored and painted
	 * on the music_controls layout. The accent is then applied through the private overload, where
	 * -1 again means the toolbar theme color.
	 */
	@Override
	protected final void applyThemeColors(int color, int accentColor) {
		if (color != -1) {
			this.controlsBackgroundColor = color;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != linearLayout) {
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Builds the lower-cased type name with an "_event" suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The two flags stop a second bind while one is bound or still pending, for example when
	 * onStart runs again before the connection callback. Each receiver is created only when its
	 * field is null, and onStop nulls the field after unregistering, so registrations and
	 * unregistrations stay paired. updatePlaybackState runs at the end so the controls are reset
	 * even before the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent serviceActionStart = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
			// The START action with player type 0 is the intent passed to bindService; the service
			// is created by BIND_AUTO_CREATE if it is not already running.
			serviceActionStart.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
			bindService(serviceActionStart, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackState();
	}

	/**
	 * Runs only when the activity comes back from being stopped. If the manager reports EXPANDED,
	 * the playlist is rebuilt by a new expand and the method returns. If it reports SAVED, the
	 * JSON file is loaded again with the one-day limit. Other statuses leave the current playlist
	 * in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio39387_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60L * 60L * 24L;
				requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and the current track each time the activity leaves the
	 * foreground. It also clears the configuration-change flag that
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configurationChanging = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Refresh ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * An expandable playlist is saved only when the manager is not already saving or expanding, so
	 * two runs over the same file do not overlap. Unbinding resets both binding flags so the next
	 * onStart binds again. titleView and seekBar are cleared so the setters look the views up
	 * afresh. hideRefreshAction collapses the spinner and drops any pending request for it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio39387_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running track-info fetch and drops the pending item and service reference. The
	 * blinker is stopped so its runnable no longer toggles the time label after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (null != infoLoadTask) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog's scroll view only while the info dialog is
	 * showing. Otherwise the key is left out and onCreate restores the default of 0. All the
	 * trackInfo strings are written so the dialog can be filled again after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingAudioItem) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && null != trackInfoView) {
			View scrollable = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollable) {
				trackInfoScrollY = scrollable.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.showRefreshAction);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Hands the manager a playlist built without tracks but with the fixed id, the automatic load
	 * mode and the current modes. The resource ids it sends let the manager build the tracks
	 * itself. SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file. The
	 * refresh spinner shown here is hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39387_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio39387/playlist_341947_214224_39387";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39387_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39387_track_files);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39387_track_titles);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39387_track_descriptions);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39387_track_types);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39387_playlist.json");
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so list state is not
	 * rebuilt from scratch. It scrolls to the "listIndex" saved by savePlaylistState. It then
	 * handles any pending auto-play: an explicit track index takes precedence over
	 * pendingAutoPlay, which plays track 0. Playback starts only when the service is stopped, or
	 * paused on a different playlist, so a paused session of this list is not restarted. Both
	 * requests are cleared even when nothing is played. With no service yet they are left for
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39387);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedScrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedScrollPosition);
			}
		}

		if (null == playlist) {
			// do nothing
		}
		else if (null == audioService) {
			// do nothing - wait until service is ready
		}
		else if (0 <= autoPlayTrackIndex) {
			boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistIsPlaying)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			pendingAutoPlay = false;
		}
		else if (pendingAutoPlay) {
			boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistIsPlaying)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrack(i);
		getEventName();
		getString(R.string.Audio39387_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio39387");
	}

	/**
	 * The local current index is set first, even when the service is missing. The item is looked
	 * up through the adapter, and nothing is sent when that lookup fails or there is no service.
	 * The service gets this playlist with its retry count reset and auto-play off, and then a play
	 * action carrying TRACK_INDEX. startService is used so playback keeps running beyond the
	 * binding. If not bound, the same intent is used to bind; otherwise the controls are refreshed
	 * at once.
	 */
	private void playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (null != adapter ? (AudioItem)adapter.getItem(index) : null);
		if (null != item
			&& null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent serviceAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
			startService(serviceAction);
			titleView = null;
			if (!serviceBound) {
				bindingStarted = true;
				bindService(serviceAction, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * A named preferences file, so the repeat and shuffle choices are read by any code that opens
	 * the same name. The scroll position is kept separately in this activity's own getPreferences
	 * file.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order; commit writes synchronously. The toast appears only for a non-empty text, so the
	 * menu handlers, which pass null, change the mode without one.
	 */
	private void setRepeatMode(RepeatMode mode, String statusText) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != statusText && 0 < statusText.length()) {
			showStatusToast(statusText);
		}
	}
	/**
	 * Switching to SHUFFLE reorders the local playlist. The service's playlist is shuffled only
	 * when it is not already in the same order as the local one, which avoids giving it a second,
	 * different order. Switching to SEQUENTIAL only sets the mode on each playlist; any reordering
	 * back is left to Playlist.
	 */
	private void setShuffleMode(ShuffleMode mode, String statusText) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
			if (ShuffleMode.SHUFFLE == mode
				&& (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != statusText && 0 < statusText.length()) {
			showStatusToast(statusText);
		}
	}

	/**
	 * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException if
	 * the stored string is not a RepeatMode name. The playlist, then the service, then OFF are
	 * used only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		String modeString = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (null != prefs) {
			modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			}
			else if (null != audioService) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same
	 * IllegalArgumentException for an unknown stored name.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		String modeString = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (null != prefs) {
			modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeString);
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			}
			else if (null != audioService) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, which refreshAdapter scrolls back to. NO_POSITION,
	 * returned when no row is fully visible, is stored as 0. The player state name and current
	 * index are added only when a playlist exists. Nothing is written when there is no layout
	 * manager.
	 */
	private void savePlaylistState() {
		if (null != layoutManager) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the action bar when showShareIcon is set, and removed
	 * otherwise. The refresh item is kept only for expandable playlists, and its reference is
	 * stored so show/hideRefreshAction can expand and collapse it. A spinner request made before
	 * the menu existed (showRefreshAction true) is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareIcon) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshAction) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entry that matches the stored mode. Any shuffle mode other than
	 * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (null != menuItem) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (null != subMenu) {
				ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (ShuffleMode.SEQUENTIAL == mode) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (null != menuItem) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (null != subMenu) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						// do nothing
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the cases that set handled skip the superclass. The shuffle entries leave it false, so
	 * super.onOptionsItemSelected also runs for them. The repeat entries count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only when the service holds this playlist and has a current track;
				// otherwise a toast says there is none.
				if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
			break;

			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio39387_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio39387");
				Analytics.logDetail("Audio", "Refresh", null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Builds the share text from the service when it has a track. The now-playing text is
			// used unless it equals the "no track" string, and a shareable URI is appended after a
			// space: text "T" and URI "u" give listening_to("T") + " u". Without a service track,
			// the local current item is described by getListeningText. An empty result falls back
			// to the label for nowPlayingIndex.
			case R.id.share: {
				String text = "";
				if (null != audioService
					&& audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (null != nowPlayingText
						&& 0 < nowPlayingText.length()
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem
						&& audioItem.hasShareableUri()) {
						if (0 < text.length()) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (null != playlist && -1 != playlist.getCurrentIndex()) {
					text = getListeningText(playlist.getCurrentItem());
				}

				if (0 == text.length()) {
					String programName = PlaybackLabels.getLabel(this, nowPlayingIndex);
					text = getString(R.string.listening_to, programName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * True when a service is bound and its playlist is the same playlist as the local one; despite
	 * the name, it does not check whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = (null != audioService
			&& null != playlist
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlaying;
	}

	/**
	 * Each entry stores its action in the group id and the row position in the item id, and
	 * onContextItemSelected decodes both. Invalid positions get no menu. Track info (group 6) is
	 * offered only when the row has an item. The ringtone entry also requires a phone-capable
	 * device, and each tone and share entry depends on its flag, of which only shareEnabled starts
	 * true.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem pItem = playlist.getItem(position);
		if (pItem != null) {
			menu.setHeaderTitle(pItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the track position, so -1 marks an entry not built by onCreateItemContextMenu
	 * and is passed to the superclass. Groups 1 to 3 are ringtone, notification and alarm tones.
	 * They go straight to the storage check when system settings are writable, and otherwise ask
	 * for write-settings first with the same type and track. Every group handled here returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// The share text for a row comes from getListeningText. If it is empty, the label for
			// nowPlayingIndex is used instead. A missing item or playlist gives a toast rather
			// than a share intent.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (null != audioItem) {
							String text = getListeningText(audioItem);
							if (0 == text.length()) {
								String programName = PlaybackLabels.getLabel(this, nowPlayingIndex);
								text = getString(R.string.listening_to, programName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; the fetch itself is started in
			// onPrepareDialog, which reads pendingAudioItem.
			case 6:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case 11: {
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem
						&& (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
						// Fresh request codes from IdGenerator keep each PendingIntent distinct.
						// PendingIntents with the same code and an equal intent would otherwise be
						// reused and carry stale extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) {
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39387_PlaylistManager.getActionPrefix());
						if (null != title
							&& !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that starts the manager's
						// load intent for the same JSON file, along with the playlist id and the
						// manager's action prefix.
						Intent loadIntent = Audio39387_PlaylistManager.createLoadIntent(this, "Audio39387_playlist.json");
						playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// With a cache service reference, the download is requested directly
						// together with the play intent. Otherwise the cache service is started
						// with a DOWNLOAD action, AUTOPLAY set to true and the same PendingIntent.
						if (null != pendingIntent) {
							if (null != audioCacheService) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							}
							else {
								// Start service
								Intent cacheServiceAction = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
								cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
								cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheServiceAction);
							}
							getEventName();
							getString(R.string.Audio39387_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio39387");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same download request as group 11, but without the play intent and with AUTOPLAY
			// false.
			case 12:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem
						&& (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
						if (null != audioCacheService) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							// Start service
							Intent cacheServiceAction = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
							cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
							startService(cacheServiceAction);
						}
					}
				}
			break;
			case 13:
				if (null != playlist
					&& null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			break;
			case 14:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio39387_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39387");
				break;
			case 15:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio39387_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio39387");
				break;
			// Pause and stop (groups 16 and 17) act only when the service holds this playlist and
			// the chosen row is its current track.
			case 16:
				if (null != audioService
					&& null != playlist
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent serviceAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceAction);
				}
				break;
			case 17:
				if (null != audioService
					&& null != playlist
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent serviceAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceAction);
				}
				break;
			// Restarting the current track seeks the service to 0 and resets its cache progress.
			// For any other track only the cache progress is reset, and only when a cache service
			// reference exists. The list is redrawn only if something was reset.
			case 18:
				if (null != audioService
					&& null != playlist) {
					boolean listView = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						listView = true;
					}
					else {
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							listView = true;
						}
					}
					if (listView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the track's cached file, directly or by starting the cache service with a
			// DELETE action.
			case 19:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteFile(audioItem.uri);
						}
						else {
							// Start service
							Intent cacheServiceAction = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceAction);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from the runtime permission request codes, which are the tone types 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * The tone request waiting on a permission step; -1 in both fields means nothing is pending.
	 * They survive the rationale dialog, the system settings screen and the runtime permission
	 * prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The tone type doubles as the permission request code, so onRequestPermissionsResult can map
	 * code 1, 2 or 3 back to the tone. When permission is already granted the tone is set at once
	 * and the pending pair is cleared. After an earlier denial, a rationale dialog asks first.
	 */
	private void requestStoragePermission(int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		final String[] PERMISSIONS_STORAGE = {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		// Check if the storage permission has been granted
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed if the user denied it before
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field at click time, not the type argument, so
								// whichever request is pending when OK is pressed is the one asked
								// for.
								ActivityCompat.requestPermissions(Audio39387.this, PERMISSIONS_STORAGE, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, type);
			return;
		}
		switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Codes 1 to 3 set the matching tone only when the first result is a grant; a cancelled prompt
	 * gives empty arrays and sets nothing. The pending pair is cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system write-settings page for this package. Its return reaches
	 * onActivityResult, which continues to the storage step with the stored type and track.
	 * Cancelling or closing the dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.dalvitix.dev10.englishaudiobiblecev"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so no runtime check
	 * is needed and the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * Managed dialog ids: 2 is the finished info dialog, 3 the progress dialog shown while
	 * metadata loads.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Can be reached from a loader callback, so all UI work is posted to uiHandler. The progress
	 * dialog is removed rather than dismissed, so the next showDialog builds a new one and a new
	 * fetch starts. The info fields are then filled from stream metadata and the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
		infoLoadTask = null;
		pendingAudioItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio39387.this.removeDialog(Audio39387.GETTING_TRACK_INFO_DIALOG_ID);
					// StreamMetadata.empty() is compared by reference, so that shared instance is
					// treated the same as null. With song title "S" and item title "I", the title
					// becomes "I", two line separators, then "S". A non-zero status selects the
					// "online" text.
					if (null != result && result != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							Audio39387.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else {
							Audio39387.this.trackInfoTitle = audioItem.title;
						}
						Audio39387.this.trackInfoShoutcast = new StringBuilder()
								.append(getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
								.toString();
					}
					else {
						Audio39387.this.trackInfoTitle = audioItem.title;
						Audio39387.this.trackInfoShoutcast = "";
					}
					Audio39387.this.trackInfoArtist = "";
					Audio39387.this.trackInfoAlbum = "";
					Audio39387.this.trackInfoYear = "";
					Audio39387.this.trackInfoDescription = audioItem.description;
					Audio39387.this.trackInfoScrollY = 0;
					Audio39387.this.showingTrackInfo = true;
					showDialog(Audio39387.TRACK_INFO_DIALOG_ID);
					// Only the analytics detail differs: a URL that passes isNewHtml logs "Valid
					// 7.html", any other logs "Invalid 7.html".
					if (isNewHtml(audioItem.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * True for any non-null URL that differs from lastInvalidHtml. With lastInvalidHtml null,
	 * every non-null URL counts as new.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml = false;
		if (null != url
			&& !url.equals(lastInvalidHtml)) {
			newHtml = true;
		}
		return newHtml;
	}

	/**
	 * trackInfoView is the body of the current info dialog, kept so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog, kept in fields and in the saved bundle so the dialog can be
	 * filled again after recreation; empty or null sections are hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, and the task doing it; saved in the bundle under
	 * "GettingTrackInfo".
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask infoLoadTask;
	/**
	 * volatile, so a value written on another thread is visible to isNewHtml on the main thread.
	 */
	volatile String lastInvalidHtml;

	/**
	 * The inflated view is kept in trackInfoView for onPrepareDialog, and both OK and cancel clear
	 * showingTrackInfo. Cancelling the progress dialog stops the running fetch and removes the
	 * dialog; with no task running, cancelling only closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio39387.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio39387.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != infoLoadTask) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingAudioItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Managed dialogs run this each time they are shown. For the info dialog it fills the fields.
	 * For the progress dialog it starts the metadata fetch, so each showDialog of the progress
	 * dialog starts a new load.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// Artist, album, year, stream stats and description each toggle their heading,
				// divider line and text together: VISIBLE for a non-empty string, GONE for null or
				// empty.
				if (showingTrackInfo
						&& null != trackInfoView) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (null != textView) {
						if (null != trackInfoTitle
								&& 0 < trackInfoTitle.length()) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist
							&& 0 < trackInfoArtist.length()) {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.GONE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum
							&& 0 < trackInfoAlbum.length()) {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.GONE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear
							&& 0 < trackInfoYear.length()) {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.GONE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast
							&& 0 < trackInfoShoutcast.length()) {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription
							&& 0 < trackInfoDescription.length()) {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// Posted so the scroll runs after the view is laid out and its
								// content height is known; an earlier scrollTo could be clamped to
								// 0.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case GETTING_TRACK_INFO_DIALOG_ID: {
				final AudioItem audioItem = pendingAudioItem;
				if (null != audioItem) {
					// Live streams whose URL passes isNewHtml are loaded with MediaLoader and the
					// result listener. Others show the dialog straight away with empty stream
					// metadata, so only the title and description appear.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingAudioItem = audioItem;
							MediaLoader.LoadCallback listener = new Audio39387ResultListener(this, audioItem);
							MediaLoader metadataTask = new MediaLoader(listener);
							infoLoadTask = metadataTask;
							metadataTask.execute(audioItem.uri);
							return;
						}
						showTrackInfo(audioItem, StreamMetadata.empty());
						return;
					}
					pendingAudioItem = audioItem;
					// Runs on the loader's thread, so it clears the task fields and posts the UI
					// work. With no tags found (null result), only the item's title and
					// description are shown.
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadata(final MediaMetadata result) {
							infoLoadTask = null;
							pendingAudioItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio39387.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										// Without tags only the item's title is shown.
										if (null != result) {
											Audio39387.this.trackInfoTitle = result.title;
											Audio39387.this.trackInfoArtist = result.artist;
											Audio39387.this.trackInfoAlbum = result.album;
											Audio39387.this.trackInfoYear = result.year;
										}
										else {
											Audio39387.this.trackInfoTitle = audioItem.title;
											Audio39387.this.trackInfoArtist = "";
											Audio39387.this.trackInfoAlbum = "";
											Audio39387.this.trackInfoYear = "";
										}
										Audio39387.this.trackInfoShoutcast = "";
										Audio39387.this.trackInfoDescription = audioItem.description;
										Audio39387.this.trackInfoScrollY = 0;
										Audio39387.this.showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};
					// Assets are opened by file descriptor under the playlist folder: folder
					// "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty folder
					// uses "a.mp3" alone. If the asset cannot be opened, the dialog is shown with
					// empty metadata instead.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						infoLoadTask = assetTask;
						try {
							String fileUri = audioItem.uri;
							String folder = null != playlist ? playlist.folder : null;
							String assetPath = (null != folder && !("".equals(folder))) ? folder + "/" + fileUri : fileUri;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(afd);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							pendingAudioItem = null;
							showTrackInfo(audioItem, StreamMetadata.empty());
							return;
						}
					}
					RemoteMetadataTask fileTask = new RemoteMetadataTask(listener);
					infoLoadTask = fileTask;
					fileTask.execute(audioItem.uri);
					return;
				}
				// A missing item shows an error toast through the posted runnable and logs the
				// failure.
				if (uiHandler != null) {
					uiHandler.post(new Audio39387ToastRunnable(this));
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * The write-settings screen does not report a grant through resultCode, so canWrite is checked
	 * again. On success, the stored tone request moves on to the storage permission step. super is
	 * called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone. Otherwise a device counts as a phone unless
	 * its phone type is PHONE_TYPE_NONE, as on Wi-Fi-only devices.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = false;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (null == telephony) {
			isPhone = true;
		}
		else {
			isPhone = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	/**
	 * Each check ends in a toast: external storage must be mounted, a playlist must exist, the
	 * index must be valid, the item must not be a live stream, and a ringtone (but not a
	 * notification or alarm sound) needs a phone device. The item, the playlist folder and the
	 * tone type are then passed to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				boolean validPosition = playlist.isValidIndex(trackIndex);
				AudioItem audioItem = null;
				if (validPosition) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types the tone actions pass. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String label = null;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * The title is followed by whichever of album, artist and year exist, in that order,
	 * comma-separated in parentheses. Title "T", album "A", no artist and year "Y" give "T (A,
	 * Y)", then " " and the URI if it is shareable. An empty title uses the URI alone. The result
	 * is always wrapped in the listening_to string, even when empty.
	 */
	private String getListeningText(AudioItem audioItem) {
		String text = "";
		if (null != audioItem) {
			text = audioItem.title;
			if (null != text && 0 < text.length()) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (null != album && 0 < album.length());
				boolean hasArtist = (null != artist && 0 < artist.length());
				boolean hasYear = (null != year && 0 < year.length());
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (0 < text.length()) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else {
				text = "";
				if (null != audioItem.uri && 0 < audioItem.uri.length()) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			Intent intent = null;
			switch (view.getId()) {
				// Play hands the local playlist to the service, replacing whatever it held, and
				// starts the local current index (or 0 without a playlist).
				case R.id.play:
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio39387_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio39387");
					}
				break;

				case R.id.pause:
					if (null != audioService) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				break;

				case R.id.stop:
					if (null != audioService) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				break;

				// When the service holds this playlist, it moves to the previous or next track
				// itself. Otherwise only the local cursor moves and the list is redrawn, without
				// starting playback.
				case R.id.prev:
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;

				case R.id.next:
					if (isPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (null != playlist) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				break;

				case R.id.indicator_shuffle:
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				break;

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				case R.id.indicator_repeat: {
					RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							mode = RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							mode = RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							mode = RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
						default:
							// do nothing
							break;
					}
					break;
				}
			}
		}
	}

	private MenuItem refreshMenuItem;
	/**
	 * showRefreshAction records a spinner request made before the menu existed. needRefreshAction
	 * decides whether the refresh item is kept in the menu at all; it is set only for expandable
	 * playlists.
	 */
	private boolean showRefreshAction;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean playlistExpandable;

	private Playlist playlist;

	private TrackInfoTask trackInfoLoader;

	private boolean configurationChanging;
	private boolean pendingAutoPlay;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset after the first use.
	 */
	private int autoPlayTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	private CacheUpdateTask cacheSyncTask;

	/**
	 * A background pass that reconciles the cache records of every playlist item with the files on
	 * disk and, when a service is bound, with the current playback state. It reads the owning
	 * activity through the audio field, which must be set before execute. The pass stops early
	 * once cancelled. onPostExecute redraws the list only when something changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		Audio39387 audio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean didUpdate = false;
			Playlist playlist = audio.playlist;
			if (null == playlist || null == audio.audioCacheService) {
				if (null != audio.playlist) {
					AudioCacheService cacheService = audio.audioCacheService;
				}
			}
			else {
				// With the cache disabled, fileExists stays false for every item. Cached items
				// then lose their flag and DOWNLOADED records drop back to NONE.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (null != audio.audioService) {
					boolean playlistIsPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service is playing another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentAudioItem = (playlistIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty());
					for (int trackIndex = 0, count = audio.playlist.size(); trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = audio.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
							if (audio.audioCacheService.isKnown(cacheKey)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(cacheKey);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (enabled) {
										fileExists = (null != audio.audioCacheService
												&& null != cacheItem.fileName
												&& 0 < cacheItem.fileName.length()
												&& new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}
									if (!fileExists) {
										audio.audioCacheService.setFlag(cacheKey, false);
										didUpdate = true;
									}
								}
								else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (enabled) {
											fileExists = (null != audio.audioCacheService
													&& null != cacheItem.fileName
													&& 0 < cacheItem.fileName.length()
													&& new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
										}
										if (fileExists) {
											audio.audioCacheService.setFlag(cacheKey, true);
										}
										else {
											audio.audioCacheService.setState(cacheKey, CacheState.NONE);
										}
										didUpdate = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued downloadable items that are not live streams are
								// downloaded when auto-download is on. PLAYING or STREAMING
								// records that are not the current item of this playlist are set
								// to STOPPED.
								if (autoDownloadQueued
									&& state == CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											audio.audioCacheService.downloadFile(audioItem.uri);
										}
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!playlistIsPlaying || !isCurrentAudioItem) {
										audio.audioCacheService.setState(cacheKey, CacheState.STOPPED);
										didUpdate = true;
									}
								}
							}
							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistIsPlaying && isCurrentAudioItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setState(cacheKey, CacheState.STREAMING);
									}
									else {
										audio.audioCacheService.setState(cacheKey, CacheState.PLAYING);
									}
									didUpdate = true;
								}
								else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setState(cacheKey, CacheState.PAUSED);
									didUpdate = true;
								}
							}
						}
					}
				}
				else {
					for (int trackIndex = 0, count = audio.playlist.size(); trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = audio.playlist.getItem(trackIndex);
						if (null != audioItem) {
							String cacheKey = audioItem.uri;
							if (audio.audioCacheService.isKnown(cacheKey)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(cacheKey);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (enabled) {
										fileExists = (null != audio.audioCacheService
												&& null != cacheItem.fileName
												&& 0 < cacheItem.fileName.length()
												&& new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}
									if (!fileExists) {
										audio.audioCacheService.setFlag(cacheKey, false);
									}
									else {
										// continue skips didUpdate for records that need no
										// change: a cached item whose file still exists, or an
										// uncached item not marked DOWNLOADED.
										continue;
									}
								}
								else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (enabled) {
											fileExists = (null != audio.audioCacheService
													&& null != cacheItem.fileName
													&& 0 < cacheItem.fileName.length()
													&& new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
										}
										if (fileExists) {
											audio.audioCacheService.setFlag(cacheKey, true);
										}
										else {
											audio.audioCacheService.setState(cacheKey, CacheState.NONE);
										}
									}
									else {
										continue;
									}
								}
								didUpdate = true;
							}
						}
					}
				}
			}
			return new Boolean(didUpdate);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final boolean didUpdate = ((Boolean)result).booleanValue();
			if (!isCancelled() && didUpdate) {
				// Update adapter
				if (null != audio.recyclerView) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file no older than the given age; its result arrives as a
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent playlistManagerAction = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.LOAD", null, this, Audio39387_PlaylistManager.class);
		playlistManagerAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39387_playlist.json");
		playlistManagerAction.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistManagerAction);
	}

	/**
	 * The playlist is handed over through the static setter before the service starts, because the
	 * save intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.action.SAVE", null, this, Audio39387_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39387_playlist.json");
		Audio39387_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the service holds a playlist that does not match and is a different playlist, the method
	 * returns without changing the service. For the same playlist, the now-playing index is taken
	 * from the service when the item at that index equals its current item. Otherwise it is found
	 * by item, then by URI, so a reordered list keeps the right row: service index 3 whose item
	 * now sits at 5 becomes 5. The player state is copied, and the service then receives
	 * currentPlaylist.
	 */
	private void syncServicePlaylist(Playlist currentPlaylist) {
		if (null != audioService && null != currentPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.checkState();
				// Check if playlist already in service
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
						return;
					}
					// Same playlist, adopt nowPlayingIndex
					int nowPlayingIndex = servicePlaylist.getCurrentIndex();
					if (-1 == nowPlayingIndex
						|| !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (null != nowPlayingItem) {
							nowPlayingIndex = currentPlaylist.indexOf(nowPlayingItem);
							if (-1 == nowPlayingIndex) {
								nowPlayingIndex = currentPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else {
							nowPlayingIndex = -1;
						}
					}
					if (currentPlaylist.isValidIndex(nowPlayingIndex)) {
						currentPlaylist.setCurrentIndex(nowPlayingIndex);
					}
				}
				currentPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Starts blinking the current time label; callers use it when playback of this playlist is
	 * paused.
	 */
	private void blinkCurrentTime() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it with the
	 * service, refresh the list and update the indicators. Only LOADED saves the file again and
	 * refreshes the controls; expandPlaylist already asked the manager to save after expanding.
	 * NOT_LOADED builds the list from resources instead. Among errors, only ERROR_EXPANDING acts,
	 * by hiding the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistIsPlaying;
			final String action = intent.getAction();
			if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is false with no service, and true
				// when the service has no playlist or holds the same playlist as the old local
				// one; only then is the service switched to the new object below.
				playlistIsPlaying = !(null == audioService
						|| (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				Playlist currentPlaylist = Audio39387_PlaylistManager.getCurrentPlaylist();
				if (null != currentPlaylist) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					savePlaylistFile();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackState();

					if (null != audioService
							&& isPlaylistPlaying()
							&& (audioService.getState() == PlaybackState.Paused)) {
						blinkCurrentTime();
					}
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playlistIsPlaying = !(null == audioService
						|| (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				Playlist currentPlaylist = Audio39387_PlaylistManager.getCurrentPlaylist();
				if (null != currentPlaylist) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39387.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
				if (null != status) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							// do nothing
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * bindingStarted stays true from bindService until onStop, so a connection still pending is
	 * not bound a second time.
	 */
	private boolean serviceBound = false, bindingStarted = false;

	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When the service already holds a non-empty playlist that is the same playlist, the activity
	 * adopts the service's object, so both share one current index and mode. If the service has no
	 * playlist or an empty one, it receives the local playlist. A different non-empty playlist
	 * leaves both as they are. A pending auto-play request then starts playback without the
	 * stopped-or-paused check used in refreshAdapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to AudioService, cast the IBinder and get AudioService instance
				ServiceBinder serviceBinder = (ServiceBinder)service;
				audioService = (AudioService)serviceBinder.service.get();
				serviceBound = true;
				updatePlaybackState();
				if (audioService != null
					&& isPlaylistPlaying()
					&& (audioService.getState() == PlaybackState.Paused)) {
					blinkCurrentTime();
				}
				if (null != playlist && null != audioService) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Same playlist, adopt nowPlayingIndex and playlistMode
							playlist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (null != adapter) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}

					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}

				updateModeIndicators();
			}
			// Only the bound flag is cleared; audioService keeps its reference.
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		},
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
				ServiceBinder binder = (ServiceBinder)service;
				// The shared cache file is loaded and merged before this activity's own cache file
				// is selected.
				audioCacheService = (AudioCacheService)binder.service.get();
				cacheServiceBound = true;
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.selectCacheFile("Audio39387_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheServiceBound = false;
				trackInfoLoader = null;
			}
		};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int nowPlayingIndex = -1;
	private boolean cacheServiceBound;

	private int controlsBackgroundColor;
	/**
	 * Starting colors, used until applyThemeColors finds a toolbar theme color or receives an
	 * explicit accent.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Context-menu entries depend on these flags; only sharing is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareIcon = true;

	private boolean titleBlinkOn = false;
	private String statusText;

	final private Handler uiHandler = new Handler();

	private int displayRotation = -1;

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the flag, so the time label alternates between visible and invisible
		// while the blinker runs.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every second on the seek bar's queue while the service reports playing,
	 * and stops once it does not. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (null != audioService) {
					if (null != seekBar) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
	};

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another list's
	 * playback does not change these controls. STATE_CHANGED updates the buttons and blinking for
	 * the new state and then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
				final int type = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a state name that PlaybackState does
				// not define.
				PlaybackState playerState = PlaybackState.valueOf(stateString);
				switch (playerState) {
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTitleBlink();
						// After a stop the title is blanked, unless it already shows the "no
						// track" string.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Going through updatePlaybackState reloads the duration and restarts the
					// one-second progress poll.
					case Playing: {
						updatePlaybackState();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
				// An empty text shows the "no track" string. While stopped, a new text is blanked
				// if a title other than "no track" is shown, matching the Stopped case above.
				if (null == text
					|| 0 == text.length()) {
					text = getString(R.string.no_track);
				}
				else if (null != audioService) {
					if (audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Before the menu exists, the request is only recorded; onCreateOptionsMenu applies it once
	 * refreshMenuItem is available.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshAction = false;
		}
		else {
			showRefreshAction = true;
		}
	}

	private void hideRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshAction = false;
	}

	/**
	 * The seek bar is looked up again on each call. When the service holds this playlist, seeking
	 * is enabled, the max is set to the duration, and position and duration of -1 show "0:00". The
	 * title is refreshed only when no title view has been found yet, no status text is set, or it
	 * reads "no track", so other shown text is kept. Otherwise every control is reset to the idle
	 * "no track" state.
	 */
	private void updatePlaybackState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (audioService != null
				&& isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (null == titleView
							|| null == statusText
							|| statusText.equals(getString(R.string.no_track))) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int duration;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Set again on each call. Only user drags seek, and only while the service still
				// holds this playlist; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playlistIsPlaying = (isPlaying && isPlaylistPlaying());
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to the accent. Every other
	 * mode restores the shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != button) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. Both active modes end with the accent tint and
	 * OFF uses the secondary tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != button) {
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is created once and reused, so repeated taps update the same toast text rather
	 * than creating a new Toast each time.
	 */
	private Toast statusToast = null;
	private void showStatusToast(String text) {
		if (null != text && 0 < text.length()) {
			if (null == statusToast) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != statusToast) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it always holds the intended title.
	 * Other methods compare it against the "no track" string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == titleView) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(text);
		}
	}

	/**
	 * Despite its name, it stops the blinker and leaves the current time visible; it is called
	 * whenever playback leaves the paused state.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
