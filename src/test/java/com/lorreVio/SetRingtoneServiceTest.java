/*
 * Tests the service that copies a track into a public sounds folder, lists it in the media store
 * and makes it the default ringtone, notification or alarm sound. Robolectric provides no
 * MediaStore, so MediaProvider, registered under the "media" authority, keeps inserted rows and
 * returns MIME types from them. The first test goes through the Audio596655 screen's row context
 * menu and its write-settings dialog for each of the three sound types. The second calls the
 * service directly with a remote file set twice and then three failing inputs. Both tests check
 * the ordered RINGTONE_SET and ERROR suffixes collected by the local receiver.
 */
package com.lorreVio;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorreVio.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.lorreVio.SetRingtoneService.";

    /** The system MediaStore, which Robolectric lacks: it keeps the rows so a sound uri has a MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by row uri; insertion order lets the second test read the first listed row through
         * keySet().iterator().next().
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Queries find nothing and updates change nothing; only insert, delete and getType keep
         * state.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * An unknown uri, or a row without MIME_TYPE, yields null.
         */
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new id is the current row count plus one; the first insert into a table uri U
            // gives U/1.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }
        /**
         * Matches rows only on their DATA path equal to args[0] and ignores selection, so args
         * must hold at least one value; a delete by the copied file's path removes every row
         * listed for that path.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // The service writes into the external public folders, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore uris use the "media" authority, so they resolve to this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @Test
    public void setsAssetTrackAsEachSoundThroughTheScreen() throws Exception {
        // Storage permission is granted up front, so each pass has only the write-settings dialog
        // to answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio596655 screen = Host.startScreen(Audio596655.class).get();
        // The row's own context menu: groups 1, 2, 3 set the sounds, the item id is the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // These three arrays run in parallel by i: menu group i + 1 sets types[i], copies into
        // folders[i] and marks the row with flags[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // WRITE_SETTINGS is not yet allowed: the screen explains and opens the system page.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            // Selects each item in group i + 1 of the row's menu, not only the first one.
            for (int m = 0; m < menu.size(); m++)
                if (menu.getItem(m).getGroupId() == i + 1)
                    screen.onContextItemSelected(menu.getItem(m));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            // 50 is the request code the screen uses for the write-settings page.
            assertEquals(50, settings.requestCode);
            // The mode is switched to allowed before the result arrives, so the screen's check on
            // return passes even though resultCode is 0.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings.intent, 0, null);

            // Accepting the settings result should have started exactly this service intent; it is
            // run here.
            runService(shadowOf(app).getNextStartedService());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues row = media.rows.get(sound);
            // The copy keeps the asset's file name inside the folder for this sound type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.ogg");
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(read(app.getAssets().open("audio/tone_a.ogg")), Files.readAllBytes(copy.toPath()));
            // One broadcast per pass, so index i is this pass's result.
            assertEquals("RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void downloadsRemoteFileAndListsItOnceWhenSetAgain() throws Exception {
        // Port 0 lets the system pick a free port, which the urls then read back through
        // server.port().
        StreamServer server = StreamServer.start(0, new File("stubs/server/files"));
        try {
            String url = "http://localhost:" + server.port() + "/files/remote_one.ogg";
            runService(soundIntent(url, AudioItem.Type.FILE));
            // Setting the same url a second time must not leave two rows for the same copy.
            runService(soundIntent(url, AudioItem.Type.FILE));
            assertEquals(1, media.rows.size());
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote_one.ogg");
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_one.ogg").toPath()), Files.readAllBytes(copy.toPath()));

            // Each failing step ends in ERROR and leaves the default alone.
            runService(soundIntent("http://localhost:" + server.port() + "/files/missing.ogg", AudioItem.Type.FILE));
            // A plain name is looked up as an asset under the "audio" folder, and no such asset
            // exists.
            runService(soundIntent("missing.ogg", AudioItem.Type.FILE));
            // A live stream has no end, so it cannot be copied and must end in ERROR.
            runService(soundIntent("http://localhost:" + server.port() + "/live", AudioItem.Type.LIVE_STREAM));
        } finally {
            server.stop();
        }
        // Two successes followed by the three failures, in the order the runs were made.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR", "ERROR", "ERROR"), broadcasts);
        assertEquals(1, media.rows.size());
        // After the failures, the notification default still points at the single row from the
        // successful runs.
        assertEquals(media.rows.keySet().iterator().next(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private Intent soundIntent(String uri, AudioItem.Type type) {
        // Every call uses the notification type, a null description and the "audio" asset folder.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", null, uri, type))
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    private void runService(Intent intent) {
        // The component check confirms that the intent, including one started by the screen,
        // targets this service before it is handled directly.
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the stream to its end in 8192-byte steps and closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
