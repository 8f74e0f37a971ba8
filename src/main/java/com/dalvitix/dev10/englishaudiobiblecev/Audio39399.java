/*
 * Activity that shows one bundled audio playlist, binds to the shared AudioService and
 * AudioCacheService, and mirrors their state in a list, a seek bar and the play, pause, prev,
 * next, shuffle and repeat controls. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by Audio39399_PlaylistManager, whose broadcasts replace the playlist
 * field and pass it to the service through syncServicePlaylist. Broadcasts from the service drive
 * the controls only while it plays this same list, as isPlayingThisPlaylist decides. A context
 * menu on each row downloads, plays, pauses, sets system sounds after permission steps, shares
 * text and opens a track info dialog filled by background metadata tasks.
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

import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.RepeatMode;
import com.dalvitix.dev10.englishaudiobiblecev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is at once the click listener for the control bar buttons and the adapter's row
 * click and context menu callback, so updateRecyclerView passes this same instance to
 * PlaylistAdapter three times.
 */
public class Audio39399 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    /**
     * Handles the audio service's local broadcasts for state, position, now playing text, track
     * change and error. It is registered in onStart and removed in onStop, so it only updates the
     * controls while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            AudioService.PlaybackState state;
            String stateName;

            // Broadcasts from the shared audio service are ignored unless it is playing this
            // activity's playlist, so another list's playback never drives these controls.
            if ( !isPlayingThisPlaylist() )
                return;

            // Each action carries its data in an extra. Only STATE_CHANGED ends with a redraw of
            // the whole list, because only a state change alters the per-row markers.
            if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED".equals(action) ) {
                stateName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException if the STATE extra names no
                // PlaybackState, and NullPointerException if it is missing, so the service must
                // always send a valid name.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // it is reset to 0. If the layout has no seek bar, only the time, buttons
                        // and title are reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // Only a real track title is cleared; the "no track" text stays, so a stop
                        // does not blank a screen that has never played.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused is the only state that starts the blink timer, which toggles the
                        // current time view on each tick. Every other state calls startBlink,
                        // which stops the timer and leaves the time visible.
                        updatePlayPauseButtons(false);
                        if ( blinkHelper != null )
                            blinkHelper.start();
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and, when the
                        // service reports playing, starts the one-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Preparing:
                        // While preparing, the title is taken straight from the service, and pause
                        // is shown as if the track were playing. The position is reset to 0:00
                        // because the new track has none yet.
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        startBlink();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Runs after every state change, so each row's play/pause/cache marker is redrawn
                // from the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED".equals(action) ) {
                // Positions are applied only while a seek bar is cached. After onStop has dropped
                // it, they are ignored until updateSeekBar looks it up again. A missing extra
                // reads as 0, which is shown as 0:00.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying;
                nowPlaying = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.NOW_PLAYING_TEXT");
                // A null or empty text means there is no track, and the no_track string is shown
                // in its place.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if ( audioService != null ) {
                    // If the stream has stopped ...
                    state = audioService.getState();
                    // A stopped stream can still report its last title, so a track text already on
                    // screen is blanked instead of shown again.
                    if ( state == AudioService.PlaybackState.Stopped ) {
                        // ... and a track text is shown, clear the text
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR".equals(action) ) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the playlist
     * field and is passed to the service; a failed load starts an expand; the expand result and an
     * expand error both stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            final String action = intent.getAction();
            if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // The service gets the new playlist only if it has none or already plays this one
                boolean validState = true;
                // The state is checked before playlist is replaced below, so matches() compares
                // the service's list against the old playlist, not the new one.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
                    validState = false;
                // The modes come from preferences before the new list is installed. getRepeatMode
                // and getShuffleMode only fall back to the playlist field when prefs is null, so
                // the stored choice wins.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager holds the loaded list in a static field; if it is null nothing
                // changes and the current playlist stays.
                Playlist newPlaylist = Audio39399_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    // Repeat and shuffle come from preferences and are put onto the new list, so a
                    // reload never resets the user's chosen modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and play state over
                    // to the new list and gives the list to the service, unless the service is
                    // holding a different playlist.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist makes this list the manager's current one and asks it to write
                    // the same JSON file that loadPlaylist reads, now with the applied repeat and
                    // shuffle modes.
                    savePlaylist();

                    if (validState) {
                        // validState ensures audioService is non-null here; the service is only
                        // given this list when it had none or was already playing it.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The seek bar and buttons are checked again against the new list, since
                    // isPlayingThisPlaylist now compares the service with it.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved playlist could be loaded, so it is rebuilt from the bundled resources
                // instead.
                expandPlaylist();
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // The service gets the new playlist only if it has none or already plays this one
                boolean validState = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) )
                    validState = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The steps are the same as for a loaded list, except that nothing is saved here:
                // expandPlaylist already asks the manager to save after expanding.
                Playlist newPlaylist = Audio39399_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (validState) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Expanding is the only path that started the refresh spinner, so it is stopped
                // here whether or not a playlist came back.
                clearRefreshLoading();

            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // An ERROR broadcast without a status extra is ignored.
                String statusName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure has a spinner running that must be stopped.
                            clearRefreshLoading();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Background task that brings the cache service's per-track states in line with the files on
     * disk and with what the audio service is playing, and refreshes the list when anything
     * changed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because doInBackground and onPostExecute reach every
         * playlist, service and view through it; the task never assigns it itself.
         */
        Audio39399 activity;
        @Override
        protected final void onCancelled() {
        }
        /**
         * Walks every playlist row once on a background thread and returns whether any cache flag
         * or state changed, so that onPostExecute can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Any setFlag or setState call below sets this flag; it is the task's only result.
            boolean updated = false;

            // Nothing can be checked without both a playlist and the cache service; the task then
            // reports no change.
            if ( activity.playlist == null || activity.audioCacheService == null) {
                if ( activity.playlist != null ) {
                }
            } else {
                // Both settings are read once per run, so every row in one scan is judged by the
                // same values.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {
                    // Tracks can only be marked as playing or paused when the service holds this
                    // same list; otherwise an empty item is used so no track matches.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if ( isPlaying ) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checks isCancelled on each pass so onStop can end a long scan early.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                        }
                        else {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean isPlayingTrack = isPlaying && isCurrent;
                            CacheItem cacheItem;

                            // Rows the cache service does not know skip the pin, download and
                            // stale-mark checks. They can still get the current-track mark set
                            // below.
                            if ( activity.audioCacheService.isKnown(url) ) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry loses its pin once caching is off or its file is
                                // gone, so the list never offers a missing file.
                                if ( cacheItem.cached ) {
                                    if ( !(cacheEnabled && hasCachedFile(activity, cacheItem.fileName)) ) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // A finished download is pinned if its file exists, or else
                                    // reset to NONE so it can be fetched again.
                                    if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                        if ( cacheEnabled && hasCachedFile(activity, cacheItem.fileName) ) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // With auto-queue on, queued downloads are sent again; streams are
                                // never queued because they cannot be cached.
                                if (autoQueue && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // current one is stale and is set to STOPPED.
                                    if (!isPlayingTrack) {
                                        activity.audioCacheService.setState(url, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(url, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(url, CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinned and downloaded states are checked;
                    // play marks are left as they are.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                        }
                        else {
                            String url = item.uri;
                            if ( activity.audioCacheService.isKnown(url) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if ( cacheItem.cached ) {
                                    if ( !(cacheEnabled && hasCachedFile(activity, cacheItem.fileName)) ) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                        boolean onDeviceStorage = cacheEnabled && hasCachedFile(activity, cacheItem.fileName);
                                        if ( onDeviceStorage ) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setState(url, CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it again.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            // The list is only redrawn when something changed and the task was not cancelled while
            // the activity went away.
            if ( !isCancelled() && updated && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with a
     * fixed key.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Shows one row per playlist item through PlaylistAdapter. Many methods call
     * notifyDataSetChanged on its adapter to redraw row markers after a state change.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Both colours start as a partly transparent white until applyToolbarColors sets them from the
     * theme.
     */
    private int                     primaryColor   = 0xdfffffff;
    private int                     secondaryColor = 0xdfffffff;
    /**
     * Set only when a theme primary colour other than -1 arrives, and then used as the
     * music_controls bar background.
     */
    private int                     backgroundColor;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39399_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyThemeColors(int primaryColor, int highlightColor) {
        // -1 means no theme colour, and the control bar keeps its layout background.
        if ( primaryColor != -1 ) {
            backgroundColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null )
                layout.setBackgroundColor(this.backgroundColor);
        }
        // The highlight is always passed on, so the toolbar icons are recoloured even when the
        // primary colour is -1.
        applyToolbarColors( highlightColor );
	}

    /**
     * Tints the control bar. Play, pause, prev, next and the time and title texts use
     * primaryColor, while shuffle and repeat use secondaryColor as their off colour. onCreate
     * calls it with -1, and applyThemeColors calls it with the theme highlight.
     */
    private void applyToolbarColors( int highlightColor ) {
        // -1 means no highlight was given, so the colour comes from the toolbar theme attribute
        // when it resolves to a non-zero id.
        if ( highlightColor == -1 ) {
            // use the default
            int colorSetId = ThemeUtils.getAttrResourceId(Audio39399.this, R.attr.toolbar_theme);
            // A zero id means no toolbar_theme attribute resolved, so primaryColor keeps its
            // previous value, which is the initial translucent white on the first call.
            if ( colorSetId != 0 ) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorSetId));
            }
        } else {
            // use the theme colors passed in
            this.primaryColor = highlightColor;
        }

        // Secondary falls back to primary when the theme gives no separate colour; shuffle and
        // repeat show it when they are off.
        this.secondaryColor = this.primaryColor;
        int toolbarColorSetId = ThemeUtils.getAttrResourceId(Audio39399.this, R.attr.toolbar_theme);
        if ( toolbarColorSetId != 0 )
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarColorSetId), this.primaryColor);

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if ( icon != null )
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if ( icon != null )
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null )
            textView.setTextColor(this.primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null )
            textView.setTextColor(this.primaryColor);
        icon = (ImageView) findViewById(R.id.prev);
        if ( icon != null )
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if ( icon != null )
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat are given the off colour here; updateShuffleIcon and updateRepeatIcon
        // repaint them with primaryColor when a mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( icon != null )
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if ( icon != null )
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null )
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy. Most methods check it for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService            audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. onStop only unbinds
     * while it is set, and playTrack uses it to decide whether to bind.
     */
    private boolean                 serviceBound = false;
    /**
     * Set before each bindService call in onStart and playTrack; onStop clears it together with
     * serviceBound.
     */
    private boolean                 bindRequested = false;
    /**
     * Callbacks for the audio service bind. Playlist sharing between activity and service, and any
     * auto-play requested by the launch intent, happen in onServiceConnected.
     */
    private ServiceConnection       serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps the service by reference and get() can return null, hence the
            // checks below.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // This runs before the playlist below may be replaced by the service's instance, so it
            // compares the service with the activity's own list.
            updateSeekBar();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            // On binding, the activity uses the service's copy of a matching playlist, so both
            // share one current index and state; a service with no list or an empty one is given
            // this list instead.
            if ( playlist != null && audioService != null ) {
                Playlist svPlaylist = audioService.getPlaylist();
                if (svPlaylist != null && svPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svPlaylist)) {
                        // Adopt the service's instance of this playlist
                        playlist = svPlaylist;

                        // Whenever the activity gives the service a playlist or adopts the
                        // service's playlist, the service's retry count is reset and its auto-play
                        // flag is turned off.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist(svPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for through the launch intent is played once the service is ready,
                // and then cleared so it is not played again on the next bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed on every connect, whether or not a playlist exists yet, from
            // the modes stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the last service object, so later calls
            // still go to it.
            serviceBound = false;
        }
    };

    /**
     * Null until the cache service connects. While it is null, the download and delete menu
     * actions fall back to start intents for AudioCacheService.
     */
    private AudioCacheService       audioCacheService;
    private boolean                 cacheServiceBound;
    private ServiceConnection       cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            // The cache service needs these index and cache file names before any lookup, so they
            // are set right after binding.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio39399_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The pending metadata task is dropped with the cache service it relied on.
            pendingTask = null;
        }
    };

    private boolean                 retainingInstance;

    /**
     * Delivers broadcasts only within this app's process. All three receivers are registered with
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager   broadcastManager;
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop; its scan checks isCancelled on every row, so it stops soon
     * after.
     */
    private CacheStatusTask         statusTask;

    // Track info
    private View    trackInfoView;
    /**
     * Track info dialog state; it is saved in onSaveInstanceState so the dialog comes back as it
     * was after a configuration change.
     */
    int trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved in the
     * bundle, and onCreate treats its return like an open dialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from a background callback is seen by the UI thread. isNewTrackInfo
     * compares item URLs with it, and it is saved under the LastBad7Html key.
     */
    volatile String lastInvalidInfoPage;
    /**
     * True while dialog 2 is meant to be shown. Its OK and cancel handlers set it false, and it is
     * saved so that onCreate knows a dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Kept from onCreateOptionsMenu only when needRefresh is set. While it is null,
     * setRefreshLoading can only remember a spinner request.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, track 0 is played once both service and playlist are ready, and then it is
     * cleared.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources must go through the playlist manager. It decides between load
     * or expand and a direct build, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Passed to PlaybackLabels.getLabel to make the generic share text when no other text can be
     * built.
     */
    int trackIndex = -1;
    /**
     * The list the screen shows. It is replaced by playlist manager broadcasts and by the
     * service's instance on bind, so code should read the field again rather than keep an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu acts
     * on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefresh;

    // Permissions
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Holds a request code 1-3 and the row index while a permission or settings screen is showing;
     * -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;      // ringtone, notification or alarm
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType              playerType = PlayerType.STREAM;

    private TrackInfoTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text given to setTrackTitle. It is compared with the no_track string to tell
     * whether a real title is showing, and saved in the bundle.
     */
    private String  statusText;

    /**
     * Created the first time showToast runs and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Sets up the control bar, the list and the saved dialog state, then gets the playlist:
     * through the playlist manager when the tracks are expandable, or built from resource arrays
     * otherwise. The service bind and the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else, because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39399_activity_title);
        
        // The control bar is inflated from a stub; View.NO_ID keeps the stub's own id, so
        // R.id.music_controls still finds it later.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if ( controlStub != null ) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if ( inflatedView == null )
                controlStub.setVisibility(View.GONE);
        }

        boolean onRestore = false;

        // Buttons are looked up only if not cached yet. All of them use this activity as their
        // listener, and onClick tells them apart by view id.
        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null )
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets adapter changes skip a re-measure of the RecyclerView itself; only the
        // rows inside change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( savedInstanceState != null ) {
            // Restore savedInstanceState
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // onRestore marks that the dialog was open or loading, so the playlist is reloaded
            // with max age 0 below rather than the daily limit.
            onRestore = showingTrackInfo;
            // The stored URL comes back under the same LastBad7Html key that onSaveInstanceState
            // writes.
            lastInvalidInfoPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( trackInfoItem != null )
                onRestore = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast can arrive.
            if ( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh             = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for instructions
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation the bundle is used
        // instead, and autoPlayTrack keeps its -1 default.
        if ( intent != null && savedInstanceState == null ) {
            // -1 means no track was asked for; a value of 0 or more is played once the playlist
            // and service are ready.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Prepare the playlist
        {
            // If the manager is already loading or expanding, no second request is started; its
            // broadcast delivers the playlist later.
            if ( !Audio39399_PlaylistManager.isLoadingOrExpanding(this) ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39399_track_types, R.array.Audio39399_track_files);
                if (playlistExpandable) {
                    // 86400000 ms is 24 hours: a saved playlist older than a day is not used.
                    // While restoring the track info dialog, 0 is passed.
                    long maxAgeMillisecs = (!(showingTrackInfo || onRestore)) ? 86400000L : 0;
                    // Keeps the refresh menu item for expandable lists.
                    needRefresh = true;
                    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                    // which PlaylistManagerReceiver handles once onStart has registered it.
                    loadPlaylist(maxAgeMillisecs);
                }
                else {
                    // Non-expandable tracks become a playlist right here from the four resource
                    // arrays; no manager request and no saved file are involved.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.path = "Audio39399/playlist_341947_214224_39399";
                    Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39399_track_files, R.array.Audio39399_track_titles, R.array.Audio39399_track_descriptions, R.array.Audio39399_track_types);
                    resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                    resourceBuilder.shuffleMode = getShuffleMode();
                    resourceBuilder.repeatMode = getRepeatMode();
                    // The class name is used as the playlist id, the same id expandPlaylist gives
                    // the list it builds.
                    resourceBuilder.id = getClass().getName();
                    playlist = resourceBuilder.build();
                    updateRecyclerView();
                }
            } else if ( savedInstanceState == null ) {
                // On a fresh start while the manager is busy, only the expandable flag and the
                // spinner are set up; the playlist arrives with the manager's broadcast.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39399_track_types, R.array.Audio39399_track_files);
                needRefresh = playlistExpandable;
                if ( Audio39399_PlaylistManager.isExpanding(this) ) {
                    setRefreshLoading();
                }
            } else if ( Audio39399_PlaylistManager.isExpanding(this) )
                setRefreshLoading();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, and then rotation keeps its -1 default.
        if ( display != null )
            rotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take its colour from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Builds an event name from the activity type: "Audio" lower-cased gives "audio", and the
     * result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes both. It then
     * refreshes the controls from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting.
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 go with the bind intent.
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered in onStart and removed in onStop, so broadcasts reach the
        // activity only while it is visible.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from the service already known. A service that connects later
        // refreshes them again in onServiceConnected.
        updateSeekBar();
    }
    
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * from background callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reverses onStart. It saves an expandable playlist, cancels the cache scan, unbinds the
     * service, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding and would overlap.
        if ( playlistExpandable && !Audio39399_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        if (statusTask != null) {
            // cancel(true) may interrupt the scan's thread, and onPostExecute skips the redraw
            // once the task is cancelled.
            statusTask.cancel(true);
            statusTask = null;
        }

        // Unbinding leaves audio running when the service was also started through startService,
        // so playback goes on while the activity is hidden.
        if (serviceBound ) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so onStart and updateSeekBar look them up again in the
        // current layout.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped on every stop; expandPlaylist and onCreate start it again when an
        // expand is running.
        clearRefreshLoading();
    }

    /**
     * Cancels a running metadata lookup and drops the item and service reference before the
     * superclass tears the activity down. blinkHelper.stop ends any blinking left running.
     */
    @Override
    protected void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // blinkHelper is created when the field is initialised, so it is never null here.
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the spinner and refresh flags and the status text under
     * the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {      
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved. onCreate then sets onRestore, which makes the playlist
        // load with max age 0.
        if ( trackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastInvalidInfoPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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

        // Saved even when it is just the no_track string; onCreate shows whatever was saved.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            // On return, an expanded list is re-expanded and a saved one is reloaded under the
            // same 24 hour limit as in onCreate.
            PlaylistStatus status = Audio39399_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylist(86400000L);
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
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved in onPause, the last callback that is
        // sure to run before the process can be killed.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Asks Audio39399_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it to the JSON file that loadPlaylist reads. The spinner runs until the receiver gets
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39399_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39399_track_files);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39399_track_titles);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39399_track_descriptions);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39399_track_types);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39399_playlist.json");

        // Same path, load mode, modes and id as the direct build in onCreate, so both ways produce
        // the same kind of playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39399/playlist_341947_214224_39399";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The empty builder playlist is set as current before the expand starts, so the manager
        // has path, modes and id to fill in.
        Audio39399_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Sent as a started service rather than a bind, so the expand carries on even if the
        // activity stops first.
        startService(intent);
        setRefreshLoading();
    }

    /**
     * Shows the current playlist in the list, scrolls to the row savePlaylistState stored, and
     * plays a track requested at launch once both the playlist and the service exist.
     */
    private void updateRecyclerView() {

        if ( recyclerView == null )
            return;

        // The adapter is made only once; later calls swap the playlist in so the scroll position
        // and view holders are kept.
        if ( recyclerView.getAdapter() == null ) {
            // The activity is passed as context, context menu creator and click listener;
            // R.layout.audio_list_row_audio39399 is the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39399));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            // Scrolls back to the first fully visible row saved by savePlaylistState; 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service the launch request stays in autoPlayTrack, and onServiceConnected
        // plays it later.
        if ( playlist != null && audioService != null ) {
            if (autoPlayTrack >= 0 ) {
                // Example: with the service paused on this same list, the test is false or (true
                // and false), which is false, so nothing plays; the request is still cleared
                // below.
                boolean hasSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||: play if the service is active, or if it is paused on another
                // list.
                if ( audioService.isStopped() || audioService.isPaused() && !hasSameList )
                    playTrack(autoPlayTrack);
                // The launch request is cleared even when it did not play, so it is tried only
                // once here.
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean hasSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !hasSameList )
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * A row tap plays that row's track. A negative position, which RecyclerView reports for a row
     * that is no longer bound, is ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if ( position < 0 )
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio39399_activity_title);
        Analytics.logEvent( "Audio", "Play", "Audio39399" );
    }

    /**
     * Plays the row at index. The adapter item must exist and the service must be known; otherwise
     * only the playlist's current index moves. The whole playlist goes to the service first, and
     * then a play intent with TRACK_INDEX starts it.
     */
    private void playTrack(final int index) {
        // The index is set on the playlist before it goes to the service, so the service starts
        // from this track.
        if ( playlist != null )
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ( audioItem != null && audioService != null ) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", index);
            // Started, not only bound, so playback can go on after onStop unbinds.
            startService(intent);

            // Dropping the title view makes the next setTrackTitle look it up again. updateSeekBar
            // then sees the null view and takes the service's title.
            trackTitleView = null;
            // If the service is not bound yet, bind with the same intent so the controls update
            // once it connects.
            if ( serviceBound == false ) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * -1 means no request. Otherwise it is a row index from the AutoPlayTrack launch extra, played
     * once by onServiceConnected or updateRecyclerView.
     */
    private int autoPlayTrack = -1;
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Shared preferences file for the repeat and shuffle modes, named from the package plus
     * AudioActivity. Unlike getPreferences, which holds the scroll row, it is not tied to this
     * class's name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev10.englishaudiobiblecev." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist and the icon, then stores it so that
     * getRepeatMode returns it. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast;
                // getRepeatMode reads it back from here.
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast(message);
    }


    /**
     * Applies a shuffle mode to this playlist and the service's playlist, reshuffling when turned
     * on, then updates the icon and stores the mode under PLAYLIST_MODE. A non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles this playlist right away.
            if ( shuffleMode == ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist svPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( svPlaylist != null ) {
            svPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == ShuffleMode.SHUFFLE ) {
                // The service's list is reshuffled only when it is a different instance, so a
                // shared instance is not shuffled twice.
                boolean isDifferentList = (playlist != null) ? !svPlaylist.isSamePlaylist(playlist) : true;
                if ( isDifferentList )
                    svPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Reads the repeat mode from preferences, and OFF is the default when nothing is stored. The
     * playlist and service are asked only when prefs is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws if the stored name is no longer a RepeatMode, so the null fallback
            // below only applies when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if ( repeatMode == null ) {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // As for the repeat mode, a stored name that is not a ShuffleMode makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if ( shuffleMode == null ) {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences; updateRecyclerView reads listIndex back.
     */
    private void savePlaylistState() {

        // Called by onPause ...
        if ( layoutManager != null ) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) when no row is fully visible, such as an empty list; 0 is stored
            // instead so the restore scroll stays valid.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so the values are written before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh items, and finishes through
     * the superclass's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if ( needRefresh ) {
            // The item is kept so setRefreshLoading can show its progress later; a spinner asked
            // for before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
                setRefreshLoading();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if ( subMenuItem != null ) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks "on".
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if ( subMenuItem != null ) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF, or any mode not listed below, checks repeat_mode_off.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, jump to current track, share, stop and the shuffle and repeat choices. The
     * handled flag decides whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before the expand replaces the playlist, so
                // updateRecyclerView can return to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39399_activity_title);
                Analytics.logEvent( "Audio", "Refresh", "Audio39399" );
                Analytics.logDetail( "Audio", "Refresh", null );
                handled = true;
                break;

            case R.id.goto_current_track:
                // isPlayingThisPlaylist ensures audioService is not null before getPlaylist is
                // called. The scroll uses the service's current index, which is valid here because
                // it holds this same list.
                if ( isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1 ) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The share text comes from the service's now playing text and a shareable URI when
            // the service has a track; otherwise from this list's current item; and, if still
            // empty, from the generic label.
            case R.id.share:
            {
                String trackText = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
                        // The no_track text is never shared as a title, so a stopped service with
                        // no real title falls through to the URI or the generic label.
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null ) {
                        if (audioItem.hasShareableUri()) {
                            // A space goes between title text and URI only when both exist.
                            if (trackText.length() > 0)
                                trackText += " ";
                            trackText += audioItem.uri;
                        }
                    }
                } else {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = getListeningToText(audioItem);
                    }
                }
                if ( trackText.length() == 0 ) {
                    trackText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra( Intent.EXTRA_TEXT, trackText );
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left unhandled and goes
                // to the superclass.
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        // Unhandled items, and shuffle choices, which leave handled false, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Every service-driven update of the controls is gated on this check, so another list's
     * playback never changes this screen.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds a playlist that matches this one.
        boolean playingThisList = (audioService != null && playlist != null);
        if ( playingThisList ) {
            Playlist svPlaylist = audioService.getPlaylist();
            playingThisList = playlist.isSamePlaylist(svPlaylist);
        }
        return playingThisList;
    }

    /**
     * Each flag adds its context menu entry and lets the matching group run in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Builds a row's menu with the row index as each item's id and the action as its group id,
     * which onContextItemSelected reads back. For example, share on row 5 is added as group 4, id
     * 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if ( playlist != null && playlist.isValidIndex(menuIndex) ) {
            AudioItem item = playlist.getItem(menuIndex);

            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // A ringtone also needs a phone radio, which isPhoneCapable checks.
            if ( ringtoneAllowed && isPhoneCapable() )
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            if ( notificationAllowed )
                menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            if ( alarmAllowed )
                menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            if ( shareAllowed )
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Splits each chosen item into the row index (its id) and the action (its group) and carries
     * out that action on the row. Known groups return true; unknown groups and index -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId();
        // The item id holds the playlist row index and the group id the action; -1 means no row.
        if ( menuIndex != -1 ) {
            Intent shareIntent = null;
            String listeningToText;

            switch (item.getGroupId()) {
                case 11:
                    // Download and play
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        // Only downloadable items that are not live streams are fetched; anything
                        // else is ignored without a message.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

                            // A separate request code for each PendingIntent keeps Android from
                            // merging it with an earlier one for the same service.
                            int pendingIntentId       = IdGenerator.next();
                            int operationFlags        = 0;


                            String url                = audioItem.uri;
                            // A local copy that shadows the field, so every extra below uses the
                            // same playlist reference.
                            Playlist playlist         = this.playlist;
                            String pageTitle          = audioItem.title;

                            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", menuIndex);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                            if ( playlist != null )
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_MANAGER_PREFIX", Audio39399_PlaylistManager.getActionPrefix());
                            if ( pageTitle != null && !pageTitle.isEmpty() )
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TITLE", pageTitle);
                            Intent playlistManagerIntent = Audio39399_PlaylistManager.createLoadIntent(this, "Audio39399_playlist.json");
                            // The service gets a way to reload this playlist from its file if it
                            // has to restart without the activity.
                            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
                            // The wrapped PLAY intent for this row is handed over for auto-play,
                            // as the AUTOPLAY_INTENT extra in the fallback below shows.
                            PendingIntent onlinePendingIntent = PendingIntent.getService(this, pendingIntentId, intent, operationFlags);
                            // If no PendingIntent comes back, an error toast is shown and nothing
                            // is downloaded.
                            if ( onlinePendingIntent != null ) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise it goes through a start intent carrying
                                    // the same auto-play PendingIntent.
                                    audioCacheService.downloadFile(url, false, true, onlinePendingIntent);
                                } else {
                                    intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", url);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", onlinePendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio39399_activity_title);
                                Analytics.logEvent( "Audio", "Play", "Audio39399" );
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The same checks as group 11, but with AUTOPLAY false and no play intent.
                case 12:
                    // Download without playing
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service; there is no start intent
                // here.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, just as a row tap does.
                case 14:
                    playTrack(menuIndex);
                    getEventName();
                    getString(R.string.Audio39399_activity_title);
                    Analytics.logEvent( "Audio", "Play", "Audio39399" );
                    break;

                case 15:
                    playTrack(menuIndex);
                    getEventName();
                    getString(R.string.Audio39399_activity_title);
                    Analytics.logEvent( "Audio", "Play", "Audio39399" );
                    break;

                // Pause and stop apply only when this row is the current track of the list the
                // service is playing, so another row's menu cannot pause it.
                case 16:
                    // Pause in the audio service
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop in the audio service
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Play from the beginning
                    boolean trackUpdated = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // When this list is playing, the live player goes back to 0 too;
                            // otherwise only the stored resume position is cleared.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                            trackUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                            trackUpdated = true;
                        }
                        // Rows are redrawn only when some progress was actually reset.
                        if (trackUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete Cache
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Example: ringtone on row 3 while settings cannot be written calls
                // requestWriteSettings(1, 3); after the settings screen, onActivityResult calls
                // requestRingtonePermission(1, 3).
                case 1:
                    // Ring tone
                    if ( ringtoneAllowed ) {
                        // Setting a system sound needs WRITE_SETTINGS first on API 23 and later;
                        // the storage permission is asked for after that.
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(1 /* RINGTONE */, menuIndex);
                        } else {
                            requestWriteSettings(1 /* ringtone */, menuIndex);
                        }
                    }
                    break;
                case 2:
                    // Notifications
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(2 /* NOTIFICATION */, menuIndex);
                        } else {
                            requestWriteSettings(2 /* notification */, menuIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm tone
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            requestRingtonePermission(3 /* ALARM */, menuIndex);
                        } else {
                            requestWriteSettings(3 /* alarm */, menuIndex);
                        }
                    }
                    break;
                // Shares the text that getListeningToText builds for this row's item. Missing
                // playlist or item shows an error toast instead of sharing.
                case 4:
                    if ( shareAllowed ) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                listeningToText = getListeningToText(audioItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, PlaybackLabels.getLabel(this, trackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                            }

                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the lookup.
                            trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
                            // lookup for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of setting a system sound. It checks WRITE_EXTERNAL_STORAGE and either sets the
     * sound at once or asks for the permission, showing an explanation first when Android says one
     * should be shown.
     */
    private void requestRingtonePermission(final int permissionRequestCode, final int menuIndex) {

        // The request and row are stored because the permission result arrives later through a
        // callback.
        this.pendingPermissionRequest = permissionRequestCode;
        this.pendingPermissionIndex   = menuIndex;

        // Without storage permission, the sound is set later in onRequestPermissionsResult; with
        // it, the sound is set now.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult knows which kind of sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio39399.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so nothing is set
                                        // later.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio39399.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // The codes 1, 2 and 3 match the context menu groups for ringtone, notification and
            // alarm.
            switch (permissionRequestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex   = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a tap
     * outside goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingPermissionIndex, which was stored before the
                    // request; the result itself carries no row.
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the superclass, and the pending fields are still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result so a later request never uses a stale row.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * First step on Build.VERSION_CODES.M and later when the app cannot write system settings: it
     * explains why, then opens the system page for this package. onActivityResult continues with
     * the stored request.
     */
    private void requestWriteSettings(final int permissionRequestType, final int menuIndex) {

        this.pendingPermissionRequest = permissionRequestType;
        this.pendingPermissionIndex   = menuIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app directly
                            // rather than the general list.
                            intent.setData(Uri.parse("package:com.dalvitix.dev10.englishaudiobiblecev"));
                            // Request code 50 is checked in onActivityResult to pick up the
                            // pending request after the settings screen closes.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    /**
     * Checked before every sound request and again in onActivityResult.
     */
    private boolean canWriteSettings() {
        // Before API 23 this permission is granted at install, so it counts as allowed.
        boolean canWriteSettings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
        return canWriteSettings;
    }

    /**
     * Last step of a lookup. The dialog work is posted to the handler, so it runs on the thread
     * that created the activity whichever thread calls this. It fills the track info fields from
     * the item and metadata, then swaps dialog 3 for dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata ) {
        // Runs when a lookup ends; the task and item are cleared so a later cancel or restore does
        // not start it again.
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null )
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoUrl    = item.uri;

                    // No or empty metadata shows only the title, and the stream status section is
                    // hidden by setting it empty.
                    if ( metadata == null || metadata == StreamMetadata.empty() ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Sections are joined with the platform line separator. Example: title T
                        // with description D becomes T, two separators, then D. A status of 0
                        // reads as offline, and any other value as online.
                        String newLine = System.getProperty("line.separator");
                        if ( metadata.getDescription().length() > 0 )
                            trackInfoTitle = item.title + newLine + newLine + metadata.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // Stream status lines come from the listener and bitrate counts in the
                        // metadata.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // This path never fills artist, album or year, so those sections stay hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Analytics only: marks whether this URL is the one stored in lastInvalidInfoPage.
                    if ( isNewTrackInfo(trackInfoUrl) )
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * A null URL always counts as not new.
     */
    private boolean isNewTrackInfo(String url) { return url != null && !url.equals(lastInvalidInfoPage); }

    /**
     * Builds dialog 2, the track info view inside an AlertDialog, and dialog 3, an indeterminate
     * progress dialog whose cancel stops the lookup. Their contents are set later in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so that onPrepareDialog and onSaveInstanceState can reach its child views.
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK */
                                showingTrackInfo = false; 
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside also clears the flag, so a recreation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running. Otherwise the dialog is
                        // removed, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored track info fields into the view. For dialog 3, starts the
     * lookup for trackInfoItem: MediaLoader for live streams, AssetTrackInfoTask for bundled
     * assets, and RemoteMetadataTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Empty fields hide their heading, divider and text, so the dialog shows only what the
        // track has.
        if ( id == 2 ) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text rather than hiding
                    // the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each section below shows or hides its heading, divider line and text together,
                // based on whether its field is empty.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Only the description branch restores the scroll, so with no description
                        // the saved offset is not applied.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the saved offset can be
                            // reached.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
            }
        } else if ( id == 3 ) {
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A stream URL is fetched only if it is not the one stored in lastInvalidInfoPage;
                    // otherwise empty metadata is shown at once.
                    if ( isNewTrackInfo(trackInfoItem.uri) ) {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;

                        // The metadata task calls back to showTrackInfo
                        trackInfoTask = new MediaLoader(new Audio39399ResultListener(this, item));
                        ((MediaLoader) trackInfoTask).execute(item.uri);
                    } else
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                } else {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    // The track info task calls back with the tags
                    final MetadataCallback callback = new Audio39399MetadataCallback(this, item);

                    // Assets are read through a file descriptor opened from the app's assets;
                    // other URIs that are not streams go to RemoteMetadataTask.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callback);
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one.
                            if (folder != null && !"".equals(folder) ) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, and the catch below handles it.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            ((AssetTrackInfoTask) trackInfoTask).execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog shows the item's own title
                            // and description instead of failing.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio39399ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteMetadataTask(callback);
                        ((RemoteMetadataTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // error
                if (handler != null)
                    handler.post(new Audio39399ToastRunnable(this));
                // The toast is posted for later, while this log runs at once.
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Continues a ringtone, notification or alarm request after the write-settings screen returns
     * with request code 50. canWrite is checked again rather than relying on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            boolean canWriteSettings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
            if ( canWriteSettings ) {
                // The pending request goes on to the storage permission step only when both values
                // survived the settings round trip.
                if ( pendingPermissionRequest != -1 && pendingPermissionIndex != -1 )
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used both to offer the ringtone entry and to refuse a ringtone in setAsSound.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as a phone, so the ringtone option is
        // shown.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives a row's track to SetRingtoneService as a ringtone, notification or alarm sound, after
     * checking storage, playlist, row and track type. Each failure shows a toast, most of them
     * naming the kind of sound.
     */
    private void setAsSound(int menuIndex, int kind) {
        String sdStatus = Environment.getExternalStorageState();
        // The sound file is written to external storage, so nothing is done unless it is mounted.
        if ( Environment.MEDIA_MOUNTED.equals(sdStatus) ) {
            if ( playlist != null ) {

                AudioItem audioItem = playlist.isValidIndex(menuIndex) ? playlist.getItem(menuIndex) : null;
                if ( audioItem != null ) {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind)), Toast.LENGTH_LONG).show();
                    else if ( !isPhoneCapable() && kind == RingtoneManager.TYPE_RINGTONE )
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent answerIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the whole item and the playlist folder, so it can find
                        // the file from those itself.
                        answerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        answerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        answerIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(answerIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the kind of sound for the error toasts in setAsSound.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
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
                // Only the three RingtoneManager types are valid; any other kind throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds the share text for one item: the title, album, artist and year in brackets, and a
     * shareable URI, all wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        // Basically we want a string in the form of:
        // Listening to: "Title (Album, Artist, Year)" url
        String listeningToText = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title == null || title.length() == 0 ) {
                if ( audioItem.uri != null && audioItem.uri.length() > 0 )
                    listeningToText = audioItem.uri;
            }
            else {
                listeningToText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Empty strings count as missing, so no stray commas or empty brackets are
                // written.
                boolean hasAlbum        = album != null && album.length() > 0 ? true : false;
                boolean hasArtist       = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear         = year != null && year.length() > 0 ? true : false;

                // Example: title T with artist A and year Y gives "T (A, Y)"; with none of the
                // three it is just "T".
                if ( hasAlbum || hasArtist || hasYear ) {
                    listeningToText += " (";
                    if ( hasAlbum ) {
                        listeningToText += album;
                        if ( hasArtist ) {
                            listeningToText += ", " + artist;
                            if ( hasYear )
                                listeningToText += ", " + year;
                        } else {
                            // Example: album B with no artist and year Y gives T (B, Y).
                            if ( hasYear )
                                listeningToText += ", " + year;
                        }
                    } else {
                        if ( hasArtist ) {
                            listeningToText += artist;
                            if ( hasYear )
                                listeningToText += ", " + year;
                        } else {
                            // Year alone gives T (Y).
                            if ( hasYear )
                                listeningToText += year;
                        }
                    }
                    listeningToText += ")";
                }
                // Append the url when the item shows it
                if ( audioItem.hasShareableUri() ) {
                    if ( listeningToText.length() > 0 )
                        listeningToText += " ";
                    listeningToText += audioItem.uri;
                }
            }
        }
        // Without a title the text is only the URL, or empty if there is none.
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if ( v == null )
            return;

        int id = v.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play always gives the service this playlist and resumes from its current index,
                // or 0 if there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: a list whose current index is 4 sends TRACK_INDEX 4, so play resumes at
                // that row.
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio39399_activity_title);
                Analytics.logEvent( "Audio", "Play", "Audio39399" );
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.prev ) {
            // With this list playing, prev and next go through the service; otherwise only the
            // highlighted row moves.
            if ( isPlayingThisPlaylist() )
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if ( id == R.id.next ) {
            if ( isPlayingThisPlaylist() )
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else {
                if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view.
     */
    private void setRefreshLoading() {
        // If the menu does not exist yet, the request is remembered and onCreateOptionsMenu starts
        // the spinner.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view and drops any deferred request, so a menu created later does not
     * start the spinner.
     */
    private void clearRefreshLoading() {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, the time and title texts and the play/pause buttons
     * for the current track.
     */
    private void updateSeekBar() {

        // Looked up each time because onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing here is updated, not even the buttons.
        if ( seekBar == null )
            return;

        // When the service is missing or plays another list, every control goes back to the empty
        // state and the rows are redrawn.
        if ( audioService == null || !isPlayingThisPlaylist() ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if ( audioService.hasTrack() ) {
            // The maximum is the duration, the same unit as the positions set below and the
            // progress passed to seekTo.
            seekBar.setMax(audioService.getDuration());

            // The title is only replaced when there is no view or only the no-track text, so an
            // error or status message is not overwritten.
            if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            // -1 means the player has no position yet, so 0:00 is shown.
            if ( currentPosition != -1 ) {
                seekBar.setProgress(currentPosition);
                String position = TimeFormatter.format(currentPosition);
                setCurrentTime(position);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if ( duration != -1 )
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");

            // Starts the one-second progress loop; progressRunnable posts itself again while
            // playing.
            if ( audioService.isPlaying() )
                seekBar.postDelayed(progressRunnable, 1000);

        }
        else {
            seekBar.setProgress(0);
        }
        // A new listener is set on every call and replaces the old one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                // Only moves made by the user seek, so the seek bar does not seek the player again
                // when code sets the progress.
                if ( isFromUser && audioService != null ) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    // The time label follows the drag even when the service plays another list,
                    // but no seek happens then.
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if ( audioService != null )
            updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to read the saved JSON file with a maximum age. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.LOAD", null, this, Audio39399_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39399_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Makes this playlist the manager's current one, then asks the manager to write the JSON file.
     * The manager works from that static field, so the two steps must stay in this order.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.Audio39399.PlaylistManager.action.SAVE", null, this, Audio39399_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.PlaylistManager.extra.FILENAME", "Audio39399_playlist.json");
        Audio39399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Hands the new playlist to the audio service, keeping the service's current
    // track and playback state when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist just receives the new one; no index or state is carried
            // over.
            if (servicePlaylist != null) {
                // Playlist.reset is called before the lists are compared.
                Playlist.checkState();

                // When the service holds another instance of the same list, its current track is
                // looked up in the new list, first by item and then by URL.
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays another playlist, leave it alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is used unless it is -1 or no longer points at the item the
                    // service is playing.
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays item X at index 2 of its own list, and
                            // the new list holds X at index 5, so oldIndex becomes 5 and the new
                            // list's current index is set to 5.
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                // the item in the new list may be a new instance
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                            oldIndex = -1;
                    }
                    // An index not found stays -1, and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's play state is copied so the controls reflect the running track.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the early return above ran, including when the service had no list at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private static boolean hasCachedFile(Audio39399 activity, String filename) {
        // A missing service or an empty filename counts as no cached file.
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Toggles play and pause so that exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause only shows when playing this same playlist, so another list's playback still
        // offers play here.
        boolean isMyPlaylist = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null ) {
            if (isMyPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null ) {
            if (isMyPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on tints the button with primaryColor and keeps its current drawable; off resets the
     * drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
     * differ only in tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colour filter is replaced at once by the next line.
                    imageView.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Runs on the UI thread through postDelayed, once a second, until the service stops playing. A
     * seekBar dropped by onStop also ends the loop at its next run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if (seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Here position is -1, so progress is set to -1 while the time shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void showToast(String message) {
        if (message == null || message.length() == 0 )
            return;
        // One Toast is reused so quick taps replace the text instead of stacking toasts.
        if (toast == null )
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Caches the view on first use; unlike the title view and seek bar, this view is not dropped
     * in onStop.
     */
    private void setTotalTime(String text) {
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no view exists, so it can be saved and restored.
        statusText = text;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(text);
    }

    private void startBlink() {
        // Does nothing until the time view has been looked up.
        if ( blinkHelper != null && currentTimeView != null ) {
            // Stopping the timer and then forcing VISIBLE makes sure a tick does not leave the
            // time hidden.
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flipped on every tick; true means the next tick shows the view.
     */
    private boolean blinkState = false;
    /**
     * Each tick flips the current time between visible and invisible to make it blink.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }});

    /**
     * The display rotation read in onCreate; -1 until it is read.
     */
    private int rotation = -1;
}
