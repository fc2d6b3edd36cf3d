/*
 * Runs an Android service that keeps one running AudioCacheMap of downloaded audio entries and
 * drives the background services that download, save, load, update and delete them. Commands
 * arrive either as onStartCommand intents or as AudioCacheApi calls through the binder. Results
 * come back as local broadcasts to four inner receivers, which update the map, the pending set and
 * the download counter, then rebroadcast under this service's own actions. A static registry maps
 * cache file names to maps, and startSaver registers the map under the path before it hands only
 * that path to the saver. currentFile, savingFile and loadingFile track the active file and the
 * save or load in flight, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.lorreVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to the current map field, returning an empty
 * string, CacheItem.empty() or false whenever that field is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Capacity used for new cache maps
    static int defaultCacheSize()
    {
        // Every map this service creates uses this capacity: the field initializer, onCreate and
        // the fresh-map branch of switchToFile.
        return 1024;
    }


    // Cache maps indexed by file name
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    // Used for registering and unregistering cache maps by file name
    public static void registerCache(String fileNamePath, AudioCacheMap cache)
    {
        // A null or empty name is ignored, so nothing is ever registered under an empty
        // currentFile. A null cache removes the entry instead of storing null, which
        // ConcurrentHashMap would reject with an exception.
        if (fileNamePath != null && fileNamePath.length() > 0) {
            // The registry is created lazily on the first valid registration. Because it is static
            // it outlives a single service instance, which is why onDestroy detaches listeners
            // from every map still in it.
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileNamePath, cache);
                } else {
                    cacheRegistry.remove(fileNamePath);
                }
            }
        }
    }

    // Looks up a registered cache map by file name
    public static AudioCacheMap findCache(String fileNamePath)
    {
        // Returns null for a null or empty name and before anything was registered; switchToFile
        // treats null as the cue to create and load a fresh map.
        if (fileNamePath != null && fileNamePath.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileNamePath);
        }
        return null;
    }


    // The current file name to use
    private String currentFile = "";

    // The next file name to use once saving has completed
    private String nextFile = "";

    // Used to decide whether the cache needs saving
    private long lastChangeTime;
    /**
     * Set from savingTime, not from the arrival of SAVED, so a change made while the saver ran
     * still counts as newer. Example: save starts at 1000, a change at 1005, SAVED at 1010;
     * lastSaveTime becomes 1000, which is less than 1005, so isSaveDue stays true.
     */
    private long lastSaveTime;
    // When the save in progress started: changes after it are not in the file
    private long savingTime;

    /**
     * Null until onCreate and again after onDestroy; the null check in onCreate keeps it from
     * being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a save is running for, or empty; startSaver drops a second save of the same
     * name while it is set, and every saver outcome for that name clears it.
     */
    private String savingFile;

    /**
     * Each of the saver's three outcomes is acted on only when its file name equals savingFile, so
     * a result for a save this service no longer tracks, such as one from before onDestroy reset
     * savingFile, is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                if (fileNamePath != null && fileNamePath.equals(savingFile))
                {
                    // Only SAVED moves lastSaveTime forward; after CANCELLED or ERROR the times
                    // are left as they were, so the next saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    broadcastSaved(fileNamePath);
                    // Cleared after the broadcast so a new startSaver for the same name is
                    // accepted again.
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                if (fileNamePath != null && fileNamePath.equals(savingFile))
                {
                    broadcastCancelled(fileNamePath);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                if (fileNamePath != null && fileNamePath.equals(savingFile))
                {
                    // Unlike the SAVED and CANCELLED rebroadcasts, which carry the file name, the
                    // error rebroadcast carries an empty FILE extra.
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }


    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a plain load is running for; startLoader will not restart that name while
     * it is set. Merge loads started by loadAndMerge never set it.
     */
    private String loadingFile;

    /**
     * Two kinds of load share these actions, told apart by MERGE_AND_DELETE: a plain load of
     * currentFile, whose map becomes current, and a merge load, which folds the running entries
     * into the loaded map, makes that map current under currentFile and deletes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                if (fileNamePath != null && fileNamePath.length() > 0) {
                    // The extra defaults to false, so a LOADED broadcast without it is treated as
                    // a plain load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded cache, then delete the loaded cache file
                        if (fileNamePath != null && fileNamePath.length() > 0 && !fileNamePath.equals(currentFile)) {
                            // If no map is registered under the loaded name, nothing happens here,
                            // not even the LOADED rebroadcast or the not-found mark.
                            AudioCacheMap cache = findCache(fileNamePath);
                            if (cache != null) {
                                if (cache != null) {
                                    // The loaded map is given this service's listeners so its
                                    // later deletions and state changes are rebroadcast like those
                                    // of any current map.
                                    cache.deleteListener = cacheListener;
                                    cache.statusListener = cacheStatusListener;
                                    // When the loaded map is a different object, entries of the
                                    // running map are added into it by addMissingFromCache; the
                                    // loaded map then replaces the running one.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        // Merge cache objects
                                        cache.addMissingFromCache(AudioCacheService.this.cache);
                                    }
                                    // Registering under currentFile makes the merged map the one
                                    // the saver finds the next time currentFile is saved.
                                    AudioCacheService.this.cache = cache;
                                    // Reregister the new cache
                                    registerCache(currentFile, AudioCacheService.this.cache);
                                }
                                // Delete the merged cache file in the background, the result is ignored
                                File cacheFile = getFileStreamPath(fileNamePath);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the saved cache file for this
                                // name is looked up.
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                // Deletion runs in a FileDeleter task whose outcome is discarded;
                                // the mark, unregistering and broadcast below happen at once
                                // whether or not it later succeeds.
                                if (cacheFile.exists()) {
                                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Do nothing, deletion performed in background, result ignored
                                        }
                                    })).execute(cacheFilePath);
                                }
                                // The not-found mark makes later loadAndMerge calls for this name
                                // return before starting the loader, so a merged file is not
                                // merged again even if its deletion failed.
                                markNotFound(AudioCacheService.this, fileNamePath);
                                // After this the merged map stays registered only under
                                // currentFile, not under the loaded name.
                                registerCache(fileNamePath, null); // Unregister the cache by file name path
                                // The merged map now differs from what was last saved for
                                // currentFile, so this makes isSaveDue true.
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast that the load completed
                                broadcastLoaded(fileNamePath);
                            }
                        }
                    } else {
                        // A plain load result for a name other than currentFile, for example one
                        // superseded by a later setCurrentFile, is not applied.
                        if (fileNamePath.equals(currentFile)) {
                            // The service is now ready to use the cache
                            switchToFile(fileNamePath, true);
                            if (fileNamePath.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the load completed
                            broadcastLoaded(fileNamePath);
                            // Cleared last, after the map switch and the broadcast, so a
                            // startLoader for the same name during those steps is still refused.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                // Only a cancellation for the name in loadingFile is reported; merge loads do not
                // set loadingFile, so their cancellations are dropped unless they share that name.
                if (fileNamePath != null && fileNamePath.equals(loadingFile))
                {
                    broadcastCancelled(fileNamePath);
                    loadingFile = "";
                }
            }
            else if ("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is remembered so loadAndMerge stops asking
                // for it; during a plain load it is reported as an error, and the map switchToFile
                // already registered under that name stays current.
                if (mergeAndDelete) {
                    // Remember that this file was not found
                    markNotFound(AudioCacheService.this, fileNamePath);
                } else {
                    // Unless from a previous load operation, not our concern
                    if (fileNamePath != null && fileNamePath.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileNamePath = intent.getStringExtra("com.example.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a not-found mark, so a later
                // loadAndMerge for the same name tries again.
                if (!mergeAndDelete) {
                    // Unless from a previous load operation, not our concern
                    if (fileNamePath != null && fileNamePath.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    // The caching callback listeners
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
    {
        // Called by a map when it removes a cached file: success rebroadcasts DELETED with the key
        // and path, failure an ERROR whose message is the localized text naming the path.
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Saved file cache map
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);


    /**
     * Attached to whichever map is current. Each state change refreshes lastChangeTime, so the
     * next saveIfChanged writes the file, and is rebroadcast as STATUS_CHANGE before being passed
     * on.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastChanged(key, state);
            // Forward the cache status callback
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Outside status listener; while it is null, changes are only broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Handle external start command intents.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the
        // service, and an unknown action falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.example.AudioCache.action.START"))
        {
            // NOOP
        }
        else if (action.equals("com.example.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFile; if that is empty too, the
            // path stays empty and startSaver ignores the request.
            String path = intent.getStringExtra("com.example.extra.FILENAME");
            if ((path == null) || (path.length() == 0))
            {
                // Default to last loaded file
                if (currentFile != null && currentFile.length() > 0)
                {
                    path = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when the latest change is newer than the
            // start of the last successful save; without it a save is requested every time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || (isSaveDue()))
            {
                // Saves the running map under the given name even when it differs from
                // currentFile, since startSaver registers the running map under that name first.
                saveFile(path);
            }
        }
        else if (action.equals("com.example.AudioCache.action.LOAD_CACHE")) {
            // Same defaulting as for saving; startLoader then drops the request if the same name
            // is already loading.
            String path = intent.getStringExtra("com.example.extra.FILENAME");
            if ((path == null) || (path.length() == 0))
            {
                // Default to last loaded file
                if (currentFile != null && currentFile.length() > 0)
                {
                    path = currentFile;
                }
            }
            startLoader(path);
        }
        else if (action.equals("com.example.AudioCache.action.SET_ITEM"))
        {
            // NOOP
        }
        else if (action.equals("com.lorreVio.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE is passed on as resetTimestamp, which makes startDownload skip its
            // already-cached check and download the file again.
            String fromUri = intent.getStringExtra("com.lorreVio.extra.FROM_URI");
            boolean updateFileTimestamp = intent.getBooleanExtra("com.lorreVio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorreVio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorreVio.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, updateFileTimestamp, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lorreVio.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.lorreVio.extra.FROM_URI");
            // The boolean result of deleteCached is not reported back to the sender of this
            // intent.
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate a killed service to redeliver these
        // intents, so only state already saved survives such a kill.
        return START_NOT_STICKY;
    }

    // Service "foreground" notifications, manage sending them
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted by startDownloadForeground that have not yet ended. Every end
     * path decrements it and clamps it at zero; reaching zero saves the current file if due and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Called once for each started download; startForeground with the same notification id
     * replaces the single notification instead of posting another.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloads++;
        // Start running as a foreground service if it isn't already
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * True only when a change came after the start of the last successful save; both times start
     * at 0, so before any change no save is due.
     */
    private boolean isSaveDue() {
        return (lastChangeTime > lastSaveTime);
    }

    private void  saveIfChanged()
    {
        // Saves under currentFile; while currentFile is empty startSaver ignores the call, so
        // nothing is written before setCurrentFile.
        if (isSaveDue())
        {
            // Save the current cache file in the background
            startSaver(currentFile, cache);
        }
    }

    // Initiate the saver background service for the current cache
    private void saveFile(String path)
    {
        // Always saves the running map, whatever path is given; startSaver decides whether the
        // request goes ahead.
        startSaver(path, cache);
    }

    // Saves the given cache to the given file path unless that file is already being saved
    private void startSaver(String path, AudioCacheMap cache)
    {
        // A null or empty path or a null map is ignored without any broadcast.
        if (path != null && path.length() > 0 && cache != null) {
            // One save per name at a time: a request while savingFile equals the path is dropped,
            // not queued, and changes made meanwhile are saved only by a later request.
            if (!path.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, because the intent carries only the file
                // name.
                registerCache(path, cache);
                intent.putExtra("com.example.extra.FILENAME", path);
                savingFile = path;
                // Taken when the save starts; it becomes lastSaveTime only if SAVED arrives for
                // this name.
                savingTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts a plain load; a repeat for the name already loading is dropped. Used by switchToFile,
     * the LOAD_CACHE command and the saver receiver.
     */
    final void startLoader(String path)
    {
        if (path != null && path.length() > 0) {
            if (!path.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.extra.FILENAME", path);
                // Set before the service starts so the loader's broadcasts can be matched against
                // it.
                loadingFile = path;
                startService(intent);
                // A load started for the deferred name by any route clears it, so it is not loaded
                // a second time after a save ends.
                if (path.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Stores true under the key "notfound_" plus the name in this service's private preferences;
     * apply writes asynchronously. Marks persist across restarts, and nothing in this class ever
     * clears them.
     */
    private static void markNotFound(Context context, String fileNamePath) {
        if (fileNamePath != null && fileNamePath.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileNamePath, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileNamePath) {
        boolean notFound = false;
        if (fileNamePath != null && fileNamePath.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + fileNamePath, false);
            }
        }
        return notFound;
    }

    // Asynchronously merge a file into the running state cache collection from a saved cache file and then delete that file
    public final void loadAndMerge(String path) {
        // The path must not be null. Names marked not found and currentFile itself are skipped.
        // The request does not set loadingFile, so it can run beside a plain load, and its results
        // are routed by the MERGE_AND_DELETE flag.
        if (path.length() > 0) {
            if ((!isMarkedNotFound(this, path)) && (!path.equals(currentFile))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.extra.FILENAME", path);
                intent.putExtra("com.example.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Register the current cache and save it to its file
    private void saveCurrent()
    {
        // With an empty currentFile both calls ignore the name, so nothing is registered or saved.
        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * An already registered map is reused and given this service's listeners. With ready=true the
     * running cache's missing entries are merged into it. Otherwise a fresh empty map (with
     * ready=true the running cache itself) is registered under the name and a load is started. The LOADED broadcast later calls back here
     * with ready=true. currentFile is set last, but the loader result arrives asynchronously, so
     * it is set by then.
     */
    private void switchToFile(String savedCachePath, boolean ready)
    {
        // A map already registered under the name, for example one left there when the service
        // last switched away from this file, is reused without a new load.
        AudioCacheMap cache = findCache(savedCachePath);
        if (cache != null) {
            cache.deleteListener = cacheListener;
            cache.statusListener = cacheStatusListener;
            // Merging happens only with ready=true and a different object; with ready=false the
            // found map simply replaces the running one, whose entries the earlier saveCurrent has
            // already sent to be saved.
            if (ready && (this.cache != null) && (cache != this.cache)) {
                // Merge cache objects
                cache.addMissingFromCache(this.cache);
            }
            this.cache = cache;
        } else {
            // Empty the cache, unless its entries are to be merged (ready)
            if (!ready || (this.cache == null))
                this.cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            this.cache.statusListener = cacheStatusListener;
            registerCache(savedCachePath, this.cache);
            // Start the file loader
            startLoader(savedCachePath);
        }
        currentFile = savedCachePath;
    }

    // Invoke this to switch to a new cache or to this cache for the first time
    public final void setCurrentFile(String savedCachePath)
    {
        // The path must not be null; an empty path is ignored.
        if (savedCachePath.length() > 0)
        {
            // Without a running map the switch goes straight to switchToFile with ready=false,
            // which creates one.
            if (cache != null)
            {
                // Switching to the file already current does nothing, not even a save.
                if (savedCachePath.equals(currentFile)) return;

                // For the first file ready=true keeps the entries gathered before any file was
                // set, so they end up merged into that file's map.
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchToFile(savedCachePath, true);
                    return;
                }

                // Save the service cache as the previous cache (to be used again later)
                saveCurrent();
            }
            // The previous map stays registered under the old name after saveCurrent, so switching
            // back later finds it through findCache.
            switchToFile(savedCachePath, false);
        }
        // Ignore invalid path
    }


    /**
     * Initialize this service
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkChecker.setContext(this);

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; the "audio_cache" id created here must
        // match the one getNotificationBuilder uses. The channel has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a null map or the shared EMPTY map, so after onCreate the service holds a
        // writable map of its own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // Attached here as well, since the map made by the field initializer gets only the delete
        // listener.
        cache.statusListener = cacheStatusListener;

        // Create and register a receiver for download broadcasts
        if (downloaderReceiver == null)
        {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within
            // this process reach them, and only for the listed actions with the default category.
            IntentFilter downloaderActions = new IntentFilter("com.example.FileDownloader.broadcast.DOWNLOADED");
            downloaderActions.addAction("com.example.FileDownloader.broadcast.DOWNLOADING");
            downloaderActions.addAction("com.example.FileDownloader.broadcast.PROGRESS");
            downloaderActions.addAction("com.example.FileDownloader.broadcast.CANCELLED");
            downloaderActions.addAction("com.example.FileDownloader.broadcast.ERROR");
            downloaderActions.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderActions);
            }
        }


        if (saverReceiver == null) {
            IntentFilter saverActions = new IntentFilter("com.example.AudioCacheSaver.broadcast.SAVED");
            saverActions.addAction("com.example.AudioCacheSaver.broadcast.CANCELLED");
            saverActions.addAction("com.example.AudioCacheSaver.broadcast.ERROR");
            saverActions.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverActions);
                // Starts with no save in flight, so the first startSaver for any name goes ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderActions = new IntentFilter("com.example.AudioCacheLoader.broadcast.LOADED");
            loaderActions.addAction("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderActions.addAction("com.example.AudioCacheLoader.broadcast.CANCELLED");
            loaderActions.addAction("com.example.AudioCacheLoader.broadcast.ERROR");
            loaderActions.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderActions);
                // Starts with no load in flight, so the first startLoader for any name goes ahead.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterActions = new IntentFilter("com.example.AudioCacheUpdater.broadcast.SAVED");
            updaterActions.addAction("com.example.AudioCacheUpdater.broadcast.CANCELLED");
            updaterActions.addAction("com.example.AudioCacheUpdater.broadcast.ERROR");
            updaterActions.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterActions);
            }
        }

    }


    /** Broadcast receiver for file download actions */
    private FileDownloaderReceiver downloaderReceiver;

    /** Broadcast receiver for cache updater actions */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to a cache file other than the current one. A key still pending here ends its count just as
     * a direct download would.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that was cancelled meanwhile is ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // For a pending key, removing it, announcing DOWNLOADED and decrementing the
                    // count happen here; for any other key only the announcement is made.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty, and isPending treats a null set
                                // as empty.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Clamping at zero keeps an end message for a download this instance never
                        // counted from driving the count negative; reaching zero saves the current
                        // file if due and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.example.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // A cancelled update is not rebroadcast; only the pending set and the
                        // count change.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // An update error is not rebroadcast either; it only ends the count for
                        // that key.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A downloader message is acted on when it names currentFile as its cache file or its key is
     * already in the running map; a DOWNLOADED for another cache file is also passed to
     * AudioCacheUpdater with SET_DOWNLOADED and that file's name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The cache name comes from what startDownload stored when the download began.
            // Example: a download started under "a", then setCurrentFile("b"): later messages for
            // it are no longer fromCurrentCache.
            boolean fromCurrentCache = false;
            String cacheName = intent.getStringExtra("com.example.extra.AUDIO_CACHE_FILENAME");
            if (cacheName != null && cacheName.equals(currentFile)) {
                fromCurrentCache = true;
            }

            if ("com.example.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.example.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Checking contains as well lets a key the current map holds be tracked even
                    // when its download began under another file.
                    if (fromCurrentCache || cache.contains(key)) {

                        final String path = intent.getStringExtra("com.example.extra.TO_PATH");

                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);

                        // Adding here too marks downloads started elsewhere as pending; a Set
                        // ignores the duplicate for keys startDownload already added.
                        addPending(key);

                        // Re-broadcast download in progress
                        broadcastDownloading(key, path);
                    }
                }

            }
            else if ("com.example.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra("com.example.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Read before the key is removed below. fromCurrentCache alone also
                        // counts, so a download of the current file decrements the count even when
                        // DOWNLOADING never arrived.
                        boolean wasPending = (fromCurrentCache || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the key was handled above, as long as the download belongs to
                    // another, non-empty cache file and both key and path are non-empty.
                    if (!fromCurrentCache) {
                        final String path = intent.getStringExtra("com.example.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // The downloader's extras are copied first and the three named
                                // extras set afterwards, so those values override any copies with
                                // the same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.example.extra.KEY", key);
                            updaterIntent.putExtra("com.example.extra.PATH", path);
                            // Started as a foreground service, so the same O-and-later rules apply
                            // as for the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // NOTE: Not broadcasting our own download progress !!!
                String key = intent.getStringExtra("com.example.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || cache.contains(key)) {

                        // Missing byte counts default to 0. Both are cast to int for setProgress.
                        long bytesCompleted = intent.getLongExtra("com.example.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.extra.TO_PATH");
                        String fileName = "";
                        if (path != null)
                        {
                            // The name shown is the part after the last slash or, if there is
                            // none, after the last backslash; example: "/data/x/song.mp3" shows
                            // "song.mp3", and a path with neither separator is shown whole.
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
                            if (lastSlash >= 0) {
                                fileName = path.substring(lastSlash + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        // Reuses the one shared builder, so the text and progress set here stay on
                        // it until startDownload sets the text to empty again.
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)bytesCompleted, false).build();

                        // Posting under the same id as startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            else if ("com.example.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || cache.contains(key)) {
                        // The state changes only for keys of the current map or current file; the
                        // pending set and the count are handled separately below.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    // A download of an earlier cache file ends here too
                    if (fromCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromCurrentCache || cache.contains(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        // A non-empty message is rebroadcast in the FILE extra through the
                        // one-argument overload; otherwise a plain ERROR with an empty FILE is
                        // sent.
                        String errorMessage = intent.getStringExtra("com.example.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Re-broadcast error message
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download of an earlier cache file ends here too
                    if (fromCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }



    /**
     * Clean up resources
     */
    @Override
    public void onDestroy()
    {
        // Unregister the receivers
        if (downloaderReceiver != null)
        {
            // Receivers are removed first so no result arriving during teardown touches the state
            // cleared below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while the map and currentFile are still set; since savingFile was just cleared, a
        // save in flight for currentFile does not block this one.
        saveIfChanged();

        // Detaching the listeners stops a saver or loader that still holds this map from calling
        // back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        // Maps of earlier files stay registered: they must not call back into this service
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }

        super.onDestroy();
    }



    /** Called when the app's task is removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /** Handle low memory situations
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Allow rebinding to this service
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Returns a binder giving access to this service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder wrapping this instance is made for each bind request.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;


    /**
     * Every broadcast below is sent in-process through LocalBroadcastManager with
     * CATEGORY_DEFAULT; this one carries the key in FROM_URI and the local path in TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent by startDownload when the key is already cached and its file still exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the downloader reports that a tracked key has begun downloading.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * The state travels as its enum name under STATUS and the key under FILE, so receivers need
     * Enum.valueOf to turn it back into a state.
     */
    final void broadcastChanged(String key, CacheItem.CacheState status) {
        // Re-broadcast the intent
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.STATUS", status.name());
        broadcast.putExtra("com.example.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Sent after a plain load becomes current and after a merge load is folded in; in both cases
     * FILENAME is the loaded file's name.
     */
    final void broadcastLoaded(String filePath) {
        // Re-broadcast the intent
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only for a save whose name matched savingFile.
     */
    final void broadcastSaved(String filePath) {
        // Re-broadcast the intent
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by saver and loader cancellations, so the action alone does not tell which operation
     * was cancelled.
     */
    final void broadcastCancelled(String filePath) {
        // Re-broadcast the intent
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }


    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE is empty here, so receivers get no key or file name with this error.
     */
    final void  broadcastError()
    {
        // Re-broadcast error message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This overload puts the message itself in FILE, while the two-argument one puts the key in
     * FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String errorMessage)
    {
        // Re-broadcast error message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for deletion failures, where the message is the localized text naming the path that
     * could not be removed.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        // Re-broadcast error message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    //*****************************************************************************************
    ///////////////////////////////////// AudioCache /////////////////////////////////////

    /** Keys with a download in progress */
    private Set<String> pendingDownloads;

    /**
     * Created on first add; the receivers set it back to null once it empties.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so it can be called before any download and with a
     * null URI.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }


    @Override
    public final boolean download(String fromUri) // Starts downloading unless the file is already cached
    {
        // Plain download: no forced refresh, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }



    /**
     * Built once and shared by every foreground and progress notification; the channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the key is already pending, already cached with its file present, or a new
     * download was started; false when there is no map, the key is empty, or no network is
     * available.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean resetTimestamp, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before anything else, so a repeat request neither touches the map nor raises the
        // count.
        if (isPending(fromUri)) return true;

        if (cache == null) return false;
        if ((fromUri != null) && (fromUri.length() > 0))
        {
            // Does the object already exist in the cache?
            if (!resetTimestamp && cache.isCached(fromUri))
            {
                // Then only if the file exists
                String existingPath = cache.getFilePath(fromUri);
                if ((new File(existingPath)).exists())
                {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            if (NetworkChecker.isNetworkAvailable())
            {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure the target directory exists
                (new File(cache.getCacheDirectory())).mkdirs();
                // The new path is stored before the intent is built, so TO_PATH below reads back
                // the stored value.
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.example.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file name, which FileDownloaderReceiver
                // compares with currentFile to set fromCurrentCache.
                downloadIntent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.extra.OVERWRITE", false);

                // Names of unacceptable mime types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                // The listed mime types are passed for the downloader to refuse.
                downloadIntent.putStringArrayListExtra("com.example.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Put up a foreground notification, only now: each one is counted until its
                // download ends, so the early returns above must not raise the count
                startDownloadForeground(getNotificationBuilder()
                                            .setContentText("")
                                            .build());

                startService(downloadIntent);
                // Marked pending after the start, so from here on a repeat request for the same
                // key returns true at once.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }


    @Override
    public final void cancelDownload(String inUri) // Asynchronous, triggers cancelled callback
    {
        // Does nothing without a map or for an empty key.
        if (cache == null) return;
        if ((inUri != null) && (inUri.length() > 0))
        {
            // If already in the cache as QUEUED or as DOWNLOADING
            CacheItem.CacheState state = cache.getState(inUri);
            // Only QUEUED or DOWNLOADING entries get a CANCEL intent; the pending set and count
            // change later, when the downloader's CANCELLED broadcast arrives.
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {
                // Cancel the download in progress
                Intent intent = new Intent("com.example.FileDownloader.action.CANCEL");
                intent.setClass(getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.extra.FROM_URI", inUri);
                intent.putExtra("com.example.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCached(String fromUri) // Deletes the cached file in the background, returns false if not cached
    {
        if (cache == null) return false;
        // Deletion requires a cached entry. A cached entry returns true even when its path is
        // empty.
        if ((fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri))
        {
            String filePath = cache.getFilePath(fromUri);
            if ((filePath != null) && (filePath.length() > 0))
            {
                // Really delete the file
                File file = new File(filePath);
                // A file that no longer exists is treated as already deleted: the entry is reset
                // at once and no DELETED broadcast is sent.
                if (file.exists())
                {
                    (new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        // Clear from local file cache state
                        @Override
                        public final void onResult(boolean done)
                        {
                            if (done)
                            {
                                // On success the entry is marked not downloaded and set to READY,
                                // then DELETED is broadcast with the removed path; the callback
                                // uses whichever map is current when it runs.
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY); // Clear cache state on file deletion
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    })).execute(filePath);
                }
                else
                {
                    // Clear from local file cache state
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY); // Clear cache state on file deletion
                }
            }
            // True for any cached entry, whether or not a file was found or its deletion later
            // succeeds.
            return true;
        }
        return false;
    }


    @Override
    public final String getCacheDirectory()
    {
        // Read-through getter; with no map it returns an empty string, and the same pattern gives
        // CacheItem.empty() or false in the methods below.
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri)
    {
        // Uses contains, the same test the download receivers use to decide whether a key belongs
        // to the running map.
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String fromUri) // Whether object exists in cache
    {
        // Uses isCached, the test startDownload and deleteCached apply before acting on a key.
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }


    @Override
    public final void setPinned(String key, boolean pin) {
        // Pinning is stored through the map's setDownloaded flag, the same flag downloads and
        // deletions set.
        if (cache != null) {
            cache.setDownloaded(key, pin);
        }
    }

    @Override
    public final void setSize(String key, int size) {
        if (cache != null) {
            // Writes to the current map only; with no map the value is dropped without error.
            cache.setSize(key, size);
        }
    }


    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            // Goes through the map, so it triggers the status listener like any other state change
            // in the map.
            cache.setState(key, state);
        }
    }

    @Override
    public final void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            // Size and state are set in one call on the current map.
            cache.setSizeAndState(key, size, state);
        }
    }

    // Reads the associated local file path
    public final String getFilePath(String key)
    {
        if (cache != null) {
            // Returns an empty string when there is no map, the same value getCacheDirectory uses
            // for that case.
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    // Reads the associated local file name
    public final String getFileName(String key)
    {
        if (cache != null) {
            // Returns an empty string when there is no map, like getFilePath.
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

}
