package com.pelreVan;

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
import android.content.res.Resources;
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
 * Acts as click listener for the control-bar buttons and is passed three times to the
 * PlaylistAdapter constructor, covering row clicks and the per-row context menu.
 */
public class Audio602465 extends AndromoActivity implements View.OnClickListener,
                                            PlaylistAdapter.OnItemClickListener,
                                            PlaylistAdapter.OnContextMenuListener {

   /**
    * The one file name used for every manager load, save and expand request and for the load
    * intent attached to pinned downloads, so the list saved on stop is the list read back on the
    * next start.
    */
   private static final String PLAYLIST_FILE_NAME   = "Audio602465_playlist.json";

   /**
    * Bundle key for refreshPending, which records that a refresh started before the refresh menu
    * item existed; onCreateOptionsMenu starts the animation once the item is found.
    */
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   /**
    * Bundle keys for needRefreshAction and playlistExpandable; onCreate keeps the restored values
    * when a manager request is still running, since it does not recompute them in that case.
    */
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE   = "PlaylistIsExpandable";

   /**
    * Preference keys in the shared player preferences; values are enum constant names written with
    * name() and read back with valueOf.
    */
   private static final String REPEAT_MODE          = "REPEAT_MODE";
   private static final String PLAYLIST_MODE        = "PLAYLIST_MODE";

   /**
    * Bundle keys for the track info dialog: whether it shows, its text fields, its scroll offset,
    * the item still being fetched, the lastBadHtml uri and the title bar text. onSaveInstanceState
    * writes them and onCreate reads them back.
    */
   private static final String SHOWING_TRACK_INFO   = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE     = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM     = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST    = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR      = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";
   private static final String GETTING_TRACK_INFO   = "GettingTrackInfo";
   private static final String LAST_BAD_7_HTML      = "LastBad7Html";
   private static final String STATUS_TEXT          = "StatusText";

   /**
    * Static, so one helper serves every instance of the activity.
    */
   private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

   /**
    * Last color other than -1 from onToolbarSwatchReady, used as the control bar background.
    */
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   /**
    * serviceBinding is set before bindService and serviceBound once onServiceConnected runs;
    * onStart binds only when both are false, and onStop unbinds when either is set, so a bind
    * still in flight is released as well.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private LocalBroadcastManager broadcastManager;
   /**
    * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
    * can read its scroll offset; null until that dialog is first created.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's scroll view; written to the bundle only while the dialog
    * shows and reset to 0 whenever new track info is filled in.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched behind progress dialog 3; when saved in the bundle, onCreate
    * treats a track info display as still active.
    */
   AudioItem pendingTrackItem;
   /**
    * Running info fetch, if any; cancelled when the progress dialog is cancelled or the activity
    * is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A uri compared by isNotLastBadHtml: a live item whose uri equals it gets an empty result at
    * once instead of a metadata fetch.
    */
   volatile String lastBadHtml;
   /**
    * True when the track list is produced by Audio602465_PlaylistManager through load, expand and
    * save requests instead of being built directly from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * When true, refreshPlaylistView starts track 0 under the same stopped-or-paused-elsewhere rule
    * as autoPlayTrack, while onServiceConnected starts it without that check.
    */
   private boolean autoPlayPending;
   /**
    * Set when a configuration change retains this instance's state and cleared again in onPause.
    */
   private boolean retainedConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Set when startRefreshAnimation runs before the refresh menu item is known; cleared once the
    * animation starts or is stopped.
    */
   private boolean refreshPending;
   /**
    * Whether the options menu keeps its refresh item; set for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is meant to be on screen; cleared by its OK and cancel handlers,
    * and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet resolved; onCreate fetches the theme accent color once, and share texts fall
    * back to its color name.
    */
   int accentColor = -1;
   /**
    * Re-read from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Tint for active controls and texts, and tint for shuffle and repeat in their off state; both
    * start with the same value and are replaced by applyColorTheme.
    */
   private int normalIconColor = 0xdfffffff;
   private int inactiveIconColor = 0xdfffffff;
   /**
    * Switches for the long-press entries; buildContextMenu and onContextItemSelected both check
    * them, and shareMenuEnabled decides whether the toolbar keeps its share item.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Phase of the paused-state blink of the current time text, flipped by the blinker on each run.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so it posts to the main looper; showTrackInfo
    * and the dialog fallbacks use it to run dialog work after the current call returns.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is played once, by
    * refreshPlaylistView or the service connection, then reset to -1 so later calls do not replay
    * it.
    */
   private int autoPlayTrack = -1;

   /**
    * Parent reachability is delegated to the shared helper with the fixed key "material".
    */
   @Override
   protected boolean isParentReachable() {
      final String key = "material";
      return helper.canReachParent(this, key);
   }

   @Override
   public String[] getParentClassNamesArray() {
      Resources res = getResources();
      return res.getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString( R.string.Audio602465_activity_title );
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView( R.layout.audio_main );
   }

   /**
    * A normalColor of -1 leaves the stored toolbar color and the control bar background as they
    * were. The controls are looked up as a LinearLayout under the music_controls id, which the
    * inflated control layout carries.
    */
   @Override
   protected void onToolbarSwatchReady( int normalColor, int highlight ) {
      if ( normalColor != -1 ) {
         this.toolbarColor = normalColor;

         LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
         if ( controls!= null ) {
            controls.setBackgroundColor( toolbarColor );
         }
      }

      // highlight is passed on even when it is -1, which makes applyColorTheme fall back to the
      // toolbar theme.
      applyColorTheme( highlight );
   }

   /**
    * -1 selects the toolbar theme's color, and any other value is used directly. Play, pause,
    * prev, next and the title and time texts take normalIconColor; the shuffle and repeat
    * indicators take inactiveIconColor.
    */
   private void applyColorTheme( int themeColor ) {
      if ( themeColor == -1 ) {
         // Use the toolbar theme's color, if any:
         int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
         if ( resId != 0 ) {
            this.normalIconColor = ThemeUtils.getActiveColor(
                      ThemeUtils.wrapTheme( this, resId ) );
         }
      } else {
         this.normalIconColor = themeColor;
      }
      // inactiveIconColor equals normalIconColor unless toolbar_theme resolves to a non-zero id. In
      // that case it is derived from that theme and normalIconColor.
      this.inactiveIconColor = this.normalIconColor;

      // toolbar_theme is resolved again here because the first lookup runs only on the -1 path,
      // while the inactive color needs it on both paths.
      int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
      if ( resId != 0 ) {
         this.inactiveIconColor = ThemeUtils.getInactiveColor(
               ThemeUtils.wrapTheme( this, resId ), this.normalIconColor );
      }

      // Each view is looked up and null-checked separately, so a layout that lacks some of these
      // controls is still tinted for the ones it has.
      ImageView icon;
      icon = (ImageView) findViewById( R.id.play );
      if ( icon != null ) {
         icon.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
      }
      icon = (ImageView) findViewById( R.id.pause );
      if ( icon != null ) {
         icon.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
      }
      TextView title = (TextView) findViewById( R.id.track_title );
      if ( title != null ) {
         title.setTextColor( this.normalIconColor );
      }
      TextView text = (TextView) findViewById( R.id.time_current );
      if ( text != null ) {
         text.setTextColor( this.normalIconColor );
      }

      icon = (ImageView) findViewById( R.id.prev );
      if ( icon != null ) {
         icon.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
      }
      icon = (ImageView) findViewById( R.id.next );
      if ( icon != null ) {
         icon.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
      }
      icon = (ImageView) findViewById( R.id.indicator_shuffle );
      if ( icon != null ) {
         icon.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
      }
      icon = (ImageView) findViewById( R.id.indicator_repeat );
      if ( icon != null ) {
         icon.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
      }
      text = (TextView) findViewById( R.id.time_total );
      if ( text != null ) {
         text.setTextColor( this.normalIconColor );
      }
   }

   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      // The local broadcast manager is fetched here, before onStart registers every receiver with
      // it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle( R.string.Audio602465_activity_title );

      // music_controls first names a ViewStub; NO_ID as inflated id lets the inflated root keep
      // the id from its own layout, and the stub is hidden when inflation yields nothing.
      ViewStub viewStub = (ViewStub) this.findViewById( R.id.music_controls );
      if ( viewStub != null ) {
         viewStub.setLayoutResource( R.layout.music_controls );
         viewStub.setInflatedId(View.NO_ID);

         View controlView = viewStub.inflate();
         if ( controlView == null ) {
            viewStub.setVisibility( View.GONE );
         }
      }

      // Initialize buttons:
      if ( this.playButton == null ) {
         // Play and pause are kept in fields because updatePlayPauseButtons swaps their
         // visibility; the other buttons only need this activity as click listener.
         this.playButton = (ImageButton) findViewById( R.id.play );
      }
      if ( this.playButton != null ) {
         this.playButton.setOnClickListener( this );
      }
      if ( this.pauseButton == null ) {
         this.pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if ( this.pauseButton != null ) {
         this.pauseButton.setOnClickListener( this );
      }
      ImageButton btn;
      btn = (ImageButton) findViewById( R.id.prev );
      if ( btn != null ) {
         btn.setOnClickListener( this );
      }
      btn = (ImageButton) findViewById( R.id.next );
      if ( btn != null ) {
         btn.setOnClickListener( this );
      }
      btn = (ImageButton) findViewById( R.id.indicator_shuffle );
      if ( btn != null ) {
         btn.setOnClickListener( this );
      }
      btn = (ImageButton) findViewById( R.id.indicator_repeat );
      if ( btn != null ) {
         btn.setOnClickListener( this );
      }

      // Declares that adapter changes never change the RecyclerView's own size; rows are redrawn
      // through notifyDataSetChanged throughout this class.
      this.recyclerView = (RecyclerView) findViewById( R.id.recycler );
      this.recyclerView.setHasFixedSize( true );

      // use a linear layout manager
      this.layoutManager = new LinearLayoutManager( this );

      this.recyclerView.setLayoutManager( layoutManager );

      if ( this.accentColor == -1 ) {
         this.accentColor = ColorUtils.getAccentColor( this );
      }

      // showTrackInfo records whether a dialog was showing or an info fetch was pending when the
      // state was saved; either case later shortens the playlist file's max age to 0.
      boolean showTrackInfo = false;
      if ( savedInstanceState != null ) {
         this.showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
         this.lastBadHtml = savedInstanceState.getString( LAST_BAD_7_HTML );
         this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO );
         if ( this.pendingTrackItem != null ) {
            showTrackInfo = true;
         }
         this.trackInfoTitle          = savedInstanceState.getString( TRACK_INFO_TITLE );
         this.trackInfoAlbum          = savedInstanceState.getString( TRACK_INFO_ALBUM );
         this.trackInfoArtist         = savedInstanceState.getString( TRACK_INFO_ARTIST );
         this.trackInfoYear           = savedInstanceState.getString( TRACK_INFO_YEAR );
         this.trackInfoShoutcast      = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
         this.trackInfoDescription    = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
         this.trackInfoScrollY        = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );
         this.statusText              = savedInstanceState.getString( STATUS_TEXT );
         // The saved title bar text is put back at once, before any service connection supplies a
         // fresh one.
         if ( this.statusText != null ) {
            setTrackTitle( this.statusText );
         }
         // These three flags come back from the bundle and stand as restored when a manager
         // request is still running, since they are only recomputed when the manager is idle.
         this.refreshPending          = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
         this.needRefreshAction       = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
         this.playlistExpandable      = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
      }

      Intent intent = getIntent();

      if ( intent != null ) {
         // -1 when the extra is absent, meaning no track is started automatically.
         this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
         intent.getBooleanExtra( "fromNotification", false );
      }

      // When the manager is already loading or expanding, its reply broadcast will deliver the
      // list, so only flags and the refresh animation are restored; otherwise the list is
      // requested or built right here.
      this.autoPlayPending = false;
      if ( !Audio602465_PlaylistManager.isLoadingOrExpanding( this ) ) {
         this.playlistExpandable = Playlist.isExpandable(
               this, R.array.Audio602465_track_types, R.array.Audio602465_track_files );
         if ( this.playlistExpandable ) {
            this.needRefreshAction = true;
            // Max age in milliseconds for the saved file: 86400000 is one day, and it drops to 0
            // with a dialog showing or a fetch pending. The manager answers with PLAYLIST_LOADED,
            // or with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
            long age = 86400000;
            if ( this.showingTrackInfo || showTrackInfo ) {
               age = 0;
            }
            loadPlaylistFile( age );
         } else {
            // Non-expandable lists are built synchronously from the four resource arrays and shown
            // at once, with the saved shuffle and repeat modes applied before build; no manager
            // request or broadcast is involved.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
            builder.folder = "Audio602465/playlist_1";
            Playlist.PlaylistBuilder tracksBuilder = builder.withResources( this,
                               R.array.Audio602465_track_files,
                               R.array.Audio602465_track_titles,
                               R.array.Audio602465_track_descriptions,
                               R.array.Audio602465_track_types );
            tracksBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            // The class name as ownerClass and the name "Audio602465/playlist_1" match what
            // expandPlaylist sets, so both paths give the playlist the same identity.
            tracksBuilder.ownerClass = getClass().getName();
            this.playlist = tracksBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // Without a saved state the flags are derived from the resources as in the idle case;
         // with a saved state the restored values stand.
         if ( savedInstanceState == null ) {
            this.playlistExpandable = Playlist.isExpandable(
                  this, R.array.Audio602465_track_types, R.array.Audio602465_track_files );
            this.needRefreshAction = this.playlistExpandable;
         }
         // Only a running expansion restarts the animation; a plain load in progress does not.
         if ( Audio602465_PlaylistManager.isExpanding( this ) ) {
            startRefreshAnimation();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      LinearLayout ad = (LinearLayout) findViewById( R.id.contentAdLayout );
      AdManager.loadBanner( this, ad );

      WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
      Display display = wm.getDefaultDisplay();
      if ( display != null ) {
         this.lastRotation = display.getRotation();
      }

      // Theme colors are applied immediately; onToolbarSwatchReady may recolor the controls later.
      applyColorTheme( -1 );
   }

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState ) {
      super.onRestoreInstanceState( savedInstanceState );

   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Each start rebinds the services if needed, registers the receivers whose fields are null and
    * refreshes the playback controls.
    */
   @Override
   public void onStart() {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType( this );

      // Binding uses the service's START action with player type 0; the reference arrives in
      // playerConnection.onServiceConnected, which also reconciles the playlist.
      if ( !this.serviceBound && !this.serviceBinding ) {
         this.serviceBinding = true;
         // Need to bind to service in order to get reference to player:
         Intent intent = new Intent(
               "com.pelreVan.audio.action.START" ,
               null, this, AudioService.class );
         intent.putExtra( "com.pelreVan.extra.PLAYER_TYPE", 0 );
         bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
      }
      // The cache service is bound while cacheBound is false; each resulting connection starts a
      // new CacheStatusTask.
      if ( !this.cacheBound ) {
         bindService( new Intent( this, AudioCacheService.class ), cacheConnection,
                      Context.BIND_AUTO_CREATE );
      }
      // Each receiver is created and registered only when its field is null; onStop unregisters
      // them and nulls the fields, so a start after a stop registers them again.
      if ( this.audioServiceReceiver == null ) {
         IntentFilter intentFilter = new IntentFilter(
            "com.pelreVan.broadcast.STATE_CHANGED"
         );
         intentFilter.addAction(
            "com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED"
         );
         intentFilter.addAction(
            "com.pelreVan.broadcast.POSITION_CHANGED"
         );
         intentFilter.addAction(
            "com.pelreVan.broadcast.TRACK_CHANGED"
         );
         intentFilter.addAction(
            "com.pelreVan.broadcast.ERROR"
         );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

         this.audioServiceReceiver = new AudioServiceReceiver();

         if ( this.audioServiceReceiver != null ) {
            this.broadcastManager.registerReceiver( this.audioServiceReceiver, intentFilter );
         }
      }
      if ( this.setRingtoneReceiver == null ) {
         IntentFilter intentFilter = new IntentFilter(
               "com.pelreVan.SetRingtoneService.RINGTONE_SET" );
         intentFilter.addAction( "com.pelreVan.SetRingtoneService.ERROR" );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

         this.setRingtoneReceiver = new SetRingtoneReceiver();

         if ( this.setRingtoneReceiver != null ) {
            this.broadcastManager.registerReceiver( this.setRingtoneReceiver, intentFilter );
         }
      }
      if ( this.audioCacheServiceReceiver == null ) {
         IntentFilter intentFilter = new IntentFilter(
               "com.pelreVan.AudioCache.broadcast.STATUS_CHANGE" );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         this.broadcastManager.registerReceiver( this.audioCacheServiceReceiver, intentFilter );
      }
      if ( this.playlistManagerReceiver == null ) {
         IntentFilter intentFilter = new IntentFilter(
               "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_LOADED"
         );
         intentFilter.addAction(
               "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
         );
         intentFilter.addAction(
               "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_SAVED"
         );
         intentFilter.addAction(
               "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
         );
         intentFilter.addAction(
               "com.pelreVan.Audio602465.PlaylistManager.broadcast.ERROR"
         );
         intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

         this.playlistManagerReceiver = new PlaylistManagerReceiver();

         if ( this.playlistManagerReceiver != null ) {
            this.broadcastManager.registerReceiver( this.playlistManagerReceiver, intentFilter );
         }
      }

      // audioService is cleared only in onDestroy, so after a restart this update uses the earlier
      // reference; on a first start it is null and the controls show the idle state.
      updatePlaybackUi();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable lists are refreshed on return: an EXPANDED status expands again, SAVED
      // reloads the file with a one-day max age of 60*60*24*1000 ms, and other statuses leave the
      // list alone.
      if ( this.playlistExpandable ) {
         AdManager.restartAds();
         PlaylistStatus status = Audio602465_PlaylistManager.readStatus( this );
         if ( status == PlaylistStatus.EXPANDED ) {
            expandPlaylist();
         } else if ( status == PlaylistStatus.SAVED ) {
            loadPlaylistFile( ( 60 * 60 * 24 ) * 1000L );
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onPause() {
      super.onPause();

      // The scroll position is stored on every pause so restoreListPosition can return to it when
      // the list is next shown.
      saveListPosition();

      this.retainedConfig = false;

   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout ad = (LinearLayout) findViewById( R.id.contentAdLayout );
      AdManager.loadBanner( this, ad );
   }

   /**
    * Steps run in order: save the list unless the manager is already saving or expanding, cancel
    * the cache check, unbind the player, unregister all four receivers, unbind the cache service,
    * forget views that later calls look up again, and stop the refresh animation.
    */
   @Override
   public void onStop() {
      super.onStop();

      if ( this.playlistExpandable
            && !Audio602465_PlaylistManager.isSavingOrExpanding( this ) ) {
         savePlaylist();
      }
      if ( this.cacheStatusTask != null ) {
         this.cacheStatusTask.cancel( true );
         this.cacheStatusTask = null;
      }
      if ( this.serviceBound || this.serviceBinding ) {
         unbindService( this.playerConnection );
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      if ( this.audioServiceReceiver != null ) {
         this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
         this.audioServiceReceiver = null;
      }
      if ( this.setRingtoneReceiver != null ) {
         this.broadcastManager.unregisterReceiver( this.setRingtoneReceiver );
         this.setRingtoneReceiver = null;
      }
      if ( this.playlistManagerReceiver != null ) {
         this.broadcastManager.unregisterReceiver( this.playlistManagerReceiver );
         this.playlistManagerReceiver = null;
      }
      if ( this.audioCacheServiceReceiver != null ) {
         this.broadcastManager.unregisterReceiver( this.audioCacheServiceReceiver );
         this.audioCacheServiceReceiver = null;
      }
      if ( this.cacheBound ) {
         unbindService( this.cacheConnection );
         this.cacheBound = false;
      }

      // With titleView null the next updatePlaybackUi rewrites the title from the service, and a
      // null seekBar makes progressUpdater stop rescheduling itself.
      this.titleView = null;
      this.seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   public void onDestroy() {
      // The track-info task is cancelled before the activity goes away, since its callback posts
      // dialog work to this activity.
      if ( this.trackInfoTask != null ) {
         this.trackInfoTask.cancel( true );
         this.trackInfoTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // retainedConfig marks that a configuration change is retaining this instance's state;
      // onPause clears it.
      this.retainedConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState( Bundle saveState ) {
      super.onSaveInstanceState( saveState );
      // The pending item goes into the bundle only while a fetch is running, so its presence on
      // restore signals that the progress dialog was active.
      if ( this.pendingTrackItem != null ) {
         saveState.putParcelable( GETTING_TRACK_INFO, this.pendingTrackItem );
      }
      saveState.putString( LAST_BAD_7_HTML, this.lastBadHtml );
      saveState.putBoolean( SHOWING_TRACK_INFO, this.showingTrackInfo );

      // The scroll offset is read from the dialog view only while it shows; otherwise nothing is
      // written and onCreate's getInt default of 0 applies.
      if ( this.showingTrackInfo && this.trackInfoView != null ) {
         View sv = this.trackInfoView.findViewById( R.id.scrollview );
         if ( sv != null ) {
            this.trackInfoScrollY = sv.getScrollY();
            saveState.putInt( TRACK_INFO_SCROLL_Y, this.trackInfoScrollY );
         }
      }
      saveState.putString( TRACK_INFO_TITLE,          this.trackInfoTitle );
      saveState.putString( TRACK_INFO_ALBUM,          this.trackInfoAlbum );
      saveState.putString( TRACK_INFO_ARTIST,         this.trackInfoArtist );
      saveState.putString( TRACK_INFO_YEAR,           this.trackInfoYear );
      saveState.putString( TRACK_INFO_SHOUTCAST,      this.trackInfoShoutcast );
      saveState.putString( TRACK_INFO_DESCRIPTION,    this.trackInfoDescription );

      saveState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, this.refreshPending );
      saveState.putBoolean( NEED_REFRESH_ACTION,    this.needRefreshAction );
      saveState.putBoolean( PLAYLIST_IS_EXPANDABLE, this.playlistExpandable );

      saveState.putString(STATUS_TEXT, this.statusText);
   }

   /**
    * A playlist with only folder, owner class and the saved modes set is handed to the manager,
    * and the EXPAND request carries the ids of the four resource arrays, the file name and
    * SAVE_AFTER_EXPANDING. The receiver installs the result on PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent managerIntent = new Intent(
            "com.pelreVan.Audio602465.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio602465_PlaylistManager.class );
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
      builder.folder = "Audio602465/playlist_1";
      builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClass = getClass().getName();
      // The list is handed over before startService so it is in place when the request is sent.
      Audio602465_PlaylistManager.setPlaylist( builder.build() );
      managerIntent.putExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Audio602465_track_files);
      managerIntent.putExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Audio602465_track_titles);
      managerIntent.putExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             R.array.Audio602465_track_descriptions);
      managerIntent.putExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             R.array.Audio602465_track_types);
      managerIntent.putExtra( "com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
      managerIntent.putExtra( "com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

      // Call the service to expand the playlist:
      startService( managerIntent );
      // The animation runs until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status.
      startRefreshAnimation();
   }

   /**
    * The adapter is created on first use and afterwards only has its playlist swapped, then the
    * saved scroll position is applied; a pending auto-play runs only once the service is bound and
    * a playlist exists.
    */
   private void refreshPlaylistView() {
      if ( this.recyclerView == null ) return;

      if ( this.recyclerView.getAdapter() == null ) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
               this.playlist, R.layout.audio_list_row_audio602465));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if ( adapter != null ) {
            adapter.setPlaylist( this.playlist );
         }
      }
      restoreListPosition();

      if ( this.playlist != null && this.audioService != null ) {
         // Example: autoPlayTrack 3 with the service stopped plays track 3; with the service
         // paused on this same list nothing starts. In both cases the request is consumed.
         if ( this.autoPlayTrack >= 0 ) {
            boolean sameAsService = this.playlist.matches( this.audioService.getCurrentPlaylist() );
            // Playback starts only if the service reports stopped, or if it is paused on a
            // different playlist.
            if ( this.audioService.isStopped() ||
                    ( this.audioService.isPaused() && !sameAsService ) ) {
               // Start playing at the specified track:
               playTrackAt( this.autoPlayTrack );
            }
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
         } else if ( this.autoPlayPending ) {
            boolean sameAsService = this.playlist.matches( this.audioService.getCurrentPlaylist() );
            if ( this.audioService.isStopped() ||
                    ( this.audioService.isPaused() && !sameAsService ) ) {
               // Start playing at track zero:
               playTrackAt( 0 );
            }
            this.autoPlayPending = false;
         }
      }
   }

   /**
    * Handles OnItemClickListener event
    */
   @Override
   public final void onPlaylistItemClick( int position ) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if ( position < 0 ) return;

      playTrackAt( position );

      final String eventName = getEventName();
      final String eventDesc = getActivityTitleForAnalytics();
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The playlist index is set before the item is looked up, so when the adapter has no item there
    * the index moves without playback starting. Otherwise the service receives the whole playlist
    * and a play intent carrying the index.
    */
   private void playTrackAt( int position ) {
      if ( this.playlist != null ) {
         this.playlist.setCurrentIndex( position );
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

      AudioItem item = null;
      if ( adapter != null ) {
         item = (AudioItem) adapter.getItem( position );
      }
      if ( item == null ) {
         return;
      }

      // Nothing is sent while audioService is null.
      if ( this.audioService != null ) {
         this.audioService.setPlaylist( this.playlist );
         // startOffset is reset to 0; the track to play travels in the TRACK_INDEX extra.
         this.audioService.startOffset = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent( this.audioService.getPlayAction(),
                                     null, this, this.audioService.getClass() );
         intent.putExtra( "com.pelreVan.extra.TRACK_INDEX", position );
         startService( intent );

         // Clearing titleView lets the next updatePlaybackUi write the new track's title.
         this.titleView = null;

         // When not bound, the play intent itself is used for binding and onServiceConnected
         // refreshes the controls; when bound they are refreshed now.
         if ( !this.serviceBound ) {
            this.serviceBinding = true;
            bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
         } else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Player modes live in the named preference file "com.pelreVan.AudioActivity". The list
    * position uses getPreferences, which is private to this activity class.
    */
   private SharedPreferences getPlayerPrefs() {
      return this.getSharedPreferences( "com.pelreVan.AudioActivity", Context.MODE_PRIVATE );
   }

   /**
    * Applies the mode to the service, the local list and the icon, then stores the enum name so
    * getRepeatMode returns it on later starts; a toast appears only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if ( this.audioService != null ) {
         this.audioService.setRepeatMode( repeatMode );
      }
      if ( this.playlist != null ) {
         this.playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPlayerPrefs();
      if ( prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null ) {
            editor.putString( REPEAT_MODE, repeatMode.name() );
            // commit blocks until the preference is written, so later reads see the new mode.
            editor.commit();
         }
      }
      if ( message != null && message.length() > 0 ) {
         showToast( message );
      }
   }

   /**
    * Switching to SHUFFLE reorders the local list at once. The service's list also gets the mode
    * but is reshuffled only when there is no local list or its tracks differ from the local
    * list's.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if ( this.playlist != null ) {
         this.playlist.shuffleMode = shuffleMode;
         // Shuffle if required!
         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
            this.playlist.shuffle();
         }
      }

      Playlist serviceList = null;
      if ( this.audioService != null ) {
         serviceList = this.audioService.getCurrentPlaylist();
      }
      if ( serviceList != null ) {
         serviceList.shuffleMode = shuffleMode;
         if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE
               && ( this.playlist == null || !serviceList.hasSameTracks( this.playlist ) ) ) {
            serviceList.shuffle();
         }
      }
      updateShuffleIcon( shuffleMode );

      SharedPreferences prefs = getPlayerPrefs();
      if ( prefs != null ) {
         SharedPreferences.Editor editor = prefs.edit();
         if ( editor != null ) {
            editor.putString( PLAYLIST_MODE, shuffleMode.name() );
            editor.commit();
         }
      }
      if ( message != null && message.length() > 0 ) {
         showToast( message );
      }
   }

   /**
    * Saved preference first; getSavedRepeatMode returns OFF when nothing is stored, so the local
    * list, the service and the OFF default are consulted only when getPlayerPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      if ( repeatMode == null ) {
         if ( this.playlist != null ) {
            repeatMode = this.playlist.repeatMode;
         } else {
            if ( this.audioService != null ) {
               repeatMode = this.audioService.getRepeatMode();
            } else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return repeatMode;
   }

   /**
    * Same order as getRepeatMode: saved preference (SEQUENTIAL when unset), then local list, then
    * service, then SEQUENTIAL; the later sources apply only when getPlayerPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      if ( shuffleMode == null ) {
         if ( this.playlist != null ) {
            shuffleMode = this.playlist.shuffleMode;
         } else if ( this.audioService != null ) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * The stored string must be a RepeatMode constant name, as setRepeatMode writes it; valueOf
    * throws IllegalArgumentException for any other text.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = getPlayerPrefs();
      if ( prefs != null ) {
         String repeatMode = prefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() );
         return Playlist.RepeatMode.valueOf( repeatMode );
      } else {
         return null;
      }
   }

   /**
    * The stored string must be a ShuffleMode constant name, as setShuffleMode writes it.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = getPlayerPrefs();
      if ( prefs != null ) {
         String playlistMode = prefs.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
         return Playlist.ShuffleMode.valueOf( playlistMode );
      } else {
         return null;
      }
   }

   /**
    * Reads "listIndex" from this activity's own preferences, defaulting to 0, and jumps there
    * without animation.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

      if ( prefs != null ) {
         int listIndex = prefs.getInt( "listIndex", 0 );
         // Set the list position:
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition( listIndex );
         }
      }
   }

   /**
    * Stores the first fully visible row: with rows 4 to 9 fully visible it saves 4, and when no
    * row is fully visible or the list is empty, NO_POSITION turns into 0. The playlist's playback
    * state name and current index are stored alongside.
    */
   private void saveListPosition() {
      if ( this.layoutManager != null ) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if ( listIndex == RecyclerView.NO_POSITION ) { listIndex = 0; }

         SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

         if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            // Save state of the list and playlist so we can resume where we left off next time:
            if ( editor != null ) {
               editor.putInt( "listIndex", listIndex );
               if ( this.playlist != null ) {
                  editor.putString( "playerState", this.playlist.playbackState.name() );
                  editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The share item stays only when shareMenuEnabled is set. The refresh item stays only when
    * needRefreshAction is set, and its reference is kept so the refresh animation can expand its
    * action view; a refresh requested before this point starts now.
    */
   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate( R.menu.audio_list_options_menu, menu );
      if ( this.shareMenuEnabled ) {
         MenuItem shareItem = menu.findItem( R.id.share );
         if ( shareItem != null ) {
            shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            if ( shareItem != null ) {
               shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      } else {
         menu.removeItem( R.id.share );
      }
      if ( this.needRefreshAction ) {
         this.refreshMenuItem = menu.findItem( R.id.refresh );
         if ( this.refreshPending ) {
            startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }

      return super.onCreateOptionsMenu( inflater, menu, false );
   }

   /**
    * Runs before each display of the menu and checks the submenu entry matching the current mode:
    * any shuffle mode other than SEQUENTIAL checks "on", and an unmatched repeat mode checks
    * "off".
    */
   @Override
   public boolean onPrepareOptionsMenu( Menu menu ) {
      MenuItem menuItem;
      menuItem = menu.findItem( R.id.shuffle_mode );
      if ( menuItem != null ) {
         SubMenu subMenu = menuItem.getSubMenu();
         if ( subMenu != null ) {
            MenuItem child;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            int menuId;
            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
               menuId = R.id.shuffle_mode_off;
            } else {
               menuId = R.id.shuffle_mode_on;
            }
            child = subMenu.findItem( menuId );
            if ( child != null ) {
               child.setChecked( true );
            }
         }
      }
      menuItem = menu.findItem( R.id.repeat_mode );
      if ( menuItem != null ) {
         SubMenu subMenu = menuItem.getSubMenu();
         if ( subMenu != null ) {
            MenuItem child;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            int menuId;
            switch ( repeatMode ) {
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
               case OFF:
               default:
                  menuId = R.id.repeat_mode_off;
                  break;
            }
            child = subMenu.findItem( menuId );
            if ( child != null ) {
               child.setChecked( true );
            }
         }
      }
      return super.onPrepareOptionsMenu( menu );
   }

   /**
    * Items returning true here are fully handled. Shuffle items break without setting handled, so
    * they also reach super; repeat items count as handled only when a playlist exists, otherwise
    * nothing changes and super gets the item.
    */
   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {
      boolean handled = false;
      switch ( item.getItemId() ) {
         case R.id.goto_current_track:
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            return true;
         case R.id.refresh:
            // The scroll position is saved first so restoreListPosition can return to it when the
            // expanded list reaches refreshPlaylistView.
            saveListPosition();
            expandPlaylist();
            String eventName = getEventName();
            String eventDesc = getActivityTitleForAnalytics();
            return true;

         case R.id.share:
            String subText = "";

            // Share text priority: the service's now-playing text, unless it equals the no-track
            // string, plus the uri for streams; else the local playlist's current item through
            // describeTrack; else the accent color name. Example: now playing Song on a stream
            // with uri U gives the listening_to text for Song, a space and U.
            if ( this.audioService != null && this.audioService.hasCurrentTrack() ) {

               String title = this.audioService.getNowPlayingText();
               if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  subText = getString(R.string.listening_to,  title);
               }
               AudioItem currentItem = this.audioService.getCurrentItem();
               if ( currentItem != null && currentItem.isStream() ) {
                  if ( subText.length() > 0 ) {
                     subText += " ";
                  }
                  subText += currentItem.uri;
               }
            } else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
               subText = describeTrack( this.playlist.currentItem() );
            }
            // Update sharing subject and text:
            if ( subText.length() == 0 ) {
               subText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
            }
            Intent share = new Intent( Intent.ACTION_SEND );
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, subText);
            startActivity(share);
            return true;
         case R.id.stop:
            // Stop goes through the service's own stop action; without a bound service the item
            // does nothing.
            if ( this.audioService != null ) {
               Intent intent = new Intent( this.audioService.getStopAction(),
                                           null, this, this.audioService.getClass() );
               startService( intent );
            }

            return true;

         case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;

         case R.id.repeat_mode_off:
            if ( this.playlist != null ) {
               setRepeatMode( Playlist.RepeatMode.OFF, null );
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if ( this.playlist != null ) {
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if ( this.playlist != null ) {
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
               handled = true;
            }
            break;
      }
      return handled || super.onOptionsItemSelected( item );
   }

   /** Whether this activity's playlist is the one loaded in the bound service. */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null
            && this.playlist != null
            && this.playlist.matches(this.audioService.getCurrentPlaylist());
   }

   /**
    * Each entry uses its group id as command code and the row position as item id, which
    * onContextItemSelected reads back. Rows without a playlist or with an invalid index get no
    * entries, the ringtone entry needs telephony, cache entries appear only for cacheable items,
    * and play, pause, stop and reset are added for every valid row.
    */
   @Override
   public final void buildContextMenu( ContextMenu menu, int position ) {
      if (this.playlist == null || !this.playlist.isValidIndex(position) ) return;

      AudioItem item = this.playlist.getItem( position );
      if ( item != null ) {
         menu.setHeaderTitle( item.title );
         menu.add( 6, position, 0,
            R.string.audio_context_menu_track_info );
      } else {
         menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      if ( this.ringtoneEnabled && hasTelephony() ) {
         menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
      }
      if ( this.notificationEnabled ) {
         menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
      }
      if ( this.alarmEnabled ) {
         menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
      }
      if ( this.shareEnabled ) {
         menu.add( 4, position, 0, R.string.audio_context_menu_share );
      }

      // Cache and playback commands, handled in onContextItemSelected
      if ( item != null && item.isCacheable() ) {
         menu.add( 11, position, 0, R.string.audio_context_menu_pin );
         menu.add( 12, position, 0, R.string.audio_context_menu_download );
         menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
         menu.add( 19, position, 0, R.string.audio_context_menu_delete );
      }
      menu.add( 14, position, 0, R.string.audio_context_menu_play );
      menu.add( 16, position, 0, R.string.audio_context_menu_pause );
      menu.add( 17, position, 0, R.string.audio_context_menu_stop );
      menu.add( 18, position, 0, R.string.audio_context_menu_reset_position );
   }

   /**
    * Group id (1 ringtone, 2 notification, 3 alarm) and row of a sound request waiting for a
    * permission or the write-settings screen, -1 when none. The group id also serves as permission
    * request code, so onRequestPermissionsResult maps back by the same numbers.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;

   @Override
   public boolean onContextItemSelected( MenuItem item ) {
      // The item id is the row position set by buildContextMenu; -1 marks the header item.
      int position = item.getItemId();
      if ( position == -1 ) {
         // This is header item from list:
         return super.onContextItemSelected( item );
      }
      switch ( item.getGroupId() ) {
         case 6 :
            // The item is stored before showDialog(3) because onPrepareDialog reads it to pick and
            // start the matching info task.
            if ( this.playlist != null ) {
               AudioItem audioItem = this.playlist.getItem( position );
               if ( audioItem != null ) {
                  this.pendingTrackItem = audioItem;
                  showDialog( 3 );
               }
            }
            break;
         // Setting a sound needs two grants in turn: the system write-settings permission checked
         // here, then storage permission in handleSoundRequest. Without the first,
         // requestWriteSettings stores the request and onActivityResult resumes it.
         case 1 :
            if ( !this.ringtoneEnabled ) break;
            if ( canWriteSettings() ) {
               handleSoundRequest( 1, position );
            } else {
               requestWriteSettings( 1, position );
            }
            break;
         case 2 :
            if ( !this.notificationEnabled ) break;
            if ( canWriteSettings() ) {
               handleSoundRequest( 2, position );
            } else {
               requestWriteSettings( 2, position );
            }
            break;
         case 3 :
            if ( !this.alarmEnabled ) break;
            if ( canWriteSettings() ) {
               handleSoundRequest( 3, position );
            } else {
               requestWriteSettings( 3, position );
            }
            break;
         case 4 :
            // The share text describes the tapped row through describeTrack, not the track the
            // service is playing.
            if ( shareEnabled ) {
               Intent share = null;
               if ( this.playlist != null ) {
                  AudioItem audioItem = this.playlist.getItem( position );
                  if ( audioItem != null ) {
                     String subText = describeTrack( audioItem );
                     if ( subText.length() == 0 ) {
                        subText = getString( R.string.listening_to,
                                             ColorUtils.getColorName(this, this.accentColor) );
                     }
                     share = new Intent( Intent.ACTION_SEND );
                     share.setType("text/plain");
                     share.putExtra( Intent.EXTRA_TEXT, subText );
                  } else {
                     Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                     Toast.LENGTH_LONG ).show();
                  }
               } else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }
               if ( share != null ) {
                  startActivity( share );
               }
            }
            break;
         // Pin: downloads the track and plays it when done. The play intent for AudioService
         // carries index, player type, owner class as playlist id, manager prefix, title and a
         // PendingIntent that loads the saved playlist file; it is wrapped in a PendingIntent
         // handed to the cache service.
         case 11 :
            if ( this.playlist != null ) {
               AudioItem audioItem = this.playlist.getItem( position );
               if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() ) {
                  // Cache the specified track, and play it when done:
                  int reqId = UniqueIds.nextId();
                  String title = audioItem.title;
                  Intent intent = new Intent( "com.pelreVan.audio.action.PLAY", null, this,
                                              AudioService.class );
                  intent.putExtra( "com.pelreVan.extra.TRACK_INDEX", position );
                  intent.putExtra( "com.pelreVan.extra.PLAYER_TYPE", 0 );
                  if ( this.playlist != null ) {
                     intent.putExtra( "com.pelreVan.extra.PLAYLIST_ID", this.playlist.ownerClass );
                  }
                  intent.putExtra( "com.pelreVan.extra.PLAYLIST_MANAGER_PREFIX",
                                   Audio602465_PlaylistManager.getActionPrefix() );
                  if ( title != null && !title.isEmpty() ) {
                     intent.putExtra( "com.pelreVan.extra.TITLE", title );
                  }
                  Intent loadIntent = Audio602465_PlaylistManager.createLoadIntent(
                           this, PLAYLIST_FILE_NAME );
                  intent.putExtra( "com.pelreVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                   this, UniqueIds.nextId(), loadIntent, 0 ) );

                  // Fresh request codes keep these PendingIntents apart: with flags 0, an
                  // equivalent intent under the same code would return an existing PendingIntent
                  // still holding its old extras.
                  PendingIntent pendingIntent = PendingIntent.getService(
                                            this, reqId, intent, 0 );

                  // A bound cache service gets the call directly; otherwise a DOWNLOAD intent with
                  // AUTOPLAY true and the PendingIntent starts AudioCacheService.
                  if ( pendingIntent != null ) {
                     if ( this.cacheService != null ) {
                        this.cacheService.startDownload( audioItem.uri,
                              false, true, pendingIntent );
                     } else {
                        Intent downloadIntent = new Intent( "com.pelreVan.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(),
                              AudioCacheService.class );
                        downloadIntent.putExtra( "com.pelreVan.extra.FROM_URI", audioItem.uri );
                        downloadIntent.putExtra( "com.pelreVan.extra.AUTOPLAY", true );
                        downloadIntent.putExtra( "com.pelreVan.extra.AUTOPLAY_INTENT", pendingIntent );

                        startService( downloadIntent );
                     }
                     String eventName = getEventName();
                     String eventDesc = getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                     Toast.LENGTH_LONG ).show();
                  }
               }
            }
            break;
         case 12 :
            if ( this.playlist != null ) {
               AudioItem audioItem = this.playlist.getItem( position );
               // Plain download: live sources and non-cacheable items are skipped, and the intent
               // fallback sets AUTOPLAY to false.
               if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() ) {
                  if ( this.cacheService != null ) {
                     this.cacheService.requestDownload( audioItem.uri );
                  } else {
                     Intent intent = new Intent( "com.pelreVan.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(),
                           AudioCacheService.class );
                     intent.putExtra( "com.pelreVan.extra.FROM_URI", audioItem.uri );
                     intent.putExtra( "com.pelreVan.extra.AUTOPLAY", false );

                     startService( intent );
                  }
               }
            }
            break;
         case 13 :
            // Cancelling needs a bound cache service; there is no intent fallback.
            if ( this.playlist != null && this.cacheService != null ) {
               AudioItem audioItem = this.playlist.getItem( position );
               if ( audioItem != null ) {
                  this.cacheService.cancelDownload( audioItem.uri );
               }
            }
            break;
         case 14 :
            // Play, and group 15, both start the row through playTrackAt.
            playTrackAt( position );
            String eventName = getEventName();
            String eventDesc = getActivityTitleForAnalytics();
            break;
         case 15 :
            playTrackAt( position );
            eventName = getEventName();
            eventDesc = getActivityTitleForAnalytics();
            break;
         case 16 :
            if ( this.audioService != null && this.playlist != null
                  && this.playlist.matches( this.audioService.getCurrentPlaylist() )
                  && this.playlist.isCurrentTrack( position ) ) {
               // Pause (16) and stop (17) are sent only when the service is playing this list and
               // the row is its current track.
               this.audioService.startOffset = 0;
               this.audioService.setAutoPlay( false );
               Intent intent = new Intent( this.audioService.getPauseAction(),
                                           null, this, this.audioService.getClass() );
               startService( intent );
            }
            break;
         case 17 :
            if ( this.audioService != null && this.playlist != null
                  && this.playlist.matches( this.audioService.getCurrentPlaylist() )
                  && this.playlist.isCurrentTrack( position ) ) {
               this.audioService.startOffset = 0;
               this.audioService.setAutoPlay( false );
               Intent intent = new Intent( this.audioService.getStopAction(),
                                           null, this, this.audioService.getClass() );
               startService( intent );
            }
            break;
         // Reset position: when the row is the service's current track it also seeks playback to
         // 0; otherwise only the cached progress is reset, which needs a bound cache service. Rows
         // are redrawn only when something changed.
         case 18 :
            if ( this.audioService != null && this.playlist != null ) {
               boolean changed = false;
               if ( this.playlist.matches( this.audioService.getCurrentPlaylist() )
                     && this.playlist.isCurrentTrack( position ) ) {
                  this.audioService.startOffset = 0;
                  this.audioService.setAutoPlay( false );

                  this.audioService.seekTo( 0 );

                  if ( this.cacheService != null ) {
                     this.cacheService.setProgress( this.playlist.getUri(position), 0 );
                  }
                  changed = true;
               } else if ( this.cacheService != null ) {
                  this.cacheService.setProgress( this.playlist.getUri(position), 0 );
                  changed = true;
               }
               if ( changed ) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19 :
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // none is bound.
            if ( this.playlist != null ) {
               AudioItem audioItem = this.playlist.getItem( position );
               if ( audioItem != null ) {
                  if ( this.cacheService != null ) {
                     this.cacheService.deleteFromCache( audioItem.uri );
                  } else {
                     Intent intent = new Intent( "com.pelreVan.AudioCache.action.DELETE",
                           null, this.getApplicationContext(),
                           AudioCacheService.class );
                     intent.putExtra( "com.pelreVan.extra.FROM_URI", audioItem.uri );
                     startService( intent );
                  }
               }
            }
            break;
         default :
            return super.onContextItemSelected( item );
      }
      // Every group handled by the switch returns true, even when its preconditions failed and
      // nothing happened.
      return true;
   }

   /**
    * Stores the request first, then checks storage permission. With it, the sound is set at once
    * and the request cleared; without it, a rationale dialog or a direct request follows, and
    * onRequestPermissionsResult completes the work.
    */
   private void handleSoundRequest( int groupId, int position ) {
      // Remember the pending operation so that it can be restarted if permission is granted:
      this.pendingPermissionType = groupId;
      this.pendingPermissionTrack = position;

      // Check for the WRITE_EXTERNAL_STORAGE permission:
      int permissionCheck = ContextCompat.checkSelfPermission( this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
      if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
         // Permission is not already granted:
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick( DialogInterface dialog, int which ) {
                  switch ( which ) {
                     // On OK the storage permission is requested with pendingPermissionType, still
                     // holding the group id, as request code.
                     case DialogInterface.BUTTON_POSITIVE:
                        // User has clicked the OK button -- request the permission:
                        ActivityCompat.requestPermissions( Audio602465.this,
                              new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionType );
                        return;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // User has clicked the Cancel button:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                  }
               }
            };
            showConfirmDialog( getString( R.string.file_save_permission_request ), clickListener,
                          new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialog ) {
                  // User has clicked the android Back button:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            } );
         } else {
            final String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions( Audio602465.this,
                  permissions, pendingPermissionType );
         }
      } else {
         // Permission was previously granted, set the track as sound:
         switch ( groupId ) {
            case 1:
               setTrackAsSound( position, RingtoneManager.TYPE_RINGTONE );
               break;
            case 2:
               setTrackAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
               break;
            case 3:
               setTrackAsSound( position, RingtoneManager.TYPE_ALARM );
               break;
         }
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Both buttons share one listener, told apart by its which value; Back goes to the cancel
    * listener.
    */
   private void showConfirmDialog( String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener ) {
      AlertDialog dialog =
            new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create();
      dialog.show();
   }

   /**
    * Request codes 1 to 3 are the group ids from handleSoundRequest. A grant repeats the sound
    * request for the stored row; an empty result array, as for an interrupted request, does
    * nothing. The stored request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
      switch ( requestCode ) {
         case 1 :
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               // Repeat the operation, as the access rights are set:
               setTrackAsSound( this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
            }
            break;
         case 2 :
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               // Repeat the operation, as the access rights are set:
               setTrackAsSound( this.pendingPermissionTrack,
                                RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
         case 3 :
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               // Repeat the operation, as the access rights are set:
               setTrackAsSound( this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
            }
            break;
         default :
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }
      this.pendingPermissionType = -1;
      this.pendingPermissionTrack = -1;
   }

   /**
    * Stores the request, then asks for confirmation before opening the system write-settings
    * screen with request code 50; onActivityResult rechecks the permission and continues.
    */
   private void requestWriteSettings( int groupId, int position ) {
      // Remember the pending operation so that it can be restarted if permission is granted:
      this.pendingPermissionType = groupId;
      this.pendingPermissionTrack = position;
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which ) {
            switch ( which ) {
               case DialogInterface.BUTTON_POSITIVE:
                  // User has clicked the OK button -- request the permission:
                  Intent writeIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  // The package uri points the settings screen at this app's own entry.
                  writeIntent.setData( Uri.parse( "package:com.pelreVan" ) );
                  startActivityForResult( writeIntent, 50 );
                  return;
               case DialogInterface.BUTTON_NEGATIVE:
                  // User has clicked the Cancel button:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  return;
               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  return;
            }
         }
      };
      showConfirmDialog( getString( R.string.write_settings_permission_request ), clickListener,
            new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel( DialogInterface dialog ) {
            // User has clicked the android Back button:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      } );
   }

   /**
    * Before API 23 there is no runtime write-settings grant, so it counts as granted.
    */
   private boolean canWriteSettings() {
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;

      return Settings.System.canWrite( this );
   }

   /**
    * Clears the request state at once, then posts the dialog work to the main-thread handler:
    * progress dialog 3 is removed and the info fields are filled before showDialog(2).
    */
   void showTrackInfo( final AudioItem item, final LoadResult result ) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if ( this.handler != null ) {
         this.handler.post( new Runnable() {
            @Override
            public void run() {
               removeDialog( 3 );

               // Null or the empty result shows only the item title. Otherwise the song title
               // follows two line separators, e.g. Station, separator, separator, Tune, and the
               // online status, listener and bitrate lines form the shoutcast section.
               if ( result == null || result == LoadResult.empty() ) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  String eol = System.getProperty("line.separator");
                  if ( result.getSongTitle().length() > 0 ) {
                     Audio602465.this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                  } else {
                     Audio602465.this.trackInfoTitle = item.title;
                  }
                  // online 0 selects the offline status text; any other value selects online.
                  Audio602465.this.trackInfoShoutcast = getString( result.online == 0 ?
                        R.string.metadata_status_offline : R.string.metadata_status_online )
                        + eol + getString( R.string.metadata_current_listeners,
                              result.currentListeners, result.uniqueListeners )
                        + eol + getString( R.string.metadata_peak_listeners,
                              result.peakListeners)
                        + eol + getString( R.string.metadata_max_listeners,
                              result.maxListeners )
                        + eol + getString( R.string.metadata_bitrate,
                              result.bitrate );
               }

               // Artist, album and year are cleared so their sections hide; the description comes
               // from the item and scrolling restarts at the top.
               Audio602465.this.trackInfoArtist = "";
               Audio602465.this.trackInfoAlbum = "";
               Audio602465.this.trackInfoYear = "";
               Audio602465.this.trackInfoDescription = item.description;
               Audio602465.this.trackInfoScrollY = 0;
               Audio602465.this.showingTrackInfo = true;
               showDialog( 2 );
               isNotLastBadHtml( item.uri );
            }
         } );
      }
   }

   /**
    * False for a null url or one equal to lastBadHtml; with lastBadHtml U, U gives false and any
    * other uri true.
    */
   private boolean isNotLastBadHtml( String url ) {
      return url != null
            && !url.equals( lastBadHtml );
   }

   /**
    * Forgets the track info request, as showTrackInfo does, once its result has arrived.
    */
   void clearPendingInfo() {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
   }

   /**
    * Called once the trackInfo fields hold a new track: its view starts at the top.
    */
   void refreshDialogFields() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Called before the info dialog is shown. onPrepareDialog fills it from the trackInfo fields
    * whenever it shows, so nothing needs doing here.
    */
   void prepareInfoDialog() {
   }

   /**
    * showDialog creates each id once and reuses the instance until removeDialog; onPrepareDialog
    * then refreshes it on every show.
    */
   @Override
   protected Dialog onCreateDialog( int id ) {
      Dialog dialog = null;
      switch ( id ) {

         case 2 :
            // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            this.trackInfoView = LayoutInflater.from( this ).inflate(
                  R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder(this)
                  .setView( trackInfoView )
                  .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick( DialogInterface dialog, int id ) {
                        Audio602465.this.showingTrackInfo = false;
                     }
                  } )
                  .setOnCancelListener( new DialogInterface.OnCancelListener() {
                     public void onCancel( DialogInterface dialog ) {
                        Audio602465.this.showingTrackInfo = false;
                     }
                  } )
                  .create();

            break;

         case 3:
            // Indeterminate progress shown while info is fetched; cancelling it stops the task,
            // forgets the item and removes the dialog, so the next request builds a new one.
            ProgressDialog progressDialog = new ProgressDialog( this );
            dialog = progressDialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialog ) {
                  if ( Audio602465.this.trackInfoTask != null ) {
                     Audio602465.this.trackInfoTask.cancel( true );
                     Audio602465.this.trackInfoTask = null;
                     Audio602465.this.pendingTrackItem = null;
                     Audio602465.this.removeDialog( 3 );
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog( id );
            break;
      }
      return dialog;
   }

   /**
    * Case 2 fills the info view from the trackInfo fields; case 3 starts the fetch for
    * pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(final int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch ( id ) {
         case 2 :
            // Nothing is filled when the dialog is not meant to show or its view was never
            // inflated.
            if ( !this.showingTrackInfo || this.trackInfoView == null ) return;

            TextView textView;
            View heading, line;
            String text;

            textView = (TextView) this.trackInfoView.findViewById( R.id.title_text );
            if ( textView != null ) {
               text = this.trackInfoTitle;
               if ( text != null && text.length() > 0 ) {
                  textView.setText( text );
               } else {
                  textView.setText( getString( R.string.track_has_no_title ) );
               }
            }

            // Each optional section (artist, album, year, shoutcast, description) follows one
            // rule: non-empty text shows heading, divider line and text, while empty or null text
            // hides all three.
            heading = this.trackInfoView.findViewById( R.id.artist_heading );
            line = this.trackInfoView.findViewById( R.id.artist_line );
            textView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
            text = this.trackInfoArtist;
            if ( text != null && text.length() > 0 ) {
               if ( heading != null ) {
                  heading.setVisibility( View.VISIBLE );
               }
               if ( line != null ) {
                  line.setVisibility( View.VISIBLE );
               }
               if ( textView != null ) {
                  textView.setText( text );
                  textView.setVisibility( View.VISIBLE );
               }
            } else {
               if ( heading != null ) {
                  heading.setVisibility( View.GONE );
               }
               if ( line != null ) {
                  line.setVisibility( View.GONE );
               }
               if ( textView != null ) {
                  textView.setVisibility( View.GONE );
               }
            }

            heading = this.trackInfoView.findViewById( R.id.album_heading );
            line = this.trackInfoView.findViewById( R.id.album_line );
            textView = (TextView) this.trackInfoView.findViewById( R.id.album_text );
            text = this.trackInfoAlbum;
            if ( text != null && text.length() > 0 ) {
               if ( heading != null ) {
                  heading.setVisibility( View.VISIBLE );
               }
               if ( line != null ) {
                  line.setVisibility( View.VISIBLE );
               }
               if ( textView != null ) {
                  textView.setText( text );
                  textView.setVisibility( View.VISIBLE );
               }
            } else {
               if ( heading != null ) {
                  heading.setVisibility( View.GONE );
               }
               if ( line != null ) {
                  line.setVisibility( View.GONE );
               }
               if ( textView != null ) {
                  textView.setVisibility( View.GONE );
               }
            }

            heading = this.trackInfoView.findViewById( R.id.year_heading );
            line = this.trackInfoView.findViewById( R.id.year_line );
            textView = (TextView) this.trackInfoView.findViewById( R.id.year_text );
            text = this.trackInfoYear;
            if ( text != null && text.length() > 0 ) {
               if ( heading != null ) {
                  heading.setVisibility( View.VISIBLE );
               }
               if ( line != null ) {
                  line.setVisibility( View.VISIBLE );
               }
               if ( textView != null ) {
                  textView.setText( text );
                  textView.setVisibility( View.VISIBLE );
               }
            } else {
               if ( heading != null ) {
                  heading.setVisibility( View.GONE );
               }
               if ( line != null ) {
                  line.setVisibility( View.GONE );
               }
               if ( textView != null ) {
                  textView.setVisibility( View.GONE );
               }
            }

            heading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
            line = this.trackInfoView.findViewById( R.id.shoutcast_line );
            textView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
            text = this.trackInfoShoutcast;
            if ( text != null && text.length() > 0 ) {
               if ( heading != null ) {
                  heading.setVisibility( View.VISIBLE );
               }
               if ( line != null ) {
                  line.setVisibility( View.VISIBLE );
               }
               if ( textView != null ) {
                  textView.setText( text );
                  textView.setVisibility( View.VISIBLE );
               }
            } else {
               if ( heading != null ) {
                  heading.setVisibility( View.GONE );
               }
               if ( line != null ) {
                  line.setVisibility( View.GONE );
               }
               if ( textView != null ) {
                  textView.setVisibility( View.GONE );
               }
            }

            heading = this.trackInfoView.findViewById( R.id.description_heading );
            line = this.trackInfoView.findViewById( R.id.description_line );
            textView = (TextView) this.trackInfoView.findViewById( R.id.description_text );
            text = this.trackInfoDescription;
            if ( text != null && text.length() > 0 ) {
               if ( heading != null ) {
                  heading.setVisibility( View.VISIBLE );
               }
               if ( line != null ) {
                  line.setVisibility( View.VISIBLE );
               }
               if ( textView != null ) {
                  textView.setText( text );
                  textView.setVisibility( View.VISIBLE );

                  // The scroll is posted so it runs after the view has laid out the new text;
                  // scrollTo clamps to the content height, so an earlier call could stop short.
                  final ScrollView sv = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
                  if ( sv != null ) {
                     sv.post( new Runnable() {
                        @Override
                        public void run() {
                           sv.scrollTo( 0, trackInfoScrollY );
                        }
                     } );
                  }
               }
            } else {
               if ( heading != null ) {
                  heading.setVisibility( View.GONE );
               }
               if ( line != null ) {
                  line.setVisibility( View.GONE );
               }
               if ( textView != null ) {
                  textView.setVisibility( View.GONE );
               }
            }

            break;
         case 3:
            final AudioItem item = this.pendingTrackItem;
            if ( item != null ) {
               // Live sources fetch stream metadata unless the uri equals lastBadHtml, in which
               // case the dialog shows with an empty result.
               if ( item.source.isLive() ) {
                  if ( isNotLastBadHtml( item.uri ) ) {
                     this.pendingTrackItem = item;
                     Audio602465_MetadataLoadListener callback = new Audio602465_MetadataLoadListener( this, item );
                     MetadataTask task = new MetadataTask( callback );
                     this.trackInfoTask = task;
                     task.execute( item.uri );
                  } else {
                     showTrackInfo( item, LoadResult.empty() );
                  }
               } else {
                  // Other items use an asset task for bundled files or a fetch task for the uri.
                  this.pendingTrackItem = item;
                  Audio602465_TrackInfoLoadListener callback = new Audio602465_TrackInfoLoadListener( this, item );
                  if ( item.isAsset() ) {
                     AssetInfoTask task = new AssetInfoTask( callback );
                     this.trackInfoTask = task;
                     try {
                        String assetFile = item.uri;
                        // Asset paths get the playlist folder as prefix: folder
                        // "Audio602465/playlist_1" and uri "a.mp3" give
                        // "Audio602465/playlist_1/a.mp3"; an empty or null folder leaves the uri
                        // as it is.
                        String folderName = this.playlist.folder;
                        if ( folderName != null && !"".equals( folderName ) ) {
                           assetFile = folderName + '/' + item.uri;
                        }
                        // openFd throws IOException when the asset is absent or stored compressed,
                        // which leads to the fallback below.
                        AssetFileDescriptor fd = getAssets().openFd( assetFile );
                        task.execute( fd );
                     } catch( IOException e ) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        // The progress dialog is removed through a post, so the removal happens
                        // after the current showDialog call returns; the info dialog then shows
                        // the item's own title and description.
                        if ( this.handler != null ) {
                           this.handler.post( new Audio602465_AssetInfoFallback( this, item ) );
                        }
                     }
                  } else {
                     TrackFetchTask task = new TrackFetchTask( callback );
                     this.trackInfoTask = task;
                     task.execute( item.uri );
                  }
               }
            } else {
               // Without a pending item there is nothing to fetch, so the progress dialog is
               // closed with a toast.
               if ( this.handler != null ) {
                  this.handler.post( new Audio602465_MissingItemFallback( this ) );
               }
            }
            break;
      }
   }

   /**
    * Code 50 is the write-settings screen. With the permission now granted and a stored request,
    * the storage step runs; otherwise the request is dropped. Other codes go straight to super.
    */
   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data ) {
      if ( requestCode == 50 ) {
         boolean canWriteSettings = canWriteSettings();
         if ( canWriteSettings ) {
            if ( this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1 ) {
               handleSoundRequest( this.pendingPermissionType, this.pendingPermissionTrack );
            }
         } else {
            // User has clicked the Cancel button:
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult( requestCode, resultCode, data );
   }

   /**
    * An absent TelephonyManager counts as telephony present; otherwise any phone type except
    * PHONE_TYPE_NONE does.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
      if ( manager != null ) {
         int phoneType = manager.getPhoneType();
         return phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return true;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid row, not a live source, and
    * telephony for ringtones. Only then is SetRingtoneService started with the item, folder and
    * type; its outcome comes back through the broadcasts SetRingtoneReceiver listens for.
    */
   private void setTrackAsSound( int position, int notifyType ) {
      // Permission must already be granted in order to obtain external storage:
      if ( isStorageMounted() ) {
         if ( this.playlist != null ) {
            AudioItem audioItem = null;
            if ( this.playlist.isValidIndex(position) ) {
               audioItem = this.playlist.getItem( position );
            }
            if ( audioItem != null ) {
               if ( audioItem.source.isLive() ) {
                  String notice = getString( R.string.unable_to_set_live_stream,
                        getSoundTypeName( notifyType ) );
                  Toast.makeText( this, notice, Toast.LENGTH_LONG ).show();
               } else {
                  if ( !hasTelephony() && notifyType == RingtoneManager.TYPE_RINGTONE ) {
                     // Device without a telephony service:
                     Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG ).show();
                  } else {
                     Intent intent = new Intent( Audio602465.this, SetRingtoneService.class );
                     intent.putExtra( "com.pelreVan.SetRingtoneService.AUDIO_ITEM", audioItem );
                     intent.putExtra( "com.pelreVan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                     intent.putExtra( "com.pelreVan.SetRingtoneService.RINGTONE_TYPE", notifyType );
                     startService( intent );
                  }
               }
            } else {
               Toast.makeText( this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG ).show();
            }
         } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      } else {
         // No storage available to create the file:
         String ringtoneType = getSoundTypeName( notifyType );
         String error = getString( R.string.unable_to_set_no_external_storage, ringtoneType );
         Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * Only the three RingtoneManager types used in this class are accepted; any other throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName( int ringtoneType ) {
      switch ( ringtoneType ) {
         case RingtoneManager.TYPE_RINGTONE :
            return getString( R.string.ringtone );
         case RingtoneManager.TYPE_NOTIFICATION :
            return getString( R.string.notification_sound );
         case RingtoneManager.TYPE_ALARM :
            return getString( R.string.alarm_sound );
         default :
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
      }
   }

   /**
    * True only in the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
    */
   private static boolean isStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals( state );
   }

   /**
    * A titled item gives title, then artist, album and year in parentheses, then the uri for
    * streams: title Song, artist Band, no album, year Y gives "Song (Band, Y)". Untitled items use
    * the uri alone; the result is wrapped in the listening_to text.
    */
   private String describeTrack( AudioItem item ) {
      String subText = "";
      if ( item != null ) {
         String title = item.title;
         if ( title == null || title.length() == 0 ) {
            String url = item.uri;
            if ( url != null && url.length() > 0 ) {
               subText = item.uri;
            }
         } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ( artist != null && artist.length() > 0 );
            boolean hasAlbum = ( album != null && album.length() > 0 );
            boolean hasYear = ( year != null && year.length() > 0 );
            if ( hasArtist || hasAlbum || hasYear ) {
               title += " (";
               if ( hasArtist ) {
                  title += artist;
                  if ( hasAlbum ) {
                     title += ", " + album;
                  }
                  if ( hasYear ) {
                     title += ", " + year;
                  }
               } else if ( hasAlbum ) {
                  title += album;
                  if ( hasYear ) {
                     title += ", " + year;
                  }
               } else if ( hasYear ) {
                  title += year;
               }
               title += ")";
            }
            if ( item.isStream() ) {
               if ( title.length() > 0 ) {
                  title += " ";
               }
               title += item.uri;
            }
            subText = title;
         }
      }
      subText = getString(R.string.listening_to,  subText);
      return subText;
   }

   /**
    * Play passes the playlist and its current index to the service; prev and next go through the
    * service only when it holds this list, otherwise they move the local selection and redraw
    * rows; shuffle toggles and repeat cycles its modes.
    */
   @Override
   public void onClick( View v ) {
      if ( v == null ) return;

      int viewId = v.getId();

      if ( viewId == R.id.play ) {
         if ( this.audioService != null ) {
            this.audioService.setPlaylist( this.playlist );
            this.audioService.startOffset = 0;
            Intent intent = new Intent( this.audioService.getPlayAction(),
                                        null, this, this.audioService.getClass() );
            // Index 0 is used without a playlist; with one, getCurrentIndex is passed as is,
            // including -1 when no track is current.
            int trackIndex = 0;
            if ( this.playlist != null ) {
               trackIndex = this.playlist.getCurrentIndex();
            }
            intent.putExtra( "com.pelreVan.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.pelreVan.extra.PLAYER_TYPE", 0 );
            startService( intent );

            final String eventName = getEventName();
            final String eventDesc = getActivityTitleForAnalytics();
         }
      } else if ( viewId == R.id.pause ) {
         if ( this.audioService != null ) {
            Intent intent = new Intent( this.audioService.getPauseAction(),
                                        null, this, this.audioService.getClass() );
            startService( intent );
         }
      } else if ( viewId == R.id.stop ) {
         if ( this.audioService != null ) {
            Intent intent = new Intent( this.audioService.getStopAction(),
                                        null, this, this.audioService.getClass() );
            startService( intent );
         }
      } else if ( viewId == R.id.prev ) {
         if ( isCurrentPlaylistPlaying() ) {
            Intent intent = new Intent( this.audioService.getPrevAction(),
                                        null, this, this.audioService.getClass() );
            startService( intent );
         } else if ( this.playlist != null ) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      } else if ( viewId == R.id.next ) {
         if ( isCurrentPlaylistPlaying() ) {
            Intent intent = new Intent( this.audioService.getNextAction(),
                                        null, this, this.audioService.getClass() );
            startService( intent );
         } else if ( this.playlist != null ) {
            this.playlist.advance( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      } else if ( viewId == R.id.indicator_shuffle ) {
         // Any mode other than SEQUENTIAL counts as on, so a tap then switches to SEQUENTIAL.
         if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                     getString( R.string.audio_shuffle_is_on ) );
         } else {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                     getString( R.string.audio_shuffle_is_off ) );
         }
      } else if ( viewId == R.id.indicator_repeat ) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch ( repeatMode ) {
            case OFF  :
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        getString( R.string.repeating_current_song ) );
               break;
            case ONE_TRACK  :
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        getString( R.string.repeating_all_songs ) );
               break;
            case ALL_TRACKS :
               setRepeatMode( Playlist.RepeatMode.OFF,
                        getString( R.string.repeat_is_off ) );
               break;
         }
      }
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise refreshPending records
    * the request and onCreateOptionsMenu starts it once the item is found.
    */
   private void startRefreshAnimation() {
      if ( this.refreshMenuItem != null ) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshPending = false;
      } else {
         this.refreshPending = true;
      }
   }

   /**
    * Collapses the action view when the item is known and clears refreshPending in any case, so a
    * later menu creation does not restart it.
    */
   private void stopRefreshAnimation() {
      if ( this.refreshMenuItem != null ) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.refreshPending = false;
   }

   /**
    * The seek bar is looked up on every call. Controls are live only when the service holds this
    * list: max becomes the duration, a position of -1 shows 0:00, and a one-second progress loop
    * starts while playing. Otherwise everything resets to the idle state.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar) findViewById( R.id.seekbar );
      if ( this.seekBar != null ) {
         if ( this.audioService != null && isCurrentPlaylistPlaying() ) {
            this.seekBar.setEnabled( true );

            if ( this.audioService.hasCurrentTrack() ) {
               this.seekBar.setMax( this.audioService.getDuration() );
               // The title is taken from the service only when no title view is cached or the
               // current text is null or the no-track string, so a title set by a broadcast stays
               // otherwise.
               if ( this.titleView == null ||
                     this.statusText == null || this.statusText.equals( getString(R.string.no_track) ) ) {
                  setTrackTitle( this.audioService.getNowPlayingText() );
               }
               int currentPosition = this.audioService.getPosition();
               if ( currentPosition != -1 ) {
                  this.seekBar.setProgress( currentPosition );
                  setCurrentTimeText( TimeFormat.format( currentPosition ) );
               } else {
                  this.seekBar.setProgress( 0 );
                  setCurrentTimeText( "0:00" );
               }
               int length = this.audioService.getDuration();
               if ( length != -1 ) {
                  setTotalTimeText( TimeFormat.format( length ) );
               } else {
                  setTotalTimeText( "0:00" );
               }

               if ( this.audioService.isPlaying() ) {
                  this.seekBar.postDelayed( this.progressUpdater, 1000);
               }
            } else {
               this.seekBar.setProgress( 0 );
            }

            // A user drag seeks the service only while this list is loaded there, but the time
            // text follows the thumb in any case.
            this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
               @Override
               public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch ) {
                  if ( fromTouch && Audio602465.this.audioService != null ) {
                     if ( isCurrentPlaylistPlaying() ) {
                        Audio602465.this.audioService.seekTo( progress );
                     }
                     setCurrentTimeText( TimeFormat.format( progress ) );
                  }
               }
               @Override
               public void onStartTrackingTouch( SeekBar seekBar ) {}
               @Override
               public void onStopTrackingTouch( SeekBar seekBar ) {}
            } );
            updatePlayPauseButtons( this.audioService.isPlaying() );
         } else {
            this.seekBar.setEnabled( false );
            this.seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlink();

            // Rows are redrawn to reflect the idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Sends LOAD with the file name and max age in milliseconds; the receiver handles the
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
    */
   private void loadPlaylistFile( long maxAge ) {
      final Intent intent = new Intent(
            "com.pelreVan.Audio602465.PlaylistManager.action.LOAD",
            null, Audio602465.this, Audio602465_PlaylistManager.class );
      intent.putExtra( "com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
      intent.putExtra( "com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

      startService( intent );
   }

   /**
    * The current list is handed to the manager through its static setPlaylist before the SAVE
    * request is sent.
    */
   private void savePlaylist() {
      final Intent intent = new Intent(
            "com.pelreVan.Audio602465.PlaylistManager.action.SAVE",
            null, this, Audio602465_PlaylistManager.class );
      intent.putExtra( "com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
      Audio602465_PlaylistManager.setPlaylist( this.playlist );
      startService( intent );
   }

   /**
    * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
    * holds this list.
    */
   private void updatePlayPauseButtons( boolean isPlaying ) {
      boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
      if ( this.playButton == null ) {
         this.playButton = (ImageButton) findViewById( R.id.play );
      }
      if ( this.playButton != null ) {
         if ( isCurrentPlaylistPlaying ) {
            this.playButton.setVisibility( View.GONE );
         } else {
            this.playButton.setVisibility( View.VISIBLE );
         }
      }
      if ( this.pauseButton == null ) {
         this.pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if ( this.pauseButton != null ) {
         if ( isCurrentPlaylistPlaying ) {
            this.pauseButton.setVisibility( View.VISIBLE );
         } else {
            this.pauseButton.setVisibility( View.GONE );
         }
      }
   }


   /**
    * SEQUENTIAL draws the icon in inactiveIconColor and SHUFFLE in normalIconColor; the repeat icon
    * uses the same split for OFF versus the repeating modes.
    */
   private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
      // SHUFFLE only recolors, keeping whichever drawable is already set.
      ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
      if ( shuffleButton != null ) {
         switch ( shuffleMode ) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(
                  getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               shuffleButton.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
               break;
            default:
               shuffleButton.setImageDrawable(
                     getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               shuffleButton.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
    * drawable and differ only by tint.
    */
   private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
      ImageView repeatButton = (ImageView) findViewById(
                                         R.id.indicator_repeat );
      if ( repeatButton != null ) {
         switch ( repeatMode ) {
            case OFF:
               repeatButton.setImageDrawable(
                  getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(
                  getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
               repeatButton.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(
                  getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
               repeatButton.setColorFilter( this.normalIconColor, PorterDuff.Mode.SRC_IN );
               break;
            default:
               repeatButton.setImageDrawable(
                  getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }

   /**
    * A single Toast is reused, so quick taps replace its text instead of queueing several toasts.
    */
   private void showToast( String message ) {
      if ( message != null && message.length() > 0 ) {
         if ( this.toast == null ) {
            this.toast = Toast.makeText( Audio602465.this, "", Toast.LENGTH_SHORT );
         }
         if ( this.toast != null ) {
            this.toast.setText( message );
            this.toast.show();
         }
      }
   }

   /**
    * View lookups are cached after the first success; until then each call searches again.
    */
   private void setTotalTimeText( String timeText ) {
      if ( this.totalTimeView == null ) {
         this.totalTimeView = (TextView) findViewById( R.id.time_total );
      }
      if ( this.totalTimeView != null ) {
         this.totalTimeView.setText( timeText );
      }
   }

   private void setCurrentTimeText( String timeText ) {
      if ( this.currentTimeView == null ) {
         this.currentTimeView = (TextView) findViewById( R.id.time_current );
      }
      if ( this.currentTimeView != null ) {
         this.currentTimeView.setText( timeText );
      }
   }

   /**
    * statusText is updated even when no view is found; it is saved with the state and read by
    * updatePlaybackUi and the service receiver.
    */
   private void setTrackTitle( String trackTitle ) {
      this.statusText = trackTitle;
      if ( this.titleView == null ) {
         this.titleView = (TextView) findViewById( R.id.track_title );
      }
      if ( this.titleView != null ) {
         this.titleView.setText( trackTitle );
      }
   }

   /**
    * Refreshes position and time once a second while playing. It reschedules only while both
    * references are set and the service reports playing, so a pause or onStop clearing seekBar
    * ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if ( Audio602465.this.audioService != null && Audio602465.this.seekBar != null ) {
            int currentPosition = Audio602465.this.audioService.getPosition();
            if ( currentPosition != -1 ) {
               Audio602465.this.seekBar.setProgress( currentPosition );
               setCurrentTimeText( TimeFormat.format( currentPosition ) );
            } else {
               Audio602465.this.seekBar.setProgress( currentPosition );
               setCurrentTimeText( "0:00" );
            }
            if ( Audio602465.this.audioService.isPlaying() ) {
               Audio602465.this.seekBar.postDelayed( Audio602465.this.progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Makes the time text visible again so a blink stopped mid-cycle does not leave it hidden; does
    * nothing until the view has been looked up.
    */
   private void stopBlink() {
      if ( this.blinker != null && this.currentTimeView != null ) {
         this.blinker.stop();
         this.currentTimeView.setVisibility( View.VISIBLE );
      }
   }

   /**
    * Each run flips the time text between visible and invisible; started while paused and stopped
    * by stopBlink.
    */
   private BlinkHelper blinker = new BlinkHelper( new Runnable() {
      @Override
      public void run() {
         if ( Audio602465.this.currentTimeView != null ) {
            if ( Audio602465.this.blinkVisible ) {
               Audio602465.this.currentTimeView.setVisibility( View.VISIBLE );
            } else {
               Audio602465.this.currentTimeView.setVisibility( View.INVISIBLE );
            }
            Audio602465.this.blinkVisible = ! Audio602465.this.blinkVisible;
         }
      }
   } );

   /** Defines callbacks for service binding, passed to bindService() */
   private ServiceConnection playerConnection = new ServiceConnection() {

      // The service comes from the binder, the controls are updated and blinking starts if paused
      // on this list. Then the lists are reconciled: a non-empty matching service list replaces
      // the local one, so both share one object; a non-matching one is left alone; an empty or
      // absent one receives the local list. Pending auto-play and icons follow.
      @Override
      public final void onServiceConnected( ComponentName className,
                                       IBinder service ) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         if ( audioService != null && isCurrentPlaylistPlaying() ) {
            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
               if ( Audio602465.this.blinker != null ) {
                  Audio602465.this.blinker.start();
               }
            }
         }

         if ( playlist != null && audioService != null ) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
               if ( playlist.matches( servicePlaylist ) ) {
                  playlist = servicePlaylist;
                  audioService.startOffset = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist( playlist );
               audioService.startOffset = 0;
               audioService.setAutoPlay(false);
            }

            if ( autoPlayTrack >= 0 ) {
               // Unlike refreshPlaylistView, auto-play here does not check whether the service is
               // stopped or paused.
               playTrackAt( autoPlayTrack );
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if ( autoPlayPending ) {
               playTrackAt( 0 );
               autoPlayPending = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only serviceBound is cleared; audioService keeps its last reference.
      @Override
      public final void onServiceDisconnected( ComponentName className ) {
         serviceBound = false;
      }
   };

   /**
    * cacheBound is set by cacheConnection and cleared on disconnect or in onStop; cacheService
    * keeps its reference after a disconnect.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected( ComponentName className,
                                      IBinder service ) {
         // switchTo and mergeAndDelete are called with the two cache file names before the status
         // check starts, so the check sees the cache as those calls leave it. A new
         // CacheStatusTask starts on every connection and is cancelled in onStop.
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         cacheService.switchTo("audio_cache.dat");
         cacheService.mergeAndDelete("Audio602465_cache.dat");
         cacheStatusTask = new CacheStatusTask();
         cacheStatusTask.activity = Audio602465.this;
         cacheStatusTask.execute();
      }

      @Override
      public final void onServiceDisconnected( ComponentName className ) {
         // cacheApi is cleared here while cacheService keeps its reference.
         cacheBound = false;
         Audio602465.this.cacheApi = null;
      }
   };

   private AudioCacheApi cacheApi;

   /** Whether the cache file at the given path exists on disk. */
   private boolean cachedFileExists( String path ) {
      // False without a cache service or for a null or empty name; otherwise the name is resolved
      // through getFilePath and checked on disk.
      return this.cacheService != null && path != null && path.length() > 0
            && new File( this.cacheService.getFilePath( path ) ).exists();
   }

   /**
    * Brings the service's playlist in line with a newly loaded one, keeping its current track
    * and playback state.
    */
   private void syncServicePlaylist( Playlist managedPlaylist ) {
      // Nothing happens without a service or a list. If the service list is the local one its
      // index is left alone; otherwise a non-matching service list ends the method and a matching
      // one carries its current track over.
      if ( this.audioService != null && managedPlaylist != null ) {
         Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
         if ( servicePlaylist != null ) {
            Playlist.refreshState();
            if ( !servicePlaylist.sameAs( this.playlist ) ) {
               if ( !servicePlaylist.matches( managedPlaylist ) ) {
                  return;
               }
               // The service index is kept only when its item is the track the service reports;
               // else the managed list is searched by item, then by uri. Example: the service
               // plays the item at index 4 of the old list and the new list holds it at 2, so the
               // managed index becomes 2.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if ( currentIndex == -1
                     || !AudioItem.areSameTrack(
                              servicePlaylist.getItem( currentIndex ),
                              this.audioService.getCurrentItem() ) ) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if ( item != null ) {
                     currentIndex = managedPlaylist.indexOf( item );
                     if ( currentIndex == -1 ) {
                        currentIndex = managedPlaylist.indexOfUri( item.uri );
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the managed list's index unchanged.
               if ( managedPlaylist.isValidIndex( currentIndex ) ) {
                  managedPlaylist.setCurrentIndex( currentIndex );
               }
            }
            // The service's playback state is copied so the new list reports the same state.
            managedPlaylist.playbackState = this.audioService.getPlaybackState();
         }
         // This is also reached when the service had no playlist, so a freshly loaded list is
         // handed over in that case too, together with startOffset 0.
         this.audioService.setPlaylist( managedPlaylist );
         this.audioService.startOffset = 0;
      }
   }

   /**
    * Checks the cache status of the playlist's tracks against the files on disk and the
    * service's playback state.
    */
   final class CacheStatusTask extends AsyncTask {
      /**
       * Set before execute; the background loop reads the activity's playlist and services
       * directly.
       */
      Audio602465 activity;

      /**
       * Runs off the main thread. For each track known to the cache, a pinned entry is unpinned
       * unless caching is on and its file exists, and an unpinned DOWNLOADED entry is pinned in
       * that case or reset to NONE otherwise. With a service, queued entries are downloaded when
       * auto-download is on and stale PLAYING or STREAMING marks become STOPPED.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean updatePending = false;
         if ( this.activity.playlist != null && this.activity.cacheService != null ) {
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
            if ( this.activity.audioService != null ) {
               boolean isServicePlaylist = this.activity.playlist.matches(
                  this.activity.audioService.getCurrentPlaylist() );
               // For a list the service does not hold, tracks are compared against
               // AudioItem.empty() instead of the service's current item.
               AudioItem currentItem = isServicePlaylist
                     ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               // isCancelled is tested on each pass, so onStop's cancel ends the loop early.
               for ( int i = 0; i < count && !isCancelled(); i++ ) {
                  AudioItem audioItem = this.activity.playlist.getItem( i );
                  if ( audioItem == null ) continue;
                  String url = audioItem.uri;
                  boolean isCurrent = audioItem.isSameTrack( currentItem );
                  if ( this.activity.cacheService.isLoaded( url ) ) {
                     CacheItem item = this.activity.cacheService.getItem( url );
                     if ( item.pinned ) {
                        if ( !( cachingEnabled && this.activity.cachedFileExists( item.fileName ) ) ) {
                           this.activity.cacheService.setPinned( url, false );
                           updatePending = true;
                        }
                     } else if ( item.status == CacheItem.CacheStatus.DOWNLOADED ) {
                        if ( cachingEnabled && this.activity.cachedFileExists( item.fileName ) ) {
                           this.activity.cacheService.setPinned( url, true );
                        } else {
                           this.activity.cacheService.setStatus( url, CacheItem.CacheStatus.NONE );
                        }
                        updatePending = true;
                     }
                     CacheItem.CacheStatus status = item.status;
                     if ( autoCacheEnabled && status == CacheItem.CacheStatus.QUEUED ) {
                        if ( audioItem.isCacheable() && !audioItem.source.isLive() ) {
                           this.activity.cacheService.requestDownload( audioItem.uri );
                        }
                     } else if ( ( status == CacheItem.CacheStatus.PLAYING
                           || status == CacheItem.CacheStatus.STREAMING )
                           && ( !isServicePlaylist || !isCurrent ) ) {
                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                        updatePending = true;
                     }
                  }
                  // The service's current track gets STREAMING, PLAYING or PAUSED; when it is
                  // neither playing nor paused its status is left as it is.
                  if ( isServicePlaylist && isCurrent ){
                     if ( this.activity.audioService.isPlaying() ) {
                        if ( this.activity.audioService.isStreaming() ) {
                           this.activity.cacheService.setStatus( url,
                              CacheItem.CacheStatus.STREAMING );
                        } else {
                           this.activity.cacheService.setStatus( url,
                              CacheItem.CacheStatus.PLAYING );
                        }
                     } else {
                        if ( !this.activity.audioService.isPaused() ) continue;
                        this.activity.cacheService.setStatus( url,
                           CacheItem.CacheStatus.PAUSED );
                     }
                     updatePending = true;
                  }
               }
            } else {
               // Without a playback service only the pin and file checks run.
               int count = this.activity.playlist.size();
               for ( int i = 0; i < count && !isCancelled(); i++ ) {
                  AudioItem audioItem = this.activity.playlist.getItem( i );
                  if ( audioItem == null ) continue;
                  String url = audioItem.uri;
                  if ( !this.activity.cacheService.isLoaded( url ) ) continue;
                  CacheItem item = this.activity.cacheService.getItem( url );
                  if ( item.pinned ) {
                     if ( cachingEnabled && this.activity.cachedFileExists( item.fileName ) ) continue;
                     this.activity.cacheService.setPinned( url, false );
                  } else {
                     if ( item.status != CacheItem.CacheStatus.DOWNLOADED ) continue;
                     if ( cachingEnabled && this.activity.cachedFileExists( item.fileName ) ) {
                        this.activity.cacheService.setPinned( url, true );
                     } else {
                        this.activity.cacheService.setStatus( url, CacheItem.CacheStatus.NONE );
                     }
                  }
                  updatePending = true;
               }
            }
         }
         // True when any status changed, which tells onPostExecute to redraw the rows.
         return updatePending;
      }

      @Override
      protected final void onPostExecute( Object result ) {
         boolean updatePending = ( ( Boolean )result ).booleanValue();

         // The redraw is skipped after cancellation or when nothing changed.
         if ( !this.isCancelled() && updatePending && this.activity.recyclerView != null ) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {}
   }

   private CacheStatusTask cacheStatusTask;

   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();

         if ( !"com.pelreVan.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            "com.pelreVan.SetRingtoneService.ERROR".equals( action );
         }
      }
   }

   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Handles manager replies: LOADED and EXPANDED install the manager's list with the saved modes
    * and sync it with the service, NOT_LOADED starts an expansion, and ERROR stops the refresh
    * animation only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();

         boolean serviceIntact = false;

         if ( "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
            // Computed before the local list is replaced: true when the service has no list or its
            // list matches the old local one, in which case the service is switched to the new
            // list below.
            serviceIntact = Audio602465.this.audioService != null
                  && ( Audio602465.this.audioService.getCurrentPlaylist() == null || Audio602465.this.audioService
                     .getCurrentPlaylist().matches( Audio602465.this.playlist ) );
            // Modes are read before the replacement; since getRepeatMode and getShuffleMode prefer
            // the saved preferences, those override the modes the managed list came with.
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist managedPlaylist = Audio602465_PlaylistManager.getPlaylist();
            if ( managedPlaylist != null ) {
               Audio602465.this.playlist = managedPlaylist;
               Audio602465.this.playlist.repeatMode = savedRepeatMode;
               Audio602465.this.playlist.shuffleMode = savedShuffleMode;

               syncServicePlaylist( Audio602465.this.playlist );

               refreshPlaylistView();
               updateShuffleIcon( getShuffleMode() );
               updateRepeatIcon( getRepeatMode() );

               // Save the playlist so it can be read next time:
               savePlaylist();

               if ( serviceIntact ) {
                  Audio602465.this.audioService.setPlaylist( Audio602465.this.playlist );
                  Audio602465.this.audioService.startOffset = 0;
               }
               // After loading, the controls are refreshed and blinking restarts if the service is
               // paused on this list.
               updatePlaybackUi();
               if ( audioService != null && isCurrentPlaylistPlaying() ) {
                  if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                     if ( Audio602465.this.blinker != null ) {
                        Audio602465.this.blinker.start();
                     }
                  }
               }
            }

         } else if ( "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
            // A failed load falls back to expanding from the resource arrays.
            expandPlaylist();

         } else if ( "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
            serviceIntact = Audio602465.this.audioService != null
                  && ( Audio602465.this.audioService.getCurrentPlaylist() == null || Audio602465.this.audioService
                     .getCurrentPlaylist().matches( Audio602465.this.playlist ) );
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist managedPlaylist = Audio602465_PlaylistManager.getPlaylist();
            if ( managedPlaylist != null ) {
               Audio602465.this.playlist = managedPlaylist;
               Audio602465.this.playlist.repeatMode = savedRepeatMode;
               Audio602465.this.playlist.shuffleMode = savedShuffleMode;

               // Same install steps as after loading but without saving here, since expandPlaylist
               // already asked the manager to save after expanding.
               syncServicePlaylist( Audio602465.this.playlist );

               refreshPlaylistView();
               updateShuffleIcon( getShuffleMode() );
               updateRepeatIcon( getRepeatMode() );

               if ( serviceIntact ) {
                  Audio602465.this.audioService.setPlaylist( Audio602465.this.playlist );
                  Audio602465.this.audioService.startOffset = 0;
               }
            }

            // The animation stops even when the manager offers no list.
            stopRefreshAnimation();

         } else if ( "com.pelreVan.Audio602465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            // Nothing to do.
         } else if ( "com.pelreVan.Audio602465.PlaylistManager.broadcast.ERROR".equals( action ) ) {

            String status = intent.getStringExtra( "com.pelreVan.PlaylistManager.extra.STATUS" );
            if ( status != null ) {
               // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
               // work, as only expansion runs the refresh animation.
               PlaylistStatus resultStatus = PlaylistStatus.valueOf( status );
               switch ( resultStatus ) {
                  case ERROR_LOADING :
                     break;
                  case ERROR_SAVING :
                     break;
                  case ERROR_EXPANDING :
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Every broadcast is ignored unless the service holds this screen's list, so another list's
    * playback leaves these controls untouched.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive( Context context, Intent intent ) {
         String action = intent.getAction();
         String state;

         if ( !isCurrentPlaylistPlaying() ) return;

         if ( "com.pelreVan.broadcast.STATE_CHANGED".equals( action ) ) {
            state = intent.getStringExtra( "com.pelreVan.extra.STATE" );
            intent.getIntExtra( "com.pelreVan.extra.PLAYER_TYPE", 0 );
            // The STATE extra must name an AudioService.PlaybackState constant.
            switch ( AudioService.PlaybackState.valueOf( state ) ) {
               // Preparing shows the new title and the pause button and resets progress; Stopped
               // resets progress and clears a real title; Playing refreshes everything; Paused
               // shows play and starts blinking.
               case Preparing :
                  if ( audioService != null ) {
                     setTrackTitle( audioService.getNowPlayingText() );
                  }
                  updatePlayPauseButtons( true );
                  stopBlink();
                  if ( seekBar != null ) {
                     seekBar.setProgress( 0 );
                  }
                  setCurrentTimeText( "0:00" );
                  break;
               case Stopped :
                  if ( seekBar == null ) {
                     seekBar = (SeekBar) findViewById( R.id.seekbar );
                  }
                  if ( seekBar != null ) {
                     seekBar.setProgress( 0 );
                  }
                  setCurrentTimeText( "0:00" );
                  updatePlayPauseButtons( false );
                  stopBlink();

                  if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                     setTrackTitle( "" );
                  }
                  break;
               case Playing :
                  updatePlaybackUi();
                  updatePlayPauseButtons( true );
                  stopBlink();
                  break;
               case Paused :
                  updatePlayPauseButtons( false );
                  if ( Audio602465.this.blinker != null ) {
                     Audio602465.this.blinker.start();
                  }
                  break;
               default :
                  break;
            }
            // Rows are redrawn after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         } else if ( "com.pelreVan.broadcast.POSITION_CHANGED".equals( action ) ) {
            if ( seekBar != null ) {
               // Moves the bar and time to the reported position, 0 when the extra is absent.
               int seekPosition = intent.getIntExtra(
                  "com.pelreVan.extra.SEEK_POSITION", 0 );

               seekBar.setProgress( seekPosition );
               setCurrentTimeText( TimeFormat.format( seekPosition ) );
            }
         } else if ( "com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            String titleText = intent.getStringExtra(
                  "com.pelreVan.extra.NOW_PLAYING_TEXT" );
            // Non-empty text becomes the title, except that it is blanked when the service is
            // stopped and a real title is shown; empty or null text shows the no-track string.
            if ( titleText != null && titleText.length() != 0 ) {
               // Clear the title if stopped, unless no track is shown:
               if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals( Audio602465.this.getString( R.string.no_track ) ) ) {
                  titleText = "";
               }
            } else {
               titleText = Audio602465.this.getString( R.string.no_track );
            }
            setTrackTitle( titleText );
         } else if ( "com.pelreVan.broadcast.TRACK_CHANGED".equals( action ) ) {
         } else if ( "com.pelreVan.broadcast.ERROR".equals( action ) ) {
            // Error messages replace the title text.
            String errorText = intent.getStringExtra( "com.pelreVan.extra.ERROR_MESSAGE" );
            if ( errorText != null ) {
               setTrackTitle( errorText );
            }
         }
      }
   }

   private AudioServiceReceiver audioServiceReceiver;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive( Context context, Intent intent ) {
         // A track's cache status changed: redraw the rows
         if ( recyclerView != null && recyclerView.getAdapter() != null ) {
            recyclerView.getAdapter().notifyDataSetChanged();
         }
      }
   }

   private AudioCacheServiceReceiver audioCacheServiceReceiver;
}
