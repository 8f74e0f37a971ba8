/*
 * Downloads one URI per queued intent on the IntentService worker thread, saving it to a file or
 * into a directory. Each stage is reported as a local broadcast: downloading, progress,
 * downloaded, cancelled or error. Every broadcast copies the caller's extras and adds FROM_URI so
 * that receivers can match it to their request. A cancel intent is acted on in onStartCommand on
 * the main thread. It sets the shared cancelled flag and the flag on the current
 * ProgressBroadcaster. onHandleIntent clears the flag and records fromUri and timestamp for each
 * job, so later cancel requests are checked against the running job.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {


    /**
     * Holds the URI of the job being handled. The worker thread writes it in onHandleIntent and
     * the main thread reads it in onStartCommand, which is why it is volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel request or by onDestroy, cleared at the start of each job, and
     * checked once downloadFile returns.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    FileDownloader.ProgressBroadcaster progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so that its listener reports cancellation on its next
        // progress callback.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TIMESTAMP", 0L);

                boolean canCancel = true;
                // A zero timestamp on either side skips this check. For example, a cancel stamped
                // 100 against a job stamped 200 gives false, so an older cancel cannot stop a
                // newer job.
                if (timestamp != 0L && this.timestamp != 0L) {
                    // Make sure that if this is coming from the same caller that it was issued at
                    // the same time or earlier. That way an older command will not cancel a newer one.
                    canCancel = (timestamp >= this.timestamp);
                }
                // These URI checks can override the timestamp result. A null URI forces true even
                // for an older cancel. An empty or different URI forces false. A matching URI
                // keeps the timestamp result.
                if (fromUri == null) {
                    // assume it's from the same caller
                    canCancel = true;
                } else if (fromUri.length() <= 0 || !fromUri.equals(this.fromUri)) {
                    canCancel = false;
                }
                if (canCancel) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Reports the running job's URI, not the one in the cancel request, together
                    // with the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancel requests were already handled in onStartCommand, so the queued copy does nothing
        // here.
        if ("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Must be reset for each job, because a cancel of the previous job leaves the flag true.
        cancelled = false;
        fromUri = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableList = intent.getStringArrayListExtra(
                "com.dalvitix.dev10.englishaudiobiblecev.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is downloaded again unless the caller passes
        // false.
        boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableList, overwrite, intent);
        // Checked even after a successful download, so a cancelled job reports CANCELLED instead
        // of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result comes after an IOException, which downloadFile has already broadcast as
        // ERROR.
        if (downloaded != null) {
            // Broadcast Result
            String savedPath = downloaded.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                i.putExtras(intent.getExtras());
            i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
            // Replaces the caller's TO_PATH with the resolved absolute path, which includes the
            // file name added when a directory was given.
            i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", savedPath);
            broadcastManager.sendBroadcast(i);
        }
    }



    /**
     * Resolves the target file, skips the transfer when the file exists and overwrite is false,
     * and otherwise downloads while holding a Wi-Fi lock.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                               Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File downloaded = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // Given a directory, the name is guessed from the URI. For example, a URI whose path
            // ends in track01.mp3 saved to a directory becomes that directory plus track01.mp3.
            if (toFile.isDirectory()) {

                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null)
                    toFile = new File(toFile, fileName);
                else {
                    // This is not caught in this class, so it propagates out of onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Returns the existing file without any network access, and the caller then broadcasts
            // DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                downloaded = toFile;
            } else {

                final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService
                        (Context.WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (lock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock however many times it was acquired. A failed acquire is only logged and
                    // the download continues.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // Broadcast Status
                    String savePath = toFile.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        i.putExtras(intent.getExtras());
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                    i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TO_PATH", savePath);
                    broadcastManager.sendBroadcast(i);

                    // A new listener is made for each job and stored in the field so that
                    // onStartCommand and onDestroy can flag it. It gets its own copy of the
                    // intent.
                    progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
                    if (fromUri == null)
                        throw new IllegalArgumentException("spec cannot be null");
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null,
                            30000, 60000);
                    if (connection != null) {
                        // The content type is checked before the body is read. A rejected type is
                        // thrown as FileNotFoundException, an IOException, so it is reported as
                        // ERROR below.
                        if (unacceptableMimeTypes != null
                                && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                            throw new FileNotFoundException("Unacceptable content-type.");
                        HttpDownloader.downloadToFile(connection, toFile, progressListener);
                    }
                    downloaded = toFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // Runs on success, on IOException and on any exception that propagates, so the
                    // lock is not left held.
                    if (lock != null && lock.isHeld())
                        lock.release();
                }
            }
        }
        return (downloaded);
    }

    /**
     * Copies the caller's extras first, then sets FROM_URI so that it overrides any copied value.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
        i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Keeps its own cancelled flag, separate from the service flag, which the service sets
     * directly on cancel or destroy.
     */
    private final class ProgressBroadcaster implements HttpDownloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Takes 5% of the total size, with 2097152 as the floor. For 100,000,000 bytes this
            // gives 5,000,000. For 10,000,000 bytes, 500,000 is below the floor, so 2097152 is
            // used, as it is before setTotalBytes is called.
            int bufferSize = Math.max((int) (totalBytes * 0.05), 2097152);
            return (bufferSize);
        }

        @Override
        public final void setTotalBytes(long contentLength) {
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once flagged, no more PROGRESS broadcasts are sent. The flag is returned to the
            // downloader on every call.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.dalvitix.dev10.englishaudiobiblecev.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    i.putExtras(originalIntent.getExtras());
                i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI", fromUri);
                i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.PROGRESS_BYTES", progressBytes);
                i.putExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return (cancelled);
        }
    }
}
