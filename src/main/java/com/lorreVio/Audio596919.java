/*
 * Drives a playlist screen for audio tracks: it obtains a Playlist either straight from resource
 * arrays or through Audio596919_PlaylistManager, shows it in a RecyclerView via PlaylistAdapter,
 * and controls playback by binding to AudioService and sending it action intents with
 * startService. Service state comes back as local broadcasts that AudioServiceReceiver turns into
 * seek-bar, time, title and play/pause updates, while PlaylistManagerReceiver swaps in playlists
 * the manager has loaded or expanded and passes them on to the service. Shuffle and repeat choices
 * are kept in shared preferences and written to both the local playlist and the service's copy.
 * Binding and receiver registration happen in onStart and are undone in onStop. Context-menu
 * entries set a track as ringtone, notification or alarm sound after the needed permissions, share
 * it, show its metadata in managed dialogs, or queue, cancel and delete cached downloads through
 * AudioCacheService.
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
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps on the controls and on list rows all act on the same playlist and
 * audioService fields.
 */
public class Audio596919 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    /**
     * Last text given to setStatusText, kept even while the title view is not found;
     * updatePlayerControls and AudioServiceReceiver compare it with the no_track string to decide
     * whether to overwrite it, and it survives recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy; onServiceDisconnected and
     * onStop leave it set, so serviceBound rather than this field tells whether the binding is
     * current.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects; while it is null, the download and delete menu
     * actions fall back to sending an intent to AudioCacheService, and the cancel action does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a running CacheSyncTask ends its loop
     * at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view; captured in onSaveInstanceState,
     * applied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info
     * replaces the old.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; onPrepareDialog hides the artist, album, year,
     * shoutcast and description sections whose string is null or empty, and all six are written to
     * and read from the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is parcelled into the
     * saved state so the fetch can run again after recreation, and it is cleared once a result is
     * shown or the asset cannot be opened.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null once its result is shown.
     */
    CacheTask trackInfoTask;
    /**
     * Stream URL whose metadata fetch last returned null; shouldFetchMetadata refuses that URL, so
     * asking again for the same stream shows empty info without another request. It is saved and
     * restored under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable accepts the track arrays; such playlists are loaded,
     * expanded and saved through Audio596919_PlaylistManager, while others are built in onCreate
     * directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * each path that consumes it sets it back to false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null before the menu is created or when
     * needRefreshAction removed the item, in which case startRefreshProgress only records the
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu starts
     * the spinner when it sees this flag, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; set when new info is shown and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist the adapter shows; onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist matches, after which both sides work on one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from
     * AppLabel.getLabelId, and the share actions use it for their fallback text.
     */
    int appLabelId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position remembered across the
     * permission dialogs, the system request and the settings screen; -1 in both means nothing
     * pending. The type doubles as the storage-permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingSoundTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so repeated mode toggles change its text.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls; applyControlsColor overwrites this starting value with the given
     * color or, for -1, with the toolbar theme's icon color when the theme attribute resolves.
     */
    private int controlsColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyControlsColor
     * derives it from controlsColor through the theme's inactive color.
     */
    private int secondaryControlsColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart skips binding while either is true, and onStop unbinds and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu sound and share entries, checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink step applies.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; metadata
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or showPlaylist first has both a playlist and a service consumes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService: on connect it stores the service, refreshes the controls,
     * reconciles the local and service playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Any binder that is not a ServiceBinder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and buttons reflect the service before
            // any auto-play below starts a track.
            updatePlayerControls();
            logMissingSeekBar();
            // A paused service still holding this playlist restarts the blinking time label, as
            // the Paused broadcast does.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces the local one, so index
                // and state changes made by the service show in the list; an empty or missing one
                // receives our playlist instead, and a non-empty one for a different playlist is
                // left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        // useCacheState returns false, so the service is told not to resume.
                        audioService.setShouldResume(useCacheState());
                        useCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setShouldResume(useCacheState());
                }
                useCacheState();
                // An explicit AutoPlayTrack wins over the first-track flag; both are cleared so a
                // later reconnection does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService: on connect it points the service at audio_cache.dat and
     * asks it to load and merge Audio596919_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio596919_cache.dat");
            useCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
            useCacheState();
        }
    };
    // Toggles the current time label while playback is paused
    private ProgressBlinker timeBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    // INVISIBLE rather than GONE keeps the label's space, so the controls
                    // beside it do not shift while it blinks.
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each step so consecutive runs alternate between shown and hidden.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Once a second while the service plays, copies its position into the seek bar and the
     * current-time label and reposts itself on the seek bar; it stops rescheduling when isPlaying
     * is false or the seek bar is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 marks a missing position; the seek bar clamps it to its minimum and the
                    // label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    // Returning here skips the missing-seek-bar branch.
                    return;
                }
                logMissingSeekBar();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596919_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls into their stub, wires the buttons and list, restores saved UI state,
     * and then decides how the playlist arrives: built at once from resource arrays, requested
     * from the playlist manager, or left to a request the manager is already running. Binding to
     * the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596919_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // The controls area takes no space if nothing was inflated.
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, letting RecyclerView skip a relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance; -1 marks not yet looked up.
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // Keys mirror those written in onSaveInstanceState. A saved pending track-info item counts
        // as restoring track info, which makes the expandable load below ask for max age 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Pushes the saved status into the title view straight away, before the service
                // reports anything.
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not start the launch's track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, whatever state was saved.
        autoPlayFirstTrack = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, so only the flags and the spinner are set up here.
        if (!Audio596919_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596919_track_types,
                    R.array.Audio596919_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; while
                // track info is showing or being restored it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio596919/playlist_2";
                // Same path and modes as expandPlaylist sets; the modes come from getPlaybackOrder
                // and getRepeatMode, which prefer the stored preferences.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio596919_track_files,
                        R.array.Audio596919_track_titles,
                        R.array.Audio596919_track_descriptions, R.array.Audio596919_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Built synchronously, so the list is shown without waiting for any broadcast.
                showPlaylist();
            }
        } else {
            if (bundle == null) {
                // On recreation these flags were already restored from the bundle, so they are
                // recomputed only on a first start.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio596919_track_types, R.array.Audio596919_track_files);
            }
            // Only expansion shows the spinner; a plain load in progress does not.
            if (Audio596919_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // If no default display is returned, displayRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Applies the theme-derived tint now; onToolbarSwatchReady may later reapply it with the
        // swatch colors.
        applyControlsColor(-1);
    }

    // -1 takes the control color from the toolbar theme
    private void applyControlsColor(int color) {
        // Example: passing -1 with a toolbar theme that resolves sets controlsColor to that
        // theme's icon color; if the attribute resolves to 0, the previous value stays.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlsColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            controlsColor = color;
        }
        // The secondary tint starts equal to the primary one and is dimmed only when the theme
        // attribute resolves.
        secondaryControlsColor = controlsColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlsColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId),
                    controlsColor);
        }
        // Play, pause, previous, next, title and both time labels take the primary tint; shuffle
        // and repeat take the secondary one, which updateShuffleIndicator and
        // updateRepeatIndicator later set per mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlsColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlsColor);
        }
    }

    /**
     * A background of -1 leaves the controls background as it is; the foreground goes to
     * applyControlsColor, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlsColor(foregroundColor);
    }

    private static String analyticsEventName() {
        // "Audio" lowercased gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService unless a bind is pending or connected, registers the three local
     * receivers that onStop removed, and refreshes the controls from whatever service reference is
     * already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorreVio.audio.action.START", null, this, AudioService.class);
            // The same player-type value 0 that the play and download-autoplay intents carry.
            intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then fills audioService.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.broadcast.STATE_CHANGED");
            filter.addAction("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorreVio.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorreVio.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorreVio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, these receivers hear only broadcasts sent
                // through that manager inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorreVio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorreVio.Audio596919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the new binding connects, so it works from the reference kept since the last
        // connection, or shows the idle state when there is none.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status from the manager triggers a fresh
        // expansion, SAVED reloads the saved file with the 24-hour max age, and any other status
        // leaves the list as it is.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio596919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Stores the first fully visible row so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is saving or expanding it, before the screen stops.
        if (playlistIsExpandable && !Audio596919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // true interrupts the worker thread if the task is already running.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Either flag means bindService was called, so both a pending and an established binding
        // are released here.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Nulling each receiver lets the next onStart register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setStatusText and later lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and clears any pending request to start it.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled and the pending item and service reference are dropped
        // before super.onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Parcelled only while a fetch is pending; onCreate treats its presence as a track-info
        // restore.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks Audio596919_PlaylistManager to rebuild the playlist from the four resource arrays and
     * to save it to Audio596919_playlist.json afterwards. The builder result handed over through
     * the static setPlaylist carries this screen's path, modes and activity class name; the
     * finished list returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorreVio.Audio596919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596919_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio596919/playlist_2";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio596919_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596919_track_files);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596919_track_titles);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596919_track_descriptions);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596919_track_types);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596919_playlist.json");
        intent.putExtra("com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, scrolls back to
     * the saved row, and then consumes a pending auto-play request when both a playlist and the
     * service are present.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio596919));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on some other playlist; a playing service, or one paused on this
                // playlist, keeps its track.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the request is dropped rather than
                // retried.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then, only if the adapter has an item there and a service
     * reference exists, hands the service this playlist and starts it at that index. If the
     * binding has dropped, it binds again with the same intent and leaves the control refresh to
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Runs even without a service, so the index can move while nothing plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorreVio.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes updatePlayerControls replace the status with the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Shuffle and repeat modes live in a preferences file with a fixed name, while the list
     * position uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lorreVio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies one repeat mode everywhere it is kept: service, local playlist, indicator and
     * preferences, then shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service copy is shuffled only when isIdentical says it does not share the local
     * order, so one shuffle serves both.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            // Choosing SHUFFLE reshuffles each time, even when the order was already shuffled.
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode supplies OFF for a missing key, so the stored value decides whenever the
     * preferences object exists; the playlist, service and OFF fallbacks apply only when it is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: a stored or default SEQUENTIAL order wins, and the fallbacks
     * apply only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = loadPlaybackOrder();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
        // the same holds for the shuffle order below.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadPlaybackOrder() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the row saved by saveListPosition, 0 if none, and jumps there without animation.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example in an empty list; it is
            // stored as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // Player state and current index are stored next to the row, only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its own icon; with sharing off it is
        // removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Expandable playlists keep the refresh item, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked shuffle and repeat entries follow the
        // current modes; any order other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode leave repeat_mode_off checked.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Answers with the no_current_track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The row is saved before expansion so restoreListPosition can return to it
                    // when the new list is shown.
                    saveListPosition();
                    expandPlaylist();
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries are not handled and go on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // Prefers the service's now-playing text plus the item URL when hasShareableUri
                    // allows. Next comes the local current item, and last the app label.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    // Falls back to the listening_to string around the app label when nothing else
                    // produced text.
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId)) : shareText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // handled stays false after changing the order, so super.onOptionsItemSelected
                // also sees the shuffle items.
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Without a service reference stop does nothing but still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a service reference whose playlist isSamePlaylist accepts as ours; it decides
     * whether controls talk to the service or only move the local playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds entries for a valid position, one per group: 6 track info (only with a non-null item),
     * 1 ringtone (phones only), 2 notification, 3 alarm, 4 share. Each entry's item id is the
     * position, which onContextItemSelected uses to find the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track position. Group 6 opens track
     * info; 1 to 3 go through the permission chain to setAsSound; 4 shares; groups 11 to 19 manage
     * playback and cached copies; any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track, so it is passed to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        if (canSetRingtone) {
                            // Write-settings comes first. Example: choosing ringtone while
                            // canWrite is false runs requestWriteSettingsPermission(1, pos); the
                            // settings screen returns to onActivityResult with code 50, which
                            // calls requestStoragePermission(1, pos), which ends in
                            // setAsSound(pos, TYPE_RINGTONE).
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        // Share text for this row comes from getShareText, never from the
                        // service's now-playing text.
                        if (canShareTrack) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String shareText = getShareText(selectedItem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId))
                                            : shareText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    // Only cacheable non-live items can be downloaded; others are
                                    // ignored without a message.
                                    if (selectedItem != null && selectedItem.isCacheable()
                                            && !selectedItem.type.isLiveStream()) {
                                        // Each PendingIntent takes its own code from
                                        // RequestCodes.next(); PendingIntents that differ only in
                                        // extras count as the same, so distinct codes keep one
                                        // track's play request from replacing another's.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.lorreVio.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.lorreVio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lorreVio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lorreVio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio596919_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorreVio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio596919_PlaylistManager.createLoadIntent(this,
                                                "Audio596919_playlist.json");
                                        // The play intent carries a second PendingIntent that
                                        // reloads Audio596919_playlist.json through the manager,
                                        // along with the playlist id and the manager's action
                                        // prefix.
                                        playIntent.putExtra("com.lorreVio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // With a bound cache service the download starts directly;
                                        // otherwise the same request goes out as a DOWNLOAD intent
                                        // with AUTOPLAY true and the PendingIntent attached.
                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.lorreVio.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                startService(downloadIntent);
                                            }
                                            analyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable()
                                            && !selectedItem.type.isLiveStream()) {
                                        // The same download without auto-play; live and
                                        // non-cacheable items are skipped.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selectedItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lorreVio.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; without it nothing
                                // happens.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                {
                                    // Groups 14 and 15 both play the chosen track.
                                    playTrack(itemId);
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                            case 15:
                                {
                                    playTrack(itemId);
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                            case 16:
                                // Pause and stop act only when the service holds this playlist and
                                // the chosen row is its current track.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startOffset = 0;
                                    audioService.setShouldResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startOffset = 0;
                                    audioService.setShouldResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Restart from zero: on the current track of the active playlist
                                // the service seeks to 0 and the cached position resets; for any
                                // other track only the cached position resets, and only with a
                                // bound cache service. The list redraws when anything changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startOffset = 0;
                                        audioService.setShouldResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        // Deletes the cached copy directly, or through a DELETE
                                        // intent when the cache service is not bound.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(selectedItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.lorreVio.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.lorreVio.extra.FROM_URI", selectedItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Unknown groups return super's answer instead of true.
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Shows the progress dialog; onPrepareDialog then starts the fetch for this item.
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // Every group handled above reports true, even when its action found nothing to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending sound, then either sets it at once when storage access is granted, shows
     * a rationale dialog, or asks the system directly with the sound type as request code.
     */
    private void requestStoragePermission(int soundType, int track) {
        pendingSoundType = soundType;
        pendingSoundTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button
                        // continues to the system request. Every other outcome, including cancel,
                        // clears the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingSoundType = -1;
                                    pendingSoundTrack = -1;
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596919.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                return;
                            default:
                                {
                                    pendingSoundType = -1;
                                    pendingSoundTrack = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Sound type 3 (alarm) is passed on as RingtoneManager.TYPE_ALARM.
        switch (soundType) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate path too, so a later settings result cannot repeat the
        // action.
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons by switching on which; the cancel listener covers a
        // back press.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types passed by requestStoragePermission; a grant sets the
        // pending track as that sound.
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the result, including codes passed on to super.
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Stores the pending sound and asks the user to allow system-settings changes; OK opens the
     * system write-settings screen for this package, and onActivityResult continues with request
     * code 50 while the pair stays pending.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {
        pendingSoundType = soundType;
        pendingSoundTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingSoundType = -1;
                            pendingSoundTrack = -1;
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lorreVio"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingSoundType = -1;
                            pendingSoundTrack = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing settings needs no runtime grant, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending fetch, then on the handler swaps progress dialog 3 for info dialog 2
     * filled from the stream metadata, with the scroll reset.
     */
    void showStreamTrackInfo(final AudioItem item, final TrackInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    private boolean shouldFetchMetadata(String url) {
        // Example: a fetch for stream "u" returns null, lastBadUrl becomes "u", and the next
        // request for "u" gets false here and shows TrackInfo.empty() without a fetch. A null URL
        // also gives false.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the indeterminate progress shown while fetching. A
     * created dialog is kept and reshown until removeDialog drops it, which is why 3 is removed
     * after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancel acts only while a fetch is running; it stops the task and
                            // drops the dialog so the next request builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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

    /**
     * Runs before every display of a managed dialog: for 2 it fills the fields from the saved
     * strings, for 3 it starts the fetch that will later replace the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A section (heading, divider line and text) is shown only when its text is non-empty;
            // otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Each time the progress dialog is shown, a fetch starts for the pending item. Live
            // streams use MetadataTask, assets use AssetMetadataTask, and everything else
            // uses RemoteMetadataTask. With no pending item, the dialog is removed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams query stream metadata; after a failed query for the same URL they
                // go straight to empty info.
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackInfo metadata) {
                                if (metadata == null) {
                                    lastBadUrl = item.uri;
                                }
                                showStreamTrackInfo(item, metadata);
                            }
                        };
                        MetadataTask streamTask = new MetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showStreamTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                CacheTask.TrackInfoListener listener = new CacheTask.TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        // A null or empty fetched title falls back to the playlist title; the
                        // shoutcast text is cleared and the description comes from the item.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Restored before a loaded playlist arrives, the folder is the default.
                        String folder = playlist != null ? playlist.assetFolder : Playlist.PlaylistExpander.ASSET_FOLDER;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException for missing assets and for assets stored
                        // compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The dialog is removed by a posted runnable, after the current show
                        // returns.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read from its URI by
                // RemoteMetadataTask.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item the progress dialog has nothing to wait for, so it is removed
            // after this show returns.
            if (handler != null) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen. Its result code is not used; canWriteSettings is
        // read again, and on success the saved pair moves on to the storage step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundTrack != -1) {
                    requestStoragePermission(pendingSoundType, pendingSoundTrack);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for ringtones; each failure shows its own toast. On success SetRingtoneService gets
     * the item, asset folder and type, and answers with a broadcast.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.lorreVio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Title "Song", artist "A", album "B" gives "Song (A, B)". With only an album it gives "Song
     * (B)". With hasShareableUri the URL follows after a space. With no title the URL alone is
     * used. The result is always wrapped in the listening_to string, even when empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts join with ", " in the order artist, album, year. Example: title "Song",
                // artist "A", year "1999" and no album give "Song (A, 1999)"; only a year gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                // Without a title or a URI the text stays empty and only the listening_to wrapper
                // remains.
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes the transport buttons: play, pause and stop go to the service as intents, previous
     * and next go to the service only when it holds this playlist and otherwise move the local
     * index, and the two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist first, then starts at the local current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorreVio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without an active service playlist, previous only moves the local index and
                    // redraws the list; nothing plays. Next below behaves the same way.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Without the menu item yet, the progress starts once the options menu is created
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            // The refresh item's icon is replaced by the indeterminate-progress layout until
            // stopRefreshProgress clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view restores the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar on every call. When the service holds this playlist it enables
     * seeking, fills duration, position, times and status from the service, starts the
     * once-a-second updater while playing and installs a seek listener; otherwise it resets
     * everything to the idle state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced with the service's now-playing text when the title
                    // view has not been looked up, no status was set, or it still shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the updater only while playing; seekBarUpdater keeps itself going
                        // from there.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by the updater, so only a
                        // drag seeks, and only while this playlist is still active.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: seek bar disabled at 0, play button shown, both times 0:00, status
            // no_track, blink stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio596919_playlist.json if it is no older than maxAgeMillis; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorreVio.Audio596919.PlaylistManager.action.LOAD", null, this,
                Audio596919_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596919_playlist.json");
        intent.putExtra("com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action for the same file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorreVio.Audio596919.PlaylistManager.action.SAVE", null, this,
                Audio596919_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596919_playlist.json");
        Audio596919_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this playlist is the one in the service. Example: the
        // service plays another screen's playlist, so the play button stays visible here.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other value
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
     * in the primary tint, ALL_TRACKS the plain drawable in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; later calls change the text of the same Toast and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Views are looked up once and cached; a missing view turns the call into a no-op.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists, so later checks against no_track
        // still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            // Forces the label visible after stopping, since the blinker may have left it hidden;
            // nothing happens until the label has been looked up.
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the track-info fields for a live stream. With metadata, the current song follows the
     * station title after a blank line and the shoutcast section lists status, listeners, peak,
     * maximum and bitrate on separate lines; without it the title is the item's and the shoutcast
     * section is empty.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo metadata) {
        if (metadata != null && metadata != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Station" and song "Tune" give "Station", an empty line,
                // then "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    private void resetSeekBar() {
        // Unlike updatePlayerControls, this reuses a cached seek bar and only looks it up when
        // none is held.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // From the receivers, playlist already equals loaded, so this compares the service
                // copy with the new list. If the service copy's current index still points at its
                // current item, that index is reused; otherwise the item is searched in loaded,
                // first as an item and then by URI. Example: the playing track is not at index 3
                // but loaded has it at 5, so loaded's index becomes 5.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        // A service copy for another playlist is kept, and loaded is not handed
                        // over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves loaded's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // loaded takes the service's player state whenever the service has a playlist.
                loaded.playerState = audioService.getState();
            }
            // Reached with or without a previous service playlist, except after the early return
            // above.
            audioService.setPlaylist(loaded);
            audioService.startOffset = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean refreshOnPlaying() {
        return true;
    }

    private static boolean logMissingSeekBar() {
        return false;
    }

    private static boolean trackNowPlayingChanges() {
        return true;
    }

    private static boolean useCacheState() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorreVio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorreVio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new playlist with the
     * preferred modes, sync it to the service and redraw; NOT_LOADED starts an expansion; ERROR
     * may stop the spinner; SAVED has no effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loadedAction = "com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loadedAction) {
                // updateService turns false without a service or when the service holds a
                // different playlist; with no service playlist it stays true, which also
                // guarantees audioService is non-null where it is used below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes are read before playlist is replaced, so their fallbacks see the outgoing
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist loaded = Audio596919_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // A freshly loaded list is saved back at once; the expanded branch below does
                    // not save, since expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshOnPlaying();
                    updatePlayerControls();
                    logMissingSeekBar();
                    // Same blink rule as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                    useCacheState();
                }
                return;
            }
            if ("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist loaded = Audio596919_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    useCacheState();
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshProgress();
                return;
            }
            // Only ERROR is parsed; PLAYLIST_SAVED and other actions fall through with no effect.
            if (!"com.lorreVio.Audio596919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorreVio.Audio596919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorreVio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    switch (managerStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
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
        public void onReceive(Context context, Intent intent) {
            useCacheState();
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback does not alter these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.lorreVio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorreVio.extra.STATE");
                intent.getIntExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before playback begins.
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping blanks the status unless it is the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            refreshOnPlaying();
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter re-reads the playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorreVio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.lorreVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                logMissingSeekBar();
                return;
            }
            if ("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackNowPlayingChanges();
                String nowPlaying = intent.getStringExtra("com.lorreVio.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes no_track; a real text arriving while the service is
                // stopped and the status is not no_track is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED makes this test false and does nothing; ERROR shows its message, if
            // any, as the status.
            if (!"com.lorreVio.broadcast.TRACK_CHANGED".equals(action) && "com.lorreVio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorreVio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and list through it.
         */
        Audio596919 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the background pass reported a change and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                boolean canUseCache = NetworkChecker.isCachingAllowed();
                boolean canDownload = NetworkChecker.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each row is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Each pass of the loop checks isCancelled, so a cancel from onStop ends the
                    // work at the next row.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned copy loses its pin when caching is not allowed or its
                                // file is gone.
                                if (cacheItem.cached) {
                                    if (!(canUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries resume downloading when the network allows it;
                                // rows left PLAYING or STREAMING that are not the active current
                                // track become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the active playlist mirrors the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves it unchanged.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED reconciliation runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
