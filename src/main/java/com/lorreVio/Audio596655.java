/*
 * Shows one playlist of tracks in a list with music controls, and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents through startService. The playlist is
 * built in place from resource arrays or, when it can be expanded, loaded, expanded and saved by
 * Audio596655_PlaylistManager. That manager hands the result back through a static slot and local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers the
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so UI updates from
 * the service arrive only while the screen is started. Context menu items set a track as ringtone,
 * notification or alarm sound through a WRITE_SETTINGS step, then a storage permission step, then
 * SetRingtoneService; other items share, cache or control a track. A track info dialog is filled
 * by background metadata tasks whose results are posted back through handler.
 */
package com.lorreVio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity that lists and plays the tracks of the Audio596655 playlist.
 */
public class Audio596655 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The track list. Its adapter is a PlaylistAdapter created the first time updatePlaylistView
     * runs, and many methods call notifyDataSetChanged on it to redraw per-row play and cache
     * state.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListScroll use this to store and restore the first completely
     * visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    // Color to use for the play and pause buttons and the texts in the music controls section
    private int activeColor = -536870913;
    // Icon color to use for shuffle and repeat mode controls
    private int inactiveColor = -536870913;
    // Background color of the music controls, taken from the toolbar swatch
    private int toolbarColor;
    // The bound audio service
    private AudioService audioService;
    // True if the cache service is bound
    private boolean cacheBound;
    // True if configuration is changing
    private boolean configChanging;
    // Service connection for the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException; the
            // service object is read from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current file is chosen before this playlist's own cache file is merged, so the
            // merge runs against audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio596655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and pendingConnection are reset here; cacheService keeps the last
            // reference it was given.
            cacheBound = false;
            pendingConnection = null;
        }
    };
    // The service for downloading and caching audio
    private AudioCacheService cacheService;
    // This task gets cache information about tracks in the list in the background
    private PlaylistCacheTask playlistCacheTask;
    // The content view of the track info dialog
    private View trackInfoView;
    // The scroll Y position of the track info scrollview
    int trackInfoScrollY;
    // The title to show for the current track info dialog
    String trackInfoTitle;
    // The album to show for the current track info dialog
    String trackInfoAlbum;
    // The artist to show for the current track info dialog
    String trackInfoArtist;
    // The year to show for the current track info dialog
    String trackInfoYear;
    // The Shoutcast information to show for the current track info dialog
    String trackInfoShoutcast;
    // The description to show for the current track info dialog
    String trackInfoDescription;
    // The track whose info is being fetched
    AudioItem pendingTrackItem;
    // Task that gets track info in the background
    CacheTask trackInfoTask;
    // Stream uri for which no metadata is fetched again
    volatile String lastBadHtml;
    // The theme color
    int appLabelId = -1;
    // True while the track info dialog is shown
    boolean showingTrackInfo;
    // A handler used when delayed execution of a Runnable is required
    private final Handler handler = new Handler();
    // True if the Playlist for this activity is able to be expanded
    private boolean playlistExpandable;
    // We need to delay auto-play until we bind to the now playing service
    private boolean pendingAutoPlay;
    /**
     * Found on first use by setCurrentTime; blinkTimer toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;
    // Current Playlist being used or controlled
    private Playlist playlist;
    // Total time of the track
    private TextView totalTimeView;
    // The title of the track currently playing
    private TextView trackTitleView;
    // The play button that initiates or resumes audio
    private ImageButton playButton;
    // The pause button that pauses audio that is playing
    private ImageButton pauseButton;
    // The seek bar showing the position of the current track
    private SeekBar seekBar;
    // If there is a pending request to set a sound requested by a context menu, this is the request code
    private int pendingRequestCode = -1;
    // If there is a pending request to set a sound requested by a context menu, this is the track index
    private int pendingTrackIndex = -1;
    // Default preference for streaming vs. caching
    private PlayerType playerMode = PlayerType.STREAM;
    // The single toast used by this activity
    private Toast toast = null;
    // True if the service is bound
    private boolean serviceBound = false;
    // True if a bind had been requested
    private boolean bindRequested = false;
    // Local broadcast manager used to receive broadcasts from the services
    private LocalBroadcastManager localBroadcastManager;
    // TRUE if the set ringtone feature is enabled
    private boolean ringtoneEnabled = true;
    // TRUE if the set notification sound feature is enabled
    private boolean notificationEnabled = true;
    // TRUE if the set alarm sound feature is enabled
    private boolean alarmEnabled = true;
    // TRUE if the share feature is enabled for the selected item pop-up menu
    private boolean shareContextEnabled = true;
    // TRUE if the share feature is enabled in the options menu
    private boolean shareMenuEnabled = true;
    // When blinking the current time view, controls whether it is visible (TRUE) or not visible (FALSE)
    private boolean textBlinkVisible = false;
    // The action bar refresh menu item which shows progress during playlist expansion
    private MenuItem refreshMenuItem;
    // TRUE if the action bar refresh item should start its progress indicator when it is ready
    private boolean startProgressWhenReady;
    // TRUE if the refresh item is shown in the options menu
    private boolean refreshNeeded;
    // The status text to be restored after a rotation or resume
    private String statusText;
    // The rotation of the display at creation
    private int displayRotation = -1;
    // Track to play automatically, taken from the launching intent
    private int autoPlayTrack = -1;
    // Cleared when the cache service disconnects
    private AudioCacheApi pendingConnection;
    // The service connection for the now playing/audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // From here on audioService is usable, and updatePlaybackUi switches from the idle
            // display to the service's real state.
            serviceBound = true; // we are now connected
            // Ensure that controller state matches service state
            updatePlaybackUi();
            if (audioService != null) {
                // Paused on this playlist at the moment of binding, for example after returning to
                // the screen, so the blinking time shows the pause straight away.
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                    // We're paused, so blink the current time
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                // Playlist syncing runs only once the activity has its own playlist; if it is
                // still loading, PlaylistManagerReceiver does the same handover later.
                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if ((p != null) && (p.size() != 0)) {
                        // When the service already plays this playlist, the activity adopts the
                        // service's instance so both share the current index and player state. A
                        // different non-empty playlist in the service is left untouched.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            // Reset the service's start offset
                            audioService.startOffset = 0;
                            audioService.setShouldResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(p);
                        }
                    } else {
                        // The service has no playlist or an empty one, so it receives the
                        // activity's playlist with a fresh start offset and no resume.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                    }
                    // Start any requested auto-play
                    if (autoPlayTrack >= 0) {
                        // An explicit track from the launching intent wins over a plain pending
                        // auto-play. Both are cleared so a later reconnect does not start playback
                        // again; for example, AutoPlayTrack=3 plays index 3 once.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else {
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }
            }
            // The icons are refreshed on every connection, using the modes from preferences, or
            // from the playlist or service when no preferences exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * This receiver and the two below are null while unregistered. onStart creates and registers
     * each one, and onStop unregisters it and sets it back to null, so a non-null field means
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    // For blinking the current time
    private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if the flag was true, then flips the flag. Starting from
            // false, the ticks go invisible, visible, invisible, and so on.
            if (currentTimeView != null) {
                if (textBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    // Runnable used to update the currently-playing track's progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends here when the service is gone or onStop has cleared seekBar; nothing
            // is rescheduled.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
            // A position of -1 means the service has none; the text then reads 0:00.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // The updater reposts itself every 1000 ms only while the service is playing. After a
            // pause the chain stops, and updatePlaybackUi starts it again when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the key "material" to the shared parent checker.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for every audio screen.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596655_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false; applyThemeColors and onToolbarSwatchReady color the controls here
        // instead.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty, and super is not called, so nothing extra runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first; the steps below look up views with findViewById and expect
		// the layout set through setContentView.
		super.onCreate(savedInstanceState);
        // Get the local broadcast manager now so we can unregister receivers as soon as we can.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set toolbar title
        setToolbarTitle(R.string.Audio596655_activity_title);
        // Inflate the music controls now
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // one from the stub.
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in music_controls itself on the inflated root;
            // onToolbarSwatchReady later looks the controls up by R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            // When inflation yields nothing, the stub is hidden so it takes no space.
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        // And save references to key views
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each control is wired only if the layout has it, so a layout without some buttons still
        // works; every click goes to onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

		// The prev, next, shuffle and repeat views all use this activity as their listener and are
		// told apart by id in onClick.
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) indicator.setOnClickListener(this);

		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) indicator.setOnClickListener(this);

        // There is no null check here, so a layout without R.id.recycler throws a
        // NullPointerException on the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // If the theme color is not specified, get it for this activity
        if (appLabelId == -1) {
            // The label id is looked up only while it still holds its unset value of -1.
            appLabelId = AppLabel.getLabelId(this);
        }
        // Becomes true when a restored track info fetch was in progress; it is used below to ask
        // for a fresh playlist.
        boolean gettingMetadata = false;
        if (savedInstanceState != null) {
            // See if we were getting the metadata of a track
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so a stream that already returned no metadata is not queried again after a
            // rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up. Managed dialogs are shown again
            // after recreation, and onPrepareDialog for id 3 restarts the fetch with this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title view right away, before the service is
            // bound.
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // See if there is a specific track to autoplay
        autoPlayTrack = -1;
        pendingAutoPlay = false;
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch; a recreated activity has a saved state and
        // skips it.
        if ((intent != null) && (savedInstanceState == null)) {
            // -1 means no track was requested. The extra replaces it only when present. A
            // recreated screen does not start it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // If the manager is already busy loading or expanding, this start must not request another
        // load; its broadcast will deliver the playlist.
        if (!Audio596655_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the resource playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596655_track_types, R.array.Audio596655_track_files);
            // If there is an expandable playlist, load it through the playlist manager. Otherwise, use it as is.
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for an expandable playlist.
                refreshNeeded = true;
                // Accept a saved playlist up to a day old unless track info is being shown
                long waitForMillisecs = (showingTrackInfo || gettingMetadata) ? 0L : 86400000L;
                loadPlaylist(waitForMillisecs);
            } else {
                // Build it ourselves
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // addTracks reads the four resource arrays in parallel, entry by entry, and build
                // produces the playlist the list shows.
                expander.path = "Audio596655/playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio596655_track_files,
                        R.array.Audio596655_track_titles, R.array.Audio596655_track_descriptions,
                        R.array.Audio596655_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // The modes come from the mode preferences, as getShuffleMode and getRepeatMode
                // describe.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // Stores this activity's class name in the playlist.
                tracks.activityClassName = this.getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // The playlist manager handles the saved playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation, playlistExpandable and refreshNeeded
                // were already restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596655_track_types, R.array.Audio596655_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the busy indicator now; PLAYLIST_EXPANDED or an
            // expansion error hides it.
            if (Audio596655_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Set the stream for the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show ads, if any
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
	public void onDestroy() {
        // Cancel any pending track info task
        if (trackInfoTask != null) {
            // Cancelling stops a metadata task from delivering a result to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service was already unbound in onStop; dropping the reference keeps the destroyed
        // activity from holding it.
        audioService = null;
        super.onDestroy();
	}

    /**
     * With color -1 the active color comes from the toolbar theme, otherwise it is the given
     * color. The inactive color is derived from it when the theme attribute exists. If the
     * attribute is missing (resId 0), both colors stay as they were, with inactive equal to
     * active.
     */
    private void applyThemeColors(int color) {
        // Get a color to use for active icons and text (e.g. play button icons and time and title text)
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // Without a toolbar theme, activeColor keeps its previous value, which is the
                // field's initial value on the first call.
                activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else
            activeColor = color;
        inactiveColor = activeColor;
        // Now get an inactive color derived from the active color and the toolbar theme
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeColor);
        }
        // For the play and pause buttons, we need to set the active color as a color filter
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Play, pause, prev and next icons and the time and title texts use the active color.
        // Shuffle and repeat start with the inactive color until updateShuffleIcon or
        // updateRepeatIcon tints them by mode.
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // Set the background of the music controls to the toolbar color
        if (primaryColor != -1) {
            // A primaryColor of -1 means no toolbar color; the controls then keep their current
            // background.
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        // The swatch color becomes the active color, and -1 again falls back to the theme.
        applyThemeColors(swatchColor);
    }

    private static final String getEventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so a change made in preferences applies on
        // return.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the service now
        if (!serviceBound) {
            // bindRequested stops a second bind between the request and the connection callback.
            // onStop clears both flags so the next start binds again.
            if (!bindRequested) {
                bindRequested = true;
                Intent bindIntent = new Intent("com.lorreVio.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service when none is running; audioConnection
                // receives it.
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Register receivers now so we don't miss an expansion
        if (audioServiceReceiver == null) {
            // One filter covers the five playback broadcasts that AudioServiceReceiver tells apart
            // by action.
            IntentFilter cpsFilter = new IntentFilter("com.lorreVio.broadcast.STATE_CHANGED");
            cpsFilter.addAction("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            cpsFilter.addAction("com.lorreVio.broadcast.POSITION_CHANGED");
            cpsFilter.addAction("com.lorreVio.broadcast.TRACK_CHANGED");
            cpsFilter.addAction("com.lorreVio.broadcast.ERROR");
            cpsFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, cpsFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lorreVio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorreVio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            // Registered here, before any load or expansion this start triggers, so its completion
            // broadcast is not missed.
            IntentFilter playlistFilter = new IntentFilter("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorreVio.Audio596655.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Runs before the connection exists, so the idle state shows first; onServiceConnected
        // refreshes again with real data.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, check whether it needs expanding or reloading
        if (playlistExpandable) {
            // Runs only on a return from the stopped state. EXPANDED starts a fresh expansion,
            // SAVED reloads a saved playlist up to a day old, and any other status does nothing.
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio596655_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause, so they survive even if
        // the process ends while stopped.
        saveListState();
        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change; it
        // is cleared on the next pause.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an expandable playlist is saved, and not while the manager is itself saving or
        // expanding.
        if (playlistExpandable && !Audio596655_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (playlistCacheTask != null) {
            // A running cache check would otherwise touch the list after the screen has stopped.
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A requested bind is undone too, connected or not. bindRequested is reset together
        // with serviceBound so onStart binds again.
        if (serviceBound || bindRequested) {
            // A bind that is requested but not yet connected is also undone, and both flags are
            // reset so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            // Broadcasts sent while stopped are not received; onStart and onRestart bring the UI
            // back in line.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the SetRingtoneService receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the PlaylistManager receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progress updater on its next tick, and both views are
        // looked up again after the restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, not finished.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Each key must match the one onCreate reads; a missing pending item reads back as null
        // there.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // All saved values are read in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(state);
    }

    // Hand a fresh playlist to the playlist manager and start a service to expand and save it.
    private void expandPlaylist() {
        // Builds an empty playlist that carries only its path, modes and class name, and hands it
        // to the manager through its static slot. The manager fills it from the resource ids
        // below, saves it to the JSON file, and sends PLAYLIST_EXPANDED, which
        // PlaylistManagerReceiver handles.
        Intent expandIntent = new Intent("com.lorreVio.Audio596655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio596655.this);
        expander.path = "Audio596655/playlist_0";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio596655_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596655_track_files);
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596655_track_titles);
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596655_track_descriptions);
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596655_track_types);
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596655_playlist.json");
        expandIntent.putExtra("com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the busy indicator, or defers it until the menu exists.
        showRefreshItem();
    }

    // Update the playlist view and start any pending auto-play.
	private void updatePlaylistView() {
        // Called before the list view exists, for example from a broadcast, this does nothing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context, context-menu and click
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596655));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved scroll position is applied on every playlist update, not only the first.
        restoreListScroll();
        // Start playing the requested track if the service is stopped, or paused on another playlist
        if ((playlist != null) && (audioService != null)) {
            // Auto-play needs both a playlist and a service. Until then the request stays pending
            // for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped or paused on a different
                // playlist. For example, paused on this same playlist leaves the user's track
                // alone, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Once both exist the request is settled either way, so it cannot fire again later.
            pendingAutoPlay = false;
        }

	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;

        playTrack(position);

        // Build the analytics event details
        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The current index moves even when the track lookup below fails and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is fetched through the adapter, so a row index outside its items gives null
        // and an early return.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track == null)
            return;
        if (audioService != null) {
            // The service receives the whole playlist, then the index in the intent, and starts
            // the track from the beginning.
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setShouldResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorreVio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the title view makes setTitleText look it up again on its next call.
            trackTitleView = null;
            // Reached when the reference exists but the connection dropped; the play intent
            // doubles as the bind intent.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Return the preferences file
    private SharedPreferences getModePreferences() {
        // Shuffle and repeat modes are stored in this named file; list position uses
        // getPreferences, which is kept per activity class.
        return getSharedPreferences("com.lorreVio.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeString) {
        // The mode is pushed to the service, the playlist, the icon and the preferences, in that
        // order. commit writes synchronously, so the next getRepeatMode reads the new value.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        // A null or empty message changes the mode silently, as the options menu does.
        if ((modeString != null) && (modeString.length() > 0))
            showToast(modeString);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeString) {
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles each time; choosing SEQUENTIAL only sets the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when isIdentical does not match it to
                // the activity's, so a playlist already shuffled above is not shuffled a second
                // time.
                if (playlist != null) {
                    // Shuffle the service's playlist unless it is identical to ours
                    if (!p.isIdentical(playlist))
                        p.shuffle();
                } else
                    p.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadSavedShuffleMode reads
                // back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((modeString != null) && (modeString.length() > 0))
            showToast(modeString);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when there are no preferences; otherwise it gives
        // the stored mode or OFF. The playlist, service and OFF fallbacks below apply only in that
        // null case.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // The default is the name of OFF, so a missing key gives OFF. A stored string that is not
        // a RepeatMode name makes valueOf throw IllegalArgumentException.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        // A missing key gives SEQUENTIAL; an unknown stored name throws IllegalArgumentException.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0, the top of the list, when nothing was saved.
            int anchor = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(anchor);
            }
        }
    }

    // Called when app needs to save list state
    // Figure out the list index to anchor the list.
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int anchor = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (anchor == RecyclerView.NO_POSITION) anchor = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", anchor);
                    if (playlist != null) {
                        // The player state name and current index are saved next to the scroll
                        // anchor in the same commit.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown on the toolbar with the share icon.
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // While the refresh item exists it is remembered so the busy indicator can be shown or
        // hidden. An indicator requested before the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            // With no refresh item, refreshMenuItem stays null, and showRefreshItem and
            // hideRefreshItem only change startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the sub-item for the current mode. Any shuffle
        // mode other than SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem mi = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) mi.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem mi = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // ONE_TRACK and ALL_TRACKS map to their own items; any other mode checks the off
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                mi = subMenu.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true value ends handling here, because the final return short-circuits. Shuffle and
		// repeat cases that set false also let the base class see the item.
		boolean handled = true;

		switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expansion, so updatePlaylistView can restore
                // it once the new playlist arrives.
                saveListState();
                expandPlaylist();
                // Build the analytics event details
                getEventKey();
                getActivityTitleForAnalytics();
				break;
            }
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
                // Without a bound service, stop does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
				break;
			case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise the item
                // passes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    handled = false;
                break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;
                break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;
                break;
            case R.id.share: {
                String title = "";
                // The share text is built in order: the service's now-playing text, then the
                // shareable uri of its current item, then describeTrack of the playlist's current
                // item, and finally "listening to" plus the app label. For example, text "Song A"
                // with a shareable uri gives the listening_to text for "Song A", a space, then the
                // uri.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Empty text, or text equal to the "no track" string, is skipped so the share
                    // does not say the user is listening to nothing.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }
                // Now let's send it to a share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Plain text only, sent through ACTION_SEND without a chooser.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
			default:
				return super.onOptionsItemSelected(item);
		}

		// With handled false the base class decides the return value.
		return handled || super.onOptionsItemSelected(item);
	}

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this same playlist, whatever its play state; false without a
        // service or a playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code and its item id as the row position;
        // onContextItemSelected decodes both.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                // Use the track title as the menu title
                menu.setHeaderTitle(track.title);
                // Track info (group 6) is offered only when the row has a track.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with a phone radio, as isPhoneAvailable reports.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes straight to
        // the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow. Without WRITE_SETTINGS the system settings screen is
            // asked for first, then the storage permission, then the sound is set. The group
            // number also serves as the permission request code.
            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:
                // Share
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // describeTrack already wraps the text in the "listening to" string;
                            // the app label is used only when that result is empty.
                            String title = describeTrack(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(position);
                    if (episode != null) {
                        // The item is stored first because onPrepareDialog for dialog 3 reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = episode;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only tracks that can be cached and are not live streams are downloaded
                        // before playing.
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            // A new request code per PendingIntent keeps the system from reusing
                            // an earlier one with the same code and an equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = track.title;
                            // This play intent runs only when the download finishes. It carries
                            // the index, player type, playlist id and manager prefix, and a
                            // PendingIntent that can reload the saved playlist.
                            Intent playIntent = new Intent("com.lorreVio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorreVio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.lorreVio.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.lorreVio.extra.PLAYLIST_MANAGER_PREFIX", Audio596655_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.lorreVio.extra.TITLE", title);
                            }
                            // Intent that reloads the saved playlist
                            Intent startAudioIntent = Audio596655_PlaylistManager.createLoadIntent(this, "Audio596655_playlist.json");
                            playIntent.putExtra("com.lorreVio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), startAudioIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                String episodeUri = track.uri;
                                // A bound cache service starts the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // achieves the same result.
                                if (cacheService != null) {
                                    // Start download, play on complete
                                    cacheService.startDownload(episodeUri, false, true, pendingIntent);
                                } else {
                                    // Start download, play on complete
                                    Intent intent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorreVio.extra.FROM_URI", episodeUri);
                                    intent.putExtra("com.lorreVio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorreVio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                // Build the analytics event details
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            // Download only, with no play afterwards; a DOWNLOAD intent with
                            // AUTOPLAY false is the fallback without a bound cache service.
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                // Start download
                                Intent intent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorreVio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lorreVio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
                // Stream only
                playTrack(position);
                // Build the analytics event details
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Download only
                playTrack(position);
                // Build the analytics event details
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                boolean pause;
                if (audioService != null) {
                    // The service is paused only when the row is the current track of the playlist
                    // it holds; any other row does nothing.
                    if (this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        pause = true;
                    } else {
                        pause = false;
                    }
                    if (pause) {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                boolean result;
                if (audioService != null) {
                    // The service is stopped under the same condition as the pause: the row must
                    // be the current track of the service's playlist.
                    if (this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (result) {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset the playback position
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    // For example, with the service on this playlist at index 2, row 2 seeks to 0
                    // and also resets the stored cache position. Row 5 resets only the stored
                    // position, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getTrackUri(position), 0);
                        positionReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackUri(position), 0);
                            positionReset = true;
                        }
                    }

                    // The list is redrawn so rows that show a saved position update.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Clear cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("com.lorreVio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorreVio.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its preconditions skipped the
        // action.
        return true;
    }

    // Request a set sound operation, requesting the storage permission if needed.
    private void requestSoundPermission(final int actionType, final int position) {
        // Store context menu data
        pendingRequestCode = actionType;
        // The action and row are kept in fields because the dialog, the permission callback and
        // onActivityResult finish the request later.
        pendingTrackIndex = position;
        // Now try to get permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after an earlier denial; its OK button asks again
            // with the same action code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Let's show a little rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        // Handle the dialog buttons
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission again
                                        ActivityCompat.requestPermissions(Audio596655.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, or any other button, drops the pending request
                                        // so a later permission result does nothing stale.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Handle cancelled dialog
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // Permission was already granted, request sound change now
            switch (actionType) {
                // Permission is already held, so the sound is set at once and the pending fields
                // are cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the button id; back or an
        // outside tap goes to the cancel listener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the action type 1, 2 or 3 from requestSoundPermission, and the row
        // comes from pendingTrackIndex. A denial or an empty result array sets nothing.
        switch (requestCode) {
            case 1:
                // file save (ringtone)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // file save (notification sound)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // file save (alarm sound)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request WRITE_SETTINGS (the storage permission is requested next if this one is granted)
    private void requestWriteSettings(final int actionType, final int position) {
        // Stored so onActivityResult, with request code 50, can continue to the storage permission
        // step.
        pendingRequestCode = actionType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                // Handle the dialog buttons
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // change system settings; the result returns with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorreVio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                // Handle cancelled dialog
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 there is no runtime check for this permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    // Show the info of the selected track on the UI thread
    void fetchTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Ensure that everything is reset that could keep the result from being used
		trackInfoTask = null;
        // Clearing the task and item first means a cancel on the progress dialog no longer affects
        // this finished fetch.
        pendingTrackItem = null;
        // Use the track info if there is some, otherwise just the track title.
        if (handler != null) {
            // Metadata tasks may call in from a background thread. handler was created with the
            // activity on the main thread, so the dialog work runs there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // Dismiss progress dialog
                    // TrackInfo.empty() is compared by reference, so only that shared instance
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, two line
                        // separators, then the song title; otherwise just the track title.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Shoutcast-specific details
                        trackInfoShoutcast = getString(
                                (trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // Without stream info the stream section is emptied, so onPrepareDialog
                        // hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared because stream info has none, and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once, then refilled by onPrepareDialog on each show.
                    showDialog(2); // Show updated info
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    // True if the track info of the given stream may be fetched, i.e. it is not the last bad stream.
    private boolean hasNewTrackInfo(String trackUri) {
        // False for a null uri or for the stream that last returned no metadata. For example, if
        // lastBadHtml equals the uri, the fetch is skipped and the dialog uses empty info.
        if ((trackUri != null) && !trackUri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // =========================================
    // Dialog handling
    // =========================================
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { // Track details
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a later rotation does not
                                // show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Progress dialog for getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate spinner shown while metadata loads; onPrepareDialog starts the
                // actual fetch.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. With no task, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of a managed dialog, so the fields set by fetchTrackInfo or the track
        // info listener are applied each time.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // First the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to a "no title" string instead of
                        // leaving the line blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    // Now the artist, if there is one
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a line and a text view, and all three
                    // are hidden together when its value is empty or null.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Now the album, if there is one
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Now the year, if there is one
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Now the Shoutcast information, if there is any
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section is filled only for live streams with info; other paths
                    // set it to "".
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Now the description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Now scroll to last Y position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the scroll
                                // view knows its content height. It restores trackInfoScrollY,
                                // which is 0 for fresh info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // This dialog is shown while the track info is fetched and allows cancelling it
            final AudioItem item = pendingTrackItem;
            // Without a pending item, for example after a cancel, the dialog is removed by a
            // posted call instead of during preparation.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried only when hasNewTrackInfo allows it; otherwise the
                    // dialog uses empty info at once.
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackInfo trackInfo) {
                                // A null result records this uri so later requests for it skip the
                                // query.
                                if (trackInfo == null) {
                                    // Do not query this stream again
                                    lastBadHtml = item.uri;
                                }
                                fetchTrackInfo(item, trackInfo);
                            }
                        });
                        // Kept so a cancel on the progress dialog can stop the task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else
                        fetchTrackInfo(item, TrackInfo.empty());
                } else {
                    pendingTrackItem = item;
                    // Files and assets report title, artist, album and year. An empty title falls
                    // back to the playlist title, and the stream section stays empty.
                    CacheTask.TrackInfoListener trackInfoListener = new CacheTask.TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist, final String album,
                                final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3); // Dismiss progress dialog
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Check for local (asset) or remote file
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = assetMetadataTask;
                        // Assets may be in the playlist's sub-folder
                        try {
                            String assetFilepath = item.uri;
                            String assetFolder = playlist.assetFolder;
                            // For example, asset folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; an empty or null folder leaves the uri as is.
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetFilepath = assetFolder + "/" + assetFilepath;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch below then shows the info without metadata.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilepath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Falls back to the track title and description through
                                        // fetchTrackInfo with empty info.
                                        removeDialog(3);
                                        fetchTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the WRITE_SETTINGS request
        if (requestCode == 50) {
            // Returning from the settings screen with the permission granted continues to the
            // storage step, with the action and row kept from requestWriteSettings.
            if (canWriteSettings()) {
                // Permission granted, now start the sound request
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Check if the device is a phone
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A null manager counts as a phone. Only PHONE_TYPE_NONE, as on devices without a phone
        // radio, reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Set an item as Ringtone, Notification Sound or Alarm sound
    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for ringtones a phone radio. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    else {
                        if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // The service receives the item, the playlist's asset folder and the
                            // sound type; its result arrives as a local broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.lorreVio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String typeLabel;
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage in the mounted state; any other state blocks it.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Build the "listening to" text for a track: its title with artist, album and year, or its uri if it has no title.
    private String describeTrack(AudioItem track) {
        String attachedString = "";
        if (track != null) {
            String title = track.title;
            // For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)".
            // Parts that are missing are left out along with their commas.
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri is appended after a space; the full text is then wrapped in the
                // "listening to" string.
                if (track.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }
                attachedString = title;
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                // With no title the uri alone is used. With neither, the wrapper holds an empty
                // string.
                attachedString = track.uri;
            }
        }
        return getString(R.string.listening_to, attachedString);
    }

    // Handles click events from the music controls.
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands over this playlist and starts at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("com.lorreVio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0)
                        .putExtra("com.lorreVio.extra.PLAYER_TYPE", 0));
                // Build the analytics event details
                getEventKey();
                getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // only the playlist's current index moves and the list is redrawn, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

    // Show the action bar refresh item busy indicator, or remember to show it when the item is ready
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // Replaces the refresh item with a spinner. Without the item yet, the request is
            // remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    // Hide the action bar refresh item busy indicator
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // A null action view puts the normal refresh icon back; the deferred request is
            // dropped as well.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle display: no service, or the service plays another playlist. The list is still
            // redrawn, since row highlights depend on the service's track.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                // Not playing anything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // The current track in the service may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (!audioService.isTrackLoaded()) {
                seekBar.setProgress(0);
            } else {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title is shown yet, so an error
                // or earlier message set by a broadcast is not replaced.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // Position and duration of -1 both display as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormat.format(total));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop when playback is running.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time text follows the thumb either way.
                    if (fromuser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });
            // Show play or pause button
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    // Starts a background service which will load the last saved version of the playlist.
    // The "refresh" parameter is the maximum age of the saved playlist in milliseconds.
    private void loadPlaylist(long refresh) {
        // The manager answers with PLAYLIST_LOADED when a saved playlist no older than refresh
        // exists, otherwise with PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent loadIntent = new Intent("com.lorreVio.Audio596655.PlaylistManager.action.LOAD", null, this, Audio596655_PlaylistManager.class);
        loadIntent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596655_playlist.json");
        loadIntent.putExtra("com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", refresh);
        startService(loadIntent);
    }

    // Starts a background service which will save the current playlist.
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorreVio.Audio596655.PlaylistManager.action.SAVE", null, this, Audio596655_PlaylistManager.class);
        saveIntent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596655_playlist.json");
        // The playlist goes through the manager's static slot, since the intent carries only the
        // file name.
        Audio596655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean playing) {
        boolean playlistIsPlaying = false;
        // Pause shows only when the service is playing this playlist. For example, while it plays
        // another playlist the play button stays visible.
        if (playing && isCurrentPlaylistPlaying())
            playlistIsPlaying = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Set the shuffle icon
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only tints the current drawable with the active color; the other modes reset
            // the drawable and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS uses the plain repeat
                // drawable tinted active.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Toast a string
    private void showToast(String string) {
        if ((string != null) && (string.length() > 0)) {
            // One toast is reused, so rapid taps replace its text instead of queueing many toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeStamp) {
        // The view is looked up once and cached in the field.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeStamp);
    }

    private void setCurrentTime(String timeStamp) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeStamp);
    }

    private void setTitleText(String title) {
        // statusText is kept even when the view is missing; it is saved across recreation and
        // checked by updatePlaybackUi and the receivers.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Stop blinking the current time and leave it visible
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            // Leaves the time visible after stopping, whichever phase the blink was in.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hand the new playlist to the audio service, keeping the current track if the service plays the same playlist
    private void setCurrentPlaylistImpl(Playlist newPlaylist) {
        // When the service already holds a playlist, the new one is given to it only if the
        // service's playlist is sameAs the field playlist or isSamePlaylist with the new one. In
        // the second case the service's current track carries over. Callers set the field to
        // newPlaylist first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one playing.
                    // Otherwise the playing item is searched in the new playlist, first as an
                    // item, then by uri. For example, a track moved from index 4 to index 6 is
                    // found at 6.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    //==========================================================

    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean> { // output - whether any cache state changed
        /**
         * Must be set before execute; each step reads the activity's playlist and services through
         * it on the background thread.
         */
        Audio596655 owner;

        @Override
        protected Boolean doInBackground(final Object... params) {
            boolean result = false;
            // Validate state to make sure it's OK to proceed asynchronously
            if ((owner.playlist == null) || (owner.cacheService == null)) {
                // With no playlist or no bound cache service there is nothing to check, and no
                // redraw is asked for.
                return false;
            }
            final boolean cacheEnabled = NetworkChecker.isCachingAllowed();
            final boolean downloadEnabled = NetworkChecker.isDownloadingAllowed();

            if ((owner.audioService != null)) {
                // Play-state syncing applies only when the service holds this playlist; otherwise
                // an empty item is the comparison target.
                boolean currentCached = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                AudioItem currentTrack = currentCached ? owner.audioService.getCurrentItem() : AudioItem.empty();
                // Check each item in the playlist
                int trackCount = owner.playlist.size();
                // Stops early when cancelled, which onStop does.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                    AudioItem track = owner.playlist.getItem(i);
                    if (track != null) {
                        String episodeURI = track.uri;
                        boolean currentTrackItem = track.isSameTrack(currentTrack);
                        if (owner.cacheService.isDownloaded(episodeURI)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(episodeURI);
                            // A cached file that is gone, or caching that is no longer allowed,
                            // unpins the entry.
                            if (cacheItem.cached) {
                                // Is the cached file still there?
                                if (!cacheEnabled || (owner.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                        || !new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    owner.cacheService.setPinned(episodeURI, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {    // File is now cached
                                // A finished download becomes pinned when its file exists;
                                // otherwise its state falls back to NONE.
                                boolean localFileFound = cacheEnabled && (owner.cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (localFileFound) {
                                    owner.cacheService.setPinned(episodeURI, true);
                                } else {
                                    owner.cacheService.setState(episodeURI, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when downloading is allowed and the
                            // track can be cached.
                            if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                // Start queued downloads
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    owner.cacheService.download(track.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!currentCached || !currentTrackItem)) {
                                // The track is no longer played
                                owner.cacheService.setState(episodeURI, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // If the track is the one being played, set its cache state to match the play state
                        if (currentCached && currentTrackItem) {
                            // The track the service is on mirrors the play state: STREAMING or
                            // PLAYING while it plays, and PAUSED while paused.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setState(episodeURI, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setState(episodeURI, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setState(episodeURI, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // There is no audio service. Only check the cached files.
                int trackCount = owner.playlist.size();
                for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                    AudioItem track = owner.playlist.getItem(i);
                    if (track != null) {
                        String episodeURI = track.uri;
                        if (owner.cacheService.isDownloaded(episodeURI)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(episodeURI);
                            if (cacheItem.cached) {
                                // Is the cached file still there?
                                boolean localFileFound = cacheEnabled && (owner.cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!localFileFound) {
                                    owner.cacheService.setPinned(episodeURI, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {    // File is now cached
                                boolean localFileFound = cacheEnabled && (owner.cacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0) && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (localFileFound) {
                                    owner.cacheService.setPinned(episodeURI, true);
                                } else {
                                    owner.cacheService.setState(episodeURI, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Refresh the list if any cache state changed
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received and ignored, so no toast or UI change follows a set-sound
            // request.
            if ("com.lorreVio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound was set
            } else if ("com.lorreVio.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service shares the old playlist is decided before the field is replaced,
            // since the check compares against it.
            if ("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or plays our current one
                boolean sharedWithService;
                if (audioService != null) {
                    sharedWithService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                } else
                    sharedWithService = false;
                // Keep the current modes for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Current modes are captured before the swap and applied to the loaded playlist,
                // so a saved file does not override the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio596655_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistImpl(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through savePlaylist once the current
                    // modes are applied.
                    savePlaylist();
                    // The service is updated directly only if it had no playlist or the same one,
                    // beyond what setCurrentPlaylistImpl did.
                    if (sharedWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        // Paused on this playlist when the load finished, so the time starts
                        // blinking.
                        if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                            // We're paused, so blink the current time
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand and save a new one
                expandPlaylist();
            } else if ("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or plays our current one
                boolean sharedWithService;
                if (audioService != null) {
                    sharedWithService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                } else
                    sharedWithService = false;
                // Keep the current modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a load, but without a save, since the expand intent already
                // asked the manager to save.
                Playlist newPlaylist = Audio596655_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistImpl(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sharedWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The busy indicator is hidden after every expansion broadcast, even if no
                // playlist came back.
                hideRefreshItem();
            } else if ("com.lorreVio.Audio596655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.lorreVio.Audio596655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.lorreVio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must be a PlaylistStatus name, or valueOf throws
                    // IllegalArgumentException. Only an expansion error changes the UI, by hiding
                    // the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so this screen never shows
            // that playlist's progress.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.lorreVio.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes valueOf throw a NullPointerException.
                AudioService.State state = AudioService.State.valueOf(intent.getStringExtra("com.lorreVio.extra.STATE"));
                intent.getIntExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // While preparing, the pause button shows and the time resets to 0:00
                        // before any position arrives.
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the progress loop and refreshes the title and
                        // duration.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless it already shows the "no
                        // track" text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }
                // The current track in the service may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list because the row highlights follow the
                // service's track and state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                if ("com.lorreVio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra is read as position 0.
                        int position = intent.getIntExtra("com.lorreVio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
            } else
                if ("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Show "no track" for empty text, and clear the title when the service is stopped
                    String text = intent.getStringExtra("com.lorreVio.extra.NOW_PLAYING_TEXT");
                    // Empty text shows "no track". With the service stopped, a title other than
                    // "no track" is cleared instead of showing the new text.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTitleText(text);
            } else
                if ("com.lorreVio.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
            } else
                if ("com.lorreVio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorreVio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

}
