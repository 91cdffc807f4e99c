/*
 * An IntentService that loads a playlist from a file, rebuilds it with tracks from string-array
 * resources, and saves it, reporting each outcome by local broadcast. Requests run one at a time
 * on the worker thread in onHandleIntent; the result is kept in a static currentPlaylist, which
 * expand and save read, so a load or an earlier expand must come first. Every step records its
 * status both in a field and in shared preferences, where the static readers let other components
 * query progress. Cancel requests are handled in onStartCommand on the main thread and flag the
 * loader, builder and cancelled field, which the worker checks after each long step.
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

public class Audio599986_PlaylistManager extends IntentService {

    /***********************************************************************************************
     * Statics
     **********************************************************************************************/

    public static String getActionPrefix() {
        return "com.pelreVan.Audio599986.PlaylistManager.";
    }

    /**
     * Error broadcasts carry the status name, plus the filename or playlist id when known.
     */
    public static final String PLAYLIST_LOADER_ERROR_BROADCAST_ACTION = "com.pelreVan.Audio599986.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_MANAGER_LOAD_ACTION = "com.pelreVan.Audio599986.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.pelreVan.Audio599986.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.pelreVan.Audio599986.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_MANAGER_CANCEL_ACTION = "com.pelreVan.Audio599986.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_MANAGER_LOADED_BROADCAST_ACTION = "com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_NOT_LOADED_BROADCAST_ACTION = "com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_SAVED_BROADCAST_ACTION = "com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_EXPANDED_BROADCAST_ACTION = "com.pelreVan.Audio599986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String FILENAME_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.FILENAME";
    public static final String LOAD_MAX_AGE_MILLISECS_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared by every request in the process.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio599986_PlaylistManager() {
        super("Audio599986_PlaylistManager");
    }

    /***********************************************************************************************
     * Fields
     **********************************************************************************************/

    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so load and expand requests still queued in the same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /***********************************************************************************************
     * Event overrides
     **********************************************************************************************/

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a loader that is loading, or saving under another
        // status, is flagged cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy; the intent is still queued afterwards, where the cancel branch does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
            // Default limit of one day, 86,400,000 ms; createLoadIntent sends 0, which turns the
            // age check off.
            final long maxAgeMillisecs = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA_KEY, 24 * 3600 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after loading, and any of the three flags counts, so a
            // result loaded meanwhile is discarded.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers not found, stale, failed, and a load cancelled without failing; the
            // status extra tells receivers which.
            if (loaded == null) {
                Intent notLoaded= new Intent();
                notLoaded.setAction(PLAYLIST_MANAGER_NOT_LOADED_BROADCAST_ACTION);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(PlaylistManagerStatus_EXTRA_KEY, status.name());
                notLoaded.putExtra(FILENAME_EXTRA_KEY, filename);
                broadcaster.sendBroadcast(notLoaded);
                return;
            }
            if (loaded != null) {
                Intent loadedBroadcast = new Intent();
                loadedBroadcast.setAction(PLAYLIST_MANAGER_LOADED_BROADCAST_ACTION);
                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before broadcasting so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = loaded;
                loadedBroadcast.putExtra(FILENAME_EXTRA_KEY, filename);
                loadedBroadcast.putExtra(PLAYLIST_ID_EXTRA_KEY, loaded.id);
                broadcaster.sendBroadcast(loadedBroadcast);
            }
        }
        else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            Playlist prePlaylist = currentPlaylist;
            if (prePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = prePlaylist.id;
            // Each id defaults to 0, so callers must supply all four array ids.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveWhenFinished = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prePlaylist.id);
                return;
            }
            else if (prePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in the field so a cancel or onDestroy can stop it while tracks are
                    // added and built.
                    playlistExpander = new Playlist.PlaylistBuilder(prePlaylist.id, prePlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = playlistExpander;
                        // Metadata, options, flags and extras carry over from the previous
                        // playlist; only the tracks come from the resources.
                        builder.metadata = prePlaylist.metadata;
                        builder.options = prePlaylist.options;
                        builder.flags = prePlaylist.flags;
                        builder.extras = prePlaylist.extras;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancellation during the build wins over any result it produced.
            if (playlistExpander!= null && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, since
                // currentPlaylist is replaced only below.
                AudioService.notifyPlaylistExpanded(prePlaylist);
                if (expanded != null) {
                    Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(PLAYLIST_MANAGER_EXPANDED_BROADCAST_ACTION);
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedBroadcast.putExtra(PLAYLIST_ID_EXTRA_KEY, expanded.id);
                    broadcaster.sendBroadcast(expandedBroadcast);
                }
                if (saveWhenFinished) {
                    // savePlaylist broadcasts its own success or error.
                    savePlaylist(expanded, filename);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever an earlier load or expand left; a null playlist or filename ends in
            // an ERROR_SAVING broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_KEY));
        }
        else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
        }
    }

    /***********************************************************************************************
     * Private action Methods
     **********************************************************************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh loader per request, stored so cancellation targets the current load.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (playlistFile != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillisecs = now - playlistFile.savedAtMillis;
                    // Stale when saved later than now (negative age) or older than the limit: a
                    // 1-day limit and a save 90,000,000 ms ago give STALE and null. A limit of 0
                    // or less accepts any age.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        loaded = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(loaded);
                    }
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any invalid argument or failed write falls through to the error status and broadcast at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile marks this loader as the active one for onDestroy, which
            // leaves it running while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the arguments were rejected or save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /***********************************************************************************************
     * PlaylistStatus and error reporting
     **********************************************************************************************/

    public static final String PlaylistManagerStatus_EXTRA_KEY = "com.pelreVan.PlaylistManager.extra.STATUS";

    /**
     * The field feeds broadcasts; the preference lets other components read progress through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.pelreVan.Audio599986.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }


    /**
     * UNKNOWN when no status has been stored yet; otherwise the name written by setStatus is
     * mapped back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.pelreVan.Audio599986.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final String key = "STATUS";
            if (settings.contains(key)) {
                String statusStr = settings.getString(key,  PlaylistStatus.UNKNOWN.name());
                foundStatus =  PlaylistStatus.valueOf(statusStr);
            }
        }
        return foundStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, with the LOAD action.
        Intent i = new Intent(Audio599986_PlaylistManager.PLAYLIST_MANAGER_LOAD_ACTION, null, context, Audio599986_PlaylistManager.class);
        i.putExtra(Audio599986_PlaylistManager.FILENAME_EXTRA_KEY, filename);
        // Max age 0 disables the staleness check, so a saved playlist of any age is loaded.
        i.putExtra(Audio599986_PlaylistManager.LOAD_MAX_AGE_MILLISECS_EXTRA_KEY, (long)0);
        return i;
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_MANAGER_SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA_KEY, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_LOADER_ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it before broadcasting.
        i.putExtra(PlaylistManagerStatus_EXTRA_KEY, status.name());
        if (filename != null)
            i.putExtra(FILENAME_EXTRA_KEY, filename);
        if (playlistId != null)
            i.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        broadcaster.sendBroadcast(i);
    }
}
