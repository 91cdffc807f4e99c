/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-app local broadcasts. A loaded or expanded playlist
 * is put into a static field that receivers read back, while the broadcast itself carries only the
 * filename or playlist id. Each status change after construction goes through setStatus, which
 * updates the in-memory status and also commits its name to private shared preferences, where
 * readStatus and the isX helpers query it. A cancel intent is caught in onStartCommand ahead of
 * the queue and flags the loader and expander that the worker thread may be using at that moment.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager handles the business of reading, expanding, and writing
 * playlist files, without blocking the main (UI) thread.  The Playlist class
 * itself does much of the work, but its activity is triggered from here.
 *
 * PlaylistManager is a subclass of IntentService, which executes
 * work requests asynchronously.
 * 
 * Use the "Audio602465.PlaylistManager" intent actions to request that files be
 * loaded, saved, or expanded.
 */
public class Audio602465_PlaylistManager extends IntentService {
  /**
   * Static, so the latest loaded or expanded playlist outlives any one service instance and can be
   * read through getPlaylist; it is also the playlist that EXPAND expands and SAVE writes.
   */
  private static Playlist playlist = null;
  
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent reassigns them on the worker thread; each load and each save installs a fresh
   * loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel request; a LOAD checks it after loading and an EXPAND checks it before
   * building, while SAVE ignores it.
   */
  private volatile boolean cancelled;
  
  private static final String ACTION_PREFIX = "com.pelreVan.Audio602465.PlaylistManager.";
  protected static final String ACTION_LOAD= ACTION_PREFIX + "action.LOAD";
  protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  protected static final String EXTRA_FILES_RES_ID = "com.pelreVan.PlaylistManager.extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = "com.pelreVan.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  protected static final String EXTRA_FILENAME = "com.pelreVan.PlaylistManager.extra.FILENAME";
  protected static final String EXTRA_MAX_AGE = "com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  protected static final String EXTRA_STATUS = "com.pelreVan.PlaylistManager.extra.STATUS";
  protected static final String EXTRA_PLAYLIST_ID = "com.pelreVan.PlaylistManager.extra.PLAYLIST_ID";
  
  protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  /**
   * Preferences file name; together with PROPERTY_STATUS it is where setStatus stores the status
   * name.
   */
  private static final String PREFERENCES_NAME = "com.pelreVan.Audio602465.PlaylistManager";
  protected static final String PROPERTY_STATUS = "STATUS";
  
  /**
   * Starts as UNKNOWN, which matches what readStatus returns when nothing has been stored yet.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  
  public Audio602465_PlaylistManager() {
    super("Audio602465_PlaylistManager");
  }
  
  /**
   * Lets other code install the playlist that a later EXPAND or SAVE operates on.
   */
  static void setPlaylist(Playlist playlist) {
    Audio602465_PlaylistManager.playlist = playlist;
  }
  
