/*
 * Drives the Audio596655 screen through its rows, buttons, seek bar and menu, and checks both its
 * views and the state of the AudioService it binds. Each test starts the screen after a
 * StreamServer on port 8089 serves stubs/server/files, so the remote track's localhost URL
 * answers, and the server is stopped afterwards. The helpers act on a view or menu item and then
 * call Host.pump before returning, so each assertion comes after the action. waitMillis moves the
 * main looper's clock forward, and modes() reads the repeat and shuffle choices the screen stores.
 */
package com.lorreVio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorreVio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs of Audio596655, through its controls, with the AudioService it binds. */
@RunWith(RobolectricTestRunner.class)
public class Audio596655PlaybackTest {
    private StreamServer server;
    private Audio596655 screen;
    private AudioService service;

    @Before
    public void startScreen() throws Exception {
        // The remote track's data comes from the server, as on a device.
        server = StreamServer.start(8089, new File("stubs/server/files"));
        screen = Host.startScreen(Audio596655.class).get();
        // The test keeps the service that the screen binds to, so it can check playback state
        // beside the views.
        service = (AudioService) Host.service(AudioService.class.getName());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void tapRow(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        Host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's clock by the given time, so timed work such as progress updates
     * and the pause blink runs as if that time had passed.
     */
    private void waitMillis(long millis) {
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        Host.pump();
    }

    /**
     * The playlist modes are stored in this preferences file under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.lorreVio.AudioActivity", Context.MODE_PRIVATE);
    }

    // A rotation does not go back to the track that the launch asked for.
    @Test
    public void aRotationKeepsTheTrackPlayedSinceTheLaunch() {
        // A second screen launched with AutoPlayTrack 0 starts Morning Tone. Then next moves the
        // service to Remote One, and recreate() rebuilds the screen with the same intent. The
        // service must still be on Remote One, so the rebuilt screen does not act on AutoPlayTrack
        // again.
        ActivityController<Audio596655> launched = Robolectric.buildActivity(Audio596655.class,
                new Intent(screen, Audio596655.class).putExtra("AutoPlayTrack", 0)).setup();
        Host.pump();
        assertEquals("Morning Tone", service.getCurrentItem().title);
        launched.get().findViewById(R.id.next).performClick();
        Host.pump();
        launched.recreate();
        Host.pump();
        assertEquals("Remote One", service.getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        // Morning Tone lasts two seconds, so the total shows 0:02. After 1000 ms of playback the
        // current time is 1000 / 1000 = 1 second, which shows as 0:01.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        waitMillis(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aTappedLiveStreamKeepsPlaying() {
        tapRow(2);
        // Five seconds is longer than the two-second file track, and the live stream must still be
        // playing when that time is up.
        waitMillis(5000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Live Radio", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The screen blinks the current time every 500 ms while paused. It is hidden after the
        // first 500 ms and shown again after the next 500 ms.
        waitMillis(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        waitMillis(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // After resuming, the now-playing text is the track's title.
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousGoThroughTheService() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Remote One", text(R.id.track_title));
        // Next from row 0 reaches the remote track, whose URI points at the local test server.
        assertEquals("http://localhost:8089/files/remote_one.ogg", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // This calls the listener directly with fromUser true, as a drag would, seeking to 1500
        // ms. The time then reads 1500 / 1000 = 1 second, so 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Host.pump();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void repeatButtonCyclesTheModeAndTheServiceRepeatsTheTrack() {
        tapRow(0);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        // 2600 ms is longer than the two-second track, so the track has ended and the repeat mode
        // decides what plays next.
        waitMillis(2600);
        // Repeat off would have gone on to Remote One.
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleButtonAndModeMenusChangeTheServicesModes() {
        // One tap on the shuffle indicator turns shuffle on, both in the stored preferences and in
        // the service.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        // Turning shuffle off through the menu puts the service back to SEQUENTIAL, while the
        // repeat mode chosen just before stays ALL_TRACKS.
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void menuStopStopsPlayback() {
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop the service reports position -1, and TimeFormat shows any position below
        // zero as 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void menuGoToCurrentTrackSaysWhenNothingPlays() {
        // No row has been tapped, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShareSendsTheNowPlayingTextAndItsUrl() {
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string for the title, a space, then the track's URL.
        assertEquals(screen.getString(R.string.listening_to, "Remote One") + " http://localhost:8089/files/remote_one.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
