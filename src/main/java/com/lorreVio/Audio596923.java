/*
 * Shows a playlist of audio tracks in a RecyclerView under a transport bar, and controls playback
 * by binding to AudioService, handing it the Playlist and sending it action intents. The playlist
 * is either built at once from string-array resources or, when those resources mark it expandable,
 * loaded, expanded and saved by Audio596923_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback state returns through AudioServiceReceiver
 * broadcasts and a once-a-second progressUpdater, and the shared playlist and audioService fields
 * tie these paths together. onStart binds the service and registers the receivers; onStop saves an
 * expandable playlist, unbinds and unregisters. Row context menus set a track as a ringtone,
 * notification or alarm sound after permission checks, share it, manage its cached download, or
 * fetch its metadata into managed dialogs.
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
 * The activity is the click listener for all six transport buttons and the adapter's row-tap and
 * row-context-menu listener. onClick tells the buttons apart by view id, and row callbacks arrive
 * with the row position, which doubles as the playlist index.
 */
public class Audio596923 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by all instances of this activity and consulted by isParentReachable
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when its color argument is not -1, and painted onto the
     * music controls layout.
     */
    private int backgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it
     * survives in the saved state. Several paths compare it with R.string.no_track to tell a real
     * title from the placeholder before overwriting it.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder's serviceReference and cleared in onDestroy;
     * most methods check it for null because it stays null until the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned only by cacheConnection; when it is null, the context-menu cache actions fall back
     * to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never posts its adapter refresh after the
     * activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the fields and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved only while the dialog is showing, reset to 0
     * for each newly fetched track, and restored by a post to the scroll view in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are filled by fillTrackInfo or the file listener, saved and
     * restored with the instance state, and read by onPrepareDialog, which hides any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. Non-null means a fetch is under way; onCreate treats
     * a restored value as a reason to reload the playlist with a zero max age, and onPrepareDialog
     * for dialog 3 starts the fetch from it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once results arrive.
     */
    CacheTask pendingTask;
    /**
     * A live-stream URL equal to this value makes isNewMetadata false, so the stream's metadata
     * fetch is skipped and empty info is shown instead; volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onRestart reloads, onStop saves and the refresh action appears.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView each reset it after acting on it.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item that hosts the progress spinner; null before the menu is created
     * and whenever needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner once the item is there; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh action in the options menu; it is set only for an expandable playlist,
     * since only that one can be re-expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheWatcher;
    /**
     * The seek bar and title view are cached lookups; onStop nulls them so the next
     * updatePlaybackUi or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once and the share paths
     * use it for the fallback text.
     */
    int appLabelId = -1;
    /**
     * Pending sound request: the type is 1 for ringtone, 2 for notification, 3 for alarm, and also
     * serves as the permission request code; -1 in either field means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingSoundPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one already
     * on screen.
     */
    private Toast toast = null;
    /**
     * controlColor tints the play, pause, previous and next icons and the text labels, and marks
     * shuffle or repeat as active; accentColor, derived from it in applyColors, tints those two
     * indicators when inactive.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection completes does not bind again; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu entries and, for shareMenuEnabled, the toolbar
     * share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested through the launching intent; -1 means no request, and it is reset to
     * -1 once acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService; the playlist hand-over on connection decides which Playlist object
     * the activity and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the later
            // checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist hand-over so the seek bar and buttons
            // reflect what the service is already doing.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // If the service already holds this same playlist, the activity adopts the service's
            // instance, so index and state changes made by the service show in the adapter without
            // copying; if the service holds nothing, it is given the activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service also resets startOffset and
                        // turns shouldResume off.
                        audioService.startOffset = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setShouldResume(false);
                }
                // An explicit autoplay request wins over playFirstTrack; for example,
                // AutoPlayTrack 3 plays index 3 and leaves track 0 alone.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Indicators are redrawn last so they read the modes of whichever playlist was just
            // settled on.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing serviceBound lets onStart bind again, provided serviceBinding is also
            // false.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // setCurrentFile runs before loadAndMerge, so entries merged from this activity's own
            // cache file land in the shared file named first.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio596923_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    // INVISIBLE keeps the label's space, so the
                    // controls row does not shift while it blinks.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for its position and reschedules itself every 1000 ms on the seek bar
     * while the service is playing; once playback stops, the chain ends until updatePlaybackUi
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known, and the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The base activity uses this to decide whether a parent screen can be reached.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596923_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager must exist before onStart, which registers all three
        // receivers through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596923_activity_title);
        // The music controls come from a stub. If inflation returns nothing, the stub is hidden
        // instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout and is not
            // renumbered by the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All six transport buttons send their clicks to this activity, and onClick dispatches on
        // the view id; a button missing from the layout is skipped.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so swapping playlists does not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }
        // True when the saved state had the track-info dialog open or a fetch pending; either case
        // makes the playlist reload below use a zero max age instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, so the controls do not flash
            // the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Defaults to -1, meaning no autoplay request. A recreated screen does not start it
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // If the playlist manager is already loading or expanding, for example for an earlier
        // instance of this screen, no new request is sent and the pending broadcast delivers the
        // result instead.
        if (!Audio596923_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio596923_track_types,
                    R.array.Audio596923_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 hours, on a normal start and 0 when the
                // track-info dialog was open or being filled at save time.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, carrying the stored shuffle and repeat modes and this activity's class
                // name, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio596923/playlist_3";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio596923_track_files,
                        R.array.Audio596923_track_titles,
                        R.array.Audio596923_track_descriptions, R.array.Audio596923_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed from the resources; on recreation they
                // were already restored from the bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio596923_track_types, R.array.Audio596923_track_files);
            }
            // The spinner shows only during expansion; a plain load runs without it.
            if (Audio596923_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is recorded when the default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take the control color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * color -1 means use the theme's icon color; if the theme has no toolbar_theme attribute (id
     * 0), controlColor keeps its previous value. accentColor is then derived from controlColor
     * through the theme's inactive color, and the two are applied to every control that exists in
     * the layout.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        accentColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // -1 keeps the current background; any other value is stored and painted on the controls
        // bar before the colors are recomputed from toolbarColor.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(toolbarColor);
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start so a change made on another screen takes
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE ties the
        // service's lifetime to this binding until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorreVio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not
            // already running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every onStart/onStop pair registers each once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.broadcast.STATE_CHANGED");
            filter.addAction("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorreVio.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorreVio.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorreVio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorreVio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorreVio.Audio596923.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects; with audioService still null it resets the controls to
        // the idle state, and onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded on restart: status EXPANDED re-runs the
        // expansion, SAVED reloads from the JSON file with a 24-hour max age, and any other status
        // does nothing.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio596923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // The first fully visible row is stored here so refreshPlaylistView can scroll back to it.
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
        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same JSON file are not started together.
        if (playlistIsExpandable && !Audio596923_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called while the bind is still pending too; both flags are cleared so
        // the next onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes updatePlaybackUi look them up again; a null titleView
        // also lets it re-apply the service's now-playing text.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenActionReady, so a spinner request does not outlive the
        // stop.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled before super.onDestroy so it does not deliver results to
        // a dead activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // A pending fetch is saved as a parcelable so the recreated activity restarts it through
        // dialog 3.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    /**
     * Starts a full expansion by the playlist manager: an expander with path, modes and class name
     * but no tracks is set as the current playlist, and the resource array ids are passed so the
     * manager fills in the tracks. SAVE_AFTER_EXPANDING makes it write the result to the JSON
     * file, and the result returns as a PLAYLIST_EXPANDED broadcast, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorreVio.Audio596923.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596923_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio596923/playlist_3";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio596923_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596923_track_files);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596923_track_titles);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596923_track_descriptions);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596923_track_types);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596923_playlist.json");
        intent.putExtra("com.lorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then handles pending autoplay. A request plays only when the service is stopped,
     * or paused on a different playlist; for example, with AutoPlayTrack 2 and the service paused
     * on this same playlist nothing starts, yet the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio596923));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Evaluated as isStopped() || (isPaused() && !samePlaylist), because && binds
                // tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request and with playFirstTrack false, the method returns
                // before touching the flags.
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current on the local playlist first, so the adapter can show it, then
     * starts playback only when the adapter has an item there and the service is known. The
     * service gets the playlist with a zero start offset and resume turned off, then a play intent
     * carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorreVio.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes updatePlaybackUi replace the title with the new track's
            // text.
            titleView = null;
            // If the connection dropped, the same intent is used to bind again and the UI refresh
            // is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The file name is a fixed string, not this class, so repeat and
        // shuffle choices live in a file separate from getPreferences.
        return getSharedPreferences("com.lorreVio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local playlist and the indicator, then is stored under
     * REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at once; an empty or
     * null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist, then the service's playlist gets the same mode. The
     * service's list is reshuffled only when the local playlist is null or isIdentical reports it
     * differs, so the list just shuffled above is not shuffled a second time. The choice is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; because readStoredRepeatMode supplies OFF when nothing is
     * stored, the playlist and service fallbacks apply only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE value, or SEQUENTIAL when none is
     * stored, and the playlist or service only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // The stored string must be an exact RepeatMode constant name, since Enum.valueOf throws
        // IllegalArgumentException on anything else.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own private file, separate from
        // getAudioPreferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The position is taken from the first fully visible row, so a partly scrolled-off top
            // row is not the one restored.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row completely visible, for example on an empty list) is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored with the scroll
                        // position in the same commit.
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
        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist; keeping a reference lets
        // startRefreshSpinner attach the spinner, and a request made before the menu existed is
        // honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the checked submenu entries follow modes
        // changed through the toolbar buttons; repeat falls back to the OFF entry for any mode not
        // listed.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
            // The refresh action saves the scroll position and re-expands the playlist from its
            // source.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries act only when a playlist exists; otherwise the item falls through
            // to super.
            case R.id.repeat_mode_all:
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
            case R.id.share: {
                // With a loaded track, the text is the listening_to string around the service's
                // now-playing text, unless that text is the no-track placeholder, followed by the
                // item's URI when it is shareable. Without one, it comes from the playlist's
                // current item. Empty text falls back to the app label, for example listening_to
                // applied to the app's name.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries report unhandled, so super.onOptionsItemSelected also
                // receives them after the mode has changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items left unhandled above still go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // Most UI updates from the service are gated on this: they apply only while the service's
        // playlist is the one this screen shows.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row position, which onContextItemSelected reads back as the
        // playlist index. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since setAsSound refuses ringtones
            // without one.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes straight to the base class. Groups 1 to 4 are handled in the outer
        // switch, 11 to 19 in the inner one, 6 in the else branch, and any other group is passed
        // to super; every handled group returns true.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 shows track info; the other groups act on the selected track.
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        // Writing system settings is checked first: if allowed,
                        // checkWritePermissionThenSet moves on to the storage permission;
                        // otherwise requestWriteSettingsPermission asks the user to grant it on
                        // the system settings page, and onActivityResult resumes from there.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkWritePermissionThenSet(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkWritePermissionThenSet(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkWritePermissionThenSet(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Sharing builds the text from the selected row, falling back to the
                            // app label when that text is empty; a missing playlist or item shows
                            // an error toast and no chooser.
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String text = buildShareText(selectedItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId))
                                            : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    // Downloads the track and plays it once cached. Only
                                    // cacheable, non-live items qualify.
                                    if (selectedItem != null && selectedItem.isCacheable()
                                            && !selectedItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(), so a new play or load intent does
                                        // not match and reuse an earlier one that differs only in
                                        // its extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.lorreVio.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.lorreVio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lorreVio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lorreVio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio596923_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorreVio.extra.TITLE", title);
                                        }
                                        // The play intent carries a PendingIntent for a playlist
                                        // load from the JSON file and the manager's action prefix,
                                        // so the service can recover the playlist when it starts
                                        // from the download.
                                        Intent loadIntent = Audio596923_PlaylistManager.createLoadIntent(this,
                                                "Audio596923_playlist.json");
                                        playIntent.putExtra("com.lorreVio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with autoplay and the same
                                            // PendingIntent is sent to start AudioCacheService.
                                            if (cacheService != null) {
                                                cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.lorreVio.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.lorreVio.extra.FROM_URI", selectedItem.uri);
                                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.lorreVio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                startService(downloadIntent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    // A plain download without playback, with the same cacheable
                                    // and non-live checks as group 11.
                                    if (selectedItem != null && selectedItem.isCacheable()
                                            && !selectedItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(selectedItem.uri);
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
                                // Cancelling needs the bound cache service; without one nothing
                                // happens.
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        cacheService.cancelDownload(selectedItem.uri);
                                    }
                                }
                                break;
                            case 14: {
                                // Groups 14 and 15 both start the row's track through playTrack.
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            case 15: {
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            case 16:
                                // Pause and stop act only when the row is the service's current
                                // track on this same playlist, so choosing them on another row
                                // does nothing.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startOffset = 0;
                                    audioService.setShouldResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.startOffset = 0;
                                    audioService.setShouldResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Restart from zero: for the service's current track it seeks to 0
                                // and zeroes the stored cache position; for any other track only
                                // the stored position is zeroed, which needs the cache service.
                                // The list is redrawn only when something changed.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startOffset = 0;
                                        audioService.setShouldResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        // Deletion uses the bound service when present, otherwise
                                        // a DELETE intent to AudioCacheService.
                                        if (cacheService != null) {
                                            cacheService.deleteCached(selectedItem.uri);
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
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // Group 6: remembers the row's item and shows progress dialog 3, whose
                // onPrepareDialog starts the metadata fetch.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then checks the storage permission. When it is missing, the user sees a
     * rationale dialog if Android suggests one, or the system prompt directly, with the type 1 to
     * 3 as request code, so onRequestPermissionsResult can map the answer back. When granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void checkWritePermissionThenSet(int type, int position) {
        this.pendingSoundType = type;
        this.pendingSoundPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button keeps the pending request alive.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button uses pendingSoundType as the request code,
                                // so the system answer reaches the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio596923.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                return;
                            default: {
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other values
        // set nothing.
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingSoundPosition = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back-press
        // or an outside tap reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the prompt is interrupted, counts as denial. The pending
        // fields are cleared after every result, including codes handled by super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundPosition = -1;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingSoundType = type;
        this.pendingSoundPosition = position;
        // The pending request survives only the positive choice, which opens the system
        // write-settings page for this package with request code 50 so that onActivityResult can
        // resume it.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorreVio"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) writing settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Metadata listeners may call this off the main thread, so the dialog work is posted to
     * handler. The pending fields are cleared first, so a late cancel of the progress dialog does
     * not cancel a finished task. The posted step swaps progress dialog 3 for info dialog 2, whose
     * onPrepareDialog shows the fields filled here from the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadata(String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialogs 2 and 3 are managed: each is created once and then reused on later showDialog calls
     * until removeDialog discards it. OK and cancel on the info dialog clear showingTrackInfo, so
     * a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog
                // so the next fetch gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
        // Runs before each display. For dialog 2 it fills the title, using a placeholder when
        // empty, and each optional section; for dialog 3 it starts the metadata fetch for
        // pendingItem.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text are shown or hidden together.
                // GONE collapses their space.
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
                            // The scroll is posted so it runs after the view has laid out the new
                            // text, and onSaveInstanceState can keep the offset across rotation.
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
            // Live streams use MetadataTask, unless the URL matches lastBadHtml, in which case
            // empty info is shown at once; other items read their tags from an asset file
            // descriptor or a remote URI, and the listener calls back with the result.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(streamListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The file's tags (artist, album, year) are shown; Audio596923TrackInfoListener sets
                // them.
                CacheTask.TrackInfoListener fileListener = new Audio596923TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Restored before a loaded playlist arrives, the folder is the default.
                        String folder = playlist != null ? playlist.assetFolder : Playlist.PlaylistExpander.ASSET_FOLDER;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves the uri as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileListener);
                pendingTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item, as after a cancel, the progress dialog is removed instead of
            // left spinning.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. If the user granted the
        // setting, the stored request continues with the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundPosition != -1) {
                    checkWritePermissionThenSet(pendingSoundType, pendingSoundPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as available. PHONE_TYPE_NONE is for devices without
        // a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a stream, and
     * a phone radio for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        // Failures show a toast naming the sound type; for example, a live stream chosen as an
        // alarm reports that an alarm sound cannot be set from a live stream.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its asset folder and the RingtoneManager type go to
                    // SetRingtoneService, which answers with a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorreVio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.lorreVio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage makes setAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Adds artist, album and year, comma-separated, in brackets after the title, then the URI if
     * it is shareable, and wraps the result in listening_to. Example: title "Song", artist "Band",
     * no album, year "1999", shareable uri U gives "Song (Band, 1999) U". Without a title the URI
     * alone is used.
     */
    private String buildShareText(AudioItem item) {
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
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and asks for the current index, or 0 without
            // a playlist; without a service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorreVio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Previous and next go through the service while it plays this playlist; otherwise
                // they only move the local current index and redraw the list, and nothing starts
                // playing.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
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
                    if (isPlayingThisPlaylist()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                    // tap.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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

    /**
     * With the refresh item available the spinner is attached at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service plays this playlist it enables the bar,
     * sets its range to the duration, fills the title if none is shown, sets both time labels,
     * starts the progress poll while playing and attaches the seek listener. Otherwise the
     * controls are reset to an idle state with the no-track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is recorded or
                    // the placeholder is showing, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while this playlist is playing; the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeCounter();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.lorreVio.Audio596923.PlaylistManager.action.LOAD", null, this,
                Audio596923_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596923_playlist.json");
        intent.putExtra("com.lorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorreVio.Audio596923.PlaylistManager.action.SAVE", null, this,
                Audio596923_PlaylistManager.class);
        intent.putExtra("com.lorreVio.PlaylistManager.extra.FILENAME", "Audio596923_playlist.json");
        // The playlist is registered with the manager before the SAVE intent is sent, so the
        // service writes this object to the JSON file.
        Audio596923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only while playing this screen's
        // playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the drawable and takes controlColor; SEQUENTIAL and any other mode
            // reset the icon and use accentColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses accentColor; ONE_TRACK swaps in the repeat-one icon; both active modes end
            // with a controlColor tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists, so the text is saved and restored
        // with the instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showTimeCounter() {
        // Stops the paused-state blink and forces the label visible, so a blink cannot leave it
        // hidden; it acts only once currentTimeView has been found.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // The cache service maps the stored name to a file path; an empty or null name, or no
        // bound service, counts as not available.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        // For real info the title becomes the item title, two line separators and the song title,
        // and the stream block lists status, current and unique listeners, peak, maximum and
        // bitrate, one per line; status reads online when streamStatus is non-zero.
        // TrackInfo.empty(), compared by reference, or null gives the plain title and an empty
        // block.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied here, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist is sameAs this screen's, the index step is skipped.
                // Otherwise a service playing a playlist other than the loaded one is left
                // untouched. For the same playlist, the service's current index is kept if it
                // still points at the service's current item; if not, the item is looked up in the
                // loaded list, first as an item, then by URI, and the index is applied only if
                // valid.
                if (!current.sameAs(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, so the adapter shows the
                // right playing or paused row.
                loaded.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then receives the loaded one.
            audioService.setPlaylist(loaded);
            audioService.startOffset = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, keep the stored shuffle and repeat modes, sync the service and redraw the list.
     * LOADED also saves the playlist and refreshes playback controls; EXPANDED stops the spinner
     * even when no playlist came back. NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before this.playlist is replaced, so it compares the service's playlist
                // with the one shown until now: with no service, or a different playlist in the
                // service, the service is not given the loaded one.
                if (Audio596923.this.audioService == null
                        || Audio596923.this.audioService.getPlaylist() != null
                        && !Audio596923.this.audioService.getPlaylist().isSamePlaylist(Audio596923.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio596923.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596923.this.getShuffleMode();
                Playlist playlist = Audio596923_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596923.this.playlist = playlist;
                    Audio596923.this.playlist.repeatMode = repeatMode;
                    Audio596923.this.playlist.shuffleMode = shuffleMode;
                    Audio596923.this.syncServicePlaylist(Audio596923.this.playlist);
                    Audio596923.this.refreshPlaylistView();
                    Audio596923.this.updateModeIndicators();
                    // Writes the freshly loaded playlist back through the manager, carrying the
                    // modes just applied.
                    Audio596923.this.savePlaylist();
                    if (updateService) {
                        Audio596923.this.audioService.setPlaylist(Audio596923.this.playlist);
                        Audio596923.this.audioService.startOffset = 0;
                    }
                    Audio596923.this.updatePlaybackUi();
                    if (Audio596923.this.audioService != null && Audio596923.this.isPlayingThisPlaylist()
                            && Audio596923.this.audioService.getState() == AudioService.State.Paused) {
                        Audio596923.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio596923.this.expandPlaylist();
                return;
            }
            if ("com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio596923.this.audioService == null
                        || Audio596923.this.audioService.getPlaylist() != null
                        && !Audio596923.this.audioService.getPlaylist().isSamePlaylist(Audio596923.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio596923.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio596923.this.getShuffleMode();
                Playlist playlist = Audio596923_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio596923.this.playlist = playlist;
                    Audio596923.this.playlist.repeatMode = repeatMode;
                    Audio596923.this.playlist.shuffleMode = shuffleMode;
                    Audio596923.this.syncServicePlaylist(Audio596923.this.playlist);
                    Audio596923.this.refreshPlaylistView();
                    Audio596923.this.updateModeIndicators();
                    if (updateService) {
                        Audio596923.this.audioService.setPlaylist(Audio596923.this.playlist);
                        Audio596923.this.audioService.startOffset = 0;
                    }
                }
                Audio596923.this.stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts carry a status to act on; ERROR_EXPANDING stops the spinner,
            // while save and load errors change nothing. The status must be an exact
            // PlaylistStatus name, or valueOf throws.
            if (!"com.lorreVio.Audio596923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorreVio.Audio596923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.lorreVio.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio596923.this.stopRefreshSpinner();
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
        }
    }

    /**
     * Receives AudioService broadcasts and ignores them unless the service's playlist is the one
     * on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorreVio.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.lorreVio.extra.STATE");
                intent.getIntExtra("com.lorreVio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.State constant name; Enum.valueOf throws
                // on a null or unknown name. Preparing shows pause and a zeroed bar, Stopped
                // resets progress and blanks a real title, Playing refreshes all controls, and
                // Paused starts the blink. The list is then redrawn so row indicators follow the
                // state.
                switch (AudioService.State.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCounter();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeCounter();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeCounter();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorreVio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int seekPosition = intent.getIntExtra("com.lorreVio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.lorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorreVio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. Non-empty text arriving
                // while the service is stopped and a real title is shown is turned into "",
                // matching what the Stopped state does to the title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.lorreVio.broadcast.TRACK_CHANGED".equals(action) && "com.lorreVio.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.lorreVio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step dereferences it; doInBackground reads
         * the activity's playlist and services from the background thread.
         */
        Audio596923 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when the sync changed something
            // and was not cancelled.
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
            if (playlist != null && activity.cacheService != null) {
                // cacheReadable comes from isCachingAllowed and connected from
                // isDownloadingAllowed; the first decides whether cached files may be used, the
                // second whether queued downloads may start.
                boolean cacheReadable = NetworkChecker.isCachingAllowed();
                boolean connected = NetworkChecker.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the playback-state step below is skipped because playingThis is false.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is disallowed or its
                                // file is missing. An unpinned DOWNLOADED entry is pinned if its
                                // file is usable and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is retried while downloading is allowed and the
                                // item is cacheable and not live; a PLAYING or STREAMING entry
                                // that is no longer the service's current track is marked STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves it unchanged and does not count as a change.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs: pinned entries whose file is
                    // unusable are unpinned, and unpinned DOWNLOADED entries are pinned or reset
                    // to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
