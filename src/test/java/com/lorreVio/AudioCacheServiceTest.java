/*
 * Drives AudioCacheService through its start intents and bound methods against a StreamServer on a
 * free port, then checks broadcasts, files on disk, map entries and the foreground notification.
 * setUp starts the server, ends anything left over through newProcess, resets the broadcast
 * manager and records each cache broadcast. Services the app starts are not run on their own, so
 * await hands each queued FileDownloader, loader, saver and updater intent to a service and idles
 * the main looper until a condition gives a value. The lists and counters are shared by every
 * helper, and newProcess is what separates one simulated process run from the next.
 */
package com.lorreVio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lorreVio.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache through AudioCacheService's intents and bound API, against the stand-in file
 * server. The helper services it starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every cache broadcast action; find appends a suffix such as "DOWNLOADED".
     */
    private static final String CACHE = "com.example.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast in arrival order; find returns the earliest match, so a test that
     * needs a fresh one clears the list first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents that await does not run itself, such as the PLAY intent that the autoplay
     * PendingIntent sends to AudioService.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Each service built by bind or by hand, so newProcess can destroy them all.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * A copy of the download notification taken at each FileDownloader progress broadcast.
     */
    private final List<Notification> progress = new ArrayList<>();
    /**
     * One FileDownloader serves all downloads of a process run; newProcess drops it so the next
     * run gets a new one.
     */
    private FileDownloader downloader;
    /**
     * Counts FileDownloader starts and doubles as their startId; 1 after two requests means the
     * second was never fetched.
     */
    private int fetches;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which url reads back through server.port().
        server = StreamServer.start(0, new File("stubs/server/files"));
        // Clears services and maps left by another test before any receiver is registered.
        newProcess();
        // The support library's broadcast manager is a static that Robolectric does not reset:
        // services other tests left running would still receive this test's broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the singleton field null, getInstance builds a new manager, so only receivers
        // registered from here on get broadcasts.
        instance.set(null, null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter(CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "DELETED", CACHE + "ERROR", CACHE + "ALREADY_IN_CACHE"));
    }

    @After
    public void tearDown() {
        // Services are destroyed before the server stops, so no running download is cut off by the
        // server going away.
        newProcess();
        server.stop();
    }

    /** Ends the services and drops the static map registry, as a new process would start */
    private void newProcess() {
        for (ServiceController<?> c : controllers) c.destroy();
        controllers.clear();
        if (downloader != null) downloader.onDestroy();
        downloader = null;
        // Registering null under each file name drops the map held in memory, so the next service
        // has to read the map from its file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio596655_cache.dat", null);
    }

    @Test
    public void downloadsTrackIntoCacheThenPlaysIt() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String url = url("remote_one.ogg");
        Intent play = new Intent("com.lorreVio.audio.action.PLAY").setClassName(app, "com.lorreVio.AudioService");
        // The intent carries AUTOPLAY and a PendingIntent for AudioService's PLAY action, which
        // should fire once the file is complete.
        service.onStartCommand(new Intent("com.lorreVio.AudioCache.action.DOWNLOAD")
                .putExtra("com.lorreVio.extra.FROM_URI", url)
                .putExtra("com.lorreVio.extra.AUTOPLAY", true)
                .putExtra("com.lorreVio.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Checked before await has run the downloader, so the "Downloading" notification is
        // already in the foreground while the job is only queued.
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // await runs the downloader and the main looper until the DOWNLOADED broadcast is there.
        Intent done = await(() -> find("DOWNLOADED"));

        File file = new File(service.getFilePath(url));
        assertEquals(file.getPath(), done.getStringExtra("com.example.extra.TO_PATH"));
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The cached file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_one.ogg").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // Progress went into the notification; the file's arrival sent the play request
        assertEquals(file.getName(), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Even the first progress notification already knows the total size in bytes.
        assertEquals(file.length(), progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // AudioService is not run by await, so the PLAY intent ends up first in otherStarts.
        assertEquals("com.lorreVio.audio.action.PLAY", await(() -> otherStarts.isEmpty() ? null : otherStarts.get(0)).getAction());
        // With its only download done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String url = url("remote_two.ogg");
        // download returns true when it takes the request.
        assertTrue(service.download(url));
        await(() -> find("DOWNLOADED"));
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        service.onStartCommand(new Intent("com.lorreVio.AudioCache.action.DELETE").putExtra("com.lorreVio.extra.FROM_URI", url), 0, 2);
        Intent deleted = await(() -> find("DELETED"));
        // The DELETED broadcast names the URL that was removed.
        assertEquals(url, deleted.getStringExtra("com.example.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // Deleting what is no longer cached is refused
        assertFalse(service.deleteCached(url));
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String url = url("remote_one.ogg");
        service.download(url);
        await(() -> find("DOWNLOADED"));
        // A second request for a cached URL is still accepted, but it is answered with
        // ALREADY_IN_CACHE and not fetched again.
        assertTrue(service.download(url));
        Intent again = await(() -> find("ALREADY_IN_CACHE"));
        assertEquals(service.getFilePath(url), again.getStringExtra("com.example.extra.TO_PATH"));
        assertEquals(1, fetches);
        // Nothing is downloading, so no "Downloading" notification is left up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        // The live stream never ends, so the download is still running when cancelled
        String url = "http://localhost:" + server.port() + "/live";
        service.download(url);
        // Waiting for DOWNLOADING means the cancel hits a running transfer and not a queued one.
        await(() -> find("DOWNLOADING"));
        service.cancelDownload(url);
        // The condition gives true or null, because await treats null as "not yet".
        await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED ? true : null);
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the finished file nor its ".part" partial file is left behind.
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void newServiceFindsSavedMaps() throws Exception {
        // An older screen kept its own map file; the shared one gets another track
        bind("Audio596655_cache.dat").download(url("remote_two.ogg"));
        // Waits for the map file to be written before newProcess drops the map from memory.
        await(() -> app.getFileStreamPath("Audio596655_cache.dat").exists() ? true : null);
        newProcess();
        bind("audio_cache.dat").download(url("remote_one.ogg"));
        await(() -> app.getFileStreamPath("audio_cache.dat").exists() ? true : null);
        newProcess();

        // A new service, set up as the screen's connection does: the old file merges in and goes
        AudioCacheService service = bind("audio_cache.dat");
        // Merges the older file's entries into the current map; the await below passes once that
        // older file has been deleted.
        service.loadAndMerge("Audio596655_cache.dat");
        await(() -> app.getFileStreamPath("Audio596655_cache.dat").exists() ? null : true);
        for (String name : new String[] {"remote_one.ogg", "remote_two.ogg"}) {
            // The track name is the failure message, so a failure shows which track went missing.
            assertTrue(name, service.isInCache(url(name)));
            assertTrue(name, new File(service.getFilePath(url(name))).exists());
        }
    }

    @Test
    public void mapKeepsWhatCameBeforeAndDuringItsFile() throws Exception {
        // Built without bind, so no cache file is set yet when "a" is added.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        AudioCacheService service = c.get();
        // Entries made before the first cache file is set go into that file
        service.setState("a", CacheItem.CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        // The condition holds once await has drained every queued helper start, the loader for the
        // new file among them.
        await(() -> shadowOf(app).peekNextStartedService() == null ? true : null);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("a").state);

        // A change made after the saver wrote the map is saved later
        service.onStartCommand(new Intent("com.example.AudioCache.action.SAVE_CACHE"), 0, 2);
        // The saver is run by hand so the test controls when the map is written; the short sleep
        // then puts the change to "b" after that write.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setState("b", CacheItem.CacheState.QUEUED);
        shadowOf(getMainLooper()).idle();
        // Destroying the service has to cause another save, and the await below runs it.
        c.destroy();
        controllers.clear();
        // A separate map object that reads the file shows what is really on disk.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        await(() -> shadowOf(app).peekNextStartedService() == null ? true : null);
        saved.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.contains("b"));
    }

    @Test
    public void downloadEndsAfterItsCacheFileWasSwitchedAway() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String url = url("missing.ogg");
        service.download(url);
        // The cache file is switched while the download of a missing file is still pending.
        service.setCurrentFile("Audio596655_cache.dat");
        // Passes once the URL is no longer pending.
        await(() -> service.isPending(url) ? null : true);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingRemoteFileEndsInErrorBroadcast() throws Exception {
        AudioCacheService service = bind("audio_cache.dat");
        String url = url("missing.ogg");
        // Cleared so that find returns this download's ERROR and not an older broadcast.
        broadcasts.clear();
        service.download(url);
        Intent error = await(() -> find("ERROR"));
        // The FILE extra carries the failure text, which holds the HTTP status 404.
        assertTrue(error.getStringExtra("com.example.extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The DEFAULT category is added so that intents carrying it still match, since every category
     * an intent has must be in the filter.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The server serves stubs/server/files under the /files/ path.
     */
    private String url(String name) {
        return "http://localhost:" + server.port() + "/files/" + name;
    }

    /** A bound service with its cache file set, as Audio596655's connection does */
    private AudioCacheService bind(String cacheFile) throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        // onBind returns a ServiceBinder whose serviceReference gives the service object itself.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) c.get().onBind(new Intent())).serviceReference.get();
        service.setCurrentFile(cacheFile);
        // Registered after the service's receiver, so this sees the notification it just redrew
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes a copy of the download notification as it stands when each PROGRESS
                // broadcast arrives.
                progress.add(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.example.FileDownloader.broadcast.PROGRESS"));
        // Runs whatever setCurrentFile started, such as the loader, until nothing is left in the
        // start queue.
        await(() -> shadowOf(app).peekNextStartedService() == null ? true : null);
        return service;
    }

    /**
     * Gives null while nothing matches, so await keeps trying.
     */
    private Intent find(String action) {
        for (Intent i : broadcasts)
            if (i.getAction().equals(CACHE + action)) return i;
        return null;
    }

    /** Runs the services started so far and the main looper until result gives non-null */
    private <T> T await(Callable<T> result) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, roughly 10 s, before it fails.
        for (int tries = 0; tries < 1000; tries++) {
            Intent i;
            // Drains the start queue, handing each intent to a service chosen by its class name.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                    // Pre-increment, so the first fetch gets startId 1.
                    downloader.onStartCommand(i, 0, ++fetches);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    // A new instance for each intent, run at once through onHandleIntent on this
                    // thread.
                    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
                } else if (name.equals(AudioCacheUpdater.class.getName())) {
                    Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(i);
                } else {
                    otherStarts.add(i);
                }
            }
            // Delivers what services posted to the main looper, such as broadcasts, before the
            // condition is checked.
            shadowOf(getMainLooper()).idle();
            T value = result.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
