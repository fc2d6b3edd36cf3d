package com.lorreVio;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorreVio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Audio596918's data holds a remote playlist, so its tracks come through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio596918Test {
    private StreamServer server;
    private Audio596918 screen;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        server = StreamServer.start(8089, new File("stubs/server/files"));
        // No saved list yet: the manager's load fails, so the screen has it expand playlist.m3u.
        screen = Host.startScreen(Audio596918.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    // A later start loads the saved list without the server; a refresh that cannot reach it ends
    // its progress and keeps the list.
    @Test
    public void loadsTheSavedListAndSurvivesAFailedRefresh() throws Exception {
        server.stop();
        server = null;
        screen = Host.startScreen(Audio596918.class).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Host.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio596918_PlaylistManager.readStatus(screen));
        assertEquals("Remote Two", text(list.getChildAt(2), R.id.title));
    }

    @Test
    public void opensWithTheTracksItsManagerExpanded() {
        assertEquals(screen.getString(R.string.Audio596918_activity_title), screen.getSupportActionBar().getTitle());
        String[] rows = {"Evening Tone", "Remote One", "Remote Two"};
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], text(list.getChildAt(i), R.id.title));
        // It was expanded with SAVE_AFTER_EXPANDING, so a later start can load it.
        assertEquals(PlaylistStatus.SAVED, Audio596918_PlaylistManager.readStatus(screen));
    }

    // 918's own handling dropped a file's tags; Audio596918TrackInfoListener shows those the file carries.
    @Test
    public void trackInfoOfAnExpandedRemoteTrackShowsItsArtistAlbumAndYear() throws Exception {
        Host.openTrackInfo(screen, 1);
        Host.awaitTrackInfo();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Remote One", text(info, R.id.title_text));
        assertEquals("Lorre Test Band", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        // A file has no stream figures.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // A rotation while an asset's tags are read: the new instance reopens the showing progress
    // dialog before its list is loaded again (the platform restores it; Robolectric does not).
    @Test
    public void trackInfoBeingReadSurvivesARotation() throws Exception {
        ActivityController<Audio596918> rotated = Robolectric.buildActivity(Audio596918.class).setup();
        Host.pump();
        Host.openTrackInfo(rotated.get(), 0);
        Bundle state = new Bundle();
        rotated.saveInstanceState(state).pause().stop().destroy();
        Robolectric.buildActivity(Audio596918.class).setup(state).get().showDialog(3);
        Host.awaitTrackInfo();
        assertEquals("Evening Tone", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
