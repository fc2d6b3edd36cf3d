/*
 * Runs each download request on one worker thread, so requests are served in arrival order.
 * onStartCommand adds the URI to pending before queuing it. download then checks the cancel flag,
 * the target path and any existing file before calling fetch. Its finally clears both sets, so
 * stopWhenIdle, posted back to the main thread after each job, can stop the service once pending
 * is empty. fetch streams the body into a ".part" file beside the target and renames it only after
 * the byte count checks out, so a partial file never sits at the target path.
 */
package com.lorreVio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start intent, one at a time, and reports through local broadcasts
 * (com.example.FileDownloader.broadcast.*) that echo the request's extras. A CANCEL action is
 * handled at once in onStartCommand, not queued behind the download it cancels.
 */
public class FileDownloader extends Service
{
    static final String EXTRA = "com.example.extra.";
    static final String BROADCAST = "com.example.FileDownloader.broadcast.";

    /**
     * With a single thread, a queued request starts only after the one before it finishes, which
     * is why a cancel cannot wait in this queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // URIs queued or downloading, and those of them asked to stop; main thread and worker share them
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Passed to stopSelf, which the system ignores when a later start has arrived since, so a new
     * request is never cut off.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        String fromUri = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // A request without a source URI queues nothing and only lets an idle service stop.
        if (fromUri == null || fromUri.length() == 0) {
            stopWhenIdle();
        } else if ("com.example.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a queued or running download can be cancelled; a stale flag would stop a later one
            if (pending.contains(fromUri)) cancelled.add(fromUri);
            stopWhenIdle();
        } else {
            // Added on the main thread before queuing, so the URI can be cancelled from this point
            // on, not only once the worker reaches it.
            pending.add(fromUri);
            final Intent request = new Intent(intent);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    // lastStartId is written only on the main thread, so the idle check is posted
                    // there rather than run on the worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopWhenIdle();
                        }
                    });
                }
            });
        }
        // If the process is killed, the service is not restarted, and queued requests are lost.
        return START_NOT_STICKY;
    }

    // Stops the service once nothing is queued; a newer start id keeps it running
    private void stopWhenIdle()
    {
        if (pending.isEmpty()) stopSelf(lastStartId);
    }

    @Override
    public void onDestroy()
    {
        // Interrupts the worker and drops queued requests; they get no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void broadcast(Intent request, String what, Intent extras)
    {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so an extra with the same key passed in extras, such as
        // ERROR_MESSAGE, overrides it.
        if (request.getExtras() != null) broadcast.putExtras(request.getExtras());
        if (extras != null && extras.getExtras() != null) broadcast.putExtras(extras.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void error(Intent request, String message)
    {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    // Runs on the worker thread
    private void download(Intent request)
    {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        try {
            // remove both tests and consumes the flag, so a cancel that came while the request was
            // queued gives CANCELLED without opening a connection.
            if (cancelled.remove(fromUri)) {
                broadcast(request, "CANCELLED", null);
            } else if (toPath == null || toPath.length() == 0) {
                error(request, "No target path for " + fromUri);
            } else if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(toPath).exists()) {
                // Already downloaded earlier: nothing to fetch
                broadcast(request, "DOWNLOADED", null);
            } else {
                broadcast(request, "DOWNLOADING", null);
                fetch(request, fromUri, toPath);
            }
        } catch (IOException e) {
            error(request, fromUri + ": " + e.getMessage());
        } catch (RuntimeException e) {
            error(request, fromUri + ": " + e.getMessage());
        } finally {
            // The flag is cleared here too, so a cancel that arrives mid-run cannot stop a later
            // request for the same URI. Leaving pending is what lets stopWhenIdle stop the
            // service.
            cancelled.remove(fromUri);
            pending.remove(fromUri);
        }
    }

    private void fetch(Intent request, String fromUri, String toPath) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        File temp = new File(toPath + ".part");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A server answering with an error page instead of audio is refused
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // For example "text/HTML; charset=UTF-8" is looked up as "text/html", so the refused
            // list must hold lower-case types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, fromUri + ": unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length; the completeness check below is then skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            new File(toPath).getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Checked once per chunk of up to 16 KB. The return passes through the
                        // finally blocks, which close both streams and delete the part file.
                        if (cancelled.contains(fromUri)) {
                            broadcast(request, "CANCELLED", null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress at most twice a second: each one redraws the notification
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is always reported.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // For example, a stream that ends after 800 of 1000 announced bytes is an error, and
            // the part file is deleted.
            if (total >= 0 && done != total) {
                error(request, fromUri + ": incomplete, " + done + " of " + total + " bytes");
                return;
            }
            File target = new File(toPath);
            // The old file is removed first because how File.renameTo treats an existing target
            // depends on the platform.
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                error(request, "Cannot write " + toPath);
                return;
            }
            broadcast(request, "DOWNLOADED", null);
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists, so this only removes
            // leftovers from failed or cancelled runs.
            temp.delete();
        }
    }
}
