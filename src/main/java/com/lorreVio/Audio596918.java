/*
 * Runs one playlist screen: a RecyclerView of tracks, plus a bar of transport controls tied to
 * AudioService, which does the playing. The playlist is built at once from four resource arrays,
 * or, when those arrays call for expansion, it is loaded or expanded by
 * Audio596918_PlaylistManager, whose result comes back as a local broadcast to
 * PlaylistManagerReceiver and is then handed to the service. AudioServiceReceiver turns state,
 * position and now-playing broadcasts into seek bar, button and title updates. Shuffle and repeat
 * choices are kept in shared preferences and pushed to both the local and the service playlist. A
 * long press offers track info through managed dialogs 3 and 2, sharing, cache actions and setting
 * a ringtone, notification or alarm sound after the write-settings and storage permission steps.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so each visible period starts from a fresh bind.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so updatePlaylistView passes this for all three roles
 * when it creates the adapter.
 */
public class Audio596918 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker instance is shared by every instance of this activity, because the field is
     * static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the string array resource activity_000_classes rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio596918_activity_title); }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // audio_main must hold the recycler view and the music_controls stub that onCreate looks
        // up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshMenuItem;

    /**
     * The activity's own copy of the playlist. onServiceConnected can replace it with the
     * service's instance, and PlaylistManagerReceiver can replace it with the manager's result, so
     * other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop; the task checks isCancelled between items so it can stop
     * early.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheObserver;

    /**
     * pendingType is 1, 2 or 3 for ringtone, notification or alarm, and -1 when nothing waits. The
     * same value doubles as the runtime permission request code, so onRequestPermissionsResult can
     * map the answer back to the sound type.
     */
    private int pendingType = -1;
    /**
     * Index of the track waiting for a sound assignment, or -1. It is cleared together with
     * pendingType on every outcome of the permission flow.
     */
    private int pendingTrack = -1;

    /**
     * True when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is created. The flag is kept across
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is only true for playlists
     * that need expansion.
     */
    private boolean needRefreshAction;

    /**
     * Asks the bind or playlist-arrival path to start track 0. onCreate sets it to false, and it
     * is cleared wherever it is consumed.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * onServiceConnected or updatePlaylistView, whichever finds both playlist and service first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity, so it posts to the thread that built the activity. The lookup
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * seekBar and trackTitleView are nulled in onStop. The setters look each view up again lazily
     * when its field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * All five flags start true and are not changed in this class. They gate context menu entries,
     * context actions and the share item.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareContextAction = true;
    private boolean showShareAction = true;
    /**
     * Flips on every blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Every use below checks audioService for null, so a binder whose serviceReference yields
            // nothing is tolerated; playerBound is still set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set even when the reference comes back null. Each later use checks
            // audioService separately.
            playerBound = true;
            // Runs before the playlist is reconciled, so the seek bar reflects whatever the
            // service is doing right now.
            updateSeekBar();
            // If the service is paused on this same playlist, blinking resumes so the paused state
            // is visible after a rebind.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as no playlist, so the else branch hands ours
                // over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this playlist, the activity adopts the
                    // service's instance, so the current index and player state match actual
                    // playback. The adapter is switched to that instance as well.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over or adoption resets startOffset and clears the resume
                        // flag, the same pair of steps used elsewhere before playback.
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets our playlist only when it had none or an empty one. If it
                    // holds a different non-empty playlist, neither side changes here.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                }
                // An explicit autoPlayTrack wins over playFirstOnConnect. Both are cleared after
                // one use, so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Mode indicators are refreshed after the bind, because getPlayMode and getRepeatMode
            // may now fall back to the service's values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only playerBound changes here; the audioService reference stays in place.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before loadAndMerge, so merged entries go into
            // audio_cache.dat, while entries are read from Audio596918_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio596918_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheObserver is dropped together with the cache binding.
            cacheObserver = null;
        }
    };

    // toggles the current time text while playback is paused
    private ProgressBlinker blinkTimer = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView can be null before the controls are looked up, and then the tick
            // does nothing.
            if (currentTimeView != null) {
                // Each tick shows the text if blinkVisible is true and hides it otherwise, then
                // flips the flag. The text therefore alternates visible, hidden, visible on
                // successive ticks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek slider position every second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable may fire after onStop, so it re-checks both the service and the seek
            // bar (nulled in onStop) before touching them.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The text falls back to 0:00,
                    // and the same -1 is passed to setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts itself only while the service reports playing. After a pause or
                    // stop the chain ends on its own, and updateSeekBar or a Playing broadcast
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stored once; all receiver registration in onStart and removal in onStop use this
        // instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596918_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            // An empty inflation result hides the stub instead of leaving it in the layout.
            if (stub.inflate() == null) {
                // nothing was inflated, so just hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so lookups happen only when they are null. Every
        // button is optional, and a layout without one simply gets no listener.
        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null )
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null )
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is resolved once and reused by the share fallbacks.
        if(appLabelId == -1)
            appLabelId = AppLabel.getLabelId(this);

        // dialogOpen is true when the track info dialog was showing or a lookup was in progress at
        // the time the state was saved. Either case suppresses the stale-reload request below.
        boolean dialogOpen;
        if(savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogOpen = trackInfoShowing;
            // The key string must match the one used in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null)
                dialogOpen = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // Restoring through setTrackTitle also puts the text back into statusText, so it
                // is saved again on the next rotation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            dialogOpen = false;
        }

        Intent intent = getIntent();
        // A recreated screen does not start the launch's track again.
        if(intent != null && savedInstanceState == null) {
            // -1 means no track was requested. Only a first creation reads the extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first-track auto start is switched off here, so only an explicit AutoPlayTrack extra
        // starts playback on launch.
        playFirstOnConnect = false;

        // The manager is idle, so this screen decides how to obtain the playlist itself.
        if(!Audio596918_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the type and file arrays are present without titles, so the full
            // list has to come from the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596918_track_types, R.array.Audio596918_track_files);
            if(playlistExpandable) {
                // if track files and types loaded, but titles not loaded, we assume that we need to expand the playlist
                needRefreshAction = true;

                // With no dialog up, the load asks for a saved playlist at most 86400000 ms (24 ×
                // 60 × 60 × 1000, one day) old. With a dialog open it passes 0 instead.
                boolean refresh = !trackInfoShowing && !dialogOpen;
                loadPlaylist(refresh ? 86400000L : 0L); // refresh only if dialog not open
            }
            else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // using the same id as expandPlaylist and the saved shuffle and repeat modes, so
                // no broadcast round trip is needed.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = "Audio596918/playlist_1";
                Playlist.PlaylistExpander loaded = exp.addTracks(this, R.array.Audio596918_track_files, R.array.Audio596918_track_titles, R.array.Audio596918_track_descriptions, R.array.Audio596918_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();

                playlist = loaded.build();
                // updatePlaylistView also applies autoPlayTrack once the service is bound.
                updatePlaylistView();
            }
        }
        else {
            // While the manager is busy, only a fresh creation recomputes the flags. A recreated
            // screen keeps the values restored from the bundle.
            if(savedInstanceState == null) {
                // if track files and types loaded, but titles not loaded, we assume that we need to expand the playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596918_track_types, R.array.Audio596918_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio596918_PlaylistManager.isExpanding(this)) {
                // still expanding playlist
                startRefreshProgress();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Only the rotation is recorded. A missing display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks updateControlColors to take the icon colour from the toolbar theme.
        updateControlColors(-1);
    }

    /**
     * The tint comes from color, unless color is -1, in which case it is resolved from the toolbar
     * theme. Because opaque white is -1 as an int, a white foreground also takes the theme path.
     * If the theme cannot be resolved, iconColor keeps its previous value.
     */
    private void updateControlColors(int color)
    {
        if(color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(resId != 0)
                iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, resId));
        }
        else {
            iconColor = color;
        }
        // accentColor starts as iconColor and becomes the theme's inactive variant when the theme
        // resolves. Shuffle and repeat use it to look switched off.
        accentColor = iconColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(resId != 0)
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), iconColor);

        // Play, pause, previous, next, the title and both time labels get the full icon colour.
        // Shuffle and repeat get the accent colour here, and updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if ( titleView != null ) titleView.setTextColor(iconColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if ( currentView != null ) currentView.setTextColor(iconColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null) nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if ( totalView != null ) totalView.setTextColor(iconColor);
    }

    private int toolbarColor;
    /**
     * Initial tints used until updateControlColors resolves theme colours.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * -1 means the label id has not been resolved yet. onCreate fills it in.
     */
    int appLabelId = -1;
    @Override
    protected void onToolbarSwatchReady(int backgroundColorWithAlpha, int foregroundColor) {
        // A pure white swatch is ignored and the previous background is kept. The foreground colour
        // is still used as the icon colour, with -1 meaning resolve it from the toolbar theme.
        if(backgroundColorWithAlpha != Color.WHITE) {
            // The swatch colour is kept in toolbarColor and painted behind the control bar, so the
            // bar matches the toolbar.
            toolbarColor = backgroundColorWithAlpha;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        updateControlColors(foregroundColor);
    }

    private static String eventKey() {
        // Yields "audio_event": the lowercased type name plus the suffix.
        return ("Audio".toLowerCase() + "_event");
    }

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // playerBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind twice. Both flags are cleared in onStop.
        if(!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.lorreVio.audio.action.START", null, this, AudioService.class);
            // The START action with player type 0 lets the bound service create itself ready to
            // play.
            intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null. onStop nulls the fields after
        // unregistering, so each onStart registers exactly one of each.
        if(audioServiceReceiver == null) {
            // Set up local broadcasts
            IntentFilter intentFilter = new IntentFilter("com.lorreVio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorreVio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorreVio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorreVio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null) {
            // Results of SetRingtoneService come back on these two actions after setSound starts
            // it.
            IntentFilter intentFilter = new IntentFilter("com.lorreVio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorreVio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if(playlistManagerReceiver == null) {
            // Set up local broadcasts
            IntentFilter intentFilter = new IntentFilter("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorreVio.Audio596918.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // This can run before the new bind completes, so onServiceConnected calls updateSeekBar
        // again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the screen comes back from the background.
        if(playlistExpandable) {
            AdLoader.reset();
            // The manager's status decides the step: EXPANDED starts a fresh expansion, SAVED
            // reloads a file older than the one-day limit, and any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Audio596918_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // reload if saved file is older than one day
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is written on each pause, so restoreListPosition can bring the list
        // back to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The delayed ad load reuses the same container as onCreate.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while isSavingOrExpanding reports the manager service busy.
        if(playlistExpandable) {
            // The save hands the current playlist to the manager through setCurrentPlaylist before
            // starting the SAVE action.
            if (!Audio596918_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            // cancel(true) also interrupts the background thread, and onPostExecute is skipped for
            // a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, so this
        // runs only when a bind is live or pending.
        if(playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again lazily on the next visible period.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and startProgressWhenReady, because the menu item may not survive the
        // stop.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        // The service reference is dropped so it is not kept past this activity's life.
        audioService = null;

        super.onDestroy();
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and reset in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string in several places
     * and is saved across recreation.
     */
    private String statusText;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A non-null gettingTrackInfo after restore tells onCreate that a lookup was in progress.
        // That counts as an open dialog there.
        if(gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // Every key written here is read back under the same name in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is saved, and onCreate falls back to 0.
        if(trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // asks the playlist manager service to expand the playlist from the track resources and save it afterwards
    private void expandPlaylist() {
        // The manager uses the template set through setCurrentPlaylist and the four resource
        // arrays, then saves to Audio596918_playlist.json. Completion arrives as PLAYLIST_EXPANDED
        // or ERROR in PlaylistManagerReceiver.
        Intent intent = new Intent("com.lorreVio.Audio596918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596918_PlaylistManager.class);
        // The template carries the id, modes and activity class name but no tracks. The manager
        // adds those from the resource arrays named in the extras.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.id = "Audio596918/playlist_1";
        exp.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        exp.shuffleMode = getPlayMode();
        exp.repeatMode = getRepeatMode();
        exp.activityClassName = getClass().getName();
        Audio596918_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596918_track_files);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596918_track_titles);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596918_track_descriptions);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596918_track_types);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596918_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap in the current playlist. Returns early if the list view is missing.
     */
    private void updatePlaylistView() {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null ) {
            PlaylistAdapter albumAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596918);
            recyclerView.setAdapter(albumAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restoring after the adapter is set means the scroll target exists.
        restoreListPosition();

        if(playlist != null && audioService != null) {
            // autoPlayTrack only starts when the service is stopped, or paused on a different
            // playlist. For example, with autoPlayTrack 3 and the service paused on another list,
            // track 3 plays; paused or playing on this list, nothing starts. The value is cleared
            // either way.
            if(autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped()
                        || (audioService.isPaused() && !matches)) // if paused on another playlist, play the requested track
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing more to do.
                if (!playFirstOnConnect)
                    return;
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches))
                    playTrack(0);
            }
            // Reached only when playlist and service both exist. The flag is consumed even if no
            // track started.
            playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        final String eventKey = eventKey();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // The current index moves even if playback cannot start below, so the list still shows the
        // chosen row.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter item is looked up only to confirm the index exists. A missing item or
        // service ends the call before anything is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(item == null || audioService == null)
            return;

        // start playback
        audioService.setPlaylist(playlist);
        // Each start resets the offset and the resume flag, so the track begins from the start.
        audioService.startOffset = 0;
        audioService.setShouldResume(false);

        // The play action and class come from the bound service, and TRACK_INDEX names the track
        // to play.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorreVio.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // so subsequent calls to updateSeekBar will look the title view up again
        trackTitleView = null;

        // If the service is not bound yet, the same intent is used to bind it. updateSeekBar then
        // runs from onServiceConnected instead of here.
        if(!playerBound) {
            playerBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateSeekBar();
    }

    private SharedPreferences getPrefs() {
        // Modes live in a named preferences store, apart from the activity-private store that
        // getPreferences uses for the list position.
        return getSharedPreferences("com.lorreVio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the button, then persists
     * the name synchronously with commit. A null or empty toastText shows no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        // update repeat button color filter
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the local playlist and then the service playlist, updates the button and
     * persists the mode. Switching to SHUFFLE also reshuffles the lists.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
        if(pl != null) {
            pl.shuffleMode = mode;
            // The service playlist is shuffled when there is no local playlist or when isIdentical
            // reports it differs from the local one.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.isIdentical(playlist) : true))
                pl.shuffle();
        }

        // update shuffle button color filter
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The stored preference wins. loadRepeatMode only returns null when getPrefs does, since a
     * missing key reads as OFF, so the playlist and service fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = loadRepeatMode();
        if(ret == null) {
            if(playlist != null)
                ret = playlist.repeatMode;
            else if(audioService != null)
                ret = audioService.getRepeatMode();
            else
                ret = Playlist.RepeatMode.OFF;
        }

        return ret;
    }

    /**
     * Same order as getRepeatMode: the preference, then the playlist, the service and finally
     * SEQUENTIAL. A missing key already reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode ret = loadPlayMode();
        if(ret == null) {
            if(playlist != null)
                ret = playlist.shuffleMode;
            else if(audioService != null)
                ret = audioService.getShuffleMode();
            else
                ret = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return ret;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadPlayMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // restores the list scroll position saved in onPause
    private void restoreListPosition() {
        // Reads listIndex from the activity-private store, defaulting to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, as with an empty list, is stored
            // as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == RecyclerView.NO_POSITION)
                i = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", i);
                    if(playlist != null) {
                        // The player state and current track index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon; when sharing is off it is
        // removed.
        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. If progress was requested before
        // the menu existed, the spinner starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshProgress();
        }
        else {
            // refreshMenuItem must be null when the item is removed, so the progress helpers leave
            // the menu alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the shuffle submenu entry for the current mode. SEQUENTIAL checks
        // shuffle_mode_off, and any other mode checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem optionMenuItem = shuffleMenu.findItem(getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(optionMenuItem != null)
                    optionMenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all. OFF and
                // any other value leave repeat_mode_off.
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem optionMenuItem = repeatMenu.findItem(itemId);
                if(optionMenuItem != null)
                    optionMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Anything flagged unhandled goes on to the superclass.
        boolean unhandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item shows the no_current_track message and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();

                final String eventKeyRefresh = eventKey();
                final String activityTitleRefresh = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a local playlist. Without one, the item is passed to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    unhandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    unhandled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    unhandled = true;
                break;
            case R.id.share:
                // The share text prefers what the service is playing: its now-playing text, unless
                // that is the no-track text, plus the item URL when hasShareableUri allows. Without
                // a service track, this playlist's current item is used. An empty result falls
                // back to the theme name.
                String shareText = "";
                if(audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }

                // If both sources gave nothing, the share names the app label instead.
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));

                Intent sendIntent = new Intent();
                // A plain-text ACTION_SEND intent lets the user pick any app that accepts text.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but are still marked unhandled, so the
                // superclass sees them too.
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                unhandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                unhandled = true;
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action and is ignored while no service
                // is bound.
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                unhandled = true;
                break;
        }

        if (!unhandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, the local playlist exists and isSamePlaylist
        // matches them. Broadcast handling and prev/next use this test.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6, track info, is offered only when the item itself could be read.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a phone radio. Notification, alarm and share only need
            // their flags.
            if (showRingtoneAction && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareContextAction)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // The track index is the item id. -1 goes straight to the superclass.
        int trackPos = menuItem.getItemId();
        if (trackPos != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // The else pairs with the canWriteSettings test, so a hidden action does
                    // nothing. A shown one either goes straight to the storage step or first asks
                    // for write-settings access.
                    if (showRingtoneAction)
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(1, trackPos);
                        else
                            requestWriteSettings(1, trackPos);
                    break;
                }
                case 2: {
                    if (showNotificationAction)
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(2, trackPos);
                        else
                            requestWriteSettings(2, trackPos);
                    break;
                }
                case 3: {
                    if (showAlarmAction)
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(3, trackPos);
                        else
                            requestWriteSettings(3, trackPos);
                    break;
                }
                case 4: {
                    if (showShareContextAction) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPos);
                            if (audioItem != null) {
                                // getShareText always wraps in listening_to, so this empty-length
                                // check does not fire for a found item.
                                String shareText = getShareText(audioItem);
                                if(shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The chooser starts only when an intent was built. The error paths have
                        // already shown a message.
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPos);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads gettingTrackInfo to start the lookup.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // download, then play when finished
                    AudioItem item = playlist != null ? playlist.getItem(trackPos) : null;
                    // Downloads only apply to remote items that are not live streams.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // This request code goes to the play PendingIntent, and a second fresh
                        // code to the load PendingIntent. Two different codes keep them from
                        // replacing each other.
                        final int requestCode = RequestCodes.next();

                        final Playlist current = playlist;
                        final String title = item.title;
                        // This PLAY intent is what the cache service fires after the download. It
                        // names the track, player type, playlist id, manager prefix and optional
                        // title, so the service can play without this screen.
                        Intent intent = new Intent("com.lorreVio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorreVio.extra.TRACK_INDEX", trackPos);
                        intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            intent.putExtra("com.lorreVio.extra.PLAYLIST_ID", current.id);
                        intent.putExtra("com.lorreVio.extra.PLAYLIST_MANAGER_PREFIX", Audio596918_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.lorreVio.extra.TITLE", title);

                        // The load intent lets the service reload this playlist's saved JSON
                        // before playing, in case the screen is gone by then.
                        Intent loadIntent = Audio596918_PlaylistManager.createLoadIntent(this, "Audio596918_playlist.json");
                        intent.putExtra("com.lorreVio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // need unique request code or else extras won't update!
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if(pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay PendingIntent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorreVio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            final String eventKeyPlayMusic = eventKey();
                            final String activityTitlePlayMusic = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 12: {
                    // download without playing
                    AudioItem item = playlist != null ? playlist.getItem(trackPos) : null;
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Same routing as case 11, but with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorreVio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorreVio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackPos);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the track through playTrack.
                    playTrack(trackPos);

                    final String eventKeyPlayCaching = eventKey();
                    final String activityTitlePlayCaching = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(trackPos);

                    final String eventKeyPlayStreaming = eventKey();
                    final String activityTitlePlayStreaming = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // pause, only if it's the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPos)) {
                        // Pause and stop in groups 16 and 17 act only on the track currently
                        // playing from this playlist. Any other row is ignored.
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // stop, only if it's the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPos)) {
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // rewind to the start of the track
                    if (audioService != null && playlist != null) {
                        // If the row is the playing track, playback seeks to 0 and its cached
                        // position is reset. If not, only the cached position is reset. updated
                        // drives the list refresh.
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos)) {
                            audioService.startOffset = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getTrackUri(trackPos), 0);
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackUri(trackPos), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackPos);
                        if (item != null) {
                            // The cached copy is deleted directly when the cache service is bound,
                            // or through a DELETE intent when it is not.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.lorreVio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorreVio.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every recognised group returns true even when its guard skipped the action.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private void requestStoragePermissionAndSet(int pendingType, int pendingTrack) {
        // The pending pair is stored first, because the permission answer arrives later in
        // onRequestPermissionsResult, which reads these fields.
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;

        // WRITE_EXTERNAL_STORAGE is needed before the sound can be set. Without it, the code asks
        // and returns, leaving the pending pair set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the dialog explains first and asks only
            // if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, 1 to 3, so
                                        // the result case maps straight back to a RingtoneManager
                                        // type.
                                        ActivityCompat.requestPermissions(Audio596918.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio596918.this.pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair, so a later answer
                                        // finds nothing to apply.
                                        Audio596918.this.pendingType = -1;
                                        Audio596918.this.pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio596918.this.pendingType = -1;
                                Audio596918.this.pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }
            // onRequestPermissionsResult finishes the pending request
            return;
        }

        // The permission is already held, so the sound is set at once.
        switch(pendingType) {
            // Type 1 is ringtone, 2 notification and 3 alarm. Any other value sets nothing, and
            // the pending pair is cleared either way.
            case 1:
                setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A back-press or
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 were issued by requestStoragePermissionAndSet. For each, a grant sets that
        // sound for pendingTrack.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed to the
        // superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    private void requestWriteSettings(final int type, final int trackIndex) {
        // The pair is kept while the system settings screen is open. onActivityResult continues
        // with it on return.
        pendingType = type;
        pendingTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // go to system modify settings panel
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI points the settings screen at this package's own
                                // entry.
                                intent.setData(Uri.parse("package:com.lorreVio"));

                                // Must equal the settingsRequestCode checked in onActivityResult.
                                final int settingsRequestCode = 50;

                                startActivityForResult(intent, settingsRequestCode);
                                // the result is handled in onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo result) {
        // Called on the lookup's callback or straight from onPrepareDialog. The fields are cleared
        // at once, and the dialog work is posted to the handler's thread.
        metadataTask = null;
        gettingTrackInfo = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next lookup builds a new
                    // progress dialog.
                    removeDialog(3);
                    // A null result and the shared TrackInfo.empty() instance, compared by
                    // reference, both mean nothing was found. Only the playlist title is shown,
                    // and the stream section stays empty.
                    if(result == null || result == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Uses the platform line separator. A playlist title "Radio" with song
                        // "Song" gives Radio, a blank line, then Song.
                        String newline = System.getProperty("line.separator");

                        if(result.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Any non-zero streamStatus reads as online and zero as offline. The next
                        // four lines format listener counts and bitrate into resource strings.
                        String statusLabel = getString(result.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listenersLabel = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersLabel = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersLabel = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateLabel = getString(R.string.metadata_bitrate, result.bitrate);
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusLabel);
                        sb.append(newline);
                        sb.append(listenersLabel);
                        sb.append(newline);
                        sb.append(peakListenersLabel);
                        sb.append(newline);
                        sb.append(maxListenersLabel);
                        sb.append(newline);
                        sb.append(bitrateLabel);
                        trackInfoShoutcast = sb.toString();
                    }

                    // Stream lookups never fill artist, album or year, so those sections stay
                    // hidden. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    shouldLookUp(audioItem.uri);
                }
            });
        }
    }

    /**
     * The running lookup, or null. It is cancelled from the progress dialog and in onDestroy.
     */
    CacheTask metadataTask;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a rotation during a lookup
     * can be recognised.
     */
    AudioItem gettingTrackInfo;

    private boolean playlistExpandable;
    /**
     * True while dialog 2 should be visible. It is saved, restored, and cleared by OK or cancel.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;

    /**
     * Text for the sections of dialog 2. A null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated when dialog 2 is created and reused by onPrepareDialog and the scroll save.
     */
    private View trackInfoView;

    /**
     * volatile makes a write from any thread visible to the next read. It is restored from the
     * bundle and checked by shouldLookUp.
     */
    volatile String lastBadHtml;

    /**
     * False for null and for the URL held in lastBadHtml. For that URL a live stream skips the
     * lookup and gets TrackInfo.empty() instead.
     */
    private boolean shouldLookUp(final String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs 2 and 3 are created once and reused until removeDialog. Other ids go to
        // the superclass.
        switch (id) {
            case 2:
                // The view is inflated with no parent because the AlertDialog provides its own
                // container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int id) {
                                // OK and cancel both clear trackInfoShowing, so the dialog is not
                                // reshown after a rotation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // progress dialog for getting track info
                final ProgressDialog trackInfoProgress = new ProgressDialog(this);
                dialog = trackInfoProgress;
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog. If no
                // task runs, nothing else happens.
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the views always reflect the current field values, even
        // when the dialog object is reused.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description all follow one pattern: heading,
                    // divider and text become visible together for a non-empty value and GONE
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. Scrolling before
                                // the text is measured would have no effect. The saved offset is
                                // read when the runnable runs.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing dialog 3 starts the lookup. Live streams query stream data unless the URL
            // is lastBadHtml, assets are read from the APK, and anything else goes to
            // RemoteMetadataTask. Stream figures end in onTrackInfoLoaded and file tags in
            // Audio596918TrackInfoListener; both replace dialog 3 with dialog 2.
            case 3: {
                // A null item means no item was recorded for the lookup; the else branch shows an
                // error instead.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (shouldLookUp(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataTask.Listener callback = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackInfo info) {
                                    onTrackInfoLoaded(item, info);
                                }
                            };

                            // The stream query runs off the main thread with the item's URI, and
                            // its listener forwards to onTrackInfoLoaded.
                            MetadataTask task = new MetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            // A URL that shouldLookUp rejects gets the empty result at once, which
                            // shows the title only.
                            onTrackInfoLoaded(item, TrackInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // File tags for assets and remote files go to Audio596918TrackInfoListener
                        // instead of onTrackInfoLoaded.
                        CacheTask.TrackInfoListener trackInfoListener = new Audio596918TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                            metadataTask = task;
                            try {
                                String filename = item.uri;
                                // Restored before a loaded playlist arrives, the folder is the default.
                                String folder = playlist != null ? playlist.assetFolder : Playlist.PlaylistExpander.ASSET_FOLDER;
                                // For example, folder "sounds" and uri "a.mp3" give
                                // "sounds/a.mp3". A null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor. The catch then shows what the playlist itself knows.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failed lookup is cleared before the fallback dialog, the
                                // same steps onTrackInfoLoaded takes.
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    // show what the playlist knows about the track
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read from its
                            // URI by RemoteMetadataTask.
                            RemoteMetadataTask task = new RemoteMetadataTask(trackInfoListener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // nothing to look up
                    if (handler != null) {
                        // Even with no item, dialog 3 is removed on the next pass and an error
                        // message is shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio596918.this, R.string.error_unable_to_download_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int settingsRequestCode = 50;

        // Code 50 comes from requestWriteSettings. If write access is now granted and a request
        // waits, the flow continues to the storage step; otherwise the pending pair is cleared.
        if (requestCode == settingsRequestCode) {
            if(canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1)
                    requestStoragePermissionAndSet(pendingType, pendingTrack);
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        // The superclass still sees every result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tel == null) {
            return true;
        }
        if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * type is a RingtoneManager type. getSoundTypeName throws IllegalArgumentException for anything else
     * on the live-stream and no-storage paths.
     */
    private void setSound(int trackIndex, int type) {
        // External storage is checked first, then the playlist, then the item at a valid index.
        // Each failure shows its own message.
        if (isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    // Live streams cannot become a sound, so the user is told which kind of sound
                    // was refused.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // a ringtone can't be set on a device without a phone radio
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the asset folder and the RingtoneManager
                    // type, and reports back on the actions SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    ringtoneIntent.putExtra("com.lorreVio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings for the error messages.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title "Song",
     * artist "A" and album "B" give "Song (A, B)", followed by the URL when hasShareableUri allows.
     * An item without a title shares its URL, and null gives an empty name. The result is always
     * wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String audioName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                audioName = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket lists whatever exists in the order artist, album, year. Only year
                // 2001 gives "Song (2001)"; album B with year 2001 gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    audioName += " (";
                    if (hasArtist) {
                        audioName += artist;

                        if (hasAlbum)
                            audioName += ", " + album;
                        if (hasYear)
                            audioName += ", " + year;
                    } else if (hasAlbum) {
                        audioName += album;
                        if (hasYear)
                            audioName += ", " + year;
                    } else if (hasYear)
                        audioName += year;
                    audioName += ")";
                }

                // The URL is appended after a space only when hasShareableUri allows it.
                if (item.hasShareableUri())
                    audioName += (audioName.length() > 0 ? " " : "") + item.uri;
            } else {
                // Without a title, only a non-empty URL is used; otherwise audioName stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    audioName = item.uri;
            }
        }

        return getString(R.string.listening_to, audioName);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Otherwise the view id picks the control.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the playlist to the service again and asks for its current index, or
                // 0 without a playlist, so the service plays what the list shows.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorreVio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String eventKeyPlay = eventKey();
                final String activityTitlePlay = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL marks the move as user-driven.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on, and any other mode turns it off, each with its own
            // message.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // cycle off -> one track -> all tracks -> off
            switch (getRepeatMode()) {
                // Each tap advances the mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF.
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

    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            // The refresh icon is swapped for an indeterminate progress layout until
            // stopRefreshProgress removes it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
            return;
        }
        // the menu isn't ready yet, so start the progress once it is
        startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // Any pending start request is dropped too, so a later menu rebuild does not restart the
        // spinner.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the bound service plays this playlist; every other case
            // falls through to the reset below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isTrackLoaded()) {
                    // The bar's max is set to the track duration, so progress values and seekTo
                    // use the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the view was dropped, no title
                    // was set yet, or it still shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the seek slider position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // update the seek slider position every second if playing
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second position updates. positionUpdater keeps
                        // itself going while playback continues.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only when this
                // playlist is the one playing; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing this playlist: the bar is disabled and zeroed, both times show 0:00, the
            // title shows no_track, blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read Audio596918_playlist.json if it is no older than maxAgeMillis.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent("com.lorreVio.Audio596918.PlaylistManager.action.LOAD", null, this,
                Audio596918_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596918_playlist.json");
        intent.putExtra("com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist, which is set before
        // startService.
        Intent intent = new Intent("com.lorreVio.Audio596918.PlaylistManager.action.SAVE", null, this,
                Audio596918_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596918_playlist.json");
        Audio596918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons shows. Pause appears only while playing and the service
        // plays this playlist; if it plays another list, Play shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick taps replace the visible text instead of queuing
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and reused after that. A missing view silently skips the
        // update.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopBlinking() {
        // Stopping also makes the time text visible, so it is never left hidden after a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void resetSeekBar() {
        // The seek bar is looked up again if onStop dropped it. The time text goes back to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updateModeIndicators() {
        // Both buttons are redrawn from the resolved modes, which come from preferences first.
        updateShuffleIndicator(getPlayMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the activity's playlist field to newPlaylist before this runs, so sameAs
        // below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list is not sameAs the new one but isSamePlaylist, the
                // selection is carried over. A list that is not isSamePlaylist ends the method
                // without a hand-over.
                if (!current.sameAs(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only if its item is the track actually
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. For example, index 2 pointing at a stale item becomes
                    // whatever index the playing item has in the new list.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // -1 and out-of-range indexes leave the new list's selection alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, so rows show the real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all. startOffset is reset on every
            // hand-over, as in the other places that call setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Set on bind and cleared in onDestroy. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * playerBound is true after onServiceConnected, and playerBinding is true from bindService
     * until onStop. onStop unbinds when either is set.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Used directly when bound. Otherwise the cache actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorreVio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lorreVio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart for the manager's five actions and removed in onStop. Loaded and
     * expanded lists both replace the local playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service should switch when
                // it has no playlist or holds the same one as the old local list.
                boolean switchPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap, so the loaded list takes the user's saved
                // shuffle and repeat instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // The manager publishes its result through the static getCurrentPlaylist, not
                // through the intent.
                Playlist pl = Audio596918_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateModeIndicators();

                    // The loaded list is saved back under the same file name.
                    savePlaylist();

                    if (switchPlaylist) {
                        // The playlist and startOffset are applied to the service again after
                        // syncServicePlaylist when switchPlaylist is true.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateSeekBar();

                    // resume blinking if playback of this playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        // Blinking resumes if the service is paused on this list.
                        startBlinking();
                    }
                }
            }
            else if ("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist pl = Audio596918_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateModeIndicators();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.lorreVio.Audio596918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorreVio.Audio596918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorreVio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner.
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's five broadcasts and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this playlist.
            if(!isPlayingCurrentPlaylist()) // ignore broadcasts for other playlists
                return;

            if ("com.lorreVio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorreVio.extra.STATE");
                intent.getIntExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    // While preparing, the title takes the service's text and the pause button
                    // shows ahead of playback. The bar and time reset to zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // On stop, the bar is reset and the title is cleared, unless it already
                        // shows no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // updateSeekBar also restarts the position updater and sets the button
                        // state.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time text.
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their state shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorreVio.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service move the bar and time text while the bar exists.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.lorreVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorreVio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service with a real title clears it,
                // matching the Stopped case.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.lorreVio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorreVio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorreVio.extra.ERROR_MESSAGE");
                // A service error replaces the title with its message.
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every method reads it without a null check.
         */
        Audio596918 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Walks every playlist item against the cache service. With a service bound it also
            // syncs play states; without one it only checks downloaded files.
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if(playlist != null && activity.audioCacheService != null) {
                // fileAccessAllowed gates the on-disk checks; without it every cached file counts
                // as missing. networkAllowed gates restarting queued downloads.
                boolean fileAccessAllowed = NetworkChecker.isCachingAllowed();
                boolean networkAllowed = NetworkChecker.isDownloadingAllowed();

                if(activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item.
                    AudioItem audioItem = playlistMatches
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isPlayingTrack = item.isSameTrack(audioItem);
                        // Only items the cache service knows as downloaded are checked against the
                        // disk.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A cached entry whose file is missing is unpinned.
                            if (cacheItem.cached) {
                                boolean localFileExists = fileAccessAllowed && activity.cachedFileExists(cacheItem.fileName);
                                if (!localFileExists) {
                                    activity.audioCacheService.setPinned(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean localFileExists = fileAccessAllowed && activity.cachedFileExists(cacheItem.fileName);
                                if (localFileExists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote non-live items restart their download when the network
                            // allows.
                            if (networkAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isPlayingTrack)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the item is
                        // skipped without counting a change.
                        if (playlistMatches && isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a service there are no play states to sync; only pin and DOWNLOADED
                    // states are checked against the files on disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean localFileExists = fileAccessAllowed && activity.cachedFileExists(cacheItem.fileName);
                                // A cached entry whose file still exists needs no change.
                                if (localFileExists)
                                    continue;
                                activity.audioCacheService.setPinned(url, false);
                            } else {
                                // An uncached entry is only touched when it is DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean localFileExists = fileAccessAllowed && activity.cachedFileExists(cacheItem.fileName);
                                if (localFileExists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
