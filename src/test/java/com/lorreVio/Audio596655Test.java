/*
 * Checks how Audio596655 first opens: its action-bar title, no Up arrow, one row for each entry of
 * its track-title array in the same order, and the no_track text in the controls before anything
 * plays.
 */
package com.lorreVio;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class Audio596655Test {

    @Test
    public void opensWithItsTitleAndARowPerTrack() {
        Audio596655 screen = Host.startScreen(Audio596655.class).get();
        assertEquals(screen.getString(R.string.Audio596655_activity_title), screen.getSupportActionBar().getTitle());
        // The first of the parent classes is a top-level screen: no Up arrow.
        assertFalse((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        String[] titles = screen.getResources().getStringArray(R.array.Audio596655_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Row i must show title i. This relies on every row having been laid out as a child of the
        // list.
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // Nothing plays yet, so the controls show the no_track placeholder.
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
