/*
 * Tests AudioService's playback rules against ShadowMediaPlayer. setUp makes every track 2.5 s
 * long, gives the first URL a 1 s prepare, keeps the newest player's shadow and records ERROR and
 * STATE_CHANGED broadcasts. It then creates the service with a three-track playlist tied to
 * Audio596655. send delivers a start intent and idles the main looper, and waitMillis moves the
 * looper's clock forward so that preparations and track ends fire in fake time. Tests read state
 * through both the service and the shared playlist field.
 */
package com.lorreVio;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules AudioService's playback rests on: advancing, positions, failures, hand-overs. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The first track of the playlist, so index 0 takes 1000 ms to prepare; its timing comes only
     * from the provider set below.
     */
    private static final String SLOW = "http://localhost:8089/files/slow.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;
    /**
     * Replaced on each MediaPlayer the service creates, so it always points at the current player.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Each track plays for 2.5 s; a "slow" one takes 1 s to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo takes the duration and the preparation delay in milliseconds: 2500 for
                // every track, and 1000 more to prepare SLOW.
                return new ShadowMediaPlayer.MediaInfo(2500, source.equals(DataSource.toDataSource(SLOW)) ? 1000 : 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
        IntentFilter filter = new IntentFilter("com.lorreVio.broadcast.ERROR");
        filter.addAction("com.lorreVio.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist("list", SLOW, "http://localhost:8089/files/a.ogg",
                "http://localhost:8089/files/b.ogg");
        // The notification's content intent opens this activity.
        playlist.activityClassName = Audio596655.class.getName();
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String uri : uris)
            items.add(new AudioItem(uri.substring(uri.lastIndexOf('/') + 1), null, uri, AudioItem.Type.FILE));
        Playlist p = new Playlist(items);
        p.id = id;
        return p;
    }

    private void send(String action, int index) {
        // Idling afterwards runs the work the command posted to the main looper.
        service.onStartCommand(new Intent(action).putExtra("com.lorreVio.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void waitMillis(long millis) {
        // Moves the looper's clock forward and runs callbacks that fall due, which is how
        // preparations and track ends happen.
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aTrackEndStopsAtTheListEndUnlessRepeatingAll() {
        // Index 2 is the last track; 2600 ms is past its 2500 ms length, so its end fires.
        send(service.getPlayAction(), 2);
        waitMillis(2600);
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        waitMillis(2600);
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat-all, the end of track 2 wraps to index 0, which is SLOW and still inside its
        // 1000 ms prepare, hence Preparing.
        assertEquals(AudioService.State.Preparing, service.getState());
    }

    @Test
    public void aTrackEndFollowsTheShuffleOrderThroughEveryTrack() {
        // Replaces the shared field, so the loop below reads the shuffled list.
        playlist = playlist("shuffled", "http://h/1", "http://h/2", "http://h/3", "http://h/4", "http://h/5");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The new order starts with the current track, so every track comes once after it.
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        service.setPlaylist(playlist);
        HashSet<Integer> played = new HashSet<Integer>();
        send(service.getPlayAction(), 3);
        // These URLs prepare at once, so each 2500 ms step ends one track and starts the next; the
        // loop ends when the last track ends and playback stops.
        while (service.getState() == AudioService.State.Playing) {
            played.add(playlist.getCurrentIndex());
            waitMillis(2500);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), played);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void positionAndDurationOnlyOnceLoadedAndAnEarlySeekStartsThere() {
        // -1 means no track is loaded.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        send(service.getPlayAction(), 0);
        // SLOW needs 1000 ms to prepare, so nothing is loaded right after the play command.
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getPosition());
        // A seek before loading is kept; after the 1000 ms prepare, playback starts at 1200, and
        // little time has passed, so the position is below 1500.
        service.seekTo(1200);
        waitMillis(1000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getPosition() >= 1200 && service.getPosition() < 1500);
        assertEquals(2500, service.getDuration());
    }

    @Test
    public void aTrackThatFailsToPrepareStopsAndBroadcastsAnError() {
        send(service.getPlayAction(), 0);
        // The error fires while SLOW is still preparing.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // The last broadcast is the error and the one before it is a "Stopped" state change, so
        // the state is sent first.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lorreVio.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_play, "slow.ogg"), error.getStringExtra("com.lorreVio.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra("com.lorreVio.extra.STATE"));
    }

    @Test
    public void playingIsForegroundWithANotificationThatOpensTheScreen() {
        send(service.getPlayAction(), 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("a.ogg", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio596655.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        send(service.getStopAction(), -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThenPlaysTheTrack() {
        // The action "load" lets the test spot this intent when the service starts it.
        Intent load = new Intent("load", null, app, Audio596655_PlaylistManager.class);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.lorreVio.extra.TRACK_INDEX", 1)
                .putExtra("com.lorreVio.extra.PLAYLIST_ID", "other")
                .putExtra("com.lorreVio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // A play for a playlist id the service does not hold starts the load intent first and
        // plays nothing yet.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getCurrentItem());
        Playlist loaded = playlist("other", "http://h/x", "http://h/y");
        // Handing over the loaded list lets the service play index 1 from the earlier intent,
        // track "y", after the idle.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(getMainLooper()).idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals("y", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, loaded.playerState);
    }
}
