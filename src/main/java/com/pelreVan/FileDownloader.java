package com.pelreVan;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass that downloads files on a separate handler thread and reports
 * progress and results via local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent writes these on
     * the worker thread.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    private volatile boolean cancelled;

    ProgressReporter progressListener;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch at its next progress callback, as well as any work still to come.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // Cancels are handled here, not in onHandleIntent, because queued intents run one at a
        // time and a cancel would otherwise wait until the download it targets had finished.
        if (intent != null && (action = intent.getAction()) != null && action.equals("com.pelreVan.FileDownloader.action.CANCEL")) {
            String cancelFromUri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
            long cancelTimestamp = intent.getLongExtra("com.pelreVan.extra.TIMESTAMP", 0);

            // A cancel request older than the current download is ignored
            boolean timestampsMatch = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

            // A cancel with no FROM_URI cancels whatever is running. An empty FROM_URI never
            // matches. A timestamp of 0 on either side matches any download, and a cancel at 100
            // against a download at 200 is ignored.
            if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampsMatch)) {
                cancelled = true;

                if (progressListener != null) {
                    progressListener.cancelled = true;
                }

                // Reports the URI being downloaded, not the one named in the cancel.
                broadcastCancelled(fromUri, intent);

                stopSelf();
            }

            // A cancel is not queued: onHandleIntent would take it for a download without a path.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads the URI given in the intent's extras into the local file system.
     * <p/>
     * Progress and result of the download are broadcast via {@link android.support.v4.content.LocalBroadcastManager}.
     * The result broadcast carries the local path of the downloaded file in the TO_PATH extra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored before downloading so that cancel requests arriving meanwhile can be matched
        // against them.
        fromUri = intent.getStringExtra("com.pelreVan.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.pelreVan.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelreVan.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelreVan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelreVan.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to re-downloading over an existing file.
        boolean overwrite = intent.getBooleanExtra("com.pelreVan.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download reports CANCELLED even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Downloads {@code fromUri} and stores it in the local file system at {@code toUri}.
     * <p/>
     * Broadcasts a downloading notice when starting the download, progress as it goes, and an error if an
     * {@link IOException} occurs.
     * <p/>
     * If {@code toUri} is a directory, uses {@link android.webkit.URLUtil#guessFileName(String, String, String)} to
     * determine a target file name.
     *
     * @param fromUri               the source URI to download the file from
     * @param toUri                 the destination path to download the file to
     * @param acceptHeader          if not null, informs the server of what type of files to send
     * @param unacceptableMimeTypes MIME types for which the download is refused
     * @param overwrite             if true and the destination file already exists, overwrite the file, otherwise
     *                              return the destination file without re-downloading it
     * @return the downloaded file, or null if a parameter is null or an error occurred
     * @throws IllegalArgumentException if the file name cannot be determined
     */
    private File download(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;

        if (fromUri != null && toUri != null) {
            File file = new File(toUri);
            if (file.isDirectory()) {
                // With no content disposition or MIME type given, the name is guessed from the URI
                // alone.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // An existing file with overwrite off is returned without DOWNLOADING or progress
            // broadcasts, but onHandleIntent still reports it as DOWNLOADED.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;

                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If the lock cannot be taken, the download goes ahead without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toPath = file.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.pelreVan.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The caller's extras are echoed back. FROM_URI and TO_PATH are set
                        // afterwards so they override them, and TO_PATH is the resolved file, not
                        // the directory that was passed in.
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.pelreVan.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelreVan.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(intent);

                    // Assigned before fetching so onDestroy and cancel requests can flag this
                    // transfer.
                    progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                    FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                    result = file;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Checked because acquire may have failed or never run.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = file;
            }
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.pelreVan.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.pelreVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelreVan.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    final class ProgressReporter implements FileFetcher.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressReporter(String forUri, Intent originalIntent) {
            this.fromUri = forUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getProgressStep() {
            // For 100 MB the step is 5 MB; for 10 MB, 5% is 0.5 MB, so the 2 MB floor applies. An
            // unknown total of 0 gives 2 MB.
            return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // The flag is returned to FileFetcher even when no progress is broadcast.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }

            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.pelreVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelreVan.extra.PROGRESS_BYTES", progressBytes);
        // Stays 0 until setTotalBytes is called.
        intent.putExtra("com.pelreVan.extra.TOTAL_BYTES", totalBytes);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelreVan.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.pelreVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelreVan.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
}
