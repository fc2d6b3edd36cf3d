/*
 * Drives the playlist manager service with expand, save and load intents under Robolectric and
 * checks the broadcast and status that each run ends with. setUp registers a local receiver for
 * the five broadcast actions and installs a bare playlist, built only from a path, as the current
 * playlist. run starts the service, handles the intent synchronously and drains the main looper so
 * that queued local broadcasts arrive. The current playlist is static on the manager class and
 * carries over between runs in one test: expansion, save and load each read or replace it.
 */
package com.lorreVio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorreVio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are built from P, which includes the screen segment, while extra keys
     * use E, which does not; run's substring depends on every broadcast action starting with P +
     * "broadcast.".
     */
    private static final String P = "com.lorreVio.Audio596655.PlaylistManager.";
    private static final String E = "com.lorreVio.PlaylistManager.extra.";
    /**
     * Every received intent, in arrival order; run reads only the last one, so a run that
     * broadcasts nothing reports the previous run's action, or throws when the list is still
     * empty.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private StreamServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        // A filter matches an intent carrying CATEGORY_DEFAULT only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        // The first test expects this path back as the loaded playlist's id after a save, a reset
        // to null and a load.
        shell.path = "Audio596918/playlist_1";
        Audio596655_PlaylistManager.setCurrentPlaylist(shell.build());
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Returns "BROADCAST STATUS"; for example, action P + "broadcast.PLAYLIST_SAVED" with status
     * SAVED becomes "PLAYLIST_SAVED SAVED".
     */
    private String run(Intent intent) {
        Audio596655_PlaylistManager manager = Robolectric.buildService(Audio596655_PlaylistManager.class, intent).create().get();
        // Called directly, so the work is done before the next line rather than on the service's
        // worker.
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper; without idling, the list would not yet
        // hold this run's intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring(P.length() + "broadcast.".length()) + " " + Audio596655_PlaylistManager.readStatus(manager);
    }

    private Intent expand() {
        // Four parallel resource arrays describe the tracks; SAVE_AFTER_EXPANDING makes a
        // successful expansion end in PLAYLIST_SAVED instead of an expansion broadcast.
        return new Intent(P + "action.EXPAND", null, context, Audio596655_PlaylistManager.class)
                .putExtra(E + "FILES_RES_ID", R.array.Audio596918_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio596918_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio596918_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio596918_track_types)
                .putExtra(E + "FILENAME", "list.json").putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // A maxAge of 0 accepts a saved file of any age; a positive value rejects files older than
        // that many milliseconds.
        return Audio596655_PlaylistManager.createLoadIntent(context, "list.json").putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsTheRemotePlaylist() throws Exception {
        // The fixed port 8089 matches the remote entries in the track data, and the server
        // rewrites "{base}" in .m3u files to this same port.
        server = StreamServer.start(8089, new File("stubs/server/files"));
        assertEquals("PLAYLIST_SAVED SAVED", run(expand()));
        Playlist expanded = Audio596655_PlaylistManager.getCurrentPlaylist();
        // The asset entry stays; the M3U entry becomes its two remote tracks, with their titles.
        assertEquals(3, expanded.size());
        assertEquals("Remote Two", expanded.getItem(2).title);
        // Current index and repeat mode change after the first save, so the second SAVE must write
        // them for the load to return them.
        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("PLAYLIST_SAVED SAVED", run(new Intent(P + "action.SAVE", null, context, Audio596655_PlaylistManager.class)
                .putExtra(E + "FILENAME", "list.json")));

        // Clearing the current playlist means the load can only succeed from the file.
        Audio596655_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, well over the age of the file that was just written.
        assertEquals("PLAYLIST_LOADED FRESH", run(load(86400000L)));
        Playlist loaded = Audio596655_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.getTrackUri(1), loaded.getTrackUri(1));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio596918/playlist_1", loaded.id);
    }

    @Test
    public void reportsWhyNoPlaylistCameBack() throws Exception {
        // No file has been written yet, so even an unlimited age finds nothing.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(0)));
        // Server down: the expansion fails and nothing is saved.
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
        // Still NOT_FOUND, which shows the failed expansion wrote no file.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(0)));
        Audio596655_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio596655_track_files,
                        R.array.Audio596655_track_titles, R.array.Audio596655_track_descriptions,
                        R.array.Audio596655_track_types).build());
        run(new Intent(P + "action.SAVE", null, context, Audio596655_PlaylistManager.class).putExtra(E + "FILENAME", "list.json"));
        // After 5 ms the file is older than the 1 ms limit used next.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(1)));
        // A max age of 0 takes any saved file.
        assertEquals("PLAYLIST_LOADED FRESH", run(load(0)));
    }

    // A saved file that is not a playlist ends the load, in every screen's manager.
    @Test
    public void anUnreadableSavedFileIsALoadingError() throws Exception {
        // A lone "{" is JSON cut short, so parsing fails rather than finding no file.
        FileOutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE);
        out.write("{".getBytes("UTF-8"));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(0)));
        // The other managers are built without an intent and use their own createLoadIntent
        // without a max age; each must report ERROR_LOADING for the same broken file.
        Audio596918_PlaylistManager m918 = Robolectric.buildService(Audio596918_PlaylistManager.class).create().get();
        m918.onHandleIntent(Audio596918_PlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio596918_PlaylistManager.readStatus(m918));
        Audio596919_PlaylistManager m919 = Robolectric.buildService(Audio596919_PlaylistManager.class).create().get();
        m919.onHandleIntent(Audio596919_PlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio596919_PlaylistManager.readStatus(m919));
        Audio596923_PlaylistManager m923 = Robolectric.buildService(Audio596923_PlaylistManager.class).create().get();
        m923.onHandleIntent(Audio596923_PlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio596923_PlaylistManager.readStatus(m923));
    }
}
