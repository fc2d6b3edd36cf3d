/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readers. A load reads a file through Playlist.Loader and accepts it only if it is
 * recent enough. An expand builds a new playlist from the shared static current playlist plus
 * string-array resources, and can save the result afterwards. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the running loader or expander so the worker abandons
 * its result.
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

public class Audio596918_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.lorreVio.Audio596918.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.lorreVio.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. The
	 * broadcast methods copy its name into EXTRA_STATUS, so setStatus must run before each
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replaces this, so only the most recent Loader can be reached for
	 * cancellation.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a CANCEL intent and never reset. Once it is set, every later load and expand handled
	 * by this service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance between intents. broadcastLoaded and
	 * broadcastExpanded replace it, and an expand or a save reads it as input.
	 */
	private static Playlist currentPlaylist = null;

	public Audio596918_PlaylistManager() {
		super("Audio596918_PlaylistManager");
	}

    /**
     * Sets the current playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return
	 * 		Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Outside a save, a loader that is still reading or
		// writing is asked to cancel.
		if(status != PlaylistStatus.SAVING	&&
			loader != null					&&
			(loader.isReading()	|| loader.isWriting()))		{
			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
		}
		if(	expander != null 		&&
			(expander.isPending() || expander.isRunning()))	{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent contained a CANCEL action signal loading
		// or expansion to cancel.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so this flag
			// reaches the worker while it is still busy with an earlier request. The CANCEL intent
			// is still queued by super and then ignored in onHandleIntent.
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if(workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if(filename != null && !"".equals(filename)) {
					final Playlist loadedList = loadPlaylist(filename, maxAge);

					// The result is broadcast only if neither the service flag, the loader nor an
					// earlier expander reports cancellation. Otherwise the load is reported as
					// CANCELLED_LOADING, even if loadPlaylist already handed the list to
					// AudioService.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loadedList != null) {
							broadcastLoaded(filename, loadedList);
						}
						else {
							// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
					
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the list
				// partway through the expansion.
				final Playlist curPlaylist = currentPlaylist;
				if(curPlaylist != null) {
					Playlist expandedList = null;
					final String id = curPlaylist.id;

					final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. In that case savePlaylist then reports
					// ERROR_SAVING instead of saving.
					final boolean saveOnExpansion = 
						!"".equals(filename) &&
						workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
					}				
					else if(curPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// Stored in the field before expanding, so a CANCEL that arrives in
							// the meantime can reach it.
							expander = new Playlist.Expander(curPlaylist.id, curPlaylist.path);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.Expander curExpander = expander;
								// The expander starts from the current playlist's texts and types before
								// expand receives the resource arrays.
								curExpander.title = curPlaylist.title;
								curExpander.description = curPlaylist.description;
								curExpander.extra = curPlaylist.extra;
								curExpander.trackTypes = curPlaylist.trackTypes;
								expandedList = curExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a built result, so a list that finishes
					// just as the cancel arrives is neither broadcast nor saved.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);					
					} 
					else if(expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);
						broadcastExpanded(expandedList);
						if(saveOnExpansion) {
							savePlaylist(expandedList, filename);
						}
					}
					else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, id);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever list is current when the request is handled. If that list is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the list only when the read completes without cancellation or failure and the file
	 * is within maxAge. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancel. For example, with a maxAge of 86,400,000
	 * and a file modified 90,000,000 ms before curtime, the age exceeds maxAge and the status
	 * becomes STALE. A maxAge of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedList = null;
		loader = new Playlist.Loader();
		if(loader != null)   {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long curtime = System.currentTimeMillis();
				loader.read(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageInMills = curtime - loader.lastModified;
					// A negative age, where lastModified is after curtime, counts as stale unless
					// the age check is turned off.
					if(maxAge <= 0 || (ageInMills >= 0 && ageInMills <= maxAge)) {
						loadedList = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedList);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return loadedList;
	}

	/**
	 * Every path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast.
	 * That covers a null list, a null or empty filename, and an IOException from write.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if(list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, so a CANCEL can set its cancel mode. onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.Loader(list);
			if(loader != null) {			
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Updates the in-memory copy, which the broadcasts use, and the persisted copy, which
	 * readStatus uses.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences("com.lorreVio.Audio596918.PlaylistManager", Context.MODE_PRIVATE);								
        if(pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
        	if(editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously on the worker thread, so a readStatus call made
	        	// after setStatus returns sees the new value.
	        	editor.commit();
        	}
        }
	}

	/**
	 * Reads the value that setStatus persisted under the same preferences name, so it reflects the
	 * last step recorded by any instance. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences("com.lorreVio.Audio596918.PlaylistManager", Context.MODE_PRIVATE);								
        if(pref != null && pref.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio596918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }	
		    
    /**
     * Sets the shared current playlist before sending, so receivers handling the broadcast can
     * read it through getCurrentPlaylist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
    }
    
    private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it sets the current playlist first, which makes the expanded list the
     * input to later expand and save requests.
     */
    private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}		
    }

    private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The status comes from the field, so callers set it first. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
