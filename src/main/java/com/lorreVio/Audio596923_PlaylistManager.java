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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous 
 * loading, expansion and saving of Playlists
 * </p>
 * 
 */
public class Audio596923_PlaylistManager extends IntentService {

	// <editor-fold defaultstate="collapsed" desc="Constants">
	/**
	 * Utility Constants
	 */
	
	// SharedPrefs
	private static final String SHARED_PREFS_NAME = 
		"com.lorreVio.Audio596923.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	// Actions
    private static final String ACTION_LOAD = 
    	getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = 
    	getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = 
    	getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = 
    	getActionPrefix() + "action.CANCEL";

    // Broadcast Actions
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
    	getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
    	getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
    	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
    	getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = 
    	getActionPrefix() + "broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_FILENAME = 
    	"com.lorreVio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
    	"com.lorreVio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
    	"com.lorreVio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	"com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
    	"com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = 
    	"com.lorreVio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
    	"com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
    	"com.lorreVio.PlaylistManager.extra.STATUS";
	
	// the prefix for formatting Actions
	public static String getActionPrefix() {
		// Every action and broadcast name above is built from this prefix when the class is
		// initialised, so changing it renames all of them, and every sender and receiver must
		// match. The extra keys use their own literal prefix and are not affected.
		return "com.lorreVio.Audio596923.PlaylistManager.";
	}

    /** Local Broadcast Manager */
    private LocalBroadcastManager broadcastManager
        = null;
    
    /**
     * currentPlaylist
     * simple local cache of the last {@link Playlist} most recently loaded or expanded.
     */
    private static Playlist currentPlaylist = null;
	// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Fields">
    /** 
     * PlaylistLoader 
     * reads and writes the playlist files
     */
    private volatile Playlist.Loader loader = null;
    
    /**
     * cancelled
     * flag to set when the service should stop processing more tasks
     */
    private volatile boolean cancelled = false;
    
    /**
     * status
     * tracks the current status of playlist processing
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    /** 
     * PlaylistExpander 
     * builds the expanded playlist from the resource arrays
     */
    private volatile Playlist.Expander expander = null;
    //</editor-fold>

	/** 
	 * Standard empty public constructor.
	 * Required by {@link IntentService}
	 */
	public Audio596923_PlaylistManager() {
		
		// This name is used for the worker thread that runs onHandleIntent.
		super("Audio596923_PlaylistManager");
	}

