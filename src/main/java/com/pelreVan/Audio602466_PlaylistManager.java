/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * string-array resources plus the current playlist's id, name and settings, and SAVE writes the
 * current playlist. Each status change goes through setStatus, which also stores the status name
 * in shared preferences so the static helpers can read it from any component. CANCEL is handled in
 * onStartCommand on the main thread so it can stop work still running on the worker thread.
 */
package com.pelreVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio602466_PlaylistManager extends IntentService{
   
	/**
	 * Shared across the process; replaced only by the loaded and expanded broadcast helpers, and
	 * read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent sets it on the worker thread; it also supplies the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never reset, so after that each later LOAD in this instance
	 * reports CANCELLED_LOADING and each later EXPAND stops before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can reach the builder and loader of the current operation;
	 * each new load or save replaces playlistFile.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;
    
	
    /**
     * IntentService requires a public no-argument constructor
     */
    public Audio602466_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio602466_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    @Override
    public void onDestroy() {
        // Just in case we were interrupted during load or save,
        // try to close the stream properly
        if (status != PlaylistStatus.SAVING) {
	        if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
	            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // Don't let expanding continue if we've been stopped
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
                playlistBuilder.cancel();
        }    
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	        // Checked here rather than in onHandleIntent because this runs at once on the main
	        // thread, while onHandleIntent would reach the CANCEL intent only after the work
	        // queued before it.
	        if ("com.pelreVan.Audio602466.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
	            // Stop any load, save or expansion in progress
	            if (playlistFile != null) {
	                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistBuilder != null) {
	                playlistBuilder.cancel();
	            }    
	            // stopSelf() with no id stops the service even with intents still queued, which
	            // leads to onDestroy.
	            stopSelf();
	        }
    	}
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if ("com.pelreVan.Audio602466.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.pelreVan.PlaylistManager.extra.FILENAME");
	        	// With no extra the maximum age is 86400000 ms, that is 24 hours; createLoadIntent
	        	// passes 0, which turns the age check off.
	        	long maxAge = intent.getLongExtra("com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	// A missing or empty name fails before any loader is made; with a null name the
	        	// error broadcast carries no FILENAME extra.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	Playlist playlist = loadPlaylist(filename, maxAge);
	        	// Cancellation takes precedence over the result: a playlist that did load is
	        	// dropped and not broadcast when a cancel arrived meanwhile.
	        	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else {
	        		if (playlist != null) {
	    		        // Send a broadcast
	    		        if (playlist != null) {
	    		        	broadcastPlaylistLoaded(playlist, filename);
	    		        }
	    		    }
	        		else {
		                // Here STATUS tells which of loadPlaylist's outcomes applied, such as
		                // STALE, NOT_FOUND or ERROR_LOADING.
		                Intent i = new Intent();
		                i.setAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                i.putExtra("com.pelreVan.PlaylistManager.extra.STATUS", status.name());
		                i.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", filename);
		                broadcastManager.sendBroadcast(i);
	        		}
	        	}
	        } else if ("com.pelreVan.Audio602466.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// EXPAND works on the playlist last loaded or expanded; with none it fails at once
	        	// with no filename or id in the error.
	        	Playlist oldPlaylist = Audio602466_PlaylistManager.currentPlaylist;
	        	if (oldPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = oldPlaylist.id;
	    		int filesResId = 0;
	        	int titlesResId = 0;
	        	int descriptionsResId = 0;
	        	int trackTypesResId = 0;
	        	Playlist newPlaylist = null;
	        	// Each id must name a string-array resource; with the default of 0, getStringArray
	        	// throws Resources.NotFoundException.
	        	filesResId = intent.getIntExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID", 0);
	        	titlesResId = intent.getIntExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	descriptionsResId = intent.getIntExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	trackTypesResId = intent.getIntExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	
	        	String newPlaylistFilename = intent.getStringExtra("com.pelreVan.PlaylistManager.extra.FILENAME");
	            // Saving needs SAVE_AFTER_EXPANDING true and a filename other than the empty
	            // string; a null filename still reaches savePlaylist, which then broadcasts
	            // ERROR_SAVING.
	            final boolean wantsSave = ! "".equals(newPlaylistFilename) && intent.getBooleanExtra("com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, oldPlaylist.id);
	                return;
	            }
	            else if (oldPlaylist != null) {
	                Resources rsrc = getResources();
	                if (rsrc != null) {
		                // Expand
		                playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		                if (playlistBuilder != null) {
			                String[] fileArr = rsrc.getStringArray(filesResId);
			                String[] titleArr = rsrc.getStringArray(titlesResId);
			                String[] descriptionArr = rsrc.getStringArray(descriptionsResId);
			                String[] fullTrackTypeList = rsrc.getStringArray(trackTypesResId);
			                // Only the tracks come from the resources; metadata, options, flags
			                // and extras are assigned from the old playlist.
			                playlistBuilder.metadata = oldPlaylist.metadata;
			                playlistBuilder.options = oldPlaylist.options;
			                playlistBuilder.flags = oldPlaylist.flags;
			                playlistBuilder.extras = oldPlaylist.extras;
			                // A cancel from onStartCommand or onDestroy can reach this builder
			                // from the main thread while it runs; the check below then reports
			                // CANCELLED_EXPANDING instead of a result.
			                newPlaylist = playlistBuilder.addTracks(fileArr, titleArr, descriptionArr, fullTrackTypeList).build();
		                }				    		      
	                }
	            }
	        	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	            }
	            else if (newPlaylist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is told with the old playlist, before the new one becomes
	            	// current in broadcastPlaylistExpanded.
	            	AudioService.notifyPlaylistExpanded(oldPlaylist);
	                if (newPlaylist != null) {
	                	broadcastPlaylistExpanded(newPlaylist);
	    	        }
	                // The save runs after the new playlist is current and broadcast, and
	                // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status, so the final
	                // status is no longer EXPANDED.
	                if (wantsSave) {
	                    savePlaylist(newPlaylist, newPlaylistFilename);
	                }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
	            }
			} else if ("com.pelreVan.Audio602466.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, or with no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelreVan.PlaylistManager.extra.FILENAME"));
	        } else if ("com.pelreVan.Audio602466.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
    	}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
            	// Taken before load, so time spent loading does not count toward the age.
            	long now = System.currentTimeMillis();
                playlistFile.load(Audio602466_PlaylistManager.this, filename);
                if (! (playlistFile.isCancelled() || playlistFile.hasFailed())) {
	                // Example: saved 90000000 ms ago with a maximum of 86400000 gives STALE and a
	                // null result; a negative age, a save time in the future, is also STALE.
	                long playlistAgeInMillis = now - playlistFile.savedAtMillis;
	                // Given a max age of zero, don't check age.
	                if (maxAgeInMillis > 0 &&
	                		(playlistAgeInMillis < 0 || playlistAgeInMillis > maxAgeInMillis)) {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else {
	                	playlist = playlistFile.getPlaylist(Audio602466_PlaylistManager.this);
	            		setStatus(PlaylistStatus.FRESH);
	        	        AudioService.notifyPlaylistLoaded(playlist);		                	
	                }
                }
                else if (playlistFile.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (java.io.FileNotFoundException fnfEx) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException ioEx) {
            	ioEx.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
	        // Replaces playlistFile, so a CANCEL now targets the save, though onDestroy leaves it
	        // alone while the status is SAVING.
	        playlistFile = new Playlist.PlaylistLoader(playlist);
	        if (playlistFile != null) {
	            try {
	            	playlistFile.save(Audio602466_PlaylistManager.this, filename);
		    	    // Set only when save returns without throwing.
		    	    success = true;
	            }
	            catch (java.io.IOException ioEx) {
	            	ioEx.printStackTrace();
	            }
	        }		    	
        }
        if (success) {
        	setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filename);
		}
        else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
        }

	}
	
	/**
	 * Each change goes both to the field, for this instance's broadcasts, and to shared
	 * preferences, for readers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    this.persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.pelreVan.Audio602466.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// status before the matching broadcast is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; the stored name goes back through valueOf, so it
	 * must match a current constant name or an IllegalArgumentException is thrown.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.pelreVan.Audio602466.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	            status = PlaylistStatus.valueOf(statusName);
			}
		}
    	return status;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a running
	 * service and show the last status even after it stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pelreVan.Audio602466.PlaylistManager.action.LOAD", null, context, Audio602466_PlaylistManager.class);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 skips the staleness check, so a load started through this intent
		// accepts a file of any age.
		intent.putExtra("com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast is sent, so receivers calling
		// getCurrentPlaylist see the new one.
		Audio602466_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.pelreVan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		Audio602466_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("com.pelreVan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.pelreVan.Audio602466.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is whatever status is set at send time, so callers set the status first; filename
        // and playlist id are added only when non-null.
        i.putExtra("com.pelreVan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.pelreVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}

    /**
     * Every action and broadcast name used here starts with this prefix, so receivers can build
     * those names from it.
     */
    public static String getActionPrefix() {
        return "com.pelreVan.Audio602466.PlaylistManager.";
    }
    
}
