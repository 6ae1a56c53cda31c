/*
 * Runs queued file downloads one at a time on an IntentService worker thread and reports each step
 * as a broadcast intent. onHandleIntent reads the source URI, target path and options from the
 * intent, then calls downloadFile. It then broadcasts either a cancelled notice or a downloaded
 * notice carrying the final path. downloadFile holds a Wi-Fi lock while DownloadUtils writes the
 * connection into the file, and an inner listener broadcasts each progress step. Cancel requests
 * arrive through onStartCommand on the main thread and set volatile flags that the worker thread
 * and the current listener read.
 */
package com.mivorio.dev674155.app689954;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app689954.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev674155.app689954.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_PROGRESS = "com.mivorio.dev674155.app689954.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.mivorio.dev674155.app689954.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev674155.app689954.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev674155.app689954.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev674155.app689954.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev674155.app689954.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev674155.app689954.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev674155.app689954.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev674155.app689954.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev674155.app689954.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev674155.app689954.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev674155.app689954.extra.TOTAL_BYTES";

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile; it is reset at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * Replaced with a new listener by each downloadFile call; the cancel paths set its flag so its
     * next onProgress call returns true.
     */
    DownloadProgressListener progressListener;
    private volatile String fromUri; // set in onHandleIntent and read from onStartCommand

    public FileDownloader() {
        // The name is used for the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurs, in which
     * case an error has already been broadcast. If overwriting is off and the file exists, it is
     * returned with no network access and no DOWNLOADING broadcast.
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL, so a directory "music" and a URI
        // ending in "/song.mp3" give "music/song.mp3".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // onHandleIntent without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // The file exists and we don't overwrite. Return the same file.
        if (!overwriteExisting && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The lock only keeps the Wi-Fi radio on; the download goes ahead without it.
                    e.printStackTrace();
                }
            }

            String targetFile = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, targetFile);
            // The absolute path is sent before any bytes arrive, so receivers learn the resolved
            // file name up front.
            sendBroadcast(intent);

            progressListener = new DownloadProgressListener(fromUri);
            // The field is what onStartCommand and onDestroy reach to cancel; the local reference
            // is the one handed to DownloadUtils.
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // The two timeouts are 30 * 1000 = 30000 and 60 * 1000 = 60000, passed in that order.
            HttpURLConnection connection = DownloadUtils.openConnection(
                    fromUri, acceptHeader, null, 30 * 1000, 60 *
                            1000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && DownloadUtils.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.downloadToFile(connection, file, listener);
            }
            // If openConnection returns null, the file is still returned even though nothing was
            // written.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Always release the wifi lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a transfer that is still running see the cancel on its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; the queued downloads behind it go on.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel aimed at an earlier download must not carry over into this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // This is checked before the null result, so a cancelled download always ends with a
        // CANCELLED broadcast, whatever downloadFile returned.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }
        // Null here means downloadFile already broadcast an error, or returned early, so nothing
        // more is sent.
        if (file == null) {
            return;
        }

        // Autoplay defaults to false and is only passed through to receivers of DOWNLOADED.
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        String targetFile = file.getAbsolutePath();
        Intent done = new Intent();
        done.setAction(ACTION_DOWNLOADED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FROM_URI, fromUri);
        done.putExtra(EXTRA_TO_PATH, targetFile);
        done.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(done);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is downloading now. Otherwise the URI must
                // be non-empty and equal to the current one, so cancelling "a" while "b" runs does
                // nothing. A download that is still queued is not matched and will run later.
                if (from == null || (from.length() > 0 && from.equals(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                }
            }
        }
        // The cancel intent still goes into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements
            DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long writtenBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, writtenBytes, totalBytes);
            }

            return cancelled;
        }

        @Override
        public final void addTotalBytes(long totalBytes) {
            // Totals accumulate from zero, so calls with 1000 and then 500 report 1500 as the
            // total.
            this.totalBytes += totalBytes;
        }
    }
}
