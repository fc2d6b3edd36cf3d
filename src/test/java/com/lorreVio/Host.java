package com.lorreVio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorreVio.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Robolectric's part as the app's host, and nothing more: starts a screen with the app's own
 * manifest, resources and classes, runs the services the app starts or binds (Robolectric starts
 * none by itself), gives the media player what a device's decoder would, and shows what the
 * screen shows: its texts on standard output and its window as target/&lt;screen&gt;.png.
 * Run it with: mvn -q test -Dtest=Host [-Dscreen=Audio596918] [-Dplay=row] [-DtrackInfo=row]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static int startId;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio596655");
        Activity activity = startScreen(Class.forName("com.lorreVio." + screen).asSubclass(Activity.class)).get();
        pump();
        if (System.getProperty("play") != null) {
            ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(System.getProperty("play"))).performClick();
            pump();
        }
        if (System.getProperty("trackInfo") != null) {
            openTrackInfo(activity, Integer.parseInt(System.getProperty("trackInfo")));
            awaitTrackInfo();
        }
        System.out.println(describe(activity));
        screenshot(activity, "target/" + screen + ".png");
    }

    /** Creates the bound services, then the screen, and runs what the screen started. */
    static <T extends Activity> ActivityController<T> startScreen(Class<T> screen) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                if (!source.equals(DataSource.toDataSource("http://localhost:8089/live")))
                    return null; // a file whose data was not read: no decoder could play it
                // A live stream has no length and never completes.
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                live.events.clear();
                live.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
                return live;
            }
        });
        giveFileData();
        services.clear();
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The screens bind AudioService only.
        Service service = service(AudioService.class.getName());
        app.setComponentNameAndServiceForBindService(new ComponentName(service, AudioService.class),
                service.onBind(new Intent(service, AudioService.class)));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    static Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Hands every started service intent to its service and runs the main looper until all is quiet. */
    static void pump() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            // An IntentService works on its own looper thread: wait for it, then run what it posted.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Gives the media retriever and player what a device's decoder reads from a file's data: its
     * Vorbis comments as tags, and its length (the last granule position over the sample rate). An
     * opened file's (an asset) as it is opened, the stand-in server's files' up front.
     */
    private static void giveFileData() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String source = fd + "@" + offset;
                ByteBuffer data = ByteBuffer.allocate(1 << 20); // whole: the data's files are far smaller
                try {
                    new FileInputStream(fd).getChannel().read(data, offset); // keeps the file position
                } catch (IOException e) {
                    // unreadable: no tags, no length
                }
                addFileData(source, Arrays.copyOf(data.array(), data.position()));
                return source;
            }
        });
        File[] files = new File("stubs/server/files").listFiles();
        for (File file : files != null ? files : new File[0]) {
            String url = "http://localhost:8089/files/" + file.getName();
            byte[] data = new byte[0];
            try (InputStream in = new URL(url).openStream()) {
                data = in.readAllBytes();
            } catch (IOException e) {
                // the server is not running: like a device, neither retriever nor player reads the file
            }
            addFileData(url, data);
        }
    }

    private static void addFileData(String source, byte[] data) {
        StreamServer.OggInfo info = StreamServer.OggInfo.read(data, "");
        if (info.seconds > 0)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) Math.round(info.seconds * 1000), 0));
        Map<String, String> comments = info.comments;
        String[] names = {"TITLE", "ARTIST", "ALBUM", "ALBUMARTIST", "DATE", "YEAR"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                MediaMetadataRetriever.METADATA_KEY_DATE, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < names.length; i++)
            if (comments.containsKey(names[i]))
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], comments.get(names[i]));
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    static void openTrackInfo(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString()))
                screen.onContextItemSelected(menu.getItem(i));
    }

    /** Runs the main looper until the "Getting track info" progress dialog is gone, at most 20 s. */
    static void awaitTrackInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof ProgressDialog && latest.isShowing()))
                return;
        }
    }

    static String describe(Activity activity) {
        StringBuilder s = new StringBuilder("Screen: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append("\n  row ").append(i).append(": ").append(text(row, R.id.title)).append(" - ").append(text(row, R.id.description));
        }
        s.append("\nNow playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title))
                .append("  ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [Pause]" : "  [Play]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), s.append("\nDialog:"));
        return s.toString();
    }

    private static void texts(View view, StringBuilder s) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            s.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n  "));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), s);
    }

    private static CharSequence text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null ? view.getText() : "";
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(file);
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
