/*
 * Tests the screen's track info flow: a progress dialog while a background task fetches tags or
 * stream figures, followed by the info dialog with six sections. start launches a plain HttpServer
 * that answers every path with the same HTML page after waiting on the hold latch and counting
 * each request in asked, then starts the StreamServer on port 8089 and the screen. shown reads the
 * sections from the latest dialog. until drains the main looper while work on other threads
 * finishes. Holding a request open is what lets the cancel test cancel the dialog mid-fetch.
 */
package com.lorreVio;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorreVio.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info (context menu group 6) of Audio596655: dialog 3 while fetching, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StreamServer server;
    // A web server that is no stream server: every page is HTML without a status line
    private HttpServer web;
    /**
     * Counts requests that reach the web server; the repeat test expects it to stay at 1.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * A count of zero makes await return at once; the cancel test replaces it with a count of 1 to
     * hold its request.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private Audio596655 screen;

    @Before
    public void start() throws Exception {
        // No executor is set, so the JDK server handles requests one at a time on its own thread,
        // and a held request delays any other request behind it.
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", ex -> {
            asked.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client is not left
                // waiting.
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        web.start();
        // On the data's port: the screen's remote track and live stream point at it
        server = StreamServer.start(8089, new File("stubs/server/files"));
        screen = Host.startScreen(Audio596655.class).get();
    }

    @After
    public void stop() {
        // Releases a request that may still be held before the server is stopped.
        hold.countDown();
        web.stop(0);
        if (server != null)
            server.stop();
    }

    /** Dialog 2's sections, "-" for a hidden one: title|artist|album|year|shoutcast|description. */
    private static String shown() {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            // Sections are joined by "|", and a hidden view adds "-"; a lost asset gives "Lost
            // Tone|-|-|-|-|Not in the app".
            s.append(s.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return s.toString();
    }

    private void trackInfo(AudioItem item) throws InterruptedException {
        // What the context menu's Track info does for a track
        screen.pendingTrackItem = item;
        screen.showDialog(3);
        Host.awaitTrackInfo();
    }

    /** Runs the main looper until done, at most 20 s. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms is about 20 s; on timeout it returns quietly and the next assertion
        // fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Host.openTrackInfo(screen, 0);
        Host.awaitTrackInfo();
        assertEquals("Morning Tone|Lorre Test Band|Tones|2024|-|A short tone bundled with the app", shown());
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        Host.openTrackInfo(screen, 1);
        Host.awaitTrackInfo();
        assertEquals("Remote One|Lorre Test Band|Remote Album|2023|-|A short tone from the server", shown());
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        // One listener on the stream, so the figures are the server's own count
        InputStream listener = new URL("http://localhost:8089/live").openStream();
        try {
            // Reading one byte waits until serveLive has counted this listener, so the status page
            // then reports 1 current and 1 unique.
            listener.read();
            Host.openTrackInfo(screen, 2);
            Host.awaitTrackInfo();
        } finally {
            // The connection stays open until the info dialog has its figures.
            listener.close();
        }
        // Max 32 is the server's listener limit, and 17 kbps is derived from the live file's size
        // and duration.
        assertEquals("Live Radio\n\nLive Tone|-|-|-|Stream is online\nCurrent listeners: 1 (1 unique)\n"
                + "Peak listeners: 1\nMax listeners: 32\nBitrate: 17 kbps|A live stream from the server", shown());
    }

    @Test
    public void streamWithoutFiguresIsNotAskedAgain() throws Exception {
        String uri = "http://localhost:" + web.getAddress().getPort() + "/radio";
        AudioItem radio = new AudioItem("Web Radio", "Not a stream server", uri, AudioItem.Type.LIVE_STREAM);
        trackInfo(radio);
        // The url whose answer was HTML is recorded on the screen.
        assertEquals(uri, screen.lastBadHtml);
        trackInfo(radio);
        // The second request for the same url does not reach the server, so the count stays at 1.
        assertEquals(1, asked.get());
        assertEquals("Web Radio|-|-|-|-|Not a stream server", shown());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        trackInfo(new AudioItem("Lost Tone", "Not in the app", "lost.ogg", AudioItem.Type.FILE));
        assertEquals("Lost Tone|-|-|-|-|Not in the app", shown());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Holds the server's reply so that the task is still waiting when the dialog is cancelled.
        hold = new CountDownLatch(1);
        screen.pendingTrackItem = new AudioItem("Web Radio", "", "http://localhost:" + web.getAddress().getPort() + "/",
                AudioItem.Type.LIVE_STREAM);
        screen.showDialog(3);
        // The task is captured while it runs, because cancelling may end the screen's reference to
        // it.
        final AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        // Waits until the request has reached the server and is being held.
        until(() -> asked.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling runs the dialog's cancel handling on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // The server answers after all; the answer is not shown
        hold.countDown();
        // Waits for the task to finish after the late reply.
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
        // The progress dialog is still the latest one, so the info dialog was never opened.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
