/*
 * Runs playlist jobs as an IntentService: LOAD reads a saved playlist file, EXPAND rebuilds the
 * current playlist from string-array resources, and SAVE writes it to a file. Jobs run one at a
 * time on the worker thread in onHandleIntent. CANCEL is acted on at once in onStartCommand by
 * flagging the running loader or expander. setStatus records each stage in a field and in
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * each outcome is announced with a local broadcast.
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

public class Audio596655_PlaylistManager extends IntentService {
    /**
     * Static so that other components reach it through the getter and setter. It is replaced after
     * each successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. It is never reset.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load and the writer during a save, so that a cancel or onDestroy
     * acts on whichever job is running.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in step with the copy in SharedPreferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio596655_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super( "Audio596655_PlaylistManager");
    }

    static void setCurrentPlaylist( Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster is set before any job
        // sends a broadcast.
        broadcaster = LocalBroadcastManager.getInstance( this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so a write in progress is left to
        // finish.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting()))
        {
            playlistLoader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        // CANCEL is checked here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would see it only after the current job ends.
        if ((intent != null) && ("com.lorreVio.Audio596655.PlaylistManager.action.CANCEL".equals( intent.getAction())))
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId);
    }

    @Override
    protected void onHandleIntent( Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.lorreVio.Audio596655.PlaylistManager.action.LOAD".equals( action))
            {
                setStatus( PlaylistStatus.LOADING);

                String filename = intent.getStringExtra( "com.lorreVio.PlaylistManager.extra.FILENAME");
                // The default age is one day. A value of 0 turns off the
                // staleness check.
                long maxAgeMilliSecs = intent.getLongExtra( "com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals( filename)))
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs);

                    // Checked after the load returns because loadPlaylist sets no status on a
                    // cancel and returns null.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    }
                    else if (playlist == null)
                    {
                        // STATUS carries whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction( "com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast( broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction( "com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);

                        // The new playlist is stored before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets it.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast( broadcastIntent);
                    }
                }
                else
                {
                    // Reached when the filename is null or empty.
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                }
            }
            else if ("com.lorreVio.Audio596655.PlaylistManager.action.EXPAND".equals( action))
            {
                setStatus( PlaylistStatus.EXPANDING);

                // Reads the static field once, so a later change to it does not affect this job.
                Playlist original = currentPlaylist;
                Playlist playlist = null;

                if (original != null)
                {
                    String playlistId = original.id;
                    int filesResId = intent.getIntExtra( "com.lorreVio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra( "com.lorreVio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra( "com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra( "com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra( "com.lorreVio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it.
                    boolean saveAfterExpanding = (!"".equals( filename)) &&
                        intent.getBooleanExtra( "com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the job began skips expanding entirely.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, original.id);
                    }
                    else if (original != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The expander starts from the original's id and path, and the
                            // original's title, track types, description and extra are copied onto
                            // it.
                            playlistExpander = new Playlist.Expander( original.id, original.path);

                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray( filesResId);
                                String[] titles = res.getStringArray( titlesResId);
                                String[] descriptions = res.getStringArray( descriptionsResId);
                                String[] trackTypes = res.getStringArray( trackTypesResId);

                                playlistExpander.title = original.title;
                                playlistExpander.trackTypes = original.trackTypes;
                                playlistExpander.description = original.description;
                                playlistExpander.extra = original.extra;

                                // The four arrays are expanded together and the result is built
                                // into a new Playlist.
                                playlist = playlistExpander.expand( files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus( PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast is
                        // sent.
                        AudioService.onPlaylistExpanded( playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction( "com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast( broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving changes the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist( playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // The check on cancelled avoids a second error broadcast after the early
                        // cancel above has already sent one.
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand.
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            }
            else if ("com.lorreVio.Audio596655.PlaylistManager.action.SAVE".equals( action))
            {
                setStatus( PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this job runs.
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.lorreVio.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lorreVio.Audio596655.PlaylistManager.action.CANCEL".equals( action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the read succeeds and the file is fresh. The status is set along every
     * path except a cancel.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.Loader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                playlistLoader.read( this, filename);

                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    final long age = now - playlistLoader.lastModified;

                    // A modification time in the future counts as stale. For example, with the
                    // one-day default of 86,400,000 ms, a file modified 25 hours ago has an age of
                    // 90,000,000 ms and is STALE.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
                    {
                        setStatus( PlaylistStatus.STALE);
                    }
                    else
                    {
                        // A playlist is built only from a fresh file. A stale one is read but
                        // discarded.
                        playlist = playlistLoader.toPlaylist( this);
                        setStatus( PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded( playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus( PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist( Playlist playlist, String filename)
    {
        // Starts as true. Only a completed write clears it, apart from the branch where no loader
        // was created.
        boolean errorSaving = true;

        if ((playlist != null) && (filename != null) && (!"".equals( filename)))
        {
            setStatus( PlaylistStatus.SAVING);
            // Replaces the field with a writer, so onDestroy and a CANCEL act on the save.
            playlistLoader = new Playlist.Loader( playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.write( this, filename);
                    errorSaving = false;
                    setStatus( PlaylistStatus.SAVED);
                    broadcastSaved( filename);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                errorSaving = false;
            }
        }

        if (errorSaving)
        {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null);
        }
    }

    private void setStatus( PlaylistStatus status)
    {
        this.status = status;
        // The status is written to both the field and the preferences, so this process and other
        // components see the same value.
        saveStatus( "STATUS", status);
    }

    private void saveStatus( String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences( "com.lorreVio.Audio596655.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString( key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
         }
    }

    static PlaylistStatus readStatus( ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.lorreVio.Audio596655.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains( "STATUS"))
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding( ContextWrapper contextWrapper)
    {
        return readStatus( contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus( contextWrapper);
        // Unlike isSavingOrExpanding, this counts EXPANDING as loading but not SAVING.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus( contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent( Context context, String filename)
    {
        // Sets the maximum age to 0, which turns off the staleness check, so a load started
        // through this intent never reports STALE.
        Intent intent = new Intent( "com.lorreVio.Audio596655.PlaylistManager.action.LOAD", null, context, Audio596655_PlaylistManager.class);

        intent.putExtra( "com.lorreVio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra( "com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastSaved( String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction( "com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast( broadcastIntent);
    }

    /**
     * Every error broadcast carries the current status. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError( String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction( "com.lorreVio.Audio596655.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra( "com.lorreVio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast( broadcastIntent);
    }

    /**
     * The same prefix starts every action and broadcast name here. Extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.lorreVio.Audio596655.PlaylistManager.";
    }
}
