/*
 * Drives an Android screen that lists one configured set of audio tracks and controls their
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of the tracks. The playlist comes either straight from resource arrays or, when it is
 * expandable, from Audio599986_PlaylistManager. That manager is started by intents and answers
 * with local broadcasts, which replace the shared playlist field and push it to the service.
 * onCreate builds or requests the playlist; onStart binds both services and registers four
 * receivers; onServiceConnected reconciles the activity's playlist with the service's and may
 * start an auto-play track; onStop saves, cancels background work, unbinds and unregisters. Row
 * context menus can set a track as ringtone, notification or alarm sound after a write-settings
 * and storage-permission round trip, share it, manage its cached copy, or open a track info dialog
 * that background tasks fill.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so user actions funnel into the methods below. The playlist, audioService
 * and cacheService fields are the state those paths share.
 */
@SuppressWarnings("WeakerAccess")
public class Audio599986
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
    {

    /**
     * Content of managed dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, so both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog shows, restored
     * through a posted scrollTo after the description is set, and reset to 0 whenever new info is
     * loaded.
     */
    int trackInfoScrollY;
    /**
     * Texts the info dialog shows, written by showTrackInfo and carried across recreation through
     * the bundle. A null or empty one hides that section's heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is underway. It is parcelled
     * under GettingTrackInfo so a recreated activity knows a fetch was pending. It is cleared when
     * the result arrives, on cancel, on an asset read failure and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Background task for the current info fetch, kept so the progress dialog's cancel and
     * onDestroy can stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared against each live item before a metadata request; a matching URI skips the
     * request and shows title-only info. Declared volatile, so a write from any thread is visible
     * to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo shows dialog 2 until OK or cancel. When it is restored as
     * true, onCreate loads the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    // The theme's accent colour
    int accentColor = -1;

    // For requesting permissions
    private static final int RR_SET_RINGTONE = 1;
    /**
     * These three codes serve as pendingPermissionType, as runtime permission request codes, and
     * as the cases of onRequestPermissionsResult. The values must therefore stay distinct from
     * each other and from RR_WRITE_SETTINGS.
     */
    private static final int RR_SET_NOTIFICATION = 2;
    private static final int RR_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int RR_WRITE_SETTINGS = 50;
    /**
     * The pending sound request, as an RR code and a playlist position, held across dialogs, the
     * settings screen and the permission prompt. -1 in either means none, and each path that ends
     * the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;

    // Analytics categories
    private static final String ANALYTICS_CATEGORY_AUDIO = "Audio";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the material style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The overrides down to setContentView give fixed answers and resource lookups to the base
     * activity: toolbar on, no custom window colour, not a detail screen, plus the analytics title
     * and category.
     */
    @SuppressWarnings("SameReturnValue")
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
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected boolean isParentReachable()
        {
        return navigationHelper.canReachParent(this, "material");
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        // Class names of the possible parent screens come from a string array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio599986_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return ANALYTICS_CATEGORY_AUDIO;
        }

    @Override
    protected void setContentView()
        {
        // audio_main must contain the music_controls stub, the recycler, the seekbar and
        // contentAdLayout, which onCreate and the control helpers look up by id.
        setContentView(R.layout.audio_main);
        }

    /**
     * Obtained in onCreate. The four receivers register and unregister through it, so they hear
     * only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Currently active playlist and player
    private Playlist playlist;
    /**
     * Stays STREAM until onStart reads the saved player type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Recycler view for the playlist
    protected RecyclerView trackList;
    /**
     * saveListPosition uses it to find the top row and restoreListPosition uses it to scroll back
     * to that row.
     */
    protected LinearLayoutManager listLayoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu. It is null before the menu is built, or
     * when the list cannot be refreshed; in that case animation requests are only recorded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * starts the animation once the item is found. It survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; decides whether the refresh menu item is kept or removed.
     */
    private boolean needRefreshAction;

    // Toast (reused so it can be displayed immediately)
    private Toast toast = null;

    // Color for play buttons
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor. applyColors derives it from the toolbar theme, and it tints the
     * shuffle and repeat indicators when they are off.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Dark primary swatch colour, applied to the controls bar once the toolbar palette is ready.
     */
    private int controlsBackgroundColor;

    // Click Listener
    @Override
    public final void onPlaylistItemClick(int position)
        {
        // Ignore invalid positions
        if (position < 0)
            {
            return;
            }

        // Play the track at the requested position
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        }

    // Indicates playlist can be expanded
    private boolean playlistExpandable;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop. A non-null field therefore means the receiver is
     * currently registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Whether there is a pending request to start the playlist
    private boolean playFirstPending;
    /**
     * Set when the system retains state for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    // Track to play once the playlist and service are ready
    private int autoPlayTrack = -1;

    // Preferences
    private SharedPreferences getPrefs()
        {
        // Repeat and shuffle modes live in this named preference file. It is separate from the
        // activity's own preferences, which hold the list position.
        return getSharedPreferences("com.pelreVan.AudioActivity", Context.MODE_PRIVATE);
        }

    private boolean ringtoneEnabled = true;
    /**
     * Feature switches, all enabled here, that decide which context menu entries and which share
     * action are offered.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Named constants
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Save last visible position of the list
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * STATE_KEY and TRACK_INDEX_KEY hold the playlist's playback state name and current index.
     * saveListPosition writes them with the list position into the activity preferences.
     */
    private static final String STATE_KEY      = "playerState";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    /**
     * Shuffle and repeat modes are stored as enum constant names and parsed back with valueOf, so
     * renaming a constant makes an older stored value unreadable.
     */
    private static final String PLAYLIST_MODE  = "PLAYLIST_MODE";
    private static final String REPEAT_MODE    = "REPEAT_MODE";

    /**
     * -1 in either argument means the palette gave no colour. A missing dark primary leaves the
     * controls background alone, and a missing highlight makes applyColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int highlight)
        {
        if (primaryDark != -1)
            {
            controlsBackgroundColor = primaryDark;
            // A ViewStub removes itself when inflated, so this lookup finds the controls only if
            // the inflated root carries the music_controls id. If nothing is found, the background
            // stays unset.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
                }
            }

        applyColors(highlight);
        }

    /**
     * Works out the active colour and derives the inactive colour from it. It then tints the
     * transport buttons and time texts with the active colour and the shuffle and repeat
     * indicators with the inactive one. Calling it again, as onToolbarSwatchReady does, repaints
     * every view it finds.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "ConstantConditions"})
    private void applyColors(int highlight)
        {
        // Set active color
        if (highlight == -1)
            {
            // A resolved id of 0 means the theme lacks toolbar_theme; activeColor then keeps
            // whatever it already holds, initially 0xdfffffff.
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
                {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeResource));
                }
            }
        else
            {
            activeColor = highlight;
            }

        // Set inactive color
        inactiveColor = activeColor;
        // inactiveColor was first set to activeColor, so it stays equal to it when the toolbar
        // theme cannot be resolved.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
            }

        // Set colors
        ImageView view;
        TextView textView;

        view = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces every opaque pixel of the icon with the colour, keeping the icon's shape
        // and alpha.
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Indicator buttons use inactive color
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
        }

    private static String getEventName()
        {
        return ANALYTICS_CATEGORY_AUDIO.toLowerCase() + "_event";
        }

    /**
     * Builds the screen in a fixed order: inflate the controls and wire their listeners, set up
     * the list, restore saved fields, read the auto-play extra, then create the playlist directly
     * or ask the playlist manager for it. Playback itself waits for the service bound in onStart.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // Let built-in code do its stuff first
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Update title
        setToolbarTitle(R.string.Audio599986_activity_title);

        // Inflate music controls
        ViewStub layout = (ViewStub)findViewById(R.id.music_controls);
        if (layout != null)
            {
            // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout instead
            // of taking one from the stub.
            layout.setLayoutResource(R.layout.music_controls);
            layout.setInflatedId(View.NO_ID);
            View inflatedLayout = layout.inflate();
            if (inflatedLayout == null)
                {
                // If inflation yields nothing, the stub is hidden so it takes no space.
                layout.setVisibility(View.GONE);
                }
            }

        // Capture user interface elements after inflate
        if (playButton == null)
            {
            // Play and pause are kept in fields because updatePlayButtons later swaps their
            // visibility; the other buttons only need this activity as their listener.
            playButton = (ImageButton)findViewById(R.id.play);
            }
        if (playButton != null)
            {
            playButton.setOnClickListener(this);
            }
        if (pauseButton == null)
            {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            pauseButton.setOnClickListener(this);
            }
        // Each control button dispatches to onClick, which switches on the view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            {
            prevButton.setOnClickListener(this);
            }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            {
            nextButton.setOnClickListener(this);
            }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            {
            shuffleButton.setOnClickListener(this);
            }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            {
            repeatButton.setOnClickListener(this);
            }

        // Get tracklist
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not resize the list
        // itself, so item changes skip a full relayout.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Get the accent colour if none is set yet
        if (accentColor == -1)
            {
            // accentColor stays -1 only until this point; ColorUtils supplies it.
            accentColor = ColorUtils.getAccentColor(this);
            }

        // Restore status
        boolean gettingTrackInfo = false;
        // Restores each value onSaveInstanceState wrote. The keys here must match the ones used
        // there exactly, spelling included.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a fetch was underway; gettingTrackInfo then sets the playlist
            // load's max age to 0 below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                {
                gettingTrackInfo = true;
                }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away. Because setTrackTitle stores it back into
            // statusText, the text survives further recreations.
            if (statusText != null)
                {
                setTrackTitle(statusText);
                }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        // If the launching intent specified a track number, remember to use that
        Intent intent = getIntent();
        if (intent != null)
            {
            // -1 means no auto-play request. The track is played by whichever of
            // refreshPlaylistView or onServiceConnected first finds both the playlist and the
            // service, and that method resets the field to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
            }

        // Set up the playlist unless the playlist manager is loading one
        playFirstPending = false;
        // While the manager is loading, the result arrives later as a PLAYLIST_LOADED broadcast,
        // so no playlist is built here.
        if (!Audio599986_PlaylistManager.isLoading(this))
            {
            // Playlist decides from the track types and files arrays whether the list is
            // expandable. An expandable list is routed through the manager and gets the refresh
            // action.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599986_track_types,
                    R.array.Audio599986_track_files);

            if (playlistExpandable)
                {
                // Progress bar in action bar
                needRefreshAction = true;

                // Load the saved playlist if it is recent enough
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. An info dialog that is showing, or a
                // pending fetch, lowers the max age to 0 for the load request.
                if (showingTrackInfo || gettingTrackInfo)
                    {
                    maxAge = 0;
                    }
                // Loading is asynchronous; playlist stays null until the manager's broadcast
                // arrives. A PLAYLIST_NOT_LOADED reply starts an expansion instead.
                loadPlaylist(maxAge);
                }
            else
                {
                // Build playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is used by expandPlaylist and as the fallback asset folder in
                // onPrepareDialog, so the three must agree.
                builder.folder = "Audio599986/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .withResources(this,
                            R.array.Audio599986_track_files,
                            R.array.Audio599986_track_titles,
                            R.array.Audio599986_track_descriptions,
                            R.array.Audio599986_track_types);
                resourceBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, with SEQUENTIAL and OFF as defaults,
                // so the built list follows the user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // ownerClass names this activity class; the pin command passes it to the service
                // as the playlist id.
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter. The service is normally not bound yet at this point, so
                // any auto-play waits for onServiceConnected.
                refreshPlaylistView();
                }
            }
        else
            {
            // Only a fresh start computes expandability here; after recreation the flags restored
            // from the bundle stand.
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio599986_track_types,
                                R.array.Audio599986_track_files);
                // Progress bar in action bar
                needRefreshAction = playlistExpandable;
                }

            // Get the status
            if (Audio599986_PlaylistManager.isExpanding(this))
                {
                // The menu does not exist yet during onCreate, so this usually just sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();
                }
            }

        // Request volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is null-checked before the rotation is read; rotation stays -1
        // otherwise.
        if (display != null)
            {
            rotation = display.getRotation();
            }

        // Apply the control colors
        applyColors(-1);
        }

    /**
     * Re-establishes what onStop tears down: the player type, both service bindings and the four
     * local receivers, then repaints the controls. Each step is guarded so a repeated onStart does
     * not register a receiver twice.
     */
    @Override
    public void onStart()
        {
        super.onStart();

        // Read the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingPending)
            {
            // bindingPending blocks a second bind while the first connection is still on its way.
            // onServiceConnected sets serviceBound, and onStop clears both flags.
            bindingPending = true;
            Intent intent = new Intent("com.pelreVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // arrives later on the main thread.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        // cacheBound becomes true only in the cache connection's onServiceConnected.
        if (!cacheBound)
            {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }

        // Register broadcast receivers
        if (audioServiceReceiver == null)
            {
            // The five audio service actions are all handled by AudioServiceReceiver, which
            // ignores them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.pelreVan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelreVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelreVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelreVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }
        if (setRingtoneReceiver == null)
            {
            // Ringtone service outcomes are received here but need no action.
            IntentFilter filter = new IntentFilter("com.pelreVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelreVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
                }
            }
        if (audioCacheServiceReceiver == null)
            {
            // Any cache status change just redraws the list.
            IntentFilter filter = new IntentFilter("com.pelreVan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        if (playlistManagerReceiver == null)
            {
            // Loaded, not-loaded, saved, expanded and error replies from the playlist manager all
            // go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelreVan.Audio599986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
                }
            }

        // Update player UI
        updateControls();
        }

    /**
     * Runs only when returning from the stopped state. For an expandable list it reads the
     * manager's stored status: EXPANDED starts another expansion, SAVED reloads the file with a
     * 24-hour max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        // See if new playlist is available if playlist supports expanding
        if (playlistExpandable)
            {
            // Restart ads
            AdManager.restartAds();

            // Check the playlist manager status
            PlaylistStatus status = Audio599986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (status == PlaylistStatus.SAVED)
                {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
                }
            }
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Saves the list scroll position on every pause, so a refresh or a return can restore it;
     * configChanging is cleared here.
     */
    @Override
    public void onPause()
        {
        super.onPause();
        saveListPosition();
        configChanging = false;
        }

    /**
     * A delayed ad load puts the banner into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

    /**
     * Undoes onStart: it persists an expandable playlist, cancels the cache scan, unbinds both
     * services, unregisters the receivers and drops cached views. The save is skipped while the
     * manager is already saving or expanding.
     */
    @Override
    public void onStop()
        {
        super.onStop();

        // Persist the playlist if needed
        if (playlistExpandable && !Audio599986_PlaylistManager.isSavingOrExpanding(this))
            {
            // savePlaylist hands the current playlist to the manager before starting the save.
            savePlaylist();
            }

        // Stop monitoring cache
        if (cacheStateTask != null)
            {
            // cancel(true) may interrupt the worker thread. The scan loops also check isCancelled
            // on each item, and onPostExecute skips the list update.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
            }

        // Unbind from the service and unregister broadcast receivers
        if (serviceBound || bindingPending)
            {
            // Pairs with the bind in onStart, also one not yet connected or since disconnected;
            // onStart binds again when the activity returns.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
            }
        if (audioServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }
        if (setRingtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }
        if (playlistManagerReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }
        if (audioCacheServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
            }
        if (cacheBound)
            {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            }

        // Drop references
        trackTitleView = null;
        // Nulled together with trackTitleView because the setters and updateControls look them up
        // again; progressUpdater also ends once seekBar is null.
        seekBar = null;

        // Hide refresh progress
        stopRefreshAnimation();
        }

    @Override
    public void onDestroy()
        {
        // Stops an info fetch that is still running, so it cannot report to a destroyed activity's
        // dialogs.
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        trackInfoItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // The system calls this only when retaining state across a configuration change, before
        // onDestroy. The flag therefore tells later code that the activity is being recreated, not
        // finished.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        // Writes the info dialog state, the refresh flags and the title text under the keys
        // onCreate reads back.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
            }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while dialog 2 is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        }

    /**
     * Restoration happens in onCreate; this only lets the base class restore view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Interactions with the Playlist Manager
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist()
        {
        // Update the playlist asynchronously
        Intent intent = new Intent("com.pelreVan.Audio599986.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599986_PlaylistManager.class);

        // First set the current playlist to describe the files resource array
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A playlist carrying only folder, save mode, modes and owner becomes the manager's
        // current playlist. The manager fills it from the resource arrays named by the extras.
        builder.folder = "Audio599986/playlist_0";
        builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();
        // This static hand-over happens before startService, and startService delivers the intent
        // later, so the manager finds this playlist already in place.
        Audio599986_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass additional information to the manager via intent
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599986_track_files);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599986_track_titles);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599986_track_descriptions);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599986_track_types);
        // This file name matches the one in loadPlaylist, savePlaylist and the pin command's load
        // intent; changing one without the others splits the saved data.
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", "Audio599986_playlist.json");
        // Asks the manager to save the expanded list itself, which is why the EXPANDED branch in
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start refresh icon animation
        startRefreshAnimation();
        }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping its
     * playlist later, then restores the scroll position. Once both the playlist and the service
     * exist, it consumes a pending auto-play or play-first request.
     */
    private void refreshPlaylistView()
        {
        // Are we updating?
        if (trackList == null)
            {
            return;
            }

        // Supply playlist to the list view
        if (trackList.getAdapter() == null)
            {
            trackList.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio599986));
            }
        else
            {
            // Reusing the adapter keeps the RecyclerView's scroll state and only replaces the
            // data.
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                {
                adapter.setPlaylist(playlist);
                }
            }
        // Runs after every playlist swap, so the list returns to the row saved by
        // saveListPosition.
        restoreListPosition();

        // Is there a playlist pointer waiting?
        if (playlist != null && audioService != null)
            {
            // Play a specific track?
            if (autoPlayTrack >= 0)
                {
                // matches decides whether the service is already on this list. Example: with
                // autoPlayTrack 3 and the service playing, nothing is sent and the request is
                // dropped.
                boolean isCurrentPlaylist = playlist.matches(audioService.getCurrentPlaylist());
                // Playback starts only if the service is stopped, or if it is paused on a different
                // playlist. A service paused on this same playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                    playTrack(autoPlayTrack);
                    }
                // Cleared whether or not the track played, so a later refresh cannot restart the
                // same request.
                autoPlayTrack = -1;
                }
            else if (playFirstPending)
                {
                boolean isCurrentPlaylist = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                    // playFirstPending follows the same stopped-or-paused-elsewhere rule, but
                    // starts at track 0.
                    playTrack(0);
                    }
                }
            // Cleared whenever the playlist and service are both present, even if no playback
            // started.
            playFirstPending = false;
            }
        }

    // Hands the new playlist to the service, keeping the service's current track and playback state
    private void pushPlaylistToService(Playlist newPlaylist)
        {
        // Nothing is handed over without a service or a new playlist. When the service already
        // holds a list, the new one first inherits its current position and playback state.
        if (audioService != null && newPlaylist != null)
            {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null)
                {
                Playlist.refreshState();
                // sameAs compares with the activity's own playlist field, not with newPlaylist;
                // when they agree, only the playback state is copied.
                if (!servicePlaylist.sameAs(playlist))
                    {
                    // A playlist that does not match the service's one is not pushed
                    if (!servicePlaylist.matches(newPlaylist))
                        {
                        // When the service's list does not match newPlaylist, the method returns
                        // and the service is left untouched.
                        return;
                        }

                    // Find the track the service is on
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and points at the item
                    // the service reports as current. Otherwise newPlaylist is searched for that
                    // item, first by item and then by URI. Example: the service is on index 2,
                    // that row differs from getCurrentItem, and the item sits at index 5 in
                    // newPlaylist, so 5 becomes current.
                    if (currentIndex == -1
                        || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                        {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                            {
                            // Look up the item first, then its URI
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        else
                            {
                            // Without a current item the index stays -1; it is applied only if
                            // isValidIndex accepts it, so newPlaylist keeps its own index
                            // otherwise.
                            currentIndex = -1;
                            }
                        }

                    // Is the current index valid?
                    if (newPlaylist.isValidIndex(currentIndex))
                        {
                        newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                // Retain playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
                }

            // Use the new playlist for the service
            audioService.setPlaylist(newPlaylist);
            // startOffset is reset to 0 on every hand-over. playTrack, onClick and
            // onServiceConnected do the same whenever they give the service a playlist.
            audioService.startOffset = 0;
            }
        }

    /**
     * Receives the result and error broadcasts of SetRingtoneService. Both branches are empty, so
     * a set sound or a failure shows nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.pelreVan.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                // Nothing to do
                }
            else if ("com.pelreVan.SetRingtoneService.ERROR".equals(action))
                {
                // Nothing to do
                }
            }
        }

    /**
     * Applies the playlist manager's replies on the main thread. A loaded or expanded list
     * replaces the activity's playlist, gets the saved modes and goes to the service; a missing
     * file triggers an expansion; errors matter only for the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @SuppressWarnings("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            // needToNotifyService is worked out before playlist is replaced, so it compares the
            // service's list with the old playlist.
            if ("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // If the service has no playlist or the same one, the loaded playlist
                // will need to be pushed to the audio service.
                boolean needToNotifyService = (audioService != null
                                  && (audioService.getCurrentPlaylist() == null
                                      || audioService.getCurrentPlaylist().matches(playlist)));

                // See whether to replace the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                // Modes are read from preferences before the swap and written over whatever the
                // loaded file carried.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the loaded list over through a static getter; null leaves the
                // screen unchanged.
                Playlist newPlaylist = Audio599986_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                    {
                    playlist = newPlaylist;

                    // Apply repeat & shuffle
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    pushPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager straight after loading, with the
                    // modes just applied.
                    savePlaylist();

                    if (needToNotifyService)
                        {
                        // When the service had no list, or the old one, it gets the new object
                        // again with offset 0, even after pushPlaylistToService.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        }

                    updateControls();
                    // A paused service on this list stops the blink timer that updateControls may
                    // have started.
                    if (audioService != null && isPlayingCurrentPlaylist())
                        {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                            if (blinkTimer != null)
                                {
                                blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            else if ("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // No saved playlist available, so use built-in version
                expandPlaylist();
                }
            else if ("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // If the service has no playlist or the same one, the expanded playlist
                // will need to be pushed to the audio service.
                boolean needToNotifyService = (audioService != null
                    && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().matches(playlist)));

                // See whether to replace the playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Same steps as PLAYLIST_LOADED, except there is no save here because the expand
                // request asked the manager to save. The refresh animation stops even when no
                // playlist came back.
                Playlist newPlaylist = Audio599986_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                    {
                    playlist = newPlaylist;

                    // Apply repeat & shuffle
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    pushPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToNotifyService)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        }
                    }

                // Stop refresh icon animation
                stopRefreshAnimation();
                }
            else if ("com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                // Nothing to do once the playlist is saved
                }
            else if ("com.pelreVan.Audio599986.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // STATUS carries a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has a
                // visible effect, ending the refresh animation.
                String statusStr = intent.getStringExtra("com.pelreVan.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                    {
                    PlaylistStatus statusVal = PlaylistStatus.valueOf(statusStr);
                    switch (statusVal)
                        {
                        case ERROR_LOADING:
                            {
                            return;
                            }

                        case ERROR_EXPANDING:
                            {
                            stopRefreshAnimation();
                            return;
                            }

                        case ERROR_SAVING:
                            {
                            return;
                            }
                        }
                    }
                }
            }
        }

    /**
     * Reflects audio service broadcasts in the controls. It drops each broadcast unless the
     * service is on this screen's playlist, so broadcasts about another playlist leave these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                {
                return;
                }

            if ("com.pelreVan.broadcast.STATE_CHANGED".equals(action))
                {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or unknown text.
                String stateStr = intent.getStringExtra("com.pelreVan.extra.STATE");
                intent.getIntExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateStr);
                switch (audioServiceState)
                    {
                    // Preparing shows the track name, resets the bar and time to zero, shows the
                    // pause button and starts the blink.
                    case Preparing:
                        {
                        // Show track name
                        if (audioService != null)
                            {
                            setTrackTitle(audioService.getNowPlayingText());
                            }
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }
                        setCurrentTimeText("0:00");
                        break;
                        }

                    case Playing:
                        {
                        // updateControls reads duration and position and, while playing, starts
                        // progressUpdater.
                        updateControls();
                        updatePlayButtons(true);
                        startBlink();
                        break;
                        }

                    case Paused:
                        {
                        // Paused shows the play button and stops the blink timer.
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            {
                            blinkTimer.stop();
                            }
                        break;
                        }

                    case Stopped:
                        {
                        // After onStop seekBar is null, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                        if (seekBar != null)
                            {
                            seekBar.setProgress(0);
                            }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        // A stopped service blanks the title unless it already shows the no_track
                        // text, so no_track stays visible while any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                            setTrackTitle("");
                            }
                        break;
                        }
                    }

                // Update list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Every state change redraws all rows, so per-row play indicators follow the
                // service.
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }

            else if ("com.pelreVan.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // SEEK_POSITION is in the same units as the seek bar maximum set from
                    // getDuration; a missing extra gives 0.
                    int progress = intent.getIntExtra("com.pelreVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

            else if ("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String nowPlayingText = intent.getStringExtra("com.pelreVan.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. A non-empty text sent while the service is
                // stopped and the title shows something other than no_track becomes empty,
                // matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }
                else if (audioService != null)
                    {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                        nowPlayingText = "";
                        }
                    }
                setTrackTitle(nowPlayingText);
                }

            else if ("com.pelreVan.broadcast.TRACK_CHANGED".equals(action))
                {
                // There's nothing to do here
                }

            else if ("com.pelreVan.broadcast.ERROR".equals(action))
                {
                // Error text replaces the title only when present; a missing message leaves the
                // current title.
                String errorMessage = intent.getStringExtra("com.pelreVan.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    {
                    setTrackTitle(errorMessage);
                    }
                }
            }
        }

    /**
     * Created anew each time the cache service connects, and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Reconciles cache flags with the files on disk and with what the audio service is doing, on a
     * background thread, then redraws the list if any flag was written. activity must be set
     * before execute, because doInBackground reads its fields without a null check.
     */
    final class CacheStateTask extends AsyncTask
        {
        Audio599986 activity;

        @Override
        protected void onCancelled()
            {

            }

        @Override
        protected Object doInBackground(Object[] params)
            {
            // Each flag write sets changedAny, and onPostExecute redraws only when it ends true.
            boolean changedAny = false;

            if (activity.playlist != null && activity.cacheService != null)
                {
                // Check if caching is enabled
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // Set cached flag according to actual files available
                if (activity.audioService != null)
                    {
                    // When this playlist is not the service's, currentItem is AudioItem.empty(),
                    // so isSameTrack compares each row against that placeholder.
                    boolean isActive = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    String uri;
                    boolean isCurrentItem;
                    for (int index = 0; index < itemCount; ++index)
                        {
                        // Checked per item, so a cancel from onStop ends the scan at the next row.
                        if (isCancelled()) break;

                        // Check if item is current item
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                            {
                            uri = audioItem.uri;
                            isCurrentItem = audioItem.isSameTrack(currentItem);

                            // Update enabled state
                            if (activity.cacheService.isLoaded(uri))
                                {
                                // A pinned item whose file is missing, or any pinned item while
                                // caching is off, loses its pin. Example: a pinned item with an
                                // empty fileName is unpinned and changedAny becomes true.
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned)
                                    {
                                    // Check if file exists
                                    boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists)
                                        {
                                        // Set flags
                                        activity.cacheService.setPinned(uri, false);
                                        changedAny = true;
                                        }
                                    }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                    // Check if file exists
                                    boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    // A downloaded, unpinned item becomes pinned when its file
                                    // exists and drops to NONE when it does not; either way
                                    // changedAny is set.
                                    if (fileExists)
                                        {
                                        // Set flags
                                        activity.cacheService.setPinned(uri, true);
                                        }
                                    else
                                        {
                                        // Reset flags
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                    changedAny = true;
                                    }

                                // Check if should download?
                                CacheItem.CacheStatus cacheStatus = item.status;
                                // QUEUED items are requested for download only with auto-download
                                // on, and only when they are cacheable and not live.
                                if (autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                    {
                                    // Queue track for download if possible
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                        {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                else // Must be status change
                                    {
                                    // Mark a no longer current item as stopped
                                    if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                            && (!isActive || !isCurrentItem))
                                        {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current track on this playlist is set to
                                        // STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changedAny = true;
                                        }
                                    }
                                }

                            // Check if playlist is the active playlist
                            if (isActive && isCurrentItem)
                                {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; any other state leaves it as it
                                // is. These writes set changedAny even when the status was already
                                // the same.
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        }
                                    changedAny = true;
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changedAny = true;
                                    }
                                }
                            }
                        }
                    }
                else // No audio service
                    {
                    // Without an audio service only the pinned and downloaded checks run; queued
                    // downloads and playback statuses are left untouched.
                    int itemCount = activity.playlist.size();
                    String uri;
                    for (int index = 0; index < itemCount; ++index)
                        {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                            {
                            uri = audioItem.uri;

                            // Update enabled state
                            if (activity.cacheService.isLoaded(uri))
                                {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.pinned)
                                    {
                                    // Check if file exists
                                    boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists)
                                        {
                                        // Set flags
                                        activity.cacheService.setPinned(uri, false);
                                        changedAny = true;
                                        }
                                    }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                    // Check if file exists
                                    boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists)
                                        {
                                        activity.cacheService.setPinned(uri, true);
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                    changedAny = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                AudioCacheService service = activity.cacheService;
                }

            // The boolean is boxed into the raw Object result that onPostExecute casts back.
            return changedAny;
            }

        /**
         * Runs on the main thread. It redraws only if the scan was not cancelled, changed
         * something, and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result)
            {
            // Update list unless cancelled
            Boolean changedAny = (Boolean)result;
            if (!isCancelled() && changedAny && activity.trackList != null)
                {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    private void loadPlaylist(long maxAgeMillis)
        {
        // Start loading playlist. It will be notified when it is complete.
        Intent intent = new Intent("com.pelreVan.Audio599986.PlaylistManager.action.LOAD", null,
                this, Audio599986_PlaylistManager.class);
        // The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR broadcast.
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", "Audio599986_playlist.json");
        intent.putExtra("com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
        }

    private void savePlaylist()
        {
        // Start saving playlist. It will be notified when it is complete.
        Intent intent = new Intent("com.pelreVan.Audio599986.PlaylistManager.action.SAVE", null,
                this, Audio599986_PlaylistManager.class);
        intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", "Audio599986_playlist.json");
        // The playlist is handed over statically before startService, so it is in place when the
        // manager handles the SAVE intent.
        Audio599986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Item Click Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int index)
        {
        // Set playlist to play
        if (playlist != null)
            {
            // The activity's playlist moves to the index first, so the list handed to the service
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
            }

        // Look up the item at the index
        AudioItem audioItem = null;
        // The adapter wraps the same playlist, so its position maps to the same item. A missing
        // adapter or item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null)
            {
            audioItem = (AudioItem)adapter.getItem(index);
            }
        if (audioItem != null)
            {
            // Update audio service state in case playlist was changed
            if (audioService != null)
                {
                // The service gets the whole list, a zero start offset and auto-play off; the
                // explicit play intent with TRACK_INDEX then starts the chosen track.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoPlay(false);

                // Play the clicked track
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
                intent.putExtra("com.pelreVan.extra.TRACK_INDEX", index);
                startService(intent);

                // Drop cached title view
                trackTitleView = null;

                // Conditionally bind to service
                if (!serviceBound)
                    {
                    // When the activity is not yet bound, the same play intent is used to bind,
                    // and onServiceConnected then refreshes the controls. When already bound, the
                    // controls refresh immediately.
                    bindingPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                    }
                else
                    {
                    updateControls();
                    }
                }
            }
        }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
        {
        // Applies the mode to the service, the activity playlist, the indicator and the
        // preferences, in that order. The toast appears only for non-empty text, and menu choices
        // pass null.
        if (audioService != null)
            {
            audioService.setRepeatMode(mode);
            }
        if (playlist != null)
            {
            playlist.repeatMode = mode;
            }
        updateRepeatIcon(mode);

        // Record preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes the preference synchronously, so getRepeatMode sees the new value
                // straight after.
                editor.commit();
                }
            }

        // Show note
        if (toastText != null && toastText.length() > 0)
            {
            showToast(toastText);
            }
        }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
        {
        // Level 1: Update the memory copy
        if (playlist != null)
            {
            // Only SHUFFLE reorders the list; SEQUENTIAL just sets the mode field here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                playlist.shuffle();
                }
            }

        // Level 2: Update current playlist in service
        Playlist servicePlaylist = audioService != null ?
            audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                // The service's list is reshuffled only when the activity has no playlist or the
                // two lists do not hold the same tracks; with the same tracks, only its mode
                // changes.
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)
                    {
                    servicePlaylist.shuffle();
                    }
                }
            }

        // Update button if there is one
        updateShuffleIcon(mode);

        // Record preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
                }
            }

        // Notify user
        if (toastText != null && toastText.length() > 0)
            {
            showToast(toastText);
            }
        }

    private Playlist.RepeatMode getRepeatMode()
        {
        // Try the preference
        Playlist.RepeatMode mode = loadRepeatMode();

        // Try the playlist
        if (mode == null)
            {
            // Reached only when loadRepeatMode returns null, which happens only if getPrefs
            // returns null, since a missing preference already defaults to OFF. The playlist wins
            // over the service, and OFF is the last resort.
            if (playlist != null)
                {
                mode = playlist.repeatMode;
                }
            else if (audioService != null)
                {
                mode = audioService.getRepeatMode();
                }
            else
                {
                mode = Playlist.RepeatMode.OFF;
                }
            }

        return mode;
        }

    private Playlist.ShuffleMode getShuffleMode()
        {
        // Try the preference
        Playlist.ShuffleMode mode = loadShuffleMode();

        // Try the playlist
        if (mode == null)
            {
            // As in getRepeatMode, this fallback chain runs only without preferences: the playlist
            // first, then the service, then SEQUENTIAL.
            if (playlist != null)
                {
                mode = playlist.shuffleMode;
                }
            else if (audioService != null)
                {
                mode = audioService.getShuffleMode();
                }
            else
                {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        return mode;
        }

    private Playlist.RepeatMode loadRepeatMode()
        {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            // A missing key yields OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw.
            String modeString = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
            }
        return mode;
        }

    private Playlist.ShuffleMode loadShuffleMode()
        {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            // A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name
            // makes valueOf throw.
            String modeString = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
            }
        return mode;
        }

    private void restoreListPosition()
        {
        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's own file, distinct from getPrefs; a missing index
        // scrolls to row 0.
        if (prefs != null)
            {
            // Restore saved list position
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (listLayoutManager != null)
                {
                listLayoutManager.scrollToPosition(listIndex);
                }
            }
        }

    private void saveListPosition()
        {
        // The first fully visible row is saved, so a partly scrolled top row is skipped and the
        // list comes back at the row below it.
        if (listLayoutManager != null)
            {
            // Read the position of the top item in the recycler view
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();

            // Store in shared preferences
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            // NO_POSITION, -1, arises when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                    {
                    edit.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null)
                        {
                        // The playback state name and current index are stored next to the scroll
                        // position, but only when a playlist exists.
                        edit.putString(STATE_KEY,
                            playlist.playbackState.name());
                        edit.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                        }
                    edit.commit();
                    }
                }
            }
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Main Menu
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        // Inflates the options menu, then keeps or removes the share and refresh actions according
        // to the feature flag and the refresh need. The base class's three-argument
        // onCreateOptionsMenu gives the final result.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
            {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                    {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // refreshMenuItem is captured only when refresh applies, and a start requested before the
        // menu existed begins here.
        if (needRefreshAction)
            {
            // Show refresh animation?
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                {
                startRefreshAnimation();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        // Return menu to show
        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current modes.
     * Example: shuffle SHUFFLE and repeat ONE_TRACK check shuffle_mode_on and repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Set repeat & shuffle to current values
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
            {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
                {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null)
                    {
                    shuffleModeItem.setChecked(true);
                    }
                }
            }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
            {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
                {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                    {
                    // Unknown modes fall through to OFF, leaving repeat_mode_off checked.
                    default:
                    case OFF:
                        {
                        break;
                        }

                    case ONE_TRACK:
                        {
                        id = R.id.repeat_mode_single;
                        break;
                        }

                    case ALL_TRACKS:
                        {
                        id = R.id.repeat_mode_all;
                        break;
                        }
                    }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    {
                    item.setChecked(true);
                    }
                }
            }

        // Show options
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * handled is true only when an item was dealt with here; otherwise the base class also gets
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;

        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                {
                // This entry always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                }

            case R.id.repeat_mode_off:
                {
                // Repeat changes need a playlist; without one, handled stays false and the base
                // class gets the item.
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    }
                break;
                }

            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                break;
                }

            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;
                }

            case R.id.shuffle_mode_on:
                {
                // Shuffle choices leave handled false, so the base class also receives these items
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                }

            case R.id.shuffle_mode_off:
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                }

            case R.id.stop:
                {
                // Stop goes through a service intent and counts as handled even when there is no
                // service.
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;
                }

            case R.id.refresh:
                {
                // Save current position so it can be restored after refresh
                saveListPosition();
                // expandPlaylist starts the manager and the animation; the EXPANDED broadcast
                // later swaps the list and restores this position.
                expandPlaylist();

                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                }
            break;

            case R.id.share:
                {
                // Assemble remembered track name(s)
                String message = "";
                // With a service track, the message is the now-playing text inside listening_to,
                // plus the stream URI for streams. Example: text T on a stream item with URI U
                // gives listening_to(T), then a space, then U.
                if (audioService != null && audioService.hasCurrentTrack())
                    {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                        {
                        message = getString(R.string.listening_to, title);
                        }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream())
                        {
                        if (message.length() > 0)
                            {
                            message += " ";
                            }
                        message += audioItem.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    // Without a service track, the playlist's current item is described;
                    // describeItem already wraps it in listening_to.
                    message = describeItem(playlist.currentItem());
                    }

                // Revert to basic text if no concrete information
                if (message.length() == 0)
                    {
                    // With nothing else known, the message names the accent colour.
                    message = getString(R.string.listening_to,
                        ColorUtils.getColorName(this, accentColor));
                    }

                // Send intent to share
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Plain-text share through ACTION_SEND, handed to whichever app handles that
                // action.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                }
            break;
            }

        return handled || super.onOptionsItemSelected(item);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Context Menu
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist()
        {
        // True only when the service and playlist both exist and the service's list matches this
        // one. Many UI updates and commands depend on it.
        return audioService != null && playlist != null
            && playlist.matches(audioService.getCurrentPlaylist());
        }

    /**
     * Each entry's group id names the command, and its item id carries the row position, which
     * onContextItemSelected uses as the playlist index. Groups: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 pin, 12 download, 13 cancel download, 19 delete, 14 play,
     * 16 pause, 17 stop, 18 reset position. An invalid position adds nothing.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
        {
        if (playlist != null && playlist.isValidIndex(position))
            {
            // Add track info option when the item is available
            AudioItem trackItem = playlist.getItem(position);
            // Only an available item gives the header its title and adds the info entry.
            if (trackItem != null)
                {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            // Add options
            if (ringtoneEnabled && isVoiceCapable())
                {
                // The ringtone entry needs a voice-capable device as well as the feature flag.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            if (notificationSoundEnabled)
                {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
            if (alarmSoundEnabled)
                {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
            if (shareItemEnabled)
                {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            // Cache and playback commands, handled in onContextItemSelected
            if (trackItem != null && trackItem.isCacheable())
                {
                // Cache commands appear only for cacheable items.
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_pin);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            // Playback commands appear on every row; pause, stop and reset act only when that row
            // is the service's current track.
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            }
        }

    /**
     * Dispatches on group id, with the item id as the playlist position. Handled groups return
     * true even when a guard skipped the action; unknown groups go to the base class.
     */
    @SuppressWarnings("WrongConstant")
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int id = item.getItemId();
        if (id != -1)
            {
            switch (item.getGroupId())
                {
                case 6: // Track info request
                    {
                    if (playlist != null)
                        {
                        // The item is stored in trackInfoItem before showDialog(3), because
                        // onPrepareDialog starts the fetch for the progress dialog from that
                        // field.
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                            {
                            trackInfoItem = trackItem;
                            showDialog(3);
                            }
                        }
                    break;
                    }

                case 1: // Ringtone
                    {
                    if (ringtoneEnabled)
                        {
                        // The write-settings grant is checked first; only then does
                        // setRingtoneWithPermission look at the storage permission. Without the
                        // grant, the user goes through requestWriteSettings and onActivityResult
                        // resumes the request.
                        if (canWriteSettings())
                            {
                            setRingtoneWithPermission(RR_SET_RINGTONE, id);
                            }
                        else
                            {
                            requestWriteSettings(RR_SET_RINGTONE, id);
                            }
                        }
                    break;
                    }

                case 2: // Notification sound
                    {
                    if (notificationSoundEnabled)
                        {
                        if (canWriteSettings())
                            {
                            setRingtoneWithPermission(RR_SET_NOTIFICATION, id);
                            }
                        else
                            {
                            requestWriteSettings(RR_SET_NOTIFICATION, id);
                            }
                        }
                    break;
                    }

                case 3: // Alarm sound
                    {
                    if (alarmSoundEnabled)
                        {
                        if (canWriteSettings())
                            {
                            setRingtoneWithPermission(RR_SET_ALARM, id);
                            }
                        else
                            {
                            requestWriteSettings(RR_SET_ALARM, id);
                            }
                        }
                    break;
                    }

                case 4: // Share
                {
                    if (shareItemEnabled)
                        {
                        Intent shareIntent = null;

                        // Send intent to share message
                        if (playlist != null)
                            {
                            // describeItem wraps the item's text in listening_to; an empty result
                            // falls back to the accent colour message.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                                {
                                // Assemble remembered track name(s)
                                String message = describeItem(audioItem);

                                // Revert to basic text if no concrete information
                                if (message.length() == 0)
                                    {
                                    message = getString(R.string.listening_to,
                                        ColorUtils.getColorName(this, accentColor));
                                    }

                                // Send intent to share
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                            else
                                {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                        if (shareIntent != null)
                            {
                            startActivity(shareIntent);
                            }
                        }
                    break;
                    }

                // Cache commands
                case 11: // Pin
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive())
                            {
                            // A fresh request code keeps each PendingIntent distinct. With flags
                            // 0, PendingIntents that differ only in their extras would otherwise
                            // be the same one.
                            int requestId = UniqueIds.nextId();
                            int itemIndex = id;
                            String title = audioItem.title;

                            // Build the intent that plays the track once downloaded
                            Intent playIntent = new Intent("com.pelreVan.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelreVan.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                {
                                playIntent.putExtra("com.pelreVan.extra.PLAYLIST_ID", playlist.ownerClass);
                                }
                            playIntent.putExtra("com.pelreVan.extra.PLAYLIST_MANAGER_PREFIX", Audio599986_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                {
                                playIntent.putExtra("com.pelreVan.extra.TITLE", title);
                                }
                            // The load intent uses the same playlist file as loadPlaylist and gets
                            // its own unique request code.
                            Intent playlistLoadIntent = Audio599986_PlaylistManager
                                .createLoadIntent(this, "Audio599986_playlist.json");
                            playIntent.putExtra("com.pelreVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.nextId(), playlistLoadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent
                                .getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null)
                                {
                                // Start downloading
                                if (cacheService != null)
                                    {
                                    // With the cache service bound, the download starts directly
                                    // with the play intent. Otherwise a DOWNLOAD intent carries
                                    // the URI, AUTOPLAY true and the same pending intent.
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    }
                                else
                                    {
                                    // Use intent instead
                                    Intent startIntent = new Intent(
                                            "com.pelreVan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.pelreVan.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.pelreVan.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.pelreVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startIntent);
                                    }
                                getEventName();
                                getActivityTitleForAnalytics();
                                }
                            else
                                {
                                // Without a play intent, an error toast is shown and no download
                                // starts.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    break;
                    }

                case 12: // Request Download
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive())
                            {
                            // Same cacheable and non-live guard as pin, but without auto-play: a
                            // direct request when bound, or a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null)
                                {
                                cacheService.requestDownload(audioItem.uri);
                                }
                            else
                                {
                                Intent startIntent = new Intent(
                                    "com.pelreVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.pelreVan.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.pelreVan.extra.AUTOPLAY", false);
                                startService(startIntent);
                                }
                            }
                        }
                    break;
                    }

                case 13: // Cancel Download
                    {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                        {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            {
                            cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    break;
                    }

                case 14: // Play
                    {
                    // playTrack starts the row whether or not the service is on this playlist.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    }

                case 15:
                    {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    }

                case 16: // Pause
                    {
                    if (audioService != null && playlist != null)
                        {
                        // Pause acts only when the service is on this playlist and this row is its
                        // current track; any other row is ignored. Stop below follows the same
                        // rule.
                        boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist())
                            && playlist.isCurrentTrack(id);
                        if (isPlaying)
                            {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;
                    }

                case 17: // Stop
                    {
                    if (audioService != null && playlist != null)
                        {
                        boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist())
                            && playlist.isCurrentTrack(id);
                        if (isPlaying)
                            {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;
                    }

                case 18: // Reset playback position
                    {
                    if (audioService != null && playlist != null)
                        {
                        // On the service's current track, the player seeks to 0 and the stored
                        // progress is cleared. On another row only the stored progress is cleared,
                        // which needs the cache service. The list is redrawn only when something
                        // was reset.
                        boolean success = false;
                        boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist())
                            && playlist.isCurrentTrack(id);
                        if (isPlaying)
                            {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                }
                            success = true;
                            }
                        else if (cacheService != null)
                            {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            success = true;
                            }

                        // Update if successful
                        if (success)
                            {
                            // Update list
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                {
                                adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    break;
                    }

                case 19: // Delete
                    {
                // Deletion goes to the bound cache service, or is sent as a DELETE intent with the
                // URI when the service is not bound.
                if (playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(trackItem.uri);
                        }
                        else
                        {
                            // Use intent instead
                            Intent startIntent = new Intent(
                                    "com.pelreVan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.pelreVan.extra.FROM_URI", trackItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }

                default:
                    {
                    return super.onContextItemSelected(item);
                    }
                }

            return true;
            }

        return super.onContextItemSelected(item);
        }

    /**
     * Remembers the request, then checks the storage write permission. If granted, the sound is
     * set at once and the request cleared. If not, an explanation is shown first when Android asks
     * for one; otherwise the system prompt opens directly with the RR code as request code, and
     * onRequestPermissionsResult finishes the work.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "WrongConstant"})
    private void setRingtoneWithPermission(int requestType, int requestValue)
        {
        // Remember in case user needs to approve
        pendingPermissionType = requestType;
        pendingPermissionValue = requestValue;

        // See if permission was granted
        boolean approved = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!approved)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                            {
                            switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                    // pendingPermissionType equals requestType here, so the result
                                    // arrives under the same RR code.
                                    ActivityCompat.requestPermissions(Audio599986.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                    }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                    // Declining clears the pending request, so a later grant has
                                    // nothing stale to act on.
                                    pendingPermissionType = -1;
                                    pendingPermissionValue = -1;
                                    break;
                                    }
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                            }
                        });
                }
            else
                {
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                }
            }
        else
            {
            switch (requestType)
                {
                case RR_SET_RINGTONE:
                    {
                    // Each RR code maps to the matching RingtoneManager type; requestValue is the
                    // playlist position.
                    setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                    }

                case RR_SET_NOTIFICATION:
                    {
                    setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    }

                case RR_SET_ALARM:
                    {
                    setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
                    }
                }

            pendingPermissionType = -1;
            pendingPermissionValue = -1;
            }
        }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
        {
        // One listener serves both buttons and tells them apart by which; back presses and outside
        // taps go to the cancel listener.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
        }

    /**
     * requestCode is the RR code passed to requestPermissions. grantResults can be empty when the
     * prompt is interrupted, so its length is checked before it is read. The pending request is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case RR_SET_RINGTONE:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    // pendingPermissionValue holds the playlist position saved in
                    // setRingtoneWithPermission.
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
                }

            case RR_SET_NOTIFICATION:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
                }

            case RR_SET_ALARM:
                {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                    }
                break;
                }

            default:
                {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                }
            }

        pendingPermissionType = -1;
        pendingPermissionValue = -1;
        }

    private void requestWriteSettings(int requestType, int requestValue)
        {
        // Records the request and explains why the setting is needed. On OK it opens the system
        // write-settings screen for a package URI built from the literal package name, and the
        // result returns to onActivityResult under RR_WRITE_SETTINGS.
        pendingPermissionType = requestType;
        pendingPermissionValue = requestValue;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelreVan"));
                            startActivityForResult(intent, RR_WRITE_SETTINGS);
                            break;
                            }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            {
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                            break;
                            }
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    pendingPermissionType = -1;
                    pendingPermissionValue = -1;
                    }
                });
        }

    private boolean canWriteSettings()
        {
        // Below API 23 there is no runtime write-settings grant to check, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Track info dialog
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final LoadResult result)
        {
        // No more info task now
        trackInfoTask = null;
        // The pending markers are cleared first so a new request can start. The dialog work is
        // posted to uiHandler, which was created on the main thread, so it runs there whatever
        // thread called in.
        trackInfoItem = null;

        // Show information when loading is done
        if (uiHandler != null)
            {
            uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it anew.
                    removeDialog(3);
                    // A real result gives a title with the song title appended after a blank line.
                    // It also builds a status block of online state, current and unique listeners,
                    // peak, maximum and bitrate, one per line. Example: item title R and song S
                    // give R, two line separators, then S.
                    if (result != null && result != LoadResult.empty())
                        {
                        // Get line separator
                        String newLine = System.getProperty("line.separator");

                        // Show title and description
                        if (result.getSongTitle().length() > 0)
                            {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                            }
                        else
                            {
                            trackInfoTitle = item.title;
                            }

                        // Update extra info fields
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, result.bitrate);
                        }
                    else
                        {
                        // A null result, or the empty result object, shows only the item title and
                        // an empty status block, which hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        }

                    // Show data
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Artist, album and year are always blank here, so those sections stay hidden.
                    // onPrepareDialog(2) fills the rest from these fields when showDialog runs.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Check the track URI against the last bad page
                    isNotLastBadHtml(item.uri);
                    }
                });
            }
        }

    /**
     * Forgets the track info request, as showTrackInfo does, once its result has arrived.
     */
    void clearPendingInfo()
        {
        trackInfoTask = null;
        trackInfoItem = null;
        }

    /**
     * Called once the trackInfo fields hold a new track: its view starts at the top.
     */
    void refreshDialogFields()
        {
        trackInfoScrollY = 0;
        }

    /**
     * Called before the info dialog is shown. onPrepareDialog fills it from the trackInfo fields
     * whenever it shows, so nothing needs doing here.
     */
    void prepareInfoDialog()
        {
        }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNotLastBadHtml(String uri)
        {
        // Example: with lastBadHtml null, every non-null URI passes; a null URI never does.
        return uri != null && !uri.equals(lastBadHtml);
        }

    /**
     * Creates the managed dialogs once; Android keeps and reshows them, calling onPrepareDialog
     * before each show. Id 2 is the track info panel, and id 3 is the indeterminate wait shown
     * while info loads.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog = null;
        switch (id)
            {
            case 2: // Track info popup
                {
                // Inflate the track info panel
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Use it to create dialog
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not treat the dialog as open.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                            {
                            showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            showingTrackInfo = false;
                            }
                        })
                    .create();

                break;
                }

            case 3: // Waiting for track info refresh
                {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling the wait stops the fetch, forgets the item and removes the
                        // dialog, but only while a task exists; without one the dialog just
                        // closes.
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            }
                        }
                    });
                break;
                }

            default:
                {
                dialog = super.onCreateDialog(id);
                break;
                }
            }

        return dialog;
        }

    /**
     * Id 2 copies the trackInfo fields into the panel each time it shows. Id 3 starts a new fetch
     * each time it shows, including the automatic reshow after recreation, when the item is
     * restored from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        // Display the dialog
        if (id == 2) // Track info popup
            {
            // Is a track info dialog being shown?
            if (showingTrackInfo && trackInfoView != null)
                {
                // Title
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                    {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        {
                        view.setText(getString(R.string.track_has_no_title));
                        }
                    else
                        {
                        view.setText(trackInfoTitle);
                        }
                    }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text share one visibility: a field with text
                // shows all three, and an empty field hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (textView != null)
                        {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (textView != null)
                        {
                        textView.setVisibility(View.GONE);
                        }
                    }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                // The album, year, status and description sections follow the same pattern as
                // artist.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (textView != null)
                        {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (textView != null)
                        {
                        textView.setVisibility(View.GONE);
                        }
                    }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (textView != null)
                        {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (textView != null)
                        {
                        textView.setVisibility(View.GONE);
                        }
                    }

                // Shoutcast data
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (textView != null)
                        {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (textView != null)
                        {
                        textView.setVisibility(View.GONE);
                        }
                    }

                // Description (always last)
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.VISIBLE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.VISIBLE);
                        }
                    if (textView != null)
                        {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height, and done at once
                            // it would clamp to the old height.
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                else
                    {
                    if (headingView != null)
                        {
                        headingView.setVisibility(View.GONE);
                        }
                    if (lineView != null)
                        {
                        lineView.setVisibility(View.GONE);
                        }
                    if (textView != null)
                        {
                        textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        else if (id == 3) // Waiting for track info refresh
            {
            AudioItem item = trackInfoItem;
            if (item != null)
                {
                // Live items get a metadata request unless their URI equals lastBadHtml, in which
                // case title-only info is shown at once. Other items always refetch their info.
                if (item.source.isLive())
                    {
                    // Skip the metadata request for a URI that gave a bad page before
                    if (isNotLastBadHtml(item.uri))
                        {
                        trackInfoItem = item;
                        Audio599986_MetadataLoadListener listener = new Audio599986_MetadataLoadListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        // trackInfoTask is set before execute, so a cancel can reach the task.
                        metadataTask.execute(new String[]{item.uri});
                        }
                    else
                        {
                        showTrackInfo(item, LoadResult.empty());
                        }
                    }
                else
                    {
                    trackInfoItem = item;

                    // Always refresh track info
                    Audio599986_TrackInfoLoadListener listener = new Audio599986_TrackInfoLoadListener(this, item);
                    // Asset items read their info from the packaged file through a file
                    // descriptor; other items fetch it from the URI.
                    if (item.isAsset())
                        {
                        // Try loading asset file
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                            {
                            // Get asset file path
                            String fileName = item.uri;
                            // playlist is still null for a fetch restored before the list
                            // has loaded; both builders give this screen's list this folder.
                            String assetFolder = playlist != null ? playlist.folder : "Audio599986/playlist_0";
                            String assetPath;
                            if (assetFolder != null && !"".equals(assetFolder))
                                {
                                // Example: folder Audio599986/playlist_0 and file a.mp3 give
                                // Audio599986/playlist_0/a.mp3. A null or empty folder uses the
                                // file name alone.
                                assetPath = assetFolder + "/" + fileName;
                                }
                            else
                                {
                                assetPath = fileName;
                                }

                            // Get an open file descriptor for the file and read it in the task
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                        catch (IOException e)
                            {
                            // Report the failure on the UI thread
                            e.printStackTrace();
                            // The pending markers are cleared before the fallback is posted, so
                            // the error display and any later request start clean.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                {
                                uiHandler.post(new Audio599986_AssetInfoFallback(this, item));
                                }
                            }
                        }
                    else
                        {
                        // Read track information from the track URI
                        TrackFetchTask fetchTask = new TrackFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        }
                    }
                }
            else
                {
                // Display error
                if (uiHandler != null)
                    {
                    // Without an item there is nothing to fetch, so a fallback reports the missing
                    // item on the UI thread.
                    uiHandler.post(new Audio599986_MissingItemFallback(this));
                    }
                }
            }
        }

    @SuppressWarnings("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Only the write-settings round trip is handled here. If the grant is now present and a
        // request is pending, the request resumes at the storage permission step; if not granted,
        // the request is dropped. The base class always receives the result as well.
        if (requestCode == RR_WRITE_SETTINGS)
            {
            if (canWriteSettings())
                {
                if (pendingPermissionType != -1 && pendingPermissionValue != -1)
                    {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionValue);
                    }
                }
            else
                {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Service related
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Bound audio service
    private AudioService audioService;
    /**
     * Connects the activity to AudioService. It stores the service, syncs the playlists, consumes
     * a pending auto-play or play-first request, and refreshes the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
        public void onServiceConnected(ComponentName className, IBinder binder)
            {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder holds the service through serviceRef, and audioService is null-checked
            // below in case get() returns null.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update the player state
            updateControls();

            // Update play button appearance
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                // A paused service on this playlist stops the blink that updateControls may have
                // started.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                    if (blinkTimer != null)
                        {
                        blinkTimer.stop();
                        }
                    }
                }

            if (playlist != null && audioService != null)
                {
                // Restore settings from service
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // When the service's non-empty list matches, it replaces the activity's own
                // object, so both share one instance, its current index and its state; the adapter
                // is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                    // Keep the service's playlist if it is the same one
                    if (playlist.matches(servicePlaylist))
                        {
                        playlist = servicePlaylist;
                        // startOffset 0 and setAutoPlay(false) prime the service without starting
                        // playback.
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        // New playlist object, new adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if (playlistAdapter != null)
                            {
                            playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }

                // Service has no playlist yet
                else
                    {
                    // Push playlist to service
                    audioService.setPlaylist(playlist);

                    // Only prime the service, don't start playing
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    }

                // An auto-play track takes priority over play-first, and each flag is cleared once
                // used.
                if (autoPlayTrack >= 0)
                    {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    }
                else if (playFirstPending)
                    {
                    playTrack(0);
                    playFirstPending = false;
                    }
                }

            // Initialize icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className)
            {
            serviceBound = false;
            }
        };
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindingPending
     * covers the gap between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Cache Service Related
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection, the cache service first calls switchTo with the shared cache file name and
     * then mergeAndDelete with this screen's own file, in that order, before a CacheStateTask
     * scans the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
        public void onServiceConnected(ComponentName className, IBinder binder)
            {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio599986_cache.dat");
            // A new scan starts on every connection, replacing the field's previous task.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio599986.this;
            cacheStateTask.execute();
            }

        public void onServiceDisconnected(ComponentName className)
            {
            cacheBound = false;
            cacheApi = null;
            }
        };

    //--------------------------------------------------------------------------------------------//
    // Data source API
    //--------------------------------------------------------------------------------------------//

    private AudioCacheApi cacheApi;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// User interface related
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // NOTE: Should be surrounded by check for not-null
    private SeekBar seekBar;

    /**
     * The setters look up the time and title views lazily and cache them; onStop drops
     * trackTitleView so a recreated view is found again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even without a view. It is compared with no_track to
     * decide whether a title may be replaced or cleared.
     */
    private String statusText;

    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; BlinkHelper decides
     * when ticks happen, and stop ends them.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeView != null)
                {
                if (blinkVisible)
                    {
                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    currentTimeView.setVisibility(View.INVISIBLE);
                    }
                blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Reschedules itself every 1000 ms through the seek bar while the service plays. It ends on
     * the first run that finds no service, no seek bar, or playback stopped.
     */
    private Runnable progressUpdater = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService == null)
                {
                return;
                }

            // Update UI changes
            if (seekBar == null)
                {
                return;
                }
            int position = audioService.getPosition();
            // -1 means the position is unknown, and the time text then shows 0:00.
            if (position != -1)
                {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
                }
            else
                {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
                }
            if (audioService.isPlaying())
                {
                seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    private void setTotalTimeText(String text)
        {
        if (totalTimeView == null)
            {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            }
        if (totalTimeView != null)
            {
            totalTimeView.setText(text);
            }
        }

    private void setCurrentTimeText(String text)
        {
        if (currentTimeView == null)
            {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            }
        if (currentTimeView != null)
            {
            currentTimeView.setText(text);
            }
        }

    private void setTrackTitle(String title)
        {
        // statusText is stored before the view check, so the text is saved even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null)
            {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            }
        if (trackTitleView != null)
            {
            trackTitleView.setText(title);
            }
        }

    private void startBlink()
        {
        // Runs only once currentTimeView has been looked up; the view is made visible as the blink
        // starts.
        if (blinkTimer != null && currentTimeView != null)
            {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist; in
     * every other case play shows. Example: playing is true, but another screen's playlist is
     * active, so play shows.
     */
    private void updatePlayButtons(boolean playing)
        {
        // Just show for playing now
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        // Update play icon
        if (playButton == null)
            {
            playButton = (ImageButton)findViewById(R.id.play);
            }
        if (playButton != null)
            {
            if (playingCurrent)
                {
                playButton.setVisibility(View.GONE);
                }
            else
                {
                playButton.setVisibility(View.VISIBLE);
                }
            }

        // Update pause icon
        if (pauseButton == null)
            {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }
        if (pauseButton != null)
            {
            if (playingCurrent)
                {
                pauseButton.setVisibility(View.VISIBLE);
                }
            else
                {
                pauseButton.setVisibility(View.GONE);
                }
            }
        }

    // Display rotation at creation
    private int rotation = -1;
    @Override
    protected void onUserLeaveHint()
        {
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Indicators
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String message)
        {
        // Reuses a single Toast, so a new message replaces the text already shown; null or empty
        // messages show nothing.
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint. SHUFFLE only
     * switches the tint to active and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
        {
        // Update now if possible
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            {
            switch (mode)
                {
                default:
                case SEQUENTIAL:
                    {
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                case SHUFFLE:
                    {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }
                }
            }
        }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
        {
        // Update now if possible
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            {
            switch (mode)
                {
                default:
                case OFF:
                    {
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                case ONE_TRACK:
                    {
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }

                case ALL_TRACKS:
                    {
                    view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    }
                }
            }
        }

    /**
     * When the item exists, expands the refresh action view and clears the pending flag; without
     * it, the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    /**
     * Collapses the action view if present and always clears the pending start, so a stop before
     * the menu is built cancels an earlier request.
     */
    private void stopRefreshAnimation()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        startProgressWhenReady = false;
        }

    /**
     * Repaints the controls from the service. Without a service on this playlist, everything
     * resets to zero, play shows, the title reads no_track and the time blinks. Otherwise the bar
     * is enabled and synced to the current track, and a seek listener is installed.
     */
    private void updateControls()
        {
        // Get the playback state if service running and track initialized
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // seekBar is looked up fresh on each call, which also restores it after onStop nulled it.
        if (seekBar != null)
            {
            if (audioService == null || !isPlayingCurrentPlaylist())
                {
                // No item is being played
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Show no track
                setTrackTitle(getString(R.string.no_track));

                // Blink the timer
                startBlink();

                // Update the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else
                {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                    {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no view
                    // yet, no text, or the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        setTrackTitle(audioService.getNowPlayingText());
                        }
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, and the total then shows 0:00.
                    if (duration != -1)
                        {
                        setTotalTimeText(TimeFormat.format(duration));
                        }
                    else
                        {
                        setTotalTimeText("0:00");
                        }

                    if (audioService.isPlaying())
                        {
                        // While playing, progressUpdater takes over the updates at 1000 ms
                        // intervals.
                        seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                else
                    {
                    // Reset status display
                    seekBar.setProgress(0);
                    }

                // Update seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                        {
                        // Only user drags act, since setProgress calls from code report fromUser
                        // false. The service seeks only when it is on this playlist, but the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null)
                            {
                            // Seek only when the service plays this playlist
                            if (isPlayingCurrentPlaylist())
                                {
                                audioService.seekTo(position);
                                }

                            // Update the display
                            setCurrentTimeText(TimeFormat.format(position));
                            }
                        }

                    public void onStartTrackingTouch(SeekBar seekBar)
                        {

                        }

                    public void onStopTrackingTouch(SeekBar seekBar)
                        {

                        }
                    });

                updatePlayButtons(audioService.isPlaying());
                }
            }
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Sharing
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String describeItem(AudioItem item)
        {
        // Builds the share text. It takes the title with brackets holding whichever of artist,
        // album and year exist, then adds the URI for a stream; without a title it uses the URI
        // alone, and with neither the text is empty. Example: title T, artist A and album B give T
        // (A, B); title T with only year Y gives T (Y).
        String description = "";
        if (item != null)
            {
            String title = item.title;
            if (title != null && title.length() > 0)
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                    {
                    title += " (";
                    if (hasArtist)
                        {
                        title += artist;
                        if (hasAlbum)
                            {
                            title += ", " + album;
                            }
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasAlbum)
                        {
                        title += album;
                        if (hasYear)
                            {
                            title += ", " + year;
                            }
                        }
                    else if (hasYear)
                        {
                        // Just the year
                        title += year;
                        }
                    title += ")";
                    }

                // Add URI if streaming
                if (item.isStream())
                    {
                    // The stream URI follows after a space.
                    if (title.length() > 0)
                        {
                        title += " ";
                        }
                    title += item.uri;
                    }
                description = title;
                }
            else
                {
                // No title, use URI if present
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    {
                    description = item.uri;
                    }
                }
            }

        // Style as message
        return getString(R.string.listening_to, description);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// View.OnClickListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
        {
        // A null view is ignored; other views dispatch on their id.
        if (view == null) return;

        switch (view.getId())
            {
            case R.id.play:
                {
                if (audioService != null)
                    {
                    // Play hands the activity playlist to the service with offset 0 and asks it to
                    // play the current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());
                    intent.putExtra("com.pelreVan.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                break;
                }

            case R.id.pause:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }

            case R.id.prev:
                {
                // With the service on this playlist, the service moves back a track. Otherwise
                // only the activity's pointer moves and the rows are redrawn; without a playlist,
                // a toast reports it.
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
                }

            case R.id.next:
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    // Next uses the same split, advancing with the MANUAL reason when handled
                    // locally.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
                }

            case R.id.indicator_shuffle:
                {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                    }
                else
                    {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                    }
                break;
                }

            case R.id.indicator_repeat:
                {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                    {
                    case OFF:
                        {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                        }

                    case ONE_TRACK:
                        {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                        }

                    case ALL_TRACKS:
                        {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                        }
                    }
                break;
                }
            }
        }

    @SuppressWarnings("WrongConstant")
    private boolean isVoiceCapable()
        {
        // A device without a TelephonyManager counts as voice-capable; otherwise any phone type
        // other than PHONE_TYPE_NONE does.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
     * and the item is not live. It then hands the item, its folder and the sound type to
     * SetRingtoneService. Each failed check shows a toast naming the reason.
     */
    private void setAsSound(int itemPosition, int soundType)
        {
        // Make sure external storage is mounted
        if (isExternalStorageMounted())
            {
            // Set sound
            if (playlist != null)
                {
                AudioItem audioItem = playlist.isValidIndex(itemPosition) ?
                    playlist.getItem(itemPosition) : null;
                if (audioItem != null)
                    {
                    if (audioItem.source.isLive())
                        {
                        String typeName = getRingtoneTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                        }

                    // Make sure the user knows unable to set ringtone on wifi-only devices
                    if (!isVoiceCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                        // A ringtone on a device without voice is refused with its own toast;
                        // notification and alarm sounds still proceed.
                        Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        }
                    else
                        {
                        // Pass the item to the ringtone service
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type.
                        setRingtoneIntent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    }
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else
            {
            String soundName = getRingtoneTypeName(soundType);
            String message = getString(
                R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
        {
        String ringtoneTypeName;
        switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
                }

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
                }

            case RingtoneManager.TYPE_ALARM:
                {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
                }

            default:
                {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        return ringtoneTypeName;
        }

    private static boolean isExternalStorageMounted()
        {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount does not
        // count.
        return Environment.MEDIA_MOUNTED.equals(state);
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Cache service receiver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        /**
         * The broadcast's extras are not read; any status change redraws every row.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // A track's cache status changed: redraw the rows
            if (trackList != null && trackList.getAdapter() != null)
                {
                trackList.getAdapter().notifyDataSetChanged();
                }
            }
        }

    }
