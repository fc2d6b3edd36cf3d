/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist and a Playlist.Loader, expansion builds a
 * Playlist.Expander from string-array resources, and saving writes the static playlist through a
 * new Loader. The status field is assigned only in setStatus, which also commits it to private
 * shared preferences, so other components can poll it through readStatus and the is... helpers. A
 * CANCEL intent is handled in onStartCommand on the main thread by flagging the current loader or
 * expander.
 */
package com.lorreVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596919_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance of the service; replaced by setPlaylist and by the loaded and
     * expanded broadcasts, and read by ACTION_SAVE and ACTION_EXPAND.
     */
    private static Playlist playlist;
    /**
     * Replaced by each load or save and read from the main thread for cancelling, so a cancel
     * reaches only the most recently created loader.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    static void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
    static Playlist getPlaylist() { return playlist; }
    
    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }
    
    public Audio596919_PlaylistManager() { super("Audio596919_PlaylistManager"); }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not cut short;
        // otherwise a loader that is reading or writing is switched to CANCEL mode.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach work already running on the worker thread; the intent is still passed to super and
        // later reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeInMillisecs);
                    // The expander checked here may be left from an earlier expand request, so its
                    // cancelled state also marks this load as cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            // A null result covers a stale, missing or unreadable file; the
                            // receiver learns which from the status extra.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = playlist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist result = null;
                    final String originalPlaylistId = original.id;
                    // Each id defaults to 0 when the extra is absent and is resolved with
                    // getStringArray below.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion; a null filename keeps
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(original.id, original.path);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                String[] files = resources.getStringArray(filesResId);
                                // Copying the original's metadata makes the expanded playlist keep
                                // its title, description, track types and extra data.
                                expander.description = original.description;
                                expander.title = original.title;
                                expander.trackTypes = original.trackTypes;
                                expander.extra = original.extra;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion wins over any result the expander returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces the static
                        // playlist, and only then is the expanded playlist optionally saved.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) { broadcastPlaylistExpanded(result); }
                        if (saveAfterExpanding) { savePlaylist(result, filename); }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null static playlist or an empty or null filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist result = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from when the read began.
                final long timestamp = System.currentTimeMillis();
                loader.read(this, filename);
                // After a cancelled read the result stays null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = timestamp - loader.lastModified;
                    // A max age of 0 or less disables the check. With the default of 86,400,000 ms
                    // and a file last modified two days earlier, the age is 172,800,000 ms, which
                    // exceeds the limit, so the status is STALE and the result stays null; a
                    // modification time after the timestamp gives a negative age and is also
                    // stale.
                    if ((maxAgeInMillisecs > 0L) && ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeInMillisecs))) { 
                        setStatus(PlaylistStatus.STALE); 
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Success returns early; a null playlist, a null or empty filename, or a failed write falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a CANCEL intent or onDestroy reach this write.
            loader = new Playlist.Loader(playlist);
            if (loader == null) { return; }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }
    
    /**
     * commit writes synchronously, so a readStatus call in another component sees the new status
     * once setStatus returns.
     */
    private void persistStatus(String keySuffix, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keySuffix, status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        // The stored string is an enum name written by persistStatus, so valueOf maps it back;
        // with no stored value the result stays UNKNOWN.
        if ((prefs != null) && prefs.contains(KEY_STATUS)) { result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio596919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 skips the staleness check, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before sending, so a receiver calling getPlaylist sees
        // the new playlist; the intent itself carries only the filename and id.
        Audio596919_PlaylistManager.playlist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist expanded) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        playlist = expanded;
        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the failed operation; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (originalPlaylistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId); }
        broadcastManager.sendBroadcast(intent);
    }
    
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.lorreVio.Audio596919.PlaylistManager.";
    
    /**
     * Extras use a different prefix from the actions.
     */
    private static final String EXTRA_PREFIX = "com.lorreVio.PlaylistManager.extra.";
    
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
     
    public static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    
    /**
     * Key inside the preferences file named by SHARED_PREFERENCES_NAME; readStatus and
     * persistStatus both use it.
     */
    private final static String KEY_STATUS = "STATUS";

    private final static String SHARED_PREFERENCES_NAME = "com.lorreVio.Audio596919.PlaylistManager";
}
