/*
 * Runs an Android service that records which remote audio URIs have local copies, keeping that
 * record in an AudioCacheMap that can be switched between named cache files. Callers start it with
 * action intents or bind to it, and it does no heavy work itself: it starts the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents, and four inner
 * receivers catch their local broadcasts, update item states and relay AudioCache broadcasts to
 * the rest of the app. The service publishes maps in the static cacheMaps table keyed by cache
 * file name, and reads a loaded map back from it by name after a load. Every status change stamps
 * lastUpdateTime, and a save runs when that is newer than lastSaveTime: on request, when the last
 * active download finishes, or on destroy. onCreate must run before any method that broadcasts,
 * because it sets the broadcast manager and registers the receivers.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service {
    /**
     * The map in use for all lookups and state changes. switchCache and mergeCache replace it, and
     * onDestroy sets it to null, so every public accessor checks it for null.
     */
    AudioCacheMap cache;
    /**
     * Assigned only in onCreate; every send method and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Shared by each map the service adopts, so that a finished deletion inside a map becomes a
     * DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Attached to each adopted map; each status change it reports stamps lastUpdateTime, which is
     * what makes isUpdatePending true and a later save happen.
     */
    private CacheStatusCallback statusListener;
    /**
     * Name of the file the current map belongs to. It stays empty until switchCache runs;
     * SAVE_CACHE and LOAD_CACHE fall back to it, and each download is tagged with it so results
     * can be matched to the right map.
     */
    private String cacheFileName;
    /**
     * URIs whose download outcome will settle the activeDownloads counter. The set is created on
     * the first markQueued and set back to null when removeQueued empties it, so isQueued must
     * allow for null.
     */
    private Set<String> queuedUrls;
    /**
     * savingFileName and loadingFileName hold the name of the save or load in flight (empty when
     * idle), so a second request for the same name is ignored until the result broadcast clears
     * it. pendingLoadFileName, when not empty, is loaded once the running save finishes.
     */
    private String pendingLoadFileName, savingFileName, loadingFileName;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis; a save is due only while
     * lastUpdateTime is strictly greater than lastSaveTime.
     */
    private long lastUpdateTime, lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static and shared by every instance of the service; created lazily as a ConcurrentHashMap in
     * putCacheMap and indexed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Extra listener that statusListener forwards each status change to, after the broadcast,
     * whenever it is not null.
     */
    private CacheStatusCallback statusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloadFile calls that raised the foreground notification and have not yet been
     * settled by onDownloadFinished; that method keeps it from going below 0.
     */
    private int activeDownloads;

    /**
     * Builds both callbacks and a first map at construction time, so cache is usable even before
     * onCreate has run; onCreate then attaches the status listener.
     */
    public AudioCacheService() {
        cacheFileName = "";
        pendingLoadFileName = "";
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean success) {
                if (success) {
                    sendDeleted(fromUri, toPath);
                } else {
                    // The failed path is formatted into a localized message; the broadcast carries
                    // the URI in FILE and the text in ERROR_MESSAGE.
                    sendError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        cache = new AudioCacheMap(deleteCallback);
        statusListener = new CacheStatusCallback() {
            @Override
            public final void onStatusChanged(String fromUri, CacheState state) {
                // Stamping the time before broadcasting marks the cache as changed, so the next
                // flushCache or ONLY_IF_CHANGED save request writes it out.
                lastUpdateTime = System.currentTimeMillis();
                sendStatusChange(fromUri, state);
                if (statusCallback != null) {
                    statusCallback.onStatusChanged(fromUri, state);
                }
            }
        };
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Settings are initialised here because downloadFile and deleteFile consult
        // CacheSettings.isStorageAvailable.
        CacheSettings.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; the id "audio_cache" must match the one used
        // by getNotificationBuilder, and the channel is set to be quiet: low importance, hidden on
        // the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance, so the status listener is never
        // attached to AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusCallback = statusListener;
        // Each receiver is registered at most once, guarded by its field being null; onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the in-flight save name, so no stale
                // name blocks the first startSave.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise resets the in-flight load name so the first startLoad is not refused.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing beyond making sure the
        // service is created and running.
        String action = aIntent.getAction();
        if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.SAVE_CACHE")) {
            String fileName = aIntent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache file; if both are
            // empty, saveCache or startLoad rejects the empty name and nothing happens.
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
                fileName = cacheFileName;
            }
            boolean isUpdatePending = isUpdatePending();
            boolean onlyIfChanged = aIntent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save: lastUpdateTime 2000 and lastSaveTime 1500 saves, while 1500 and 2000 skips.
            if (!onlyIfChanged || isUpdatePending) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.LOAD_CACHE")) {
            String fileName = aIntent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && cacheFileName != null && cacheFileName.length() > 0) {
                fileName = cacheFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD")) {
            String fromUri = aIntent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
            boolean overwrite = aIntent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.OVERWRITE", false);
            boolean autoPlay = aIntent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = aIntent.getParcelableExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY and AUTOPLAY_INTENT extras are passed through to the downloader, which
            // echoes them back in its DOWNLOADED broadcast.
            downloadFile(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DELETE")) {
            String fromUri = aIntent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated just to
        // receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under its own file name only when a change is pending; startSave
     * ignores the call when cacheFileName is still empty.
     */
    private void flushCache() {
        long aSaveTime = System.currentTimeMillis();
        if (isUpdatePending()) {
            startSave(cacheFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    private void startSave(String fileName, AudioCacheMap version) {
        // A save needs a non-empty name and a map, and is refused when a save of that same name is
        // still running; a save of a different name may overlap.
        if (fileName != null && fileName.length() > 0 && version != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is first stored in cacheMaps under
            // that name, where getCacheMap can find it.
            putCacheMap(fileName, version);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started as a foreground service, as required for background starts on newer Android
            // versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoad(String fileName) {
        // Refuses an empty name and a repeat of the load already in flight; a successful start
        // also clears a matching pending load so it is not run twice.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * An empty or null name is ignored, a null map removes the name's entry, and any other map
     * replaces the previous entry for that name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

     /**
      * Returns null for a null or empty name, before any map has been stored, or when no map is
      * stored under that name.
      */
     public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
     }

    /**
     * Records in the private "AudioCacheService" preferences that a file has no usable content,
     * under the key "notfound_" plus its name; loadAndMerge reads the same key and then skips that
     * file. apply writes asynchronously.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the map the loader produced for fileName after a merge-and-delete load. The current
     * map's entries are merged into it, it becomes the current map under cacheFileName, the file
     * on disk is deleted in the background, and the name is marked not found and dropped from
     * cacheMaps. Returns true only when a loaded map was found, and refuses the current cache
     * file's own name.
     */
    private boolean mergeCache(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(cacheFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                if (map != null) {
                    // The loaded map gets the service's callbacks so its later deletions and
                    // status changes reach the service like those of any adopted map.
                    map.deleteCallback = deleteCallback;
                    map.statusCallback = statusListener;
                    if (map != cache && cache != null) {
                        // Folds the entries of the current map into the loaded one before it
                        // replaces the current map, so nothing recorded so far is lost.
                        map.merge(cache);
                    }
                    cache = map;
                    // Stored under the current name so a later save or lookup of cacheFileName
                    // uses the merged map rather than the one just replaced.
                    putCacheMap(cacheFileName, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the merged file is deleted without waiting for the result.
                File cacheFile = getFileStreamPath(fileName);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // no-op
                        }
                    });
                    deleteTask.execute(cacheFilePath);
                }
                // Marking the name not found keeps loadAndMerge from asking the loader for this
                // file again once it has been merged.
                setNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Makes fileName the current cache file. With no stored map, an empty one becomes current and
     * is filled by a load started here, and the old map is not merged into it. With a stored map,
     * that map is reused and, if loadCurrent is true, the old current map's entries are merged
     * into it first.
     */
    private void switchCache(String fileName, boolean loadCurrent) {
        AudioCacheMap result = getCacheMap(fileName);
        if (result == null) {
            // create new instance, store it and load it from file
            result = new AudioCacheMap(deleteCallback);
            cache = result;
            result.statusCallback = statusListener;
            putCacheMap(fileName, result);
            startLoad(fileName);
        } else {
            // reuse the stored map, optionally merging the current one into it
            result.deleteCallback = deleteCallback;
            result.statusCallback = statusListener;
            if (loadCurrent && cache != null && result != cache) {
                result.merge(cache);
            }
            cache = result;
        }
        // Set in both branches, so downloads started from now on are tagged with the new name.
        cacheFileName = fileName;
    }
    /**
     * Asks the loader to read fileName as a merge-and-delete load; the LOADED result goes through
     * mergeCache. fileName must not be null. Nothing is started for an empty name, the current
     * cache file, or a name already marked not found.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            int length = fileName.length();
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isNotFound) {
                if (!fileName.equals(cacheFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
                    // This flag tells the loader receiver to call mergeCache instead of switching
                    // maps, and to suppress error broadcasts for this load.
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    /**
     * Switches to fileName, doing nothing when it is already the current name. A named current map
     * is stored and saved under its own name and then replaced without merging. An unnamed current
     * map, as after start-up, is merged into the new file's map, so downloads recorded before any
     * file was chosen end up in "a.cache" when that name is selected.
     */
    public final void selectCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(cacheFileName)) {
                    return;
                }
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    putCacheMap(cacheFileName, cache);
                    saveCache(cacheFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            // Reached when the current map was saved under its old name, or when there is no map
            // at all; either way there is nothing to merge.
            switchCache(fileName, false);
        }
    }

    private boolean isUpdatePending() {
        // Strictly greater: a save stamped in the same millisecond as the last change counts as up
        // to date.
        return lastUpdateTime > lastSaveTime;
    }
    private void markQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        // Being a set, adding a URI that is already there changes nothing.
        queuedUrls.add(fromUri);
    }
    final boolean isQueued(String fromUri) {
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }
    public final boolean downloadFile(String fromUri) {
        // Plain download: use a cached copy if one exists, with no auto-play.
        return downloadFile(fromUri, false, false, null);
    }
    /**
     * Created once and reused; later calls change its text and progress on this same instance
     * before building each notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

        }
        return notificationBuilder;
    }

    /**
     * Returns true at once, without touching the counter, when the URI is already queued.
     * Otherwise it raises the foreground notification and either reports a cache hit (file
     * recorded and present, overwrite false) or starts FileDownloader when storage is available.
     * Returns true for a hit or a started download, false for a null or empty URI, no map, or no
     * storage.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isQueued(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call that gets past the queued check counts once here, and is settled either below
        // (nothing queued) or later by onDownloadFinished when its outcome arrives.
        activeDownloads++;
        // Uses the same notification id that the progress updates replace and that
        // onDownloadFinished removes when the counter reaches zero.
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean cacheHit = false;
            if (!overwrite && cache.hasPath(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File file = new File(filePath);
                // A recorded path whose file has gone falls through to a fresh download instead of
                // reporting a hit.
                if (file.exists()) {
                    cacheHit = true;
                    cache.setState(fromUri, CacheState.READY);
                    // already in cache
                    Intent intent = new Intent();
                    intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    result = true;
                }
            }
            if (!cacheHit) {
                if (CacheSettings.isStorageAvailable()) {
                    cache.setState(fromUri, CacheState.QUEUED);
                    File dirFile = new File(cache.getDirectory());
                    // mkdirs has no effect if the directory already exists, and its result is not
                    // checked.
                    dirFile.mkdirs();
                    String filePath = cache.makePath(fromUri);
                    // The path is stored before the download starts, so the map already knows
                    // where the file will land while its state is QUEUED.
                    cache.setPath(fromUri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                    String cacheFilePath = cache.getPath(fromUri);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", cacheFilePath);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the cache file current at this moment; the downloader
                    // receiver compares it with cacheFileName to tell results for the current map
                    // from results that belong to another file.
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite; the caller's overwrite flag
                    // only decides whether a cache hit is checked above.
                    intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // A response typed text/html is listed as unacceptable, so that an HTML page
                    // served in place of audio is not accepted as the file.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    markQueued(fromUri);
                    result = true;
                }
            }
        }
        // When nothing was queued (hit, no storage, bad URI), the increment above is undone at
        // once, which also drops the foreground state if no other download is active.
        if (!isQueued(fromUri)) {
            onDownloadFinished();
        }
        return result;
    }

    /**
     * Sends a cancel request only while the URI is QUEUED or DOWNLOADING; the counter is settled
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URI, no storage or no recorded path, and true
     * otherwise, before the background delete has finished. A missing file just clears the flag
     * and resets the state to READY; an existing file is deleted and its outcome is broadcast as
     * DELETED or ERROR.
     */
    public final boolean deleteFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CacheSettings.isStorageAvailable()) {
                return false;
            }
            if (cache.hasPath(fromUri)) {
                String localPath = cache.getPath(fromUri);
                if (localPath != null && localPath.length() > 0) {
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cache.setFlag(fromUri, false);
                                    cache.setState(fromUri, CacheState.READY);
                                    sendDeleted(fromUri, localPath);
                                } else {
                                    sendError(fromUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        task.execute(localPath);
                    } else {
                        cache.setFlag(fromUri, false);
                        cache.setState(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }
    public final boolean isKnown(String fromUri) {
        boolean result;
        if (cache != null) {
            result = cache.isKnown(fromUri);
        } else {
            result = false;
        }
        return result;
    }
    public final boolean hasPath(String fromUri) {
        boolean result;
        if (cache != null) {
            result = cache.hasPath(fromUri);
        } else {
            result = false;
        }
        return result;
    }
    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromUri, flag);
        }
    }
    public final void setProgress(String fromUri, int value) {
        if (cache != null) {
            cache.setProgress(fromUri, value);
        }
    }
    public final void setState(String fromUri, CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }
    /**
     * Returns an empty string while there is no map.
     */
    public final String getPath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return result;
    }
    /**
     * The full path of a cached file named in a CacheItem: a relative name is taken to be in the
     * cache directory.
     */
    public final String getFilePath(String fileName) {
        File file = new File(fileName);
        // "gen1.mp3" becomes cache directory + "/gen1.mp3"; an absolute path is kept, and with no
        // map a relative name resolves against the process working directory.
        if (!file.isAbsolute() && cache != null) {
            file = new File(cache.getDirectory(), fileName);
        }
        return file.getAbsolutePath();
    }

    /**
     * Unregisters every receiver first so no worker result lands on a service being torn down,
     * then saves any pending changes under the current name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushCache();
        // The map may still be stored in the static cacheMaps, so its callbacks are cleared to
        // stop it calling back into this destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call the public
        // methods directly.
        ServiceBinder result = new ServiceBinder(this);
        return result;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    private void sendStatusChange(String fromUri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, so receivers can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.STATUS", state.name());
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error with no file and no message, used when the failing worker gave no detail.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void sendError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result counts for the current map when it was tagged with
     * the current cacheFileName, or when the current map already knows the URI; results for other
     * files are otherwise ignored, except that DOWNLOADED is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String aCacheFileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUDIO_CACHE_FILENAME");
            // A download started under a different cache file, or one with no tag, is not "the
            // same file" even if the URI is known.
            boolean isSameFile = aCacheFileName != null && aCacheFileName.equals(cacheFileName);
            if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0)) {
                    if (!isSameFile && !cache.isKnown(fromUri)) {
                        // no op
                    } else {
                        String toPath = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH");
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        // Marking the URI queued here lets its later DOWNLOADED, CANCELLED or
                        // ERROR broadcast settle the foreground counter.
                        markQueued(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isSameFile && !cache.isKnown(fromUri)) {
                        // no op
                    } else {
                        String toPath = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH");
                        // Sets the flag before the state, so a listener reacting to DOWNLOADED
                        // already sees the item flagged.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                        // The pending intent supplied with the request is fired when auto-play was
                        // asked for; one that was cancelled in the meantime is ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        boolean wasQueued = isQueued(fromUri);
                        // Read before removeQueued so the decision still reflects whether this URI
                        // was being counted.
                        boolean finishUp = isSameFile || wasQueued;
                        removeQueued(fromUri);
                        sendDownloaded(fromUri, toPath);
                        if (finishUp) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater,
                    // which records it in that file's map; its outcome returns through
                    // AudioCacheUpdaterReceiver. This happens even when the current map also knows
                    // the URI.
                    if (!isSameFile) {
                        String toPath = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH");
                        startUpdater(aCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                // Updates the notification with the file's last path segment and a byte-based bar;
                // when TOTAL_BYTES is missing both values are 0, which Android shows as no
                // progress bar.
                if (fromUri != null && fromUri.length() > 0 && (isSameFile || cache.isKnown(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TOTAL_BYTES", 0);
                    String fileTitle = "";
                    String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH");
                    if (fileName != null) {
                        fileTitle = getFileName(fileName);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                // Marks the item CANCELLED, and settles the counter only when the download was
                // tagged with the current file or is still queued, so one outcome never decrements
                // twice.
                if (fromUri != null && fromUri.length() > 0 && (isSameFile || cache.isKnown(fromUri))) {
                    cache.setState(fromUri, CacheState.CANCELLED);
                    if (isSameFile || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isSameFile || cache.isKnown(fromUri))) {
                    cache.setState(fromUri, CacheState.ERROR);
                    // When the downloader gives a message, it is relayed in the FILE extra of the
                    // ERROR broadcast; otherwise an error with an empty file is sent.
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        sendError();
                    }
                    if (isSameFile || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Emptying the set resets it to null, matching the lazy creation in markQueued.
     */
    private void removeQueued(String fromUri) {
        if (queuedUrls != null) {
            queuedUrls.remove(fromUri);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    /**
     * Settles one download. Only when none remain is the cache saved (if changed) and the
     * foreground notification removed: two downloads take the counter from 2 to 1 with no effect,
     * then to 0, which saves and stops the foreground state.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamped so that extra calls, such as outcomes for URIs marked queued only by a
            // DOWNLOADING broadcast, cannot leave the counter negative.
            activeDownloads = 0;
            flushCache();
            stopForeground(true);
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save named in savingFileName is acted on; each
     * outcome clears that name and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save stamps lastSaveTime, so after a cancel or error
                    // isUpdatePending stays true and a later flush tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(newIntent);

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, telling merge-and-delete loads (from loadAndMerge) apart
     * from plain loads through the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            // The merged map now differs from what is on disk, so the change is
                            // stamped and the next flush saves it.
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    } else if (fileName.equals(cacheFileName)) {
                        // Picks up the map the load stored under this name and merges into it the
                        // entries recorded while loading was in progress.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is remembered, so loadAndMerge never asks
                    // for it again; no error is broadcast for it.
                    setNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FILENAME");
                // don't propagate error if it's just mergeAndDelete
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A
     * successful update is relayed as DOWNLOADED and may fire auto-play; any outcome settles the
     * counter if the URI was still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY", false);
                    // The AUTOPLAY extras arrive here because startUpdater copies every extra of
                    // the downloader's broadcast into the updater request.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    if (isQueued(key)) {
                        removeQueued(key);
                        sendDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    onDownloadFinished();
                }
            } else if ("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    onDownloadFinished();
                }
            }
        }
    }

    // returns the last segment of a path separated by '/' or '\'
    private static String getFileName(String aPath) {
        if (aPath == null) {
            return "";
        }
        String result = aPath;
        final char SLASH_CHAR = '/';
        final char BACKSLASH_CHAR = '\\';
        // The last '/' wins, and '\' is looked for only when there is no '/': "/a/b.mp3" gives
        // "b.mp3", "a\b.mp3" gives "b.mp3", and a name with neither is returned whole.
        int sepIndex = aPath.lastIndexOf(SLASH_CHAR);
        if (sepIndex < 0) {
            sepIndex = aPath.lastIndexOf(BACKSLASH_CHAR);
        }
        if (sepIndex >= 0) {
            result = aPath.substring(sepIndex + 1);
        }
        return result;
    }
    /**
     * Asks AudioCacheUpdater to mark fromUri as downloaded to toPath in the cache stored under
     * aCacheFileName. All three must be non-empty; the downloader broadcast's extras are copied
     * first, so the file name, KEY and PATH set after them take precedence.
     */
    private void startUpdater(String aCacheFileName, String fromUri, String toPath, Intent resultIntent) {
        if (aCacheFileName != null && !aCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.dalvitix.dev10.englishaudiobiblecev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (resultIntent != null) {
                intent.putExtras(resultIntent.getExtras());
            }
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.AUDIO_CACHE_FILENAME", aCacheFileName);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.KEY", fromUri);
            intent.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PATH", toPath);
            // Started as a foreground service, as for saves, since it may be started while the app
            // is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }
}