  static Playlist getPlaylist() {
    return Audio602465_PlaylistManager.playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts stay inside this app's process.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancel a running load unless a save is in progress; the save is
    // allowed to complete.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Unlike the loader, the expander is cancelled whatever the status, so an expansion stops even
    // while a save is running.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches work that is
    // already running instead of waiting behind it. The intent is still handed to super, so
    // onHandleIntent receives it as well and does nothing with it.
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
      // Cancellation is handled here, ahead of the queued work.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service, which then runs onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default is 1000*60*60*24 = 86,400,000 ms, which is one day;
        // createLoadIntent sends 0 instead, which turns the age check off.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
        if (filename != null && !"".equals(filename)) {
          playlist = load(filename, maxAge);
          
          // Any one of the three signals counts as a cancel, even when load returned a playlist;
          // that result is then discarded and is not published.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // broadcastError reads the current status, so setStatus must run first for the error
            // to carry CANCELLED_LOADING.
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers fetch the playlist itself from the static field;
                // the broadcast only carries its id.
                Audio602465_PlaylistManager.playlist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              // Not cancelled, but nothing usable was loaded
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is whatever load() left behind: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        } else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot, so a setPlaylist call during the expansion cannot change which
        // playlist is being expanded.
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          
          // Get the various bits needed for expanding the current playlist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // The flag alone is not enough: an empty filename turns saving off. For example,
          // filename "" with the flag set to true gives false.
          boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // A new builder is made for each expansion and is seeded with the current playlist's
              // id and name. It is stored in the field so that a cancel or onDestroy can reach it.
              expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                                      currentPlaylist.name);
              if (expander != null) {
                // Each of the four arrays is read from app resources whose ids come from the
                // intent extras.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                // Retain the remaining properties of the current copy.
                expander.metadata = currentPlaylist.metadata;
                expander.options = currentPlaylist.options;
                expander.flags = currentPlaylist.flags;
                expander.extras = currentPlaylist.extras;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // Checked after build because onStartCommand or onDestroy can cancel the expander on the
          // main thread while addTracks is running here.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The notification receives currentPlaylist, the object as it was before expansion,
            // and it is sent before the static field switches to the expanded playlist.
            AudioService.notifyPlaylistExpanded(currentPlaylist);
            
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Receivers fetch the expanded playlist from the static field;
              // the broadcast only carries its id.
              Audio602465_PlaylistManager.playlist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(expandedIntent);
            }
            
            if (saveAfter) {
              // Runs after the expanded broadcast, so receivers see EXPANDED first. save then
              // moves the status on to SAVING and then SAVED or ERROR_SAVING, and sends its own
              // broadcast.
              save(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Runs even if a cancel has been requested.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Writes whatever the static playlist holds at this moment; a null playlist or a null or
        // empty filename makes save report ERROR_SAVING.
        save(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }
  
  /**
   * Returns the playlist only when it loaded and is young enough, and null otherwise. The status
   * left behind tells the cases apart: ERROR_LOADING, STALE, NOT_FOUND, or still LOADING after a
   * cancel.
   */
  private Playlist load(String filename, long maxAge) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading the file, so the time spent loading does not count
        // toward the playlist's age.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed()) {
          // Cancelled or failed: nothing to return. A failure ends as ERROR_LOADING; the caller
          // reports a cancel.
          if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // For example, a file saved two hours ago gives an age of 7,200,000 ms, which is within
          // the default 86,400,000, so it is FRESH. A negative age, from a save time in the
          // future, counts as stale unless the check is turned off.
          long age = currentTime - loader.savedAtMillis;
          // A max age of zero or less disables the age check.
          if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Success ends as SAVED with a saved broadcast. Every other path, including a null playlist, a
   * null or empty filename or an IOException, ends as ERROR_SAVING with an error broadcast. The
   * shared loader is replaced by one wrapping the playlist, so a cancel that arrives during the
   * write targets this loader.
   */
  private void save(Playlist playlist, String filename) {
    boolean error = true;
    
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        error = false;
      } else {
        try {
          loader.save(this, filename);
          error = false;
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously, so a readStatus from another component sees the new value as soon
   * as this returns. Callers run on the worker thread, which keeps that disk write off the main
   * thread.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(PROPERTY_STATUS, status);
  }
  
  private void persistStatus(String property, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(property, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when the key is absent. The value persists across service instances, so it
   * reports the last status that was set, not whether a service is running now.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(PROPERTY_STATUS)) {
        playlistStatus = PlaylistStatus.valueOf(
            sharedPreferences.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }
  
  /**
   * Like the other isX helpers, this compares only the most recently stored status.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A max age of 0 turns off the staleness check in load, so the file loads however old it is. The
   * explicit class makes this intent start this service directly.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio602465_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE, (long)0);
    return loadIntent;
  }
  
  private void broadcastSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(savedIntent);
  }
  
  /**
   * Always carries the current status name, so callers must set the status first. The filename and
   * id extras are added only when they are non-null, so receivers can tell when they are absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(errorIntent);
  }
  
  /**
   * Both the action names and the broadcast names begin with this prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
