/*
 * Robolectric tests for the Audio596919 screen. The first starts it and checks the action bar
 * title, then checks that the list shows one row per entry of the track title array, with each
 * row's title and description taken in array order. The second registers fixed tags for the second
 * track file on the shadow retriever, opens that row's track info through Host, and checks that
 * each tag reaches its own section while the shoutcast section stays hidden.
 */
package com.lorreVio;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio596919Test {

    @Test
    public void opensWithItsTitleAndARowPerTrack() {
        // Host.startScreen binds AudioService, sets the screen up and runs what it started, so the
        // list is filled before the checks.
        Audio596919 screen = Host.startScreen(Audio596919.class).get();
        assertEquals(screen.getString(R.string.Audio596919_activity_title), screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio596919_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio596919_track_descriptions);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row count must equal the title count; the description array is read at the same
        // indexes, so it must be at least as long.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.description));
        }
    }

    // 919's file-tag listener was written as (title, album, artist, year); on CacheTask's
    // (title, artist, album, year) each tag must still land in its own section. The tags are set
    // here, whatever a running stand-in server gives.
    @Test
    public void trackInfoOfARemoteFileShowsEachTagInItsSection() throws Exception {
        Audio596919 screen = Host.startScreen(Audio596919.class).get();
        // Index 1 is the second file, and its URI is the key the tags are stored under, so it must
        // be the very string the screen hands to the retriever.
        String uri = screen.getResources().getStringArray(R.array.Audio596919_track_files)[1];
        String[] tags = {"A Song", "The Artist", "The Album", "1999"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // Entry i of tags goes under keys[i] and is later expected in sections[i]; for example,
        // "The Artist" is stored under ARTIST and must show in artist_text.
        for (int i = 0; i < keys.length; i++)
            ShadowMediaMetadataRetriever.addMetadata(uri, keys[i], tags[i]);
        // Row 1 is the row for file index 1 above.
        Host.openTrackInfo(screen, 1);
        Host.awaitTrackInfo();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        int[] sections = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
        for (int i = 0; i < sections.length; i++)
            assertEquals(tags[i], text(info, sections[i]));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Throws if the id is missing from the parent or is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
