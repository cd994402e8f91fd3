/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onStartCommand sees every intent first, on the main thread: a
 * cancel that matches the current source URI sets the cancelled flags and stops the service, and
 * every intent is still queued for onHandleIntent. onHandleIntent records the request's URI and
 * timestamp for those checks, then calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and passes the work to Downloader with a ProgressListener. The listener broadcasts
 * progress and returns the cancel flag, and the result is broadcast as cancelled, downloaded or
 * error. broadcastManager is only set in onCreate, so every broadcast relies on onCreate having
 * run.
 */
package com.mivorio.dev230101.app216863;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written by the worker and read by
     * onStartCommand to match a cancel; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, kept so that the cancel paths can flag it.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or existing file, or null when an argument is null or an IOException
     * occurred, in which case an error has already been broadcast; an IllegalArgumentException for
     * an unguessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptMimeType,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File outFile = new File(toPath);

            if (outFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                outFile = new File(outFile, filename);
            }

            // An existing file is returned without downloading and without a DOWNLOADING
            // broadcast.
            if (!overwrite && outFile.exists()) {
                return outFile;
            }

            // Use WifiLock to ensure download is not interrupted by device going to sleep
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally drops the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException unsupportedOp) {
                        unsupportedOp.printStackTrace();
                    }
                }
                // Send an intent when about to start downloading
                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev230101.app216863.FileDownloader.broadcast.DOWNLOADING");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bcast.putExtras(intent.getExtras());
                }
                // These are put after the copied request extras so they override them, and TO_PATH
                // carries the resolved file rather than a directory.
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.FROM_URI", fromUri);
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.TO_PATH", outFile.getAbsolutePath());
                broadcastManager.sendBroadcast(bcast);

                // The listener gets its own copy of the request intent, and it is stored in the
                // field so onStartCommand and onDestroy can flag it while download blocks this
                // thread.
                ProgressListener listener = new ProgressListener(fromUri, new Intent(intent));
                this.listener = listener;
                Downloader.download(fromUri, outFile, acceptMimeType, unacceptableMimeTypes, listener);
                return outFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                sendError(fromUri, ioe.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev230101.app216863.FileDownloader.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent);
        }
        bcast.putExtra("com.mivorio.dev230101.app216863.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev230101.app216863.FileDownloader.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent);
        }
        bcast.putExtra("com.mivorio.dev230101.app216863.extra.FROM_URI", fromUri);
        bcast.putExtra("com.mivorio.dev230101.app216863.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running on the worker thread stops at its
        // next progress callback.
        cancelled = true;

        ProgressListener listener = this.listener;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here too because onStartCommand forwards every intent.
        if ("com.mivorio.dev230101.app216863.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand has handled it already.
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app216863.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app216863.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev230101.app216863.extra.TO_PATH"),
                acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app216863.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app216863.extra.UNACCEPTABLE_MIME_TYPES");
        // A request without the OVERWRITE extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app216863.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel wins even when a file came back; a null result without a cancel already had
            // its error broadcast.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (resultFile != null) {
                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev230101.app216863.FileDownloader.broadcast.DOWNLOADED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bcast.putExtras(intent.getExtras());
                }
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.FROM_URI", fromUri);
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.TO_PATH", resultFile.getAbsolutePath());
                broadcastManager.sendBroadcast(bcast);
            }
        } else {
            // A missing URI or target path is reported as an error instead of being downloaded.
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev230101.app216863.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app216863.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev230101.app216863.extra.TIMESTAMP", 0);
                // An older cancel cannot stop a newer request: cancel 100 against current 150 is
                // rejected, while 0 on either side is always accepted.
                boolean validTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A cancel without a URI stops whatever is running; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                    cancelled = true;
                    ProgressListener listener = this.listener;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast carries the current request's URI, not the one in the cancel
                    // intent.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, is still passed on and queued for onHandleIntent, which
        // skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements Downloader.Listener {
        /**
         * Set by the service's cancel paths; onProgress returns it to Downloader.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and returning true reports the cancel.
            if (!cancelled) {
                // Send a progress update
                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev230101.app216863.FileDownloader.broadcast.PROGRESS");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    bcast.putExtras(requestIntent.getExtras());
                }
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.FROM_URI", fromUri);
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.PROGRESS_BYTES", progressBytes);
                bcast.putExtra("com.mivorio.dev230101.app216863.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(bcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, which progress broadcasts send as
            // TOTAL_BYTES.
            this.totalBytes = totalBytes;
        }
    }
}
