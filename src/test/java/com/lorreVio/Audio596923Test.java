package com.lorreVio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorreVio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio596923Test {
    private StreamServer server;
    private Audio596923 screen;
    private RecyclerView list;

    // 923's list holds a remote PLS playlist: the screen asks its manager to load a saved copy,
    // finds none, and has it expanded from the stand-in server.
    @Before
    public void startScreen() throws Exception {
        server = StreamServer.start(8089, new File("stubs/server/files"));
        screen = Host.startScreen(Audio596923.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The manager works on its own thread; its broadcasts come back through the main looper.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(50);
            Host.pump();
        }
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void showsTheTracksOfItsExpandedRemotePlaylist() {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", text(list.getChildAt(0), R.id.title));
        assertEquals("Remote One", text(list.getChildAt(1), R.id.title));
        assertEquals("Remote Two", text(list.getChildAt(2), R.id.title));
    }

    // The file-tag result goes through Audio596923TrackInfoListener, which shows artist, album and year.
    @Test
    public void trackInfoOfAnExpandedRemoteFileShowsItsTags() throws Exception {
        Host.openTrackInfo(screen, 1);
        Host.awaitTrackInfo();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Remote One", text(info, R.id.title_text));
        assertEquals("Lorre Test Band", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
