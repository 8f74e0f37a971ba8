/*
 * Runs an audio playlist screen. It builds a track list from string-array resources or requests
 * one from Audio39406_PlaylistManager, shows it in a RecyclerView, and sends play, pause, seek,
 * shuffle and repeat choices to a bound AudioService. The service's local broadcasts are mirrored
 * in the bottom controls. Manager results come back as local broadcasts to PlaylistManagerReceiver
 * and reach the service through syncServicePlaylist. Binding and receiver registration happen in
 * onStart and are undone in onStop, so every UI path checks audioService and the receivers for
 * null. Context-menu actions set ringtones after a write-settings then storage permission chain,
 * fetch track info through managed dialogs 2 and 3, or drive a cache service.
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
import android.support.v4.content.ContextCompat;

/**
 * Acts as the click listener for the control buttons wired in onCreate, and as the PlaylistAdapter
 * row-click and row-context-menu callback, passing itself to the adapter in
 * refreshPlaylistAdapter.
 */
public class Audio39406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    
    private static boolean enabled = true;
    /**
     * A single helper shared by every instance of this activity; isHelperEnabled queries it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last main color received by applyThemeColors, painted as the background of the inflated
     * controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Text last handed to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track to decide whether the service's now-playing text may replace what is
     * shown.
     */
    private String statusText;
    
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39406_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below. The controls stub is inflated before any control lookup, the list
        // view and layout manager exist before a playlist can reach refreshPlaylistAdapter, and
        // saved state is restored before the load decision reads showingTrackInfo and pendingItem.
        super.onCreate(savedInstanceState);

        // Local broadcasts reach only receivers in this process. onStart registers all three
        // receivers through this manager and onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio39406.this);

        setActivityTitle(R.string.Audio39406_activity_title);

        // The controls bar lives in a ViewStub, and inflating it here makes the play, pause, seek
        // bar and time views findable by the lookups that follow. With an inflated id of -1, the
        // inflated root keeps whatever id the music_controls layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayButtons can swap their visibility without
        // repeated lookups. Each listener routes to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Missing views are tolerated: a layout without prev, next, shuffle or repeat simply gets
        // no listener for them.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The rest of onCreate relies on the layout providing a RecyclerView with this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // If the RecyclerView is a fixed size, specify true here to improve performance:
        recyclerView.setHasFixedSize(true);

        // Kept in a field because savePlaylistPosition, refreshPlaylistAdapter and the
        // goto-current-track menu item read and move its scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // See if we saved a track info state:
        boolean loadingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState. An absent key yields
        // false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track-info lookup was running when the activity went
            // away. The flag makes the playlist load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadingTrackInfo = true;
            }

            // Get the saved track info:
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTrackTitle refills the title view and keeps statusText in step
            // with it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshPending carries a refresh animation requested before the options menu
            // existed; onCreateOptionsMenu replays it once the refresh item can be found.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we got passed a track to automatically play:
        Intent triggeringIntent = getIntent();
        // The autoplay extra is read only on first creation, so a rotation does not replay the
        // track. A value of -1 means no track was requested. The index is consumed by
        // refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist and a
        // service.
        if (triggeringIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex =
                    triggeringIntent.getIntExtra("AutoPlayTrack", -1);

            triggeringIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that the later autoplay checks start only an explicit autoPlayTrackIndex.
        playFirstOnLoad = false;
        // When the manager is idle, this activity chooses how to obtain the list. An expandable
        // list goes through the manager asynchronously; a fixed list is built right here from the
        // four track arrays.
        if (!Audio39406_PlaylistManager.isLoadingOrExpanding(Audio39406.this)) {
            playlistIsExpandable = Playlist.isExpandable(Audio39406.this,
                    R.array.Audio39406_track_types,
                    R.array.Audio39406_track_files);
            if (playlistIsExpandable) {
                // Keeps the refresh item in the options menu; only expandable lists can be
                // refreshed.
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) is sent as MAX_AGE_MILLISECS;
                // onRestart uses the same value as a literal. An open or loading track-info dialog
                // lowers it to 0.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || loadingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The fixed list is built synchronously, so the adapter can be filled at once. The
                // path string matches the one in expandPlaylist, and shuffle and repeat come from
                // the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio39406.this);
                builder.path = "Audio39406/playlist_341947_214224_39406";
                builder = builder.addTracks(Audio39406.this,
                        R.array.Audio39406_track_files,
                        R.array.Audio39406_track_titles,
                        R.array.Audio39406_track_descriptions,
                        R.array.Audio39406_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = Audio39406.this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, for example after a rotation during a load, and its
            // broadcast will deliver the list. On a fresh start the expandable flag is recomputed;
            // after recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(Audio39406.this,
                        R.array.Audio39406_track_types,
                        R.array.Audio39406_track_files);
            }
            // Only an expansion shows the refresh animation. If the menu has not been built yet,
            // this just sets refreshPending.
            if (Audio39406_PlaylistManager.isExpanding(Audio39406.this)) {
                startRefreshAnimation();
            }
        }

        // We will always play audio using the music/media stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into contentAdLayout; refreshAds reloads into the same layout.
        AdManager.loadBanner(Audio39406.this, layout);

        // Save the current display rotation:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme instead of an
        // explicit value.
        applyToolbarColors(-1);
    }

    /**
     * Resolves primaryColor and accentColor and tints the controls: buttons, title and times get
     * the primary color, and the shuffle and repeat indicators get the accent color. Because -1 is
     * the sentinel, opaque white (0xFFFFFFFF, which is -1 as an int) cannot be passed as an
     * explicit color.
     */
    private void applyToolbarColors(int primaryColorIn) {
        // -1 means the colors are taken from the toolbar theme:
        if (primaryColorIn == -1) {
            int resId = ThemeUtils.getAttrResourceId(Audio39406.this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute (resource id 0), primaryColor keeps its previous
            // value, which is initially the field default.
            if (resId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Audio39406.this, resId));
            }
        } else {
            primaryColor = primaryColorIn;
        }

        // The accent defaults to the primary color and is replaced by the theme's secondary color
        // when the attribute exists. updateShuffleIndicator and updateRepeatIndicator later switch
        // between the two colors to show whether a mode is active.
        accentColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(Audio39406.this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio39406.this, resId),
                    primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A mainColor of -1 leaves the controls background untouched. primaryColorIn is passed on to
     * applyToolbarColors with the same -1 meaning.
     */
    @Override
    protected final void applyThemeColors(int mainColor, int primaryColorIn) {
        if (mainColor != -1) {
            controlsBackgroundColor = mainColor;
            // Looked up as a LinearLayout by the music_controls id, which matches only if the
            // inflated controls root carries that id.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(primaryColorIn);
    }

    /**
     * Lowercasing "Audio" gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed player preference applies without recreating the
        // activity.
        playbackMode = PodcastPreferences.getPlayerType(Audio39406.this);

        // Bind to the audio service:
        if (!serviceBound && !bindRequested) {
            // bindRequested prevents a second bind while the first is still pending. onStop clears
            // both flags after unbinding, so the next onStart binds again. BIND_AUTO_CREATE
            // creates the service if it is not running, and audioConnection receives it.
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the same value sent by the play button and by the cache-then-play
            // context action.
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the AudioServiceReceiver:
        if (audioServiceReceiver == null) {
            // Each receiver field is non-null only while its receiver is registered: it is created
            // and registered here, then unregistered and nulled in onStop. These five actions are
            // the service's state, now-playing text, position, track and error broadcasts handled
            // by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Now register the receiver with the local broadcaster manager:
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the SetRingtoneReceiver:
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, which setRingtoneOrSound starts.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Now register the receiver with the local broadcaster manager:
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the PlaylistManagerReceiver:
        if (playlistManagerReceiver == null) {
            // Register the receiver:
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The manager answers load, expand, save and error requests with these broadcasts;
            // PlaylistManagerReceiver turns them into a new local playlist.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Now register the receiver:
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the display:
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. A completed expansion is redone, a saved
        // list is reloaded with the one-day (86,400,000 ms) max age, and any other status leaves
        // the current list alone.
        if (playlistIsExpandable) {
            AdManager.refresh();

            // The status is read from the manager, which persists across this activity's stop and
            // restart.
            PlaylistStatus status = Audio39406_PlaylistManager.getStatus(Audio39406.this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist:
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist:
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so refreshPlaylistAdapter can restore it
        // after a recreation or reload.
        savePlaylistPosition();

        // Undoes the flag set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner into the same layout used in onCreate.
        super.refreshAds();
        // Initialize ad:
        AdManager.loadBanner(Audio39406.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding. Otherwise the current list is
        // handed over and written to Audio39406_playlist.json.
        if (playlistIsExpandable &&
                !Audio39406_PlaylistManager.isSavingOrExpanding(Audio39406.this)) {
            savePlaylist();
        }

        // Cancelling interrupts the sync task, whose loops check isCancelled on every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service:
        if (serviceBound) {
            // Unbinds only once the connection has arrived. Clearing both flags lets the next
            // onStart bind afresh. audioService itself stays set until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the AudioServiceReceiver:
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver:
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManagerReceiver:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title and seek bar forces fresh lookups after a restart. A null
        // seekBar also ends the progressUpdater chain, which reposts itself only while seekBar is
        // set.
        titleView = null;

        seekBar = null;

        // Also clears refreshPending so a stale animation is not replayed when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An unfinished lookup is cancelled and its item dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // Stopped so the blinker no longer toggles the time view of a destroyed activity.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // pendingItem is written only while a lookup is pending, so its absence on restore means
        // nothing was loading.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastInvalidHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog texts are saved even when the dialog is closed, so a dialog 2 re-shown after
        // recreation can fill itself in onPrepareDialog.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under its own key name and restored into refreshPending by onCreate.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio39406_PlaylistManager to rebuild the list from the four track arrays and then save
     * it. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with
     * status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Expand the playlist:
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39406_PlaylistManager.class);

        // Hand the playlist to expand over to the playlist manager:
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio39406.this);
        // The shell has no tracks, only the path, the modes and the owner class name. It is stored
        // with setCurrentPlaylist before startService runs, and the receiver later reads the
        // result back with getCurrentPlaylist.
        builder.path = "Audio39406/playlist_341947_214224_39406";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio39406.this.getClass().getName();
        Playlist expandMe = builder.build();
        Audio39406_PlaylistManager.setCurrentPlaylist(expandMe);

        // Resource ids travel in the intent, not the arrays themselves; the same four arrays build
        // the fixed list in onCreate.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39406_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39406_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39406_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39406_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39406_playlist.json");
        // Set the playlist to automatically save after expanding:
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation that follows is stopped by the PLAYLIST_EXPANDED branch or by an
        // ERROR broadcast with status ERROR_EXPANDING.
        startService(intent);

        // Set the animation:
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll row, then starts any
     * pending autoplay once both the playlist and the service exist. It runs after the fixed list
     * is built in onCreate and after each load or expansion broadcast.
     */
    private void refreshPlaylistAdapter() {
        // Without the list view there is nothing to fill, and no autoplay happens from here.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both click and context-menu handler;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {

            // Create and set the RecyclerView adapter:
            PlaylistAdapter adapter = new PlaylistAdapter(Audio39406.this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio39406);
            recyclerView.setAdapter(adapter);
        } else {
            // Notify the list adapter that the data has changed:
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore our list position:
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistPosition to getPreferences, a file separate from
        // getActivityPreferences. With no saved value the list scrolls to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both. If the service has not connected yet, onServiceConnected handles
        // the same request later.
        if (playlist == null || audioService == null) {
            return;
        }

        // An explicit index takes priority over playFirstOnLoad. Playback starts only if the
        // service is stopped, or paused on another playlist, so playback of this list is never
        // interrupted. For example, if the service is paused on this same list and
        // autoPlayTrackIndex is 3, nothing plays, yet the index is still reset to -1.
        if (autoPlayTrackIndex >= 0) {
            // We want to start playing a track:
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Start playing automatically if the service is stopped, or paused on another playlist:
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (playFirstOnLoad) {
            // The first track should be played:
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Start playing automatically if the service is stopped, or paused on another playlist:
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            // Nothing to do here
            return;
        }

        // Don't play anything else:
        playFirstOnLoad = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        // Toggle play:
        playTrack(index);

        getAnalyticsEventPrefix();
        getString(R.string.Audio39406_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio39406");
    }

    /**
     * Makes index the playlist's current track, then asks the service to play it. The adapter
     * lookup only confirms that the row holds an item. If the adapter, item or service is missing,
     * the current index is the only thing that changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerAdapter;
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null) {
            // The service receives this activity's playlist first, so TRACK_INDEX refers to that
            // list. retryCount is reset and autoplay is turned off before the play intent is sent.
            if (audioService != null) {
                // Update the service playlist:
                audioService.setPlaylist(playlist);

                // Set the audio player type:
                audioService.retryCount = 0;

                audioService.setAutoPlay(false);

                // Start or restart the service:
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio39406.this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                startService(intent);

                // Reset title view:
                titleView = null;

                // When no binding is live, the play intent doubles as the bind intent, and
                // bindRequested is set so onStart does not bind twice. When the service is bound,
                // the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A single preferences file holds REPEAT_MODE and PLAYLIST_MODE (the shuffle mode) under a
     * fixed name, so the stored modes outlive the activity.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the preferences file. commit writes synchronously, so a getRepeatMode call right after
     * sees the new value. A null or empty toastMessage, as the menu handlers pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Also save repeat mode for next time:
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Shuffles the local list when switching to SHUFFLE, then moves the service's list to the same
     * mode. The service list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order. That check lets a second shuffle be skipped when both names refer
     * to one object, as after onServiceConnected adopts the service playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Also save shuffle mode for next time:
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null (it throws
     * IllegalArgumentException on an unknown name), so the fallback chain runs only if prefs is
     * null. It then prefers the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL. The
     * onPrepareOptionsMenu and onClick toggles read it on every use.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible
     * (NO_POSITION); without a layout manager nothing is written. When a playlist exists, it also
     * stores the player state name and current index under playerState and currentTrack.
     */
    private void savePlaylistPosition() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Save the current index so we can restore later:
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuVisible is true by default, so share is pinned to the toolbar with its icon;
        // otherwise the item is removed.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A refresh requested before the menu
        // existed left refreshPending set, and it is replayed here now that refreshMenuItem can be
        // expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu and checks the submenu entry that matches the saved
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Starts at repeat_mode_off, so OFF needs no assignment; ONE_TRACK and ALL_TRACKS
                // switch to their own entries.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items and for the two shuffle entries, so those are
        // also passed to the superclass at the end.
        boolean result = false;

        switch (item.getItemId()) {
            // The scroll position is saved first so refreshPlaylistAdapter can return to it once
            // the expanded list arrives.
            case R.id.refresh: {
                // First save our current position in the list:
                savePlaylistPosition();

                // Now expand the playlist:
                expandPlaylist();

                getAnalyticsEventPrefix();
                getString(R.string.Audio39406_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio39406");
                Analytics.logDetail("Audio", "Refresh", null);
                result = true;
                break;
            }
            case R.id.goto_current_track:
                // Scrolls only when the service is on this playlist and has a current track;
                // otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist. Without one, result stays false and the
                // item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                // Stop goes to the service as an intent. Without a service the item is still
                // reported as handled.
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // The message comes from the service's now-playing text and shareable URI when it
                // has a track, otherwise from the local current item.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track placeholder is not shared, so the message stays empty in that
                    // case.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its text in R.string.listening_to.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Covers an empty message, for example a service track with no usable now-playing
                // text and no shareable URI. selectedIndex is never reassigned in this class, so
                // getLabel receives -1.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, PlaybackLabels.getLabel(Audio39406.this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when the service exists and isSamePlaylist matches its playlist with ours. Most
     * control paths use it to choose between commanding the service and just moving the local
     * cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action, and its
     * item id carries the row index, which onContextItemSelected reads back. Invalid indexes
     * produce no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 (track info) is offered only for rows that hold an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry (group 1) also requires telephony; notification (2) and alarm (3) do
        // not. With the field defaults, only share (4) and track info appear.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice by group id, reading the row index from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        final int index = item.getItemId();
        // An item id of -1 cannot be a row index, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        Intent intent;
        switch (group) {
            // Groups 1 to 3 share one chain. Without WRITE_SETTINGS, the settings screen is
            // requested first and onActivityResult resumes the chain; with it,
            // handleStoragePermission checks storage next. The group number doubles as the pending
            // type and as the permission request code.
            case 1:
                // Set ringtone:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // Set notification sound:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // Set alarm sound:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares one row's text with ACTION_SEND, falling back to the listening_to label when
            // the built message is empty. Missing items or playlists show a toast instead.
            case 4:
                // Share:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        PlaybackLabels.getLabel(Audio39406.this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            intent = null;
                            Toast.makeText(Audio39406.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(Audio39406.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3. The dialog's onPrepareDialog starts the
            // actual lookup, and its result later replaces the dialog with dialog 2.
            case 6:
                // Track info:
                if (playlist != null) {
                    final AudioItem foundItem = playlist.getItem(index);
                    if (foundItem != null) {
                        foundItem.type.isLiveStream();
                        pendingItem = foundItem;
                        showDialog(3);
                    }
                }
                break;
            // Cache then play. A play intent for AudioService, carrying the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that reloads
            // Audio39406_playlist.json, is wrapped in a PendingIntent and given to the cache
            // service as the autoplay action of the download.
            case 11:
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(index);
                    if (foundItem != null && foundItem.isDownloadable() && !foundItem.type.isLiveStream()) {
                        // Cache and autoplay:
                        int requestCode = IdGenerator.next();
                        Playlist newPlaylist = playlist;
                        String title = foundItem.title;

                        intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null,
                                Audio39406.this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                        if (newPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39406_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", title);
                        }

                        // Create an intent for reloading the playlist:
                        Intent loadIntent = Audio39406_PlaylistManager
                                .createLoadIntent(this, "Audio39406_playlist.json");
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct. A
                        // PendingIntent with the same request code and an equal intent would
                        // resolve to an existing one and keep its old extras.
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        // Create the play track intent:
                        PendingIntent pendingIntent =
                                PendingIntent.getService(Audio39406.this,
                                        requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent carrying the same URI and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(foundItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                // Get the service going:
                                intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                        foundItem.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventPrefix();
                            getString(R.string.Audio39406_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio39406");

                        } else {
                            Toast.makeText(Audio39406.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes as group 11, with autoplay off and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(index);
                    if (foundItem != null && foundItem.isDownloadable() && !foundItem.type.isLiveStream()) {
                        // Download only:

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(foundItem.uri);
                        } else {
                            // Get the service going:
                            intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    foundItem.uri);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem foundItem = playlist.getItem(index);
                    if (foundItem != null) {
                        audioCacheService.cancelDownload(foundItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both call playTrack, so each starts the row immediately.
            case 14:
                // Play after current:
                playTrack(index);

                getAnalyticsEventPrefix();
                getString(R.string.Audio39406_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39406");

                break;
            case 15:
                // Play now:
                playTrack(index);

                getAnalyticsEventPrefix();
                getString(R.string.Audio39406_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio39406");

                break;
            // Pause is sent only if the row is the service's current track on this same list;
            // otherwise the choice does nothing.
            case 16:
                // Pause:
                if (audioService != null && playlist != null) {
                    boolean shouldJump = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (shouldJump) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getPauseAction(),
                                        null, Audio39406.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop:
                if (audioService != null && playlist != null) {
                    boolean shouldJump = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (shouldJump) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(
                                new Intent(audioService.getStopAction(), null, Audio39406.this, audioService.getClass()));
                    }
                }
                break;
            // Seek to start. For the playing row, the service seeks to 0 and the cached progress
            // is cleared. For other rows, only the cached progress is reset, and only when a cache
            // service is bound. The list redraws whenever either path ran.
            case 18:
                // Seek to start:
                if (audioService != null && playlist != null) {
                    boolean startSynch = false;
                    boolean shouldJump = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (shouldJump) {
                        startSynch = true;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        startSynch = true;
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    if (startSynch) {
                        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly through the bound cache service or by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(index);
                    if (foundItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(foundItem.uri);
                        } else {
                            // Delete the file:
                            intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI",
                                    foundItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Don't know what this is:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Second step of the ringtone chain. type is 1, 2 or 3 (ringtone, notification, alarm). It is
     * remembered with the row index in the pending fields, because the permission answer arrives
     * later in onRequestPermissionsResult, which receives type as its request code.
     */
    private void handleStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemId = index;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(Audio39406.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the platform says to show one. Cancel and back
            // both clear the pending pair, so a later answer cannot act on an old choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio39406.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39406.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Cancel:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio39406.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Do the ringtone/sound set:
            switch (type) {
                // Maps types to RingtoneManager constants. Any other type does nothing but still
                // clears the pending pair below.
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or outside-touch
     * cancellation goes to cancelListener instead. Every caller resets the pending pair on
     * anything but the positive button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the types passed by handleStoragePermission, and the row comes from
     * pendingItemId, which was set before the request. A denial or an empty result array does
     * nothing. The pending pair is cleared after every result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted:
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted:
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted:
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * First step of the chain: explains the need, then opens the system write-settings page for
     * this package. Its return lands in onActivityResult with REQUEST_WRITE_SETTINGS, where the
     * remembered type and index resume the chain.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                // Cancel:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * From API 23 (M), writing system settings needs a user grant checked with
     * Settings.System.canWrite. Earlier versions have no such runtime check, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio39406.this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Takes a live-stream lookup result and clears the running task and pending item. Then, on the
     * main thread through handler, it fills the dialog fields and swaps progress dialog 3 for info
     * dialog 2. Artist, album and year are blanked; only the title, status lines and description
     * are filled.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity. onPrepareDialog passes it
                    // for a URL that failed before, and then only the item's own title is shown.
                    if (streamMetadata != null &&
                            streamMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        // Show stream info:
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // Example: title "Track A" with song title "Song B" gives "Track A", a
                            // blank line, then "Song B".
                            trackInfoTitle =
                                    item.title + lineSeparator +
                                            lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online. The status line is followed by the
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamMetadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamMetadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamMetadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        streamMetadata.bitrate);
                    } else {
                        // No stream info available:
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These we don't have yet:
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // THese we have:
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    String eventType;
                    // The analytics label depends on whether the URL differs from lastInvalidHtml;
                    // a null URL logs the invalid label.
                    if (isDifferentFromLastHtml(item.uri)) {
                        eventType = "Valid 7.html";
                    } else {
                        eventType = "Invalid 7.html";
                    }
                    Analytics.logDetail("Audio", "Show Track Info", eventType);
                }
            });
        }
    }

    /**
     * A null lastInvalidHtml makes every non-null URL count as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        // Return true if the url is not empty and it doesn't match the last URL
        // that had an invalid track info HTML page:
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is the indeterminate progress shown while a
     * lookup runs. They are created once and then reused. removeDialog(3) in the callbacks
     * discards the progress dialog so the next lookup builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both closing paths clear showingTrackInfo, which decides whether
                                // the scroll position is saved and whether onCreate loads with a
                                // max age of 0.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling matters only while a task runs. The dialog is then removed
                        // outright so the next lookup starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework re-shows dialogs
     * after recreation. For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // Every section below follows one rule: the heading, divider line and text are
                    // visible only when the text is non-null and non-empty; otherwise all three
                    // are GONE.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist:
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album:
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year:
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast:
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description:
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position after we get a chance to verify that the
                        // scroll view can indeed be scrolled:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is read once into a local, so the task and its callbacks keep it even if
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use MediaLoader with LoadResultListener. A URL recorded in
                // lastInvalidHtml skips the load and shows the item's own fields straight away.
                if (item.type.isLiveStream()) {
                    // It's a live stream:
                    if (isDifferentFromLastHtml(item.uri)) {
                        // We haven't had an error loading this page:

                        pendingItem = item;

                        MediaLoader.LoadCallback listener = new LoadResultListener(this, item);

                        MediaLoader task = new MediaLoader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // We've already had an error on this page, so just show what we've got:
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files report through MetadataCallback. Assets are read through an
                    // AssetFileDescriptor, and everything else by URI with RemoteMetadataTask.
                    pendingItem = item;

                    MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Find the filename:
                            String assetPath = item.uri;

                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder leaves the uri as is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned and
                            // TrackInfoFallbackRunnable shows the title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Unable to determine the selected audio item. Just display an error:
                if (handler != null) {
                    // Without a pending item, the progress dialog is removed and a toast says no
                    // info is available.
                    handler.post(new UnableToGetInfoRunnable(this));
                }

                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If permission is now granted and a choice is
        // pending, the chain continues to the storage check; otherwise the pending choice is
        // dropped. Other request codes go straight to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    handleStoragePermission(pendingPermissionType, pendingItemId);
                }
            } else {
                // Cancel:
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step. It checks that external storage is mounted, that a playlist and a valid item
     * exist, that the item is not a live stream, and that a ringtone has telephony. It then hands
     * the item, folder and type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(final int index, final int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                // Get the audio item:
                final AudioItem foundItem =
                        playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (foundItem != null) {
                    if (foundItem.type.isLiveStream()) {
                        // We can't work with live streams:
                        Toast.makeText(Audio39406.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // It's a saved stream.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // If we have a phone service, or it's not a ringtone after all:
                            Intent intent = new Intent(Audio39406.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM",
                                    foundItem);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            // It's a ringtone, and we don't have a phone service (wifi only tab?):
                            Toast.makeText(Audio39406.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio39406.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio39406.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available:
            Toast.makeText(Audio39406.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Formats an item as share text: the title, then artist, album and year in parentheses, then
     * the URI when shareable, all wrapped in R.string.listening_to. Example: title "Song", artist
     * "Artist", album "Album" and no year give "Song (Artist, Album)". A null item formats the
     * resource with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                final boolean hasArtist = itemArtist != null &&
                        itemArtist.length() > 0;
                final boolean hasAlbum = itemAlbum != null &&
                        itemAlbum.length() > 0;
                final boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The first present field opens the parentheses without a comma, and later ones
                // get ", ". Example: only album and year give " (Album, Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                // A shareable URI is appended after a single space.
                final boolean isLeaf = item.hasShareableUri();
                if (isLeaf) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                message = itemTitle;
            } else {
                // Without a title the URI is used instead. A null or empty URI leaves the message
                // empty before wrapping.
                String itemDescription = item.uri;
                if (itemDescription != null && itemDescription.length() > 0) {
                    message = item.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Handles the controls bar. Play and pause always go to a connected service; prev and next go
     * to it only when it is on this list and otherwise just move the local cursor. Shuffle
     * toggles, and repeat cycles through its three modes, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and resumes from its current index; without
                // a playlist it sends index 0.
                if (audioService != null) {
                    // Update the service playlist:
                    audioService.setPlaylist(playlist);

                    // Set the audio player type:
                    audioService.retryCount = 0;

                    // Start or restart the service:
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio39406.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventPrefix();
                    getString(R.string.Audio39406_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio39406");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, Audio39406.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, Audio39406.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another list, prev only moves this list's cursor and
                // redraws the rows; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, Audio39406.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio39406.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(audioService.getNextAction(), null, Audio39406.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio39406.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffling, so the toggle returns it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF one tap gives ONE_TRACK, a second ALL_TRACKS, and a third OFF
                // again.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * refreshPending so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears refreshPending.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Repaints the controls from the service. When the service is on this list: enabled seek bar,
     * title, position, duration and play/pause. Otherwise: a disabled idle state showing no_track.
     * The seek bar is looked up each time because onStop drops it; without one nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's maximum is the track duration, so progress values and seek
                // requests use the service's own position units.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing or the no_track placeholder is showing,
                // which keeps an error or status text set by the receiver.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // -1 from the service means no position yet, and shows progress 0 and "0:00"; a
                // duration of -1 is handled the same way.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater chain while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it is on this list; the time text follows the
            // thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Nothing of ours is playing:
        seekBar.setEnabled(false);
        // Idle state: the bar, buttons, times and title reset, the blink stops and the rows
        // redraw.
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing
    }

    /**
     * Receives the SetRingtoneService results; neither the success nor the error action changes
     * the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager broadcasts into a new local playlist. LOADED and EXPANDED both take the
     * manager's current playlist, put back the saved modes, sync it into the service, and refresh
     * the list and indicators. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // loaded is true when the service has no playlist or already holds this same list;
                // only then is the new object also set on the service below.
                boolean loaded = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null) || (svcPlaylist.isSamePlaylist(playlist))) {
                        loaded = true;
                    }
                }

                // The modes come from preferences first, so the new object's own modes are
                // overwritten with the user's saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio39406_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Fix up the local playlist object:
                    playlist = newPlaylist;

                    // Because we are "simulating" a background service that continues to run, we
                    // need to restore the shuffle and repeat modes to the local playlist object
                    // (after the playlist has been expanded):
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist selects the service's current track in the new object
                    // before the adapter displays it.
                    syncServicePlaylist(playlist);

                    // Let's set the playlist on the view:
                    refreshPlaylistAdapter();

                    // Update the repeat and shuffle indicators:
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves back to the manager; an expand request already
                    // asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (loaded) {
                        audioService.setPlaylist(playlist);

                        // Set the audio player type:
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A list that arrives while the service is paused on it gets the same time
                    // blink as a Paused broadcast.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            // Blink the time until playback starts again or the track changes:
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist was not loaded, so expand it:
                expandPlaylist();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean loaded = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist == null) || (svcPlaylist.isSamePlaylist(playlist))) {
                        loaded = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Let's set load the new playlist from the PlaylistManager:
                Playlist newPlaylist = Audio39406_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Fix up the local playlist object:
                    playlist = newPlaylist;

                    // Because we are "simulating" a background service that continues to run, we
                    // need to restore the shuffle and repeat modes to the local playlist object
                    // (after the playlist has been expanded):
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Let's set the playlist on the view:
                    refreshPlaylistAdapter();

                    // Update the repeat and shuffle indicators:
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (loaded) {
                        audioService.setPlaylist(playlist);

                        // Set the audio player type:
                        audioService.retryCount = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, which ends the animation
                // started by expandPlaylist.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS names a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by
                // stopping the refresh animation.
                String status = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's local broadcasts in the controls, but only while the service plays
     * this activity's list; broadcasts about another list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Make sure that we are actually affected by this broadcast:
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                // STATE names a PlaybackState constant. An unknown name throws
                // IllegalArgumentException, and a null one throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play instead of pause, ends
                        // the blink, and empties the title unless it already shows no_track. The
                        // empty title then affects later now-playing text while stopped; see
                        // NOW_PLAYING_TEXT_CHANGED.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        // Now stop blinking the time text:
                        stopTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear the status text:
                            setTrackTitle("");
                        }

                        break;
                    // Preparing already shows the pause button, because updatePlayButtons(true)
                    // means playing.
                    case Preparing:
                        if (audioService != null) {
                            // Set the status text:
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // Now stop blinking the time text:
                        stopTitleBlink();

                        // Clear the seek bar:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Clear the text for the current time:
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        // Playing repaints everything through updatePlaybackUi, which also
                        // restarts the progress updater.
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        // Now stop blinking the time text:
                        stopTitleBlink();

                        break;
                    case Paused:
                        // Paused blinks the current time until Preparing, Playing or Stopped calls
                        // stopTitleBlink.
                        updatePlayButtons(false);

                        if (titleBlinker != null) {
                            // Blink the time until playback starts again or the track changes:
                            titleBlinker.start();
                        }

                        break;
                }

                // The rows are redrawn after every state change so their status follows the
                // service.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive only while the seek bar is known; onStop drops it, so updates
                // stop until it is looked up again.
                if (seekBar != null) {
                    int offset = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);

                    // Update the current position text:
                    String timeStr = TimeFormatter.format(offset);
                    setCurrentTime(timeStr);
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title holds
                // anything other than no_track, the title is set to empty instead of the new text.
                // Example: after a Stopped broadcast has cleared the title to "", new text
                // arriving while still stopped leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Ignore the new text (keep status instead):
                        nowPlayingText = "";
                    }
                }
                // Update the status text:
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title until a later state or text
                // broadcast overwrites it.
                String msg = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Set the status text:
                    setTrackTitle(msg);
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
     * Asks the manager to load Audio39406_playlist.json, with maxAgeMs sent as MAX_AGE_MILLISECS.
     * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.LOAD",
                null, this, Audio39406_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39406_playlist.json");
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set just
     * before the SAVE request starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39406.PlaylistManager.action.SAVE",
                null, this, Audio39406_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME",
                "Audio39406_playlist.json");
        Audio39406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Shows pause while playing and play otherwise, but only for this list: the flag is ANDed with
     * isPlayingCurrentPlaylist. Example: the service plays another list and true is passed, so
     * true & false gives false and play stays visible.
     */
    private void updatePlayButtons(boolean isCurrentPlaylistPlaying) {
        
        isCurrentPlaylistPlaying &= isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current icon and
     * tints it with the primary color, the same primary-means-active scheme as the repeat
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Not shuffling:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle all songs:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color. Unknown values fall back
     * to OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so quick taps on shuffle or repeat replace the text of the same
     * toast instead of creating new ones.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            // Now display a toast with the new status:
            if (toast == null) {
                toast = Toast.makeText(Audio39406.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a layout without it makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Cached lazily like the total time. stopTitleBlink and the blinker act only after this lookup
     * has filled currentTimeView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons stay accurate.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Also forces the time view visible, because the blinker may have stopped in its invisible
     * phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks for the
     * file at the path the cache service gives.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected:
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign newPlaylist to the playlist field before calling, so this
                // compares the service's list with the new one. A different list returns here and
                // the service keeps its own; the same list gets the service's current track
                // located in the new object.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the item is searched for in the new list, first as an
                    // item and then by URI. Example: service index -1 while playing "b.mp3", found
                    // at position 2 by indexOfUri, so the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows and controls built from this list reflect
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which seeds it with the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Package-private so the static callback classes below can set it; true while dialog 2 is up.
     */
    boolean showingTrackInfo;

    // Playlist manager state:
    private Playlist playlist;
    /**
     * Protected because CacheSyncTask reads it through its activity reference to redraw rows.
     */
    protected RecyclerView recyclerView;
    private TrackInfoTask activePlaylistLoader;
    protected LinearLayoutManager layoutManager;

    // Track info stuff:
    private View trackInfoView;
    /**
     * Contents of dialog 2, filled by showTrackInfo or the callback classes and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null while dialog 3 is up and is written to
     * the saved state.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write made on another thread is visible to the main-thread read in
     * isDifferentFromLastHtml.
     */
    volatile String lastInvalidHtml;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // These members are null until onCreateOptionsMenu() is called.
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists, and cleared once it starts
     * or is stopped.
     */
    private boolean refreshPending;
    /**
     * True only for expandable lists; decides whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Passed to PlaybackLabels.getLabel for fallback share text.
     */
    int selectedIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistIsExpandable;

    /**
     * Request code for the write-settings screen, checked in onActivityResult. It is separate from
     * the permission request codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private boolean playFirstOnLoad;

    private boolean retainingInstance;
    
    // Permission handling for setting ringtones and alarms:
    private int pendingPermissionType = -1;
    /**
     * -1 in both means no choice is waiting. Every path that ends the permission chain resets
     * both.
     */
    private int pendingItemId = -1;

    // Bottom UI state:
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * seekBar and titleView are dropped in onStop and looked up again on demand.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    // Playback state:
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
     * between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Cache actions check it and otherwise start AudioCacheService with an
     * intent, where one is offered.
     */
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Initial colors, used until applyToolbarColors resolves themed ones.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    
    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * bindRequested covers the gap between bindService and the callback.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. With these defaults the ringtone, notification and
     * alarm entries are never added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Current phase of the time blink, flipped on each blinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    // Display rotation saved in onCreate():
    private int lastRotation = -1;

    /**
     * -1 means no autoplay is pending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService from bindService. On connect it repaints the controls, seeds an
     * empty service playlist with ours or adopts the service's object when it is the same list,
     * runs any pending autoplay, and updates the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service
                    .get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        // Blink the time until playback starts again or the track changes:
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service list is seeded with this one, with autoplay off so
                // nothing starts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Seed the service playlist:
                    audioService.setPlaylist(playlist);

                    // Set the audio player type:
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service beat us to it - let's update the existing playlist:
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service already holds this list, its object replaces ours, so
                        // the activity, the service and the adapter share one instance and the
                        // service's current track shows in the rows.
                        playlist = servicePlaylist;

                        // Set the audio player type:
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested index is played here without the stopped-or-paused check that
                // refreshPlaylistAdapter applies.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only the flag is reset; audioService stays set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from its binder, merges the shared audio_cache.dat data, and only
     * then selects this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).service
                            .get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");

            audioCacheService.selectCacheFile("Audio39406_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activePlaylistLoader = null;
        }
    };

    // Blinks the current time text while playback is paused:
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; starting from false,
            // the first tick hides it.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms while it is playing and reposts itself. The chain
     * ends once playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getCurrentPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        // Format and update the current position text:
                        String timeStr = TimeFormatter.format(offset);
                        setCurrentTime(timeStr);
                    } else {
                        // -1 is written to the seek bar as it is, with "0:00" as the text.
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache-service records with the playlist on a background thread and reports
     * whether rows need redrawing. It has no constructor, so audioActivity must be set before
     * execute. onPostExecute redraws the list on the main thread when the result is true and the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio39406 audioActivity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean invalidateItems = false;
            Playlist thePlaylist = audioActivity.playlist;
            if (thePlaylist != null && audioActivity.audioCacheService != null) {
                // Both flags read the same setting.
                final boolean shouldHaveLocalCacheFolder =
                        CacheSettings.isAutoDownloadEnabled();
                final boolean isAutomaticDownloadEnabled =
                        CacheSettings.isAutoDownloadEnabled();

                // Without a service, each known URL is checked. A cached entry stays only if its
                // file exists and archiving applies; otherwise its flag is cleared. A DOWNLOADED
                // entry is flagged when its file exists and otherwise reset to NONE. Entries
                // skipped by continue do not trigger a redraw.
                if (audioActivity.audioService == null) {
                    // The service is not on, so just update the status according
                    // to what we have saved:
                    int count = audioActivity.playlist.size();
                    // isCancelled is checked on every item, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem foundItem = audioActivity.playlist.getItem(i);
                        if (foundItem != null) {
                            String url = foundItem.uri;

                            if (audioActivity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // It's outdated; keep it only if the archived file can be verified:
                                    boolean readyToArchive =
                                            shouldHaveLocalCacheFolder &&
                                                    audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (readyToArchive) {
                                        continue;
                                    }
                                    // Update the item:
                                    audioActivity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // If we are archiving, it's OK to delete this - otherwise
                                    // set the state to NONE:
                                    boolean readyToArchive =
                                            shouldHaveLocalCacheFolder &&
                                                    audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (readyToArchive) {
                                        // Update the item to persist with default state.
                                        audioActivity.audioCacheService.setFlag(url, true);
                                    } else {
                                        // Just delete the file and set the state to NONE:
                                        audioActivity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                invalidateItems = true;
                            }
                        }
                    }
                } else {
                    // The service exists, so small correctness gains are
                    // achievable:
                    boolean isCurrentPlaylist =
                            audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // With a service, the same cache rules apply, plus three more. QUEUED items
                    // are downloaded when automatic download is on, stale PLAYING or STREAMING
                    // marks on other items become STOPPED, and the service's current item gets
                    // STREAMING, PLAYING or PAUSED from its live state.
                    AudioItem current = isCurrentPlaylist ?
                            audioActivity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = audioActivity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem foundItem = audioActivity.playlist.getItem(i);
                        if (foundItem != null) {
                            String url = foundItem.uri;
                            boolean isCurrentItem = foundItem.isSameAs(current);

                            if (audioActivity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // It's outdated; keep it only if the archived file can be verified:
                                    boolean readyToArchive =
                                            shouldHaveLocalCacheFolder &&
                                                    audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (!readyToArchive) {
                                        // Update the item:
                                        audioActivity.audioCacheService.setFlag(url, false);
                                        invalidateItems = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // If we are archiving, it's OK to delete this - otherwise
                                    // set the state to NONE:
                                    boolean readyToArchive =
                                            shouldHaveLocalCacheFolder &&
                                                    audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (readyToArchive) {
                                        // Update the item to persist with default state.
                                        audioActivity.audioCacheService.setFlag(url, true);
                                    } else {
                                        // Just delete the file and set the state to NONE:
                                        audioActivity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    invalidateItems = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isAutomaticDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (foundItem.isDownloadable() && !foundItem.type.isLiveStream()) {
                                        audioActivity.audioCacheService.downloadFile(foundItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Going into stopped mode:
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    invalidateItems = true;
                                }
                            }
                            // Do item specific status updates:
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Update cache status according to current service state:
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        // Update the cache service with correct status:
                                        audioActivity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioActivity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    invalidateItems = true;
                                } else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    invalidateItems = true;
                                }
                            }
                        }
                    }
                }
            } else if (audioActivity.playlist != null) {
                AudioCacheService service = audioActivity.audioCacheService;
            }

            return new Boolean(invalidateItems);
        }
    }

    /**
     * Static, holding the activity explicitly. On a file lookup result it removes progress dialog
     * 3 and clears the task and pending item. It fills title and description from the item, and
     * artist, album and year from the metadata (blank when null), then shows dialog 2.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio39406 outer;
        final AudioItem item;
        TrackInfoMetadataCallback(Audio39406 outer, AudioItem item) { this.outer = outer; this.item = item; }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;	// track title
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;	// artist
                outer.trackInfoAlbum = metadata.album;	// album
                outer.trackInfoYear = metadata.year;	// year
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Used when the asset cannot be opened. It takes the same steps as the metadata callback but
     * fills only title and description, and logs its own analytics label.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio39406 outer;
        final AudioItem item;
        TrackInfoFallbackRunnable(Audio39406 outer, AudioItem item) { this.outer = outer; this.item = item; }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;	// track title
            outer.trackInfoArtist = "";	// artist
            outer.trackInfoAlbum = "";	// album
            outer.trackInfoYear = "";	// year
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;

            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Used when there is no pending item: removes dialog 3 and shows a toast.
     */
    static final class UnableToGetInfoRunnable implements Runnable {
        final Audio39406 outer;
        UnableToGetInfoRunnable(Audio39406 outer) { this.outer = outer; }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
