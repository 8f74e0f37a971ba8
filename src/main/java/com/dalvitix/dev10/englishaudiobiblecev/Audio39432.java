/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat requests to a bound AudioService by starting
 * it with action intents. Results come back as local broadcasts: one receiver updates the title,
 * seek bar and play/pause buttons from playback events, and another swaps in playlists the
 * playlist manager service has loaded or expanded. An expandable playlist is loaded from a saved
 * JSON file on create and restart, expanded when that load fails or the user refreshes, and saved
 * again on stop. Binding and receiver registration are paired between onStart and onStop, and most
 * handlers share the playlist field, audioService and the stored mode preferences.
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

import java.io.File;
import java.io.IOException;

/*
 * Audio activity that plays a playlist, optionally expanding the playlist at runtime.
 */
public class Audio39432 extends AndromoActivity implements PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener,
        View.OnClickListener
{
    //region Constants and activity helper

    private static final int CONTEXT_RINGTONE = 1;
    /**
     * Group ids passed to ContextMenu.add. onContextItemSelected reads the group id to choose the
     * action and the item id to get the track index, so these values must stay distinct from one
     * another. onCreateItemContextMenu adds entries only for track info, ringtone, notification,
     * alarm and share; the other ids are handled by onContextItemSelected.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_CACHE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog stays up while track info is fetched, and showTrackInfo then replaces it
     * with the info dialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request codes for ActivityCompat.requestPermissions. They are also stored as
     * pendingPermissionType, so onRequestPermissionsResult and onActivityResult can map an answer
     * back to the ringtone type it was for. Their values overlap the CONTEXT_ group ids, but each
     * set is only used in its own switch.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    private static boolean active = true;
    /**
     * Static, so a single helper serves every instance of this activity; isHelperEnabled delegates
     * to it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    //endregion Constants and activity helper

    //region AndromoActivity overrides
    /**
     * Get classes for the activity helper.
     * @return Classes that should launch this activity
     */
    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39432_activity_title);
    }

    /**
     * Determine if this activity is active or in the background.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates entirely to the shared static helper, passing this activity and the fixed key
        // "none".
        return helper.isEnabled(this, "none");
    }

    /**
     * Setup the content view.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }
    //endregion AndromoActivity overrides

    //region Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in a fixed order: inflate the controls stub, wire the buttons, set up
        // the list, restore saved state, read the launch extras, then either start a background
        // playlist load or build a static playlist from resource arrays. The RecyclerView and
        // layout manager must exist before refreshPlaylistView runs in the static branch, and
        // showingTrackInfo and the pending item must be restored before the load's maximum age is
        // chosen.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39432_activity_title);                                                      // Set the title

        // The playback controls are inflated into a ViewStub. NO_ID keeps the id declared inside
        // the inflated layout instead of overriding it with the stub's inflated id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation returns nothing, the stub is hidden so it takes no space in the layout.
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Playback control buttons
        if (playButton == null)
        {
            // Play and pause are cached in fields because updatePlayButtons toggles their
            // visibility later. Each lookup is null-checked, so a layout without a given button
            // still works. The other buttons are not cached; onClick tells them apart by view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in several handlers, so the
        // layout must define R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the retained state, if available
        boolean dialogPending;
        // dialogPending becomes true when the track info dialog was showing or a fetch was running
        // when the state was saved. It forces the playlist load below to use a maximum age of
        // zero.
        if (savedInstanceState != null)
        {
            dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the progress dialog was up. When the framework shows
            // that managed dialog again, onPrepareDialog reads pendingItem and starts the fetch
            // again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                dialogPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is reapplied right away; setTrackTitle also stores the text back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu knows whether to keep the refresh item and whether
            // to start its progress once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            dialogPending = false;
        }

        // Capture launch parameters
        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, and after recreation the saved state is
        // used instead. A new instance keeps autoPlayTrack at -1, so a rotation does not trigger
        // auto play again. The AutoPlayTrack extra defaults to -1, which means no track.
        if (launchIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create. refreshPlaylistView and onServiceConnected read this flag and
        // reset it.
        autoPlayPending = false;
        // Trigger playlist load or expand, as necessary.
        if (!Audio39432_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Asks Playlist whether the resource arrays describe an expandable playlist. If so,
            // the list is filled asynchronously by the playlist manager, and
            // PlaylistManagerReceiver handles the result broadcasts.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39432_track_types, R.array.Audio39432_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // A saved playlist file up to one day old (86,400,000 ms) is requested normally.
                // With the info dialog showing or pending, a maximum age of 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !dialogPending ? 86400000L : 0L);
                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                // Static playlist: the tracks come straight from the four parallel resource
                // arrays, and shuffle and repeat come from the stored preferences, so the list can
                // be shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with the same id string, so both paths
                // produce a playlist with the same identity.
                playlistBuilder.id = "Audio39432/" + "playlist_341947_214224_39432";
                // addTracks returns a builder, and the remaining settings are applied to that
                // returned builder.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio39432_track_files, R.array.Audio39432_track_titles, R.array.Audio39432_track_descriptions, R.array.Audio39432_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist is being loaded or expanded in the background
            if (savedInstanceState == null)
            {
                // Without saved state, the expandable flag is worked out again, and needRefresh
                // gets the same value as playlistExpandable.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39432_track_types, R.array.Audio39432_track_files);
            }

            // If an expansion is running, the refresh indicator is requested. When the menu
            // doesn't exist yet, startRefreshAnimation only sets startProgressWhenReady.
            if (Audio39432_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Keep the volume hardware buttons linked to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // refreshAds repeats this same banner load into the same container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);                                  // Apply the theme's colors to the playback controls
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's foreground color when the
     * argument is -1. It then derives secondaryColor and tints the controls: play, pause, prev,
     * next and the title and time texts get the primary color, while shuffle and repeat get the
     * secondary one. With -1 and no toolbar theme attribute, primaryColor keeps its previous
     * value.
     */
    private void applyToolbarColor(int color)
    {
        // -1 means: use the color from the toolbar theme
        if (color == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless the toolbar theme resolves and supplies its
        // own secondary color.
        secondaryColor = primaryColor;
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
            }
        }

        // SRC_IN paints the color only where the icon is opaque, so each icon keeps its shape.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Update the color of the music controls background and of the controls
     * @param backgroundColor Background color, or -1 to keep the current one
     * @param primaryColor Control color, or -1 for the theme's color
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int primaryColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            LinearLayout rootLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (rootLayout != null)
            {
                rootLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        // Runs even when only the background changed; passing -1 reads the theme color again.
        applyToolbarColor(primaryColor);
    }

    /**
     * Lower-cases the category and appends a suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onCreate. The layout manager is also used to save and restore the top visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onStart()
    {
        // Binds to the audio service, registers the three local receivers, then syncs the
        // controls. Each step is guarded, so a second onStart without an onStop in between does
        // not bind or register twice. onStop undoes all of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first connection is still pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceStarting)
        {
            // Bind now, and start it when the user chooses a track.
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service only for the binding. playTrack and the play
            // button later call startService, and a started service keeps running after the
            // activity unbinds. The intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Playback events from the audio service, handled by AudioServiceReceiver. Local
            // broadcasts stay inside this app's process.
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
            // Result actions from the ringtone service, which applyRingtoneOrSound starts.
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
            // Load, save, expand and error results from the playlist manager;
            // PlaylistManagerReceiver swaps in the new playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Bind the play/pause state from the audio service
        refreshControls();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed when the user comes back. An EXPANDED status
        // runs the expansion again, and a SAVED status reloads the file with a one-day maximum age
        // (24*60*60*1000 = 86,400,000 ms). Any other status does nothing here.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio39432_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMillis);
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
    protected void onPause()
    {
        // Stores the list position and the playback state in the activity's own preferences every
        // time the screen is left, so refreshPlaylistView can scroll back later.
        super.onPause();

        savePosition();
        // Reset on every pause. It becomes true again only when the framework retains the instance
        // across a configuration change, which happens after onPause.
        retainedConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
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
        // Undoes onStart in reverse order: save the playlist, cancel the cache task, unbind,
        // unregister the receivers, then drop the cached views and the refresh indicator.
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a running job is not
        // overlapped. savePlaylistFile also hands the current playlist to the manager.
        if (playlistExpandable && !Audio39432_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // cancel(true) may interrupt the worker thread. The task also checks isCancelled in its
        // loops and in onPostExecute, so it stops early and won't redraw the list.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop a service that was also started with startService, so playback
        // can go on while the screen is hidden. onServiceDisconnected is not called for a
        // deliberate unbind, so both flags are reset here.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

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

        // The title view and seek bar are looked up again when next needed; refreshControls finds
        // the seek bar again in onStart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track info fetch still running and clears the pending item, so nothing
        // starts it again. It also stops the blink timer and drops the service reference, which
        // onStop has already unbound.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes every field that onCreate reads back, under the same keys, so renaming a key
        // means changing both places.
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending. When present, onCreate treats a dialog as pending
        // and passes a maximum age of zero to the load.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view. When the dialog is not showing, no
        // offset is stored and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
    //endregion Activity lifecycle

    //region Playlist expander and adapter

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedConfig;

    /**
     * Launch the Android service to expand the playlist.
     */
    private void expandPlaylist()
    {
        // A playlist with the shared id and the current modes is handed to the manager through its
        // static setter before the service is started. The intent then carries the four resource
        // array ids, the JSON file name and a flag asking the manager to save after expanding.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39432_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio39432/" + "playlist_341947_214224_39432";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio39432_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39432_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39432_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39432_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39432_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39432_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PlaylistManagerReceiver stops the indicator on PLAYLIST_EXPANDED or on an ERROR
        // broadcast whose status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Update the list by either updating its adapter or loading the adapter from the playlist for the first time.
     */
    private void refreshPlaylistView()
    {
        // Runs whenever the playlist field changes. It installs or updates the adapter, scrolls to
        // the saved top row, and then, once both the playlist and the service exist, handles a
        // pending auto play request.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity itself is passed as the adapter's context menu creator and its item
            // click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39432));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the track list position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // This is the index savePosition stored; it is 0 if nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs the service. If it isn't bound yet, onServiceConnected handles the same
        // request once it connects.
        if (playlist == null || audioService == null)
        {
            return;
        }

        // Handle the auto play track index. This is done after the view was refreshed.
        if (autoPlayTrack >= 0)
        {
            // Auto play starts only if the service is stopped, or is paused on another playlist; a
            // paused track from this playlist is left alone. Example: a launch with
            // AutoPlayTrack=3 while the service is stopped plays track 3 and then sets the field
            // back to -1, so it runs once.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else
        {
            if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when a playlist item is clicked.
     *
     * @param position
     *            The position of the clicked item within the adapter's data
     *            set.
     */
    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, so negative
        // positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        eventName();
        getString(R.string.Audio39432_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39432");
    }

    /**
     * Moves the playlist's current index, finds the item through the adapter, and when both the
     * item and the service exist, gives the service this playlist and starts it with the play
     * action and the track index. With no service nothing is played. recyclerView must already be
     * set up, because it is used without a null check.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The service's retry counter is reset and its auto play turned off before each
                // user-chosen play request.
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                // If the connection dropped, the same play intent is used to bind again and the
                // method returns early. The new connection's onServiceConnected then runs
                // refreshControls.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                refreshControls();
            }
        }
    }
    //endregion Playlist expander and adapter

    //region Preferences

    private SharedPreferences getPrefs()
    {
        // A named preferences file used for shuffle and repeat. It is separate from
        // getPreferences(0), which is private to this activity class and holds the list position
        // and playback state.
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set the repeat mode, update its icon and store it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        // Applies the mode to the service and to the local playlist, updates the icon, stores it
        // under REPEAT_MODE, and shows the message as a toast when it is not empty. getRepeatMode
        // reads the stored value first, so the stored value decides what later callers see.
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

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Set the shuffle mode, update the shuffle icon and store it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
        // reshuffled only when the local playlist is null or hasSameOrder reports a different
        // order. SEQUENTIAL only sets the mode field and does not reorder either playlist here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlistToModify = (audioService != null ? audioService.getPlaylist() : null);
        if (playlistToModify != null)
        {
            playlistToModify.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlistToModify.hasSameOrder(playlist)))
            {
                playlistToModify.shuffle();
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

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }

    }

    /**
     * Retrieve the preference setting for the repeat mode so that it can be set in the player.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads REPEAT_MODE with OFF as the default. Enum.valueOf throws IllegalArgumentException
        // if the stored name is not a RepeatMode constant. The fallbacks to the playlist, the
        // service or OFF are used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String key = "REPEAT_MODE";
            String value = Playlist.RepeatMode.OFF.name();
            value = prefs.getString(key, value);
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Retrieve the preference setting for the shuffle mode so that it can be set in the player.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws for a stored name
        // that is not a ShuffleMode constant, and the later fallbacks are used only when no
        // preferences object is available.
        Playlist.ShuffleMode shuffleModeCopy = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = Playlist.ShuffleMode.SEQUENTIAL.name();
            String key = "PLAYLIST_MODE";
            value = prefs.getString(key, value);
            shuffleModeCopy = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleModeCopy == null)
        {
            if (playlist != null)
            {
                shuffleModeCopy = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleModeCopy = audioService.getShuffleMode();
            }
            else
            {
                shuffleModeCopy = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeCopy;
    }

    //endregion Preferences

    //region Options menu

    /**
     * Save the list position and the playlist state.
     */
    private void savePosition()
    {
        // Stores the first fully visible row, or 0 when no row is fully visible (the layout
        // manager returns -1). When a playlist exists it also stores the player state name and the
        // current index, all in this activity's own preferences.
        if (layoutManager != null)
        {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1)
            {
                topItem = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh menu item, kept so the progress animation can expand or collapse its action
     * view. It stays null until the menu is created, and also when the refresh item is removed.
     */
    private MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item stays, shown as an action with its icon, only when shareMenuVisible is
        // set. The refresh item stays only when needRefresh is set, which is the case for
        // expandable playlists. A refresh that started before the menu existed is picked up
        // through startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // The refresh was started before the menu existed, so start the progress now
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the sub-menu items of the active shuffle and repeat modes
        {
            // Checks the sub-menu items that match the stored modes each time the menu is about to
            // show, so changes made with the control buttons are reflected.
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null)
            {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null)
                {
                    // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                    MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (selectedItem != null)
                    {
                        selectedItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null)
            {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null)
                {
                    int selectedItemViewId = R.id.repeat_mode_off;
                    // Example: a stored ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
                    // repeat_mode_all; any other mode keeps repeat_mode_off.
                    switch (getRepeatMode())
                    {
                        case ONE_TRACK:
                            selectedItemViewId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            selectedItemViewId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }

                    MenuItem selectedItem = subMenu.findItem(selectedItemViewId);
                    if (selectedItem != null)
                    {
                        selectedItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Scrolls only when the service is playing this playlist and has a current index;
            // otherwise a toast says there is no current track.
            case R.id.goto_current_track:
            {
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // The shuffle cases break out of the switch, so the base class also receives the item.
            // The repeat cases return true only when a playlist exists; otherwise they also fall
            // through to the base class.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The position is saved first because the expanded playlist replaces the adapter's
                // data, and refreshPlaylistView then scrolls back to the saved index.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio39432_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39432");
                Analytics.logDetail("Audio", "Refresh", null);
                return true;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case R.id.share:
            {
                // The share text comes from the service's now playing text, skipped when it equals
                // the no_track string, plus the current item's URI when it is shareable, joined by
                // a space. When the service has no track, the local playlist's current item is
                // described instead. If both give nothing, a label for currentTrackIndex is used.
                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                String message = (description.length() != 0 ? description : getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex)));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion Options menu

    //region Build context menu

    private boolean isPlayingPlaylist()
    {
        // True only when the service exists, a playlist is loaded, and isSamePlaylist reports the
        // service's playlist as this one. Many UI updates depend on this, so events about another
        // playlist do not change this screen.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
    {
        // Each entry's item id is the adapter position and its group id is the action;
        // onContextItemSelected reads both back. Ringtone, notification and alarm entries appear
        // only when their allowed flags are set, and the ringtone entry also needs telephony.
        // Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(adapterPosition))
        {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())                              // Ringtones only make sense on a phone
            {
                menu.add(CONTEXT_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index; an id of -1 goes straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item in pendingItem and shows the progress dialog. onPrepareDialog
        // sees pendingItem and starts the right fetch, and showTrackInfo later swaps in the info
        // dialog.
        if (groupId == CONTEXT_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null)
                {
                    playlistItem.type.isLiveStream();
                    pendingItem = playlistItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Setting a sound needs two grants in order: write-settings first, through
            // checkWriteSettingsPermission and the settings screen that returns to
            // onActivityResult, and then storage, through checkStoragePermission, which finally
            // calls applyRingtoneOrSound.
            case CONTEXT_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    }
                    else
                    {
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            }

            case CONTEXT_SHARE:
            {
                if (!shareAllowed)
                {
                    break;
                }

                // Shares the chosen row using describeItem. A missing item or a missing playlist
                // each shows its own error toast, and no intent is sent.
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem itemToShare = playlist.getItem(trackIndex);
                    if (itemToShare != null)
                    {
                        String description = describeItem(itemToShare);

                        String message = (description.length() != 0 ? description : getString(R.string.listening_to, PlaybackLabels.getLabel(this, currentTrackIndex)));

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                if (sendIntent != null)
                {
                    startActivity(sendIntent);
                }
                break;
            }

            // Wraps a PLAY intent for the audio service in a PendingIntent and gives it to the
            // cache service, directly when bound or inside a DOWNLOAD intent otherwise. The play
            // intent carries the track index, player type, playlist id, the manager's action
            // prefix, the title when present, and a second PendingIntent that loads the saved
            // playlist JSON.
            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem == null || !playlistItem.isDownloadable() || playlistItem.type.isLiveStream())
                {
                    break;
                }

                // Each PendingIntent gets its own request code from IdGenerator.
                int uid = IdGenerator.next();

                // Intent that plays the track once it is downloaded
                Playlist currentList = playlist;
                String caption = playlistItem.title;
                Intent playIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                if (currentList != null)
                {
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", currentList.id);
                }
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39432_PlaylistManager.getActionPrefix());
                if (caption != null && !caption.isEmpty())
                {
                    playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", caption);
                }

                Intent loadIntent = Audio39432_PlaylistManager.createLoadIntent(this, "Audio39432_playlist.json");
                playIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent intent = PendingIntent.getService(this, uid, playIntent, 0);
                if (intent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A bound cache service is called directly; otherwise the same request is sent
                    // to AudioCacheService as an intent with AUTOPLAY set.
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(playlistItem.uri, false, true, intent);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playlistItem.uri);
                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", intent);
                        startService(cacheIntent);
                    }

                    eventName();
                    getString(R.string.Audio39432_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39432");
                }
                break;
            }

            // The same checks as download-and-play, but the download is requested without auto
            // play.
            case CONTEXT_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(playlistItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playlistItem.uri);
                        cacheIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case CONTEXT_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_PLAY:
            {
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio39432_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39432");
                break;
            }

            // Resume plays the track again through playTrack, the same way as play.
            case CONTEXT_RESUME:
            {
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio39432_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39432");
                break;
            }

            case CONTEXT_PAUSE:
            {
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; otherwise the selection does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case CONTEXT_STOP:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case CONTEXT_RESTART:
            {
                // For the current track the service seeks to 0 and the cached progress is reset.
                // For any other track only the cached progress is reset, which needs a bound cache
                // service. The list is redrawn only when one of these changes was made.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_DELETE_CACHE:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteFile(playlistItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", playlistItem.uri);
                        startService(intent);
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The request type and track waiting for a permission answer; both are -1 when nothing is
     * pending. They last through dialogs and the settings screen but are not part of the saved
     * instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Records the pending request, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is
     * granted, the sound is applied at once and the pending fields are cleared. Otherwise either a
     * rationale dialog is shown, whose OK button requests the permission, or the permission is
     * requested directly. The paths that wait leave the fields set for onRequestPermissionsResult.
     */
    private void checkStoragePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The result comes back in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio39432.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission has already been granted
        switch (type)
        {
            case PERMISSIONS_REQUEST_RINGTONE:
            {
                applyRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSIONS_REQUEST_NOTIFICATION:
            {
                applyRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSIONS_REQUEST_ALARM:
            {
                applyRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One click listener serves both OK and Cancel, and callers tell them apart by the which
     * argument (BUTTON_POSITIVE versus anything else). Back or outside taps go to the cancel
     * listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A grant needs a non-empty result array whose first entry is PERMISSION_GRANTED, so an
        // empty array from an interrupted request counts as a denial. The track comes from
        // pendingPermissionTrack, and both pending fields are cleared afterwards whatever the
        // outcome.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Always shows a rationale first. OK opens the system page where write-settings can be granted
     * for this package, and Cancel or dismissal clears the pending request.
     */
    private void checkWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to the system settings page; the result comes back in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // onActivityResult matches this request code, 50, to continue the
                        // permission chain.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Do we have permission to write the system settings?
     *
     * @return Whether or not the user allows us to write the system settings
     */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) write-settings is granted at install time, so only newer
        // releases ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Texts shown by the track info dialog, saved across recreation. setStreamTrackInfo fills
     * them, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


    /**
     * Inflated when onCreateDialog builds the info dialog; onSaveInstanceState reads the scroll
     * offset from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It decides whether
     * onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * Replace the progress dialog with the track info dialog, on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Called with the fetched metadata. It clears the task and pending item at once, then
        // posts the dialog switch to the handler so it runs on the main thread. The scroll offset
        // is set back to the top for the new content.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs one of two details depending on whether isNewPage accepts the item's
                    // URI.
                    if (isNewPage(item.uri))
                    {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // With metadata other than the StreamMetadata.empty() object (compared by reference), the
        // stream's song title is added after a blank line, and the stream section lists status,
        // listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is
        // used and the stream section is emptied, which hides it. Artist, album and year are
        // always cleared, and the description comes from the item.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            // A status of 0 reads as offline; any other value reads as online.
            builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
            builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            trackInfoShoutcast = builder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The URI of the last page that gave a bad result, compared by isNewPage and saved with the
     * instance state. Being volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched. When it is non-null, the progress dialog is
     * showing or about to show.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * @param trackPageUrl 7.html URL of the audio item
     * @return Whether the URL is set and is not the last one that returned a bad page
     */
    private boolean isNewPage(String trackPageUrl)
    {
        // Example: a null URI gives false, and a URI equal to lastBadHtml gives false; any other
        // URI gives true.
        return (trackPageUrl != null && !trackPageUrl.equals(lastBadHtml));
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each managed dialog is built here once. The framework then calls onPrepareDialog before
        // every show, and that is where content is filled and fetches start. Cancelling the
        // progress dialog stops a running fetch and removes the dialog, so the next showDialog
        // builds a new one.
        ProgressDialog pd;

        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return pd;
            }

            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each show of a managed dialog, including re-shows after recreation. For the
        // info dialog it fills the title and shows or hides each section (heading, divider and
        // text) depending on whether its text is empty. For the progress dialog it starts the
        // fetch that fits the pending item.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;

                    // Track title
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title falls back to the track_has_no_title string rather than
                        // leaving the field blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading, line;

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position, e.g. after a rotation
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after layout; before the text is
                                // measured, the ScrollView has no room to scroll.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // There are three fetch paths. A live stream reads its metadata page unless that
                // URI was the last bad page, in which case the dialog shows at once with empty
                // metadata. An asset item opens its file from the app's assets. Any other item is
                // fetched remotely. Each path stores its task in trackInfoTask so cancelling the
                // dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewPage(item.uri))
                        {
                            pendingItem = item;

                            MediaLoader.LoadCallback onCompleteCallback = new Audio39432ResultListener(this, item);

                            // Read the stream's metadata page in the background
                            MediaLoader streamTask = new MediaLoader(onCompleteCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }

                        // The page was bad the last time, so don't fetch it again
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = item;

                    MetadataCallback onCompleteCallback = new Audio39432MetadataCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onCompleteCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String mediaPath = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then clears the task and pending item and
                            // posts an error runnable.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio39432ErrorRunnable(this, item));
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(onCompleteCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // If no item is pending (for example after it was cleared), the progress dialog is
                // dismissed with a toast and the error is logged.
                if (handler != null)
                {
                    handler.post(new Audio39432ToastRunnable(this));
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen, the grant is checked again with
        // canWriteSettings instead of being read from resultCode. If granted and a request is
        // pending, the chain goes on to the storage check; otherwise the pending request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set the audio item at trackIndex as a ringtone, notification or alarm sound, using the ringtone service.
     *
     * @param trackIndex   Track number in the playlist
     * @param ringtoneType Ringtone type, e.g. TYPE_RINGTONE
     */
    private void applyRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the item exists and is not a live stream, and, for ringtones only,
        // that the device has telephony. Each failure shows its own toast. On success, the item,
        // the playlist folder and the type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Ringtones need a phone
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String typeLabel(int staticTypeValue)
    {
        switch (staticTypeValue)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return this.getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return this.getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + staticTypeValue);
            }
        }
    }

    /**
     * Build the "listening to" text for sharing an item.
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (album, artist, year)" from only the non-empty parts, adds the URI when it
        // is shareable, and falls back to the bare URI when there is no title. Example: title
        // "Track 1", album "Album", artist "Choir" and no year give "Track 1 (Album, Choir)". The
        // result is always passed through the listening_to format string.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = title + " (";
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist)
                        {
                            text = text + ", " + artist;
                        }
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text = text + artist;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    title = text + ")";
                }
                description = (item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title);
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    //endregion Build context menu

    //region Player control buttons

    @Override
    public void onClick(View view)
    {
        // Dispatches by view id. Play hands the local playlist to the service and plays its
        // current index, or 0 without a playlist. Prev and next go through the service only when
        // it is playing this playlist; otherwise they move the local playlist's position and
        // redraw the list.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio39432_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39432");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast at each step.
            switch (getRepeatMode())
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

    //endregion Player control buttons

    //region Audio service and fields
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection. Handlers call it directly when it is set and send an intent to
     * AudioCacheService where a fallback exists.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Passed to PlaybackLabels.getLabel for the fallback share text; starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * The track to play once the service and playlist are ready; -1 means none. It is set from the
     * AutoPlayTrack launch extra and set back to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text written to the title. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * The currently loaded playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoTask pendingLoader;
    private int backgroundColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting is set when a bind is requested, and serviceBound when the connection
     * arrives. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * Switches for the row context menu. With these values, ringtone, notification and alarm
     * entries are not offered, while share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Decides whether the options menu keeps the share item and shows it as an action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggled by the blink timer to blink the current time
     */
    private boolean titleVisible = false;
    /**
     * Created on the main thread when the activity is built, so runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Start the refresh progress as soon as the refresh menu item exists
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private int displayRotation = -1;

    /**
     * On connect it takes the service from the binder, syncs the controls and the blink state,
     * then reconciles playlists. If the service holds a non-empty playlist that is this one, that
     * instance replaces the local one so both share playback state. If it holds none or an empty
     * one, the local playlist is handed over. A pending auto play is then served and the mode
     * icons are updated.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder) service).service.get();
            serviceBound = true;

            refreshControls();
            isSeekBarFallbackEnabled();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's instance, which holds the current playback state
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCacheUpdateEnabled());
                        isCacheUpdateEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isCacheUpdateEnabled());
                }
                isCacheUpdateEnabled();

                // This covers a playlist that was ready before the service connected;
                // refreshPlaylistView covers the opposite order.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Bind the shuffle and repeat mode (from preferences)
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the service reference and serviceStarting are left
            // as they are.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls loadAndMerge with the shared audio_cache.dat file, then selectCacheFile
     * with this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheBound = true;

            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCacheFile("Audio39432_cache.dat");
            isCacheUpdateEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
            isCacheUpdateEnabled();
        }
    };

    /**
     * Copies the service's position into the seek bar and time text, and reposts itself every 1000
     * ms while the service reports playing, so the chain ends by itself when playback stops. A
     * position of -1 shows 0:00. refreshControls posts it first.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int progressParam = audioService.getCurrentPosition();
                if (progressParam != -1)
                {
                    seekBar.setProgress(progressParam);
                    setCurrentTimeText(formatTime(progressParam));
                }
                else
                {
                    seekBar.setProgress(progressParam);
                    setCurrentTimeText("0:00");
                }

                // Update again every second while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            isSeekBarFallbackEnabled();
        }
    };

    /**
     * Blinks the current time while paused
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current time view between visible and invisible; stopTitleBlink
            // makes it visible again.
            if (currentTimeView != null)
            {
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Sets the text for the total track length in MM:SS format.
     *
     * @param timeFormatted formatted time (MM:SS)
     */
    private void setTotalTimeText(String timeFormatted)
    {
        // The view is looked up once and then cached; if the layout has no such view, the call
        // does nothing.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeFormatted);
        }
    }

    /**
     * Sets the text for the current position in MM:SS format.
     *
     * @param timeFormatted formatted time (MM:SS)
     */
    private void setCurrentTimeText(String timeFormatted)
    {
        // Looked up once and cached, like the total time view; the blink timer also toggles this
        // view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeFormatted);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so it is still saved and restored.
        // titleView is looked up again after onStop or playTrack clears it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    //endregion Audio service and fields

    //region Audio service receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this playlist. For
         * STATE_CHANGED, Preparing shows the now playing text and a zeroed seek bar, Stopped
         * resets the bar and clears the title, Playing syncs the controls again, and Paused starts
         * the time blink. The list is redrawn after any state so the row indicators follow.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // This was intended for a different playlist
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action))
            {
                String statusKey = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(statusKey))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows something other than the
                        // no_track text, so that text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        isPlaybackUpdateEnabled();
                        refreshControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent, and it is shown the
                    // same way as the updater's values.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isSeekBarFallbackEnabled();
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // Once stopped, clear the title instead of showing the service's text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR carries a message to show, and TRACK_CHANGED takes neither branch.
            if (!"com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handle broadcast from ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handle broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED both replace the playlist with the manager's current playlist,
            // apply the stored modes again, sync it into the service and redraw. LOADED also saves
            // it back and resyncs the controls, while EXPANDED stops the refresh indicator.
            // NOT_LOADED starts an expansion, so a failed load falls back to building the list
            // again.
            String action = intent.getAction();

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist, or has the one this screen showed until now.
                boolean autoplay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39432_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistFile();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isPlaybackUpdateEnabled();
                    refreshControls();
                    isSeekBarFallbackEnabled();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                    isCacheUpdateEnabled();
                }
                return;
            }

            // A failed load falls back to expanding the playlist from the resource arrays.
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoplay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39432_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheUpdateEnabled();
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names which operation failed; only ERROR_EXPANDING changes the UI, by
                // stopping the refresh indicator.
                String statusKey = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusKey != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            return;
                        }
                        case ERROR_LOADING:
                        {
                            return;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheUpdateEnabled();
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Brings each item's cache record in line with the files on disk and with the player. A
         * cached flag whose file is gone is cleared; a DOWNLOADED record is flagged cached if its
         * file exists, or else reset to NONE; QUEUED items are downloaded when auto download is
         * on. The activity field must be set before execute.
         */
        Audio39432 activity;

        @Override
        protected final void onPostExecute(Object changed)
        {
            // Runs on the main thread; the list is redrawn only when the background pass reported
            // a change and the task was not cancelled.
            Boolean result = (Boolean)changed;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * @param params Not used
         * @return True if an update was done
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With a player, PLAYING or STREAMING marks move to STOPPED once their track is no
            // longer current, and the current track then gets PLAYING, STREAMING or PAUSED from
            // the service. Returns true when any record changed.
            boolean refreshListView = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachedOn = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    // A cached flag stays only while caching is on and the file
                                    // still exists.
                                    if (!(cachedOn && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        refreshListView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachedOn && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshListView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto download applies only to QUEUED, downloadable items that
                                // are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !currentTrack))
                                {
                                    // No longer playing
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    refreshListView = true;
                                }
                            }

                            // The current track's state follows the service on every pass, and
                            // each update counts as a change.
                            if (playingPlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused: the record is left as it is and
                                    // no change is counted.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
                else
                {
                    // No player, so only check the cached files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (cachedOn && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachedOn && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return refreshListView;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //endregion Audio service receivers

    //region Helpers

    private boolean cachedFileExists(String fileName)
    {
        // False when there is no cache service or the name is null or empty; otherwise it checks
        // the path the service gives for the name on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis)
    {
        // All time texts go through TimeFormatter, so changing the display format means changing
        // it there.
        return TimeFormatter.format(millis);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // When the service holds a different-looking copy with the same identity, the loaded copy
        // is moved to the track the service is playing. That is the service copy's index if it
        // still holds the service's current item, else a search by item, then by URI. The loaded
        // copy then takes the service's playback state and replaces the service's playlist. A
        // service playlist with another identity makes the method return without handing anything
        // over.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int oldTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service copy's index is 5, but item 5 is no longer the playing
                    // item; the loaded list is searched, and if the item is found at 7, index 7
                    // becomes current.
                    if (oldTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldTrack), audioService.getCurrentItem()))
                    {
                        AudioItem needle = audioService.getCurrentItem();
                        if (needle != null)
                        {
                            oldTrack = loadedPlaylist.indexOf(needle);
                            if (oldTrack == -1)
                            {
                                oldTrack = loadedPlaylist.indexOfUri(needle.uri);
                            }
                        }
                        else
                        {
                            oldTrack = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(oldTrack))
                    {
                        loadedPlaylist.setCurrentIndex(oldTrack);
                    }
                }

                // Keep the playback state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; the loaded one is handed over as is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isPlaybackUpdateEnabled()
    {
        return true;
    }

    private static boolean isSeekBarFallbackEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled()
    {
        return true;
    }

    private static boolean isCacheUpdateEnabled()
    {
        return false;
    }

    //endregion Helpers

    //region ActionBar progress animation

    private void startRefreshAnimation()
    {
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts it later. With the item, its action view is expanded at once.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * The pending flag is always cleared, so a later menu creation does not start a stopped
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //endregion ActionBar progress animation

    //region UI updater methods

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // The active mode is tinted with primaryColor and the inactive one with secondaryColor;
        // SHUFFLE keeps whatever drawable is already set.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Update the repeat icon for the repeat mode.
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat
        // drawable, like OFF, and differs from it only by being tinted with primaryColor.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created once with empty text and
     * then given each new message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is visible only when the argument is true and the service is playing this playlist;
     * play is visible otherwise. Example: refreshControls passing true for this playlist shows
     * pause and hides play.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playlistPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // Does nothing until currentTimeView has been looked up, because setting it visible again
        // needs the view.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshControls()
    {
        // The seek bar is found again on every call because onStop clears it. With no service
        // playing this playlist, it shows an idle state: a disabled bar, 0:00 times, the no_track
        // title and redrawn rows. Otherwise it sets the maximum to the duration, restores the
        // position and times, starts the one-second updater while playing, and sets a seek
        // listener.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Restore the currently playing track, if any
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces only a missing view, missing text or the no_track
            // placeholder, so an error message already shown is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            // Resume the progress updates
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek the service, and only while it is playing this playlist;
                // the time text follows the drag either way.
                if (fromUser && audioService != null)
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(formatTime(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON file, passing the maximum acceptable age in
        // milliseconds; PlaylistManagerReceiver handles the outcome.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.action.LOAD", null, this, Audio39432_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39432_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        // The current playlist goes to the manager through its static setter before the SAVE
        // action starts.
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39432.PlaylistManager.action.SAVE", null, this, Audio39432_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39432_playlist.json");
        Audio39432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //endregion UI updater methods

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
}
