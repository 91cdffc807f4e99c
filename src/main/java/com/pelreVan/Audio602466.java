/*
 * Shows one audio playlist and drives playback through a bound AudioService and downloads through
 * a bound AudioCacheService. onCreate builds the list at once from resource arrays, or asks
 * Audio602466_PlaylistManager to load or expand it; a managed list then arrives later through a
 * PlaylistManagerReceiver broadcast. onStart binds both services and registers four local
 * receivers, and onStop saves the list, unbinds and unregisters them. Player commands go out as
 * startService intents built from the service's action getters, and state comes back through
 * AudioServiceReceiver and the progressUpdater loop, which update the seek bar, the time labels
 * and the title. Each row's context menu offers track info dialogs, sound setting behind a
 * write-settings and storage permission chain, sharing, and cache commands.
 */
package com.pelreVan;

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
 * The activity registers itself as the click listener for the player buttons and as both
 * PlaylistAdapter callbacks. Row taps therefore reach onPlaylistItemClick and long presses reach
 * buildContextMenu; refreshPlaylistView passes this activity three times when it creates the
 * adapter.
 */
public class Audio602466 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Delay in milliseconds between progressUpdater runs. The seek bar's range is the track
     * duration in milliseconds (see refreshPlayerUi), so each tick moves the bar by roughly this
     * many units while a track plays.
     */
    private static final int PROGRESS_UPDATER_INTERVAL = 1000;
    /**
     * Maximum age of the playlist file handed to the playlist manager on load: 86400000 ms is 24 ×
     * 60 × 60 × 1000, one day. onCreate passes 0 instead while a track info dialog is being shown
     * or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult acts only on this code and then continues the pending sound request.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQ_CODE = 50;

    /**
     * Ids of the managed dialogs: DIALOG_TRACK_INFO shows the gathered fields and
     * DIALOG_GET_TRACK_INFO is the spinner shown while a fetch runs. onCreateDialog builds them
     * and onPrepareDialog fills or starts them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each of these values does two jobs: it is the request code given to
     * ActivityCompat.requestPermissions and it is the value kept in pendingPermissionType.
     * onRequestPermissionsResult can therefore tell from the code alone which kind of sound to
     * set. They share the numbers 1 to 3 with the context menu groups, but the two sets are not
     * compared with each other anywhere here.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids of context menu entries. buildContextMenu puts the row position in each entry's
     * item id and one of these values in its group id, and onContextItemSelected switches on the
     * group to pick the action.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Name of the file the playlist manager loads, saves and writes after expanding. Every LOAD,
     * SAVE and EXPAND intent built here carries this same name, and so does the load intent
     * attached to download-and-play.
     */
    public final static String PlaylistFilename = "Audio602466_playlist.json";

    private static boolean enabled = true;
    /**
     * One NavigationHelper is shared by all instances through this static field; isParentReachable
     * asks it, with the "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Background color taken from the toolbar palette in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state. It is also compared
     * with the no_track string to decide whether the now-playing text is fetched again or blanked.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection. It is null until the first
     * connection, and onServiceDisconnected does not clear it. Callers check it for null and use
     * isPlaylistPlaying to see whether the service holds this screen's list.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds; onStart binds only while it is
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states with the files on disk and with the player
     * state. A new task is started on every cache connection, because one AsyncTask instance can
     * run only once, and onStop cancels it.
     */
    private CacheStateSyncTask cacheStateSyncTask;
    /**
     * Content view of the track info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog shows,
     * applied after layout in onPrepareDialog, and reset to 0 whenever new track data is filled
     * in.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; an empty or null value hides that section. Each one is
     * written to and read back from the saved instance state, so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; while it is non-null a fetch is pending. It is saved
     * as a Parcelable, and onCreate treats a restored one like an open dialog when it chooses the
     * playlist max age.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch for gettingTrackItem. Cancelling the progress dialog or destroying the
     * activity cancels it, and clearPendingInfo and showStreamTrackInfo drop it once a result
     * arrives.
     */
    TrackInfoTask currentTrackInfoTask;
    /**
     * URL of the last stream whose status page could not be used; saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager, loaded from file or expanded, rather
     * than built once from resource arrays. It decides whether onStop saves, whether onRestart
     * reloads, and through needRefresh whether the refresh menu item appears.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item. The flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; it is set for managed (expandable)
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet, and onCreate then reads the theme's accent color. Sharing falls
     * back to a text that names this color.
     */
    int themeAccentColor = -1;
    /**
     * Sound type and row position waiting for a permission grant; -1 in both means no request is
     * pending. They outlive the rationale dialog, the system permission prompt and the settings
     * screen, and each path that ends a request resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionExtra = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the player controls until applyToolbarColors replaces them. The primary color
     * marks active controls and the secondary color the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Checking both keeps onStart from binding a second time while a
     * connection is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries. They are fixed to true here, and
     * onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blink tick shows the elapsed time; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread even when a background task callback posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * either when the player service connects or when the playlist view is refreshed while a
     * service is bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles this screen's
     * playlist with the one the service holds, and plays a track requested by the launching
     * intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName service,
                                             final IBinder binder) {
            // The binder is the service's ServiceBinder; serviceRef.get() may return null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the controls show the service state before any playlist swap
            // or auto-play below.
            refreshPlayerUi();

            // A paused track of this screen's list makes the elapsed time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service holds a non-empty list that matches this one, the activity adopts
            // the service's object, so index and state changes are shared. When the service holds
            // no list or an empty one, it is given this list. A non-empty list that does not match
            // is left alone, so playback of another list continues.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted object as well, or the rows would
                        // follow the discarded list.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }

                // Play now - use autoPlayTrack first, if set
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // Both markers are cleared after use, so a later reconnect does not start
                    // playback again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are set after the reconciliation because getShuffleMode and
            // getRepeatMode may fall back to the playlist's or the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName service) {
            // Only the flag is cleared here; onDestroy clears audioService.
            serviceBound = false;
        }
    };

    /**
     * The cache file names are set again on every connect. cacheApi is dropped when the
     * connection is lost.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName service,
                                             final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchTo runs before mergeAndDelete, and the sync task starts only after both calls,
            // so it reads the cache entries these two calls leave behind.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602466_cache.dat");
            // The activity is set before execute because doInBackground reads all its data through
            // that field.
            cacheStateSyncTask = new CacheStateSyncTask();
            cacheStateSyncTask.activity = Audio602466.this;
            cacheStateSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName service) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. startBlinking starts
     * the helper, and resetBlinkTicker stops it and forces the label visible, so the label is not
     * left hidden.
     */
    private BlinkHelper blinkTicker = new BlinkHelper(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the service position. It reposts itself on the seek bar only while the service reports
     * playing, so the loop ends by itself on pause or stop; refreshPlayerUi and the Playing
     * broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1, which SeekBar
                    // clamps to its minimum of 0, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Keep updating while the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return helper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602466_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the optional music controls, wires the buttons, restores the saved state, then
     * either builds the static playlist at once or asks the playlist manager for it. In the second
     * case the list arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio602466_activity_title);

        // If there are music controls present, they may be inflated lazily
        // via a view stub. If they are, perform the inflation now.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is only in some layouts. With setInflatedId(View.NO_ID) the inflated view keeps
        // whatever id R.layout.music_controls gives it, and onToolbarSwatchReady later looks the
        // bar up by R.id.music_controls.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Wire up callbacks that are present in the shared layout
        if (playButton == null) {
            // The button fields stay null until found; setPlayPauseVisible does the same lazy
            // lookup, so either place may fill them first.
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

        final ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that the view's own size does not depend on the
        // adapter contents, which saves layout passes when the data changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccentColor == -1) {
            themeAccentColor = ColorUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // A restored fetch (gettingTrackItem) counts as restoring track info even if the dialog
        // itself was not open, and that affects the max age chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes back into the title view at once, before any service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Only the AutoPlayTrack value is kept from the intent; autoPlayPending starts false
            // on every create.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // running job's broadcast delivers the list. On a fresh start the expandable flag is still
        // computed for the menu, and a running expansion restarts the refresh animation.
        if (!Audio602466_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602466_track_types,
                    R.array.Audio602466_track_files);
            // needRefresh makes onCreateOptionsMenu keep the refresh item.
            if (playlistExpandable) {
                // Worked case for the load below: a normal start loads a saved file up to 24 hours
                // old, while an open or pending info dialog passes 0 instead. The manager decides
                // what each age means and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefresh = true;
                // The playlist is dynamic, get playlist from file
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // The playlist is static, build it from the resource arrays
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // folder and ownerClass match expandPlaylist, so both paths describe the same
                // playlist.
                builder.folder = "Audio602466/playlist_2";
                // withResources reads the four parallel arrays of files, titles, descriptions and
                // types. The settings below go on the builder it returns.
                final Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audio602466_track_files,
                        R.array.Audio602466_track_titles,
                        R.array.Audio602466_track_descriptions,
                        R.array.Audio602466_track_types);
                tracksBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
                // The modes come from the stored preferences first, so a restarted screen keeps
                // the last shuffle and repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                // The static list is ready at once, so the adapter is created here rather than on
                // a broadcast.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602466_track_types,
                        R.array.Audio602466_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio602466_PlaylistManager.isExpanding(this)) {
                // Start the title bar refresh item animation
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adGroup);

        // Get the rotation of the window manager's default display
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady calls again with a
        // palette highlight when it has one.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from the given highlight, or from the toolbar theme when the highlight is
     * -1, then derives secondaryColor as the theme's inactive form of it. Play, pause, previous,
     * next, the title and both time labels get the primary color. The shuffle and repeat
     * indicators get the secondary one, which the indicator updaters swap for the primary color
     * when a mode is on.
     */
    private void applyToolbarColors(int highlight) {
        // A value of -1 means the colors are taken from the toolbar theme
        if (highlight == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and a highlight of -1, primaryColor keeps its current value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            primaryColor = highlight;
        }

        // Without a toolbar theme the secondary color equals the primary, so on and off modes
        // share one tint.
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background. The highlight is
     * passed on as it is, and -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int highlight) {
        if (color != -1) {
            swatchColor = color;
            // Update the music controls background color
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(highlight);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the four local receivers. onStop undoes
     * each step and nulls the receiver fields, so the null checks here register each receiver once
     * per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and playerConnection then reconciles the
            // playlists.
            final Intent intent = new Intent("com.pelreVan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Only broadcasts with these actions and the default category reach this receiver, and it
        // further drops any that concern another list.
        if (audioServiceReceiver == null) {
            // Receiver for player service broadcasts
            final IntentFilter ifilter = new IntentFilter("com.pelreVan.broadcast.STATE_CHANGED");
            ifilter.addAction("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.pelreVan.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.pelreVan.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.pelreVan.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        // Results from SetRingtoneService, which setRingtoneOrSound starts.
        if (ringtoneReceiver == null) {
            // Receiver for ringtone set broadcasts
            final IntentFilter ifilter = new IntentFilter("com.pelreVan.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("com.pelreVan.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
            }
        }

        // For a managed playlist, these broadcasts are the only way the list reaches this screen.
        if (playlistManagerReceiver == null) {
            // Receiver for playlist manager broadcasts
            final IntentFilter ifilter = new IntentFilter(
                    "com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
            }
        }

        // Cache status changes only cause the rows to be redrawn.
        if (cacheReceiver == null) {
            final IntentFilter ifilter = new IntentFilter("com.pelreVan.AudioCache.broadcast.STATUS_CHANGE");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, ifilter);
        }

        // This runs before the service connects, with whatever audioService holds at that point;
        // playerConnection refreshes again once connected.
        refreshPlayerUi();
    }

    /**
     * For a managed playlist, the last status recorded by the manager picks the next step. An
     * expanded list is expanded again, and a saved one is reloaded with the 24-hour limit; any
     * other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.restartAds();
            final PlaylistStatus status = Audio602466_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * The list position is written on every pause, so restoreListIndex can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adGroup);
    }

    /**
     * Saves a managed playlist unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds both services, unregisters the receivers and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio602466_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist for next time
            savePlaylistToFile();
        }

        // Once a task is cancelled, its result goes to onCancelled instead of onPostExecute, so no
        // redraw reaches the stopped screen.
        if (cacheStateSyncTask != null) {
            cacheStateSyncTask.cancel(true);
            cacheStateSyncTask = null;
        }

        // bindRequested covers a bind that is still pending, so a connection that never completed
        // is released as well.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Dropping these forces a fresh findViewById after a restart. A null titleView also makes
        // refreshPlayerUi fetch the now-playing text again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch, then clears the fetch item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (currentTrackInfoTask != null) {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the refresh flags and the status text under the keys onCreate
     * reads back. The scroll offset is written only while the info dialog shows; otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager a fresh playlist shell with this screen's folder, modes and owner through
     * the static setCurrentPlaylist, then sends the four resource array ids and the file name. The
     * expanded list comes back through a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING
     * asks the manager to write it to PlaylistFilename.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelreVan.Audio602466.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602466_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602466/playlist_2";
        builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // setCurrentPlaylist is called before startService, so the shell is in place before the
        // EXPAND intent is sent.
        Audio602466_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602466_track_files);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602466_track_titles);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602466_track_descriptions);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602466_track_types);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the title bar refresh item animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved row,
     * then handles any pending auto-play. Playback starts only when the service is stopped, or is
     * paused on a different list. For example, with AutoPlayTrack 2 and the service paused on
     * another list, track 2 starts; paused on this list, nothing starts, but the request is still
     * used up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio602466);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex(); // Retain list index and scroll position
        // Without a bound service nothing is used up here, so the request waits for
        // playerConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the specified track immediately
                final boolean samePlaylist = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(final int position) {
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, takes that row's item from the adapter, hands the whole
     * playlist to the service and sends a play intent for the index. With no item (no adapter or
     * no such row) or no service, only the index changes.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);
            // The action and the target class come from the bound service object, so the intent
            // reaches the class of the service this activity is bound to.
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pelreVan.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing titleView makes the next refreshPlayerUi fetch the now-playing text again.
            titleView = null;

            // When the service is not bound yet, it is bound with the same play intent, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Shuffle and repeat modes live in the preferences file named "com.pelreVan.AudioActivity".
     * The list position does not: restoreListIndex and saveListState use getPreferences, which is
     * named after this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelreVan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this playlist and the indicator, then stores its enum name
     * under "REPEAT_MODE" with a synchronous commit and shows the message if one is given.
     * getRepeatMode reads that stored name first, so the choice outlives the screen.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Choosing SHUFFLE reorders this playlist at once. The service's playlist gets the same mode
     * but is reshuffled only when hasSameTracks reports false or this playlist is null. A list
     * already shuffled just above, such as the object shared after playerConnection adopts it, is
     * therefore not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored mode comes first. loadStoredRepeatMode falls back to OFF when nothing is stored,
     * so the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadStoredRepeatMode();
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
     * Same order as getRepeatMode. The stored value falls back to SEQUENTIAL, so the playlist and
     * service modes are used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant;
     * loadStoredShuffleMode behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode loadStoredRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadStoredShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListState, or to row 0 when nothing
     * was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, which occurs when no row is fully visible (for example with an empty list), is
     * stored as 0. The playback state name and the current index are written under "playerState"
     * and "currentTrack" in the same commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is either forced into the toolbar or removed. The refresh item stays only
     * when needRefresh is set, and an animation requested earlier starts now that the item exists.
     * Without the item, refreshMenuItem is null, so later start calls only set refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the standard options menu
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entry that matches the current mode. Any
     * shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled go on to the superclass. The repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(Audio602466.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the view can scroll back after the expanded
            // list replaces the current one.
            case R.id.refresh:
                handled = true;
                // Refresh the playlist now
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shared text is the service's now-playing title, plus the URI for remote items,
            // or else the current playlist item. If both are empty, it falls back to listening_to
            // with ColorUtils.getColorName for themeAccentColor.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    // For a stream, the text becomes the listening_to line, a space, then the
                    // item's uri; with no usable title, only the uri is used.
                    if (nowPlayingItem != null && nowPlayingItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlayingItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ColorUtils.getColorName(Audio602466.this,
                                    themeAccentColor));
                }

                // The text goes out as a plain-text ACTION_SEND, and the user picks the app that
                // receives it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText); // Share text
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio602466.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service's current playlist matches this one, in any playback state,
     * including paused and stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id. Track
     * info appears only for a real item, the ringtone entry only on devices with a phone radio,
     * and the four cache entries only for cacheable items. Play, pause, stop and reset appear for
     * every valid row.
     */
    @Override
    public final void buildContextMenu(final ContextMenu menu, final int position) {
        // An invalid position adds no entries, so the menu stays empty.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Set menu header title
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // Cache and playback commands, handled in onContextItemSelected
        if (item != null && item.isCacheable()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_pin);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_reset_position);
    }

    /**
     * Dispatches on the group id set in buildContextMenu and uses the item id as the row position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist position. -1 marks an item not created by
        // buildContextMenu, which goes to super.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // This only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs two grants in order: write system settings first, checked by
            // canWriteSettings, then external storage. Either path ends in setRingtoneOrSound with
            // the row position.
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ColorUtils.getColorName(Audio602466.this,
                                                themeAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText); // Share text
                        } else {
                            Toast.makeText(Audio602466.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio602466.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // For a cacheable, non-live item this builds a PendingIntent that later asks
            // AudioService to play this row of this list, with a second PendingIntent that reloads
            // the playlist file. A bound cache service receives it directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY set starts the cache service.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {

                        // Two separate request codes from UniqueIds.nextId keep the play and load
                        // PendingIntents distinct. PendingIntents that differ only in extras and
                        // share a request code resolve to the same one, and flag 0 keeps the old
                        // extras.
                        final int requestCode = UniqueIds.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent request = new Intent("com.pelreVan.audio.action.PLAY", null, this,
                                AudioService.class);
                        request.putExtra("com.pelreVan.extra.TRACK_INDEX", position);
                        request.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
                        // PLAYLIST_ID carries the owner class name that both playlist builders
                        // set, next to the manager's action prefix and an optional title.
                        if (currentPlaylist != null) {
                            request.putExtra("com.pelreVan.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                        }
                        request.putExtra("com.pelreVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602466_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            request.putExtra("com.pelreVan.extra.TITLE", title);
                        }
                        final Intent loadRequest = Audio602466_PlaylistManager.createLoadIntent(this,
                                PlaylistFilename);
                        request.putExtra("com.pelreVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.nextId(), loadRequest, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, request, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // The service will be started, due to the auto play flag
                                final Intent intent = new Intent("com.pelreVan.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pelreVan.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.pelreVan.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.pelreVan.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio602466.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing: a bound cache service gets requestDownload; otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the cache service.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            // The service will be started
                            final Intent intent = new Intent("com.pelreVan.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelreVan.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.pelreVan.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null &&
                        cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PLAY:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // This group is handled exactly like GROUP_PLAY.
            case GROUP_PLAY_CACHED:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // holds; on other rows they do nothing but still count as handled.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio602466.this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio602466.this, audioService.getClass()));
                }
                break;
            // On the service's current track, this seeks to 0 and clears the cached progress. On
            // any other row it only clears the cached progress, which needs a bound cache service.
            // The rows are redrawn only if something changed.
            case GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position)) {
                        // Seek to the beginning of the track
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Redraw the list item if we changed the state of a list item
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            // The service will be started
                            final Intent intent = new Intent("com.pelreVan.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pelreVan.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every recognised group reports the selection as handled, even when its checks kept it
        // from acting.
        return true;
    }

    /**
     * If the storage grant is already present, the sound is set at once and the pending pair is
     * cleared. Otherwise the system prompt is shown, preceded by an explanation dialog when
     * shouldShowRequestPermissionRationale asks for one, and the answer arrives in
     * onRequestPermissionsResult under request code type.
     */
    private void requestStoragePermission(final int type, final int extra) {
        // First save the type and extra so they can be used once permission
        // to write external storage is granted
        pendingPermissionType = type;
        pendingPermissionExtra = extra;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show a UI describing why these permissions are needed.
                final String requestText = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // OK sends the prompt with pendingPermissionType as its request code,
                            // the same value as type at this point.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the External storage permission.
                                ActivityCompat.requestPermissions(Audio602466.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending permission info to cancel this request
                                pendingPermissionType = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Clear pending permission info to cancel this request
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                    }
                };
                showPermissionRationale(requestText, dialogListener, cancelListener);
            } else {
                // Ask for the External storage permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // We already have permission, so handle as if we just got permission
            switch (type) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setRingtoneOrSound(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtoneOrSound(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setRingtoneOrSound(extra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending permission info to finish this request
            pendingPermissionType = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button pressed; back or a tap outside
     * goes to the cancel listener. The caller's listeners either clear or continue the pending
     * request.
     */
    private void showPermissionRationale(final String text,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * The position comes from pendingPermissionExtra, saved before the prompt, because the result
     * carries only the request code. The pending pair is cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending permission info to finish this request
        pendingPermissionType = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package;
     * onActivityResult continues from there. The negative button, back, or a tap outside clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int extra) {
        // First save the type and extra so they can be used once permission
        // to write system settings is granted.
        pendingPermissionType = type;
        pendingPermissionExtra = extra;

        final String requestText = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // When the ACTION_MANAGE_WRITE_SETTINGS screen returns
                        // onActivityResult will be called with this request code.
                        final Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI selects which package's toggle the settings screen shows,
                        // here com.pelreVan.
                        permissionIntent.setData(Uri.parse("package:com.pelreVan"));
                        startActivityForResult(permissionIntent, WRITE_SYSTEM_SETTINGS_REQ_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending permission info to cancel this request
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Clear pending permission info to cancel this request
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        };
        showPermissionRationale(requestText, dialogListener, cancelListener);
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check, so the answer is true.
     */
    private boolean canWriteSettings() {
        // From Marshmallow on, writing system settings needs a separate grant
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with a stream's metadata result. The fetch is marked finished at once, and the dialog
     * swap is posted to the main thread: the progress dialog is removed, the fields are filled,
     * the scroll is reset, then the info dialog is shown.
     */
    void showStreamTrackInfo(final AudioItem item, final LoadResult metadata) {
        currentTrackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the track info request, as showStreamTrackInfo does, once its result has arrived;
     * cancelling the progress dialog then finds no task to cancel.
     */
    void clearPendingInfo() {
        currentTrackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Called once the trackInfo fields hold a new track: its view starts at the top.
     */
    void refreshDialogFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown. onPrepareDialog fills it from the trackInfo fields
     * whenever it shows, so nothing needs doing here.
     */
    void prepareInfoDialog() {
    }

    /**
     * True for a non-null URL different from lastBadHtml. For example, with lastBadHtml holding
     * stream A, A gives false, B gives true, and a null URL gives false.
     */
    private boolean isNotLastBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog's view
     * is kept in trackInfoView so onPrepareDialog can refill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and removes the dialog, so the
                // next showDialog builds a new one. With no task left, as after clearPendingInfo,
                // it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTrackInfoTask != null) {
                            currentTrackInfoTask.cancel(true);
                            currentTrackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs before every showing of a managed dialog. The info dialog is refilled from the
     * trackInfo fields each time, and the progress dialog starts a fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year and the stream status block go through showTrackInfoSection;
                // the description is handled inline because it also restores the scroll position.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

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
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The item is read once and stored back before each start, so the fetch and the saved
            // state refer to the same item.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live sources get a stream metadata fetch, assets are read through an asset file
                // descriptor, and any other item is fetched by its uri.
                if (item.source.isLive()) {
                    // A stream URL whose last metadata fetch found no usable status page is not
                    // fetched again. The dialog opens with empty metadata instead.
                    if (isNotLastBadHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        // A stream without a usable status page is recorded in lastBadHtml by
                        // Audio602466_MetadataLoadListener.onError. That field is saved across recreation, so later
                        // requests for the same stream skip the fetch.
                        final MetadataTask task = new MetadataTask(new Audio602466_MetadataLoadListener(this, item));
                        currentTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Empty metadata makes fillStreamTrackInfo show only the item's title and
                    // description, with blank status fields.
                    showStreamTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.gettingTrackItem = item;
                // Without tags, the playlist's own item supplies the title and description.
                final Audio602466_TrackInfoLoadListener tagListener = new Audio602466_TrackInfoLoadListener(this, item);
                // Asset items are read from the APK's assets through openFd.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(tagListener);
                    currentTrackInfoTask = task;
                    try {
                        final String fileName = item.uri;
                        // playlist is still null for a fetch restored before the list has
                        // loaded; both builders give this screen's list this folder.
                        final String folder = playlist != null ? playlist.folder : "Audio602466/playlist_2";
                        // Asset paths are relative to playlist.folder when one is set. For
                        // example, folder "audio" and file "a.mp3" open "audio/a.mp3"; an empty or
                        // null folder opens the file name as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd is evaluated before execute, so a missing asset throws
                        // IOException here, on the main thread, and the catch below takes over.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTrackInfoTask = null;
                        this.gettingTrackItem = null;
                        // The fallback (the item's own fields) is posted rather than run here,
                        // because this code runs inside onPrepareDialog for the very dialog it
                        // removes. Posting lets the current showDialog finish first.
                        if (handler != null) {
                            handler.post(new Audio602466_AssetInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched by uri with the same tag
                // listener.
                final TrackFetchTask task = new TrackFetchTask(tagListener);
                currentTrackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch for, the progress dialog is removed again on the next pass of
            // the main loop, with a toast.
            if (handler != null) {
                handler.post(new Audio602466_MissingItemFallback(this));
            }
        }
    }

    /**
     * Shows the heading, divider and text for a non-empty value and hides all three for null or
     * "", so the dialog lists only known fields. trackInfoView must already be inflated.
     */
    private void showTrackInfoSection(final int headingId, final int lineId, final int textId,
                                      final String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * resultCode is not used; the grant is checked again with canWriteSettings. If it is granted
     * and a request is still pending, the storage step follows.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        if (requestCode == WRITE_SYSTEM_SETTINGS_REQ_CODE) {
            // Check for permission, and if successful, set the ringtone or sound
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionExtra != -1) {
                    // Check for permission to write external storage,
                    // and if we have it set the ringtone or sound
                    requestStoragePermission(pendingPermissionType,
                            pendingPermissionExtra);
                }
            } else {
                // Clear pending permission info to cancel this request
                pendingPermissionType = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means the device
     * has none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live source and,
     * for ringtones, a phone radio; each failed check shows its own toast. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream can not be set as a ringtone,
                        // alarm sound or notification sound.
                        Toast.makeText(Audio602466.this, getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Devices without a phone radio can not use a ringtone
                            Toast.makeText(Audio602466.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to set the audio item as the ringtone,
                            // notification sound or alarm sound
                            Intent intent = new Intent(Audio602466.this, SetRingtoneService.class);
                            intent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio602466.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio602466.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio602466.this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        // Gets a friendly string from the type that can be displayed
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Adds artist, album and year in parentheses after the title, comma separated, skipping empty
     * parts, and a stream adds its uri after a space. For example, title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)". Without a title the uri alone is used, and
     * the result is passed through the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final boolean hasArtist = item.artist != null && item.artist.length() > 0;
                final boolean hasAlbum = item.album != null && item.album.length() > 0;
                final boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Play resumes this list at its current index, or at 0 without a playlist; the service
            // receives the whole playlist first so the index refers to it.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio602466.this, audioService.getClass());
                    intent.putExtra("com.pelreVan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio602466.this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio602466.this, audioService.getClass()));
                }
                break;
            // Previous and next go to the service only when it holds this list. Otherwise they
            // move this list's current row and redraw, without starting playback.
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            Audio602466.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio602466.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio602466.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio602466.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step
            // with its own toast.
            case R.id.indicator_repeat:
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Expanding the refresh item's action view shows the animation. If the menu is not built yet,
     * refreshPending keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
            return;
        }
        // Item not created yet
        refreshPending = true;
    }

    /**
     * Also clears a request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * seekBar is looked up again on each call. The bar is enabled only while this playlist is the
     * service's. Its maximum is the duration, in the same milliseconds as getPosition. Any
     * other case resets everything to "no track".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // With this list active but no current track, the bar stays enabled and shows 0.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Get the latest now playing text, if we have no status
                    // text, or we do have some and it was "no track"
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current position of the track
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Get the duration of the track
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing, and progressUpdater keeps
                        // it running from then on.
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. It seeks only on user drags and only
                // while this list is the service's, though the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(final SeekBar seekBar,
                                                                final int progress,
                                                                final boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    // Only seek if this is the playlist that is playing
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(formatTime(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        }
                );
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTicker();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load PlaylistFilename subject to maxAgeMillis. The answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pelreVan.Audio602466.PlaylistManager.action.LOAD", null,
                this, Audio602466_PlaylistManager.class);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME",
                PlaylistFilename);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static setter rather than the intent, and it is
     * set before startService so it is in place when the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.pelreVan.Audio602466.PlaylistManager.action.SAVE", null,
                this, Audio602466_PlaylistManager.class);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME",
                PlaylistFilename);
        Audio602466_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when requested and this list is the
     * service's, play otherwise.
     */
    private void setPlayPauseVisible(final boolean visible) {
        final boolean pauseVisible = visible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other value
     * restore the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon in the active tint, ALL_TRACKS the plain icon in the active
     * tint, and OFF or any other value the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time label is found once and cached; setCurrentTime does the same for its label.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * checks see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the time label has been looked up.
     */
    private void resetBlinkTicker() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * LoadResult.empty() is compared by reference. With a song title, the item title and the
     * song are separated by a blank line: "Radio" and "Tune" give "Radio", an empty line, then
     * "Tune". A nonzero online reads as online. Artist, album and year are blanked so their
     * sections hide.
     */
    private void fillStreamTrackInfo(final AudioItem item, final LoadResult metadata) {
        if (metadata != null && metadata != LoadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines, each from a format string: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(final int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Unlike refreshPlayerUi, this looks the bar up only when it is not already cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Brings the service's playlist over to newPlaylist without losing the track being played. If
     * the service holds a different list that does not match, nothing is changed. Otherwise the
     * current index is carried over, the playback state is copied, and the new list is handed to
     * the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // sameAs compares with the playlist field, which the callers have already set to
                // newPlaylist.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Determine the current index based on the service playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept when it still points at the service's
                    // current item; otherwise the current item is looked up in the new list. For
                    // example, with service index -1 while "b.mp3" plays and the new list holding
                    // it at row 4, row 4 becomes current.
                    if (index == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the playing item in the new playlist,
                        // first by item, then by its URI
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the rows show whether the shared track plays.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached when the service playlist is null, matches, or is the same playlist.
            // startOffset is zeroed here, as everywhere this activity hands the service a
            // playlist.
            audioService.setPlaylist(newPlaylist);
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
    protected void onUserLeaveHint() {
    }

    // -----------------------------------------------------------------------------------------
    // Child class: SetRingtoneReceiver
    //
    // Receives ringtone set/error messages from SetRingtoneService.
    // -----------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both results are received, but neither changes anything on this screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelreVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set
            } else if ("com.pelreVan.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Child class: PlaylistManagerReceiver
    //
    // Receives playlist messages from Audio602466_PlaylistManager.
    // -----------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results: a loaded or expanded list replaces the current one, a
         * missing file starts an expansion, and errors may stop the refresh animation.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service playlist only if it is unset or is this activity's playlist
                boolean syncService = true;
                // syncService is decided before the playlist field is replaced, so matches
                // compares the service playlist with the previous list. It stays true only when a
                // service is bound and its playlist is null or the same as this activity's.
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist)) {
                    syncService = false;
                }

                // The modes are read before the playlist field changes, so the stored choice, or
                // else the old list's mode, carries into the new list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio602466_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is saved again, now with the modes just applied.
                    savePlaylistToFile();

                    // syncService can be true only when audioService was non-null above, so the
                    // calls below have a service.
                    if (syncService) {
                        // Replace the service playlist so changes are played
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist has not been loaded
                expandPlaylist();
            } else if ("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service playlist only if it is unset or is this activity's playlist
                boolean syncService = true;
                // The same rule as for a loaded list. Unlike that case, the list is not saved
                // again here and the player controls are not refreshed.
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist)) {
                    syncService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio602466_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (syncService) {
                        // Replace the service playlist so changes are played
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved
            } else if ("com.pelreVan.Audio602466.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pelreVan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Save and
                    // load errors end silently, while an expansion error stops the animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Child class: AudioCacheServiceReceiver
    //
    // Receives status changes from the Audio Cache service.
    // -----------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any status change redraws every row; the intent's contents are not read.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A track's cache status changed: redraw the rows
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Child class: AudioServiceReceiver
    //
    // Receives status changes from the Audio service.
    // -----------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are dropped while the service holds another list, so this screen only
         * reacts to its own playback.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // If the playlist of the current activity is not playing,
                // ignore the message.
                return;
            }
            if ("com.pelreVan.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.pelreVan.extra.STATE");
                intent.getIntExtra("com.pelreVan.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant for valueOf to succeed.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While a track loads, the pause button shows, blinking stops and the position
                    // returns to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinkTicker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlinkTicker();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh resets the duration and restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlinkTicker();
                        break;
                    // The play button returns and the elapsed time blinks.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelreVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Set the current position of the seek bar, and the text label
                    final int seekPosition = intent.getIntExtra("com.pelreVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track. When the service is stopped and the title shows
                // something other than no_track, the new text is replaced by "", matching the
                // Stopped case.
                String newStatusText = intent.getStringExtra("com.pelreVan.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null ||
                        newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            } else if ("com.pelreVan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelreVan.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                final String message = intent.getStringExtra("com.pelreVan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and returns a Boolean, and
     * onPostExecute handles that result on the main thread.
     */
    final class CacheStateSyncTask extends AsyncTask {
        Audio602466 activity;

        /**
         * The rows are redrawn only when some status changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean refreshListView = (Boolean) result;
            if (!isCancelled() && refreshListView && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each row the cache knows, this fixes pinned and downloaded states against the files
         * on disk, requests queued downloads when auto download is on, and marks playing or
         * streaming entries that are not this list's current item as stopped. With a service
         * bound, it then writes the current row's live state, and returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean refreshListView = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, serviceItem is AudioItem.empty()
                    // rather than that playlist's item, so no row here is treated as current.
                    final boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    final AudioItem serviceItem = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    refreshListView = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean matchesCurrent = item.isSameTrack(serviceItem);
                            if (activity.cacheService.isLoaded(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is off, loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Item was removed, mark as not cached
                                        activity.cacheService.setPinned(fromUri, false);
                                        refreshListView = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Item has moved from downloaded to cached
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        // Item was removed, mark as not cached
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    refreshListView = true;
                                }

                                final CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlaylistPlaying || !matchesCurrent)) {
                                    // The playing item is not the current item of this list
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    refreshListView = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; when stopped it is skipped and does
                            // not count as a change. For example, with row 2 playing from a cached
                            // file, row 2 becomes PLAYING and the pass returns true.
                            if (isPlaylistPlaying && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                }
                                refreshListView = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only pin and download states are reconciled, and playback
                    // states are left as they are.
                    final int count = activity.playlist.size();
                    refreshListView = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.cacheService.isLoaded(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Item was removed, mark as not cached
                                    activity.cacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Item has moved from downloaded to cached
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        // Item was removed, mark as not cached
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return refreshListView;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