	/**
	 * setCurrentPlaylist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		Audio596923_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * getCurrentPlaylist
	 * accessor that returns currentPlaylist
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

    // <editor-fold defaultstate="collapsed" desc="Service Lifecycle">
	@Override
	public void onCreate() {
		
		super.onCreate();

		broadcastManager
            = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    		
    	// a running loader is only cancelled when not saving
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isReading() || loader.isWriting()) {
	    			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
	    		}
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				
				// onStartCommand runs on the main thread, while onHandleIntent runs queued on the
				// worker thread. Handling CANCEL here lets it reach a running loader or expander
				// without waiting behind it. The flag is only ever set to true, so every later
				// LOAD or EXPAND handled by this instance reports cancellation.
				cancelled = true;
				
	        	if (loader != null) {
	        		loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
	        	}
	        	
	        	if (expander != null) {
	        		expander.cancel();
	        	}

				// cancelled loading or expanding
				// so kill the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
		
				setStatus(PlaylistStatus.LOADING);
				
				// get the filename
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

				// fresh is within 1 day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {

					// load the playlist object via the loader
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	
					// loading or expanding was cancelled meanwhile
					if (cancelled
						|| loader != null && loader.isCancelled()
						|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						
						// broadcast status, the Playlist and filename to the caller in the activity
						if (loadedPlaylist != null) {
							
							// Broadcast an Intent to indicate that the Playlist is loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance
							// within the process. It is set before the broadcast so receivers
							// calling getCurrentPlaylist already see it.
							Audio596923_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast an Intent to indicate that the Playlist was not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				} else {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND never reads a playlist from the intent. It works on the cached one, so a
				// LOAD or setCurrentPlaylist must have run in this process first.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String saveToFilename = null;
				boolean saveAfterExpanding = false;
				
				Playlist expandedPlaylist = null;
				
				if (playlistToExpand == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = playlistToExpand.id;
						
				// get the filename, files, titles, descriptions, and track types
				// from the intent extras
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not "", so it passes this check. savePlaylist then
				// rejects it and broadcasts ERROR_SAVING.
				if (!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				if (cancelled) {
					// cancellation requested
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {

					Resources resources = getResources();
					
					if (resources != null) {
						
						// create the expander
						expander = new Playlist.Expander(
								playlistToExpand.id, playlistToExpand.path);
						
						// apply parameters
						if (expander != null) {
							
							String[] expanderFiles = resources.getStringArray(filesResId);
							String[] expanderTitles = resources.getStringArray(titlesResId);
							String[] expanderDescriptions = resources.getStringArray(descriptionsResId);
							String[] expanderTrackTypes = resources.getStringArray(trackTypesResId);
							
							// merge in all of the parameters set so far from the current playlist
							expander.title = playlistToExpand.title;
							expander.trackTypes = playlistToExpand.trackTypes;
							expander.description = playlistToExpand.description;
							expander.extra = playlistToExpand.extra;
							
							// fire the expander
							expandedPlaylist = expander.expand(
									expanderFiles, expanderTitles, expanderDescriptions, expanderTrackTypes)
									.build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					
					// cache the knowledge of having a new expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcast the expanded playlist
					if (expandedPlaylist != null) {
						
						// Broadcast an Intent to indicate that the Playlist is expanded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced before broadcasting, so a following SAVE or EXPAND
						// works on the expanded playlist.
						Audio596923_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}

					// also save the playlist file if instructed
					if (saveAfterExpanding) {
						
						// Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, saveToFilename);
						return;
					}
				} else if (!cancelled) {
					// cannot expand the file
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				// A SAVE with nothing cached, or with a null or empty filename, ends in an
				// ERROR_SAVING broadcast.
				Playlist playlistToSave = currentPlaylist;
				// get the filename from the intent extra
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}	
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helper Methods">
	/**
	 * loadPlaylist
	 * @param maxAge  the time in milliseconds beyond which the file is too old to load
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// loads a playlist from a file and returns it to the caller
		Playlist newPlaylist = null;
		
		loader = new Playlist.Loader();
		
		if (loader != null) {
			
			try {
				// The time is taken before reading, so the time spent reading does not count
				// towards the file's age.
				long now = System.currentTimeMillis();

				// read throws FileNotFoundException
				loader.read(this, filename);

				if (loader.isCancelled()) {
					// cancelled
					return null;
				}
				
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// check the age of the file
				long age = now - loader.lastModified;
				// A maxAge of 0 or less accepts any file. A negative age means the timestamp lies
				// in the future, and that is treated as stale too. For example, with maxAge
				// 86,400,000 a file written 25 hours earlier has an age of 90,000,000 and is
				// STALE, so null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// the file is older than maxAge: too stale to use
					setStatus(PlaylistStatus.STALE);
				} else {
					// use the file
					newPlaylist = loader.toPlaylist(this);

					// cache the knowledge that a fresh playlist was just loaded
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);	
				}					
			} catch (FileNotFoundException e) {
				// set the status
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * savePlaylist
	 * @param playlistToSave  the Playlist to save
	 * @param filename  the name of the destination file
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		
		// An IOException from write also falls through to the error broadcast below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.Loader(playlistToSave);
			
			if (loader == null) {
				return;
			}
			try {

				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an Intent to indicate that the Playlist was saved.
				broadcastSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * setStatus
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		
		// The status is kept in the field and in SharedPreferences. Using commit() writes it
		// synchronously, so readStatus in other components sees it at once. A LOADING or EXPANDING
		// status stays stored if the process dies mid-task.
		persistStatus(SHARED_PREFS_STATUS_KEY, newStatus);
	}

	/**
	 * persistStatus
	 * @param key
	 * @param newStatus
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * readStatus
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant, for example after a constant is renamed.
				result = PlaylistStatus
				.valueOf(prefs
						.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus
								.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * isExpanding
	 * utility method used by the static controller class 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}

	/**
	 * isLoadingOrExpanding
	 * utility version used by the static controller class 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		final PlaylistStatus result = readStatus(context); 
		
		return (result == PlaylistStatus.LOADING
				|| result == PlaylistStatus.EXPANDING);
	};

	/**
	 * isSavingOrExpanding
	 * utility version used by the static controller class 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		final PlaylistStatus result = readStatus(context); 
		
		return (result == PlaylistStatus.SAVING
				|| result == PlaylistStatus.EXPANDING);
	};

	/**
	 * createLoadIntent
	 * convenience method for creating a LOAD {@link Intent}
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio596923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * broadcastSaved
	 * broadcasts that ACTION_BROADCAST_PLAYLIST_SAVED with
	 * the FILENAME extra
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		
		// Broadcast an Intent to indicate that the Playlist was saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);			
	}

	/**
	 * broadcastError
	 * broadcasts ACTION_BROADCAST_ERROR with the STATUS extra
	 * and, when given, the FILENAME and PLAYLIST_ID extras
	 * @param filename
	 * @param playlistId
	 */
    private void broadcastError(String filename, String playlistId) {
		
		// Broadcast an Intent to indicate that an error occurred.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status, so every caller sets the status before calling here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(broadcastIntent);			
	}
    // </editor-fold>
}
