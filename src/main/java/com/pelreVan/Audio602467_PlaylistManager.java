/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the finished playlist in a static field that every instance shares. onHandleIntent
 * picks the work by action. LOAD reads a file through a PlaylistLoader and checks its saved time
 * against a maximum age. EXPAND builds a new playlist from the stored one plus four string-array
 * resources. SAVE writes the stored playlist out. Each status change goes both to a volatile field
 * and to private shared preferences, so other components can poll it through readStatus. EXPAND
 * and SAVE only act on a playlist that an earlier LOAD or EXPAND stored.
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
 * Loads, expands and saves a <code>Playlist</code> on this <code>IntentService</code>'s worker thread. Every status
 * change (see <code>PlaylistStatus</code>) is stored in the shared preferences, results and errors are sent out as local
 * broadcasts.
 * 
 * This service can be STARTED with the following actions (see extras where necessary):
 * <ul>
 * <li><em>LOAD</em> : Loads a Playlist from a file, unless it is older than the given maximum age.</li>
 * <li><em>EXPAND</em> : Expands the Playlist, loaded via the LOAD command. Optionally saves the expanded playlist to a
 * file.</li>
 * <li><em>SAVE</em> : Saves the Playlist, loaded via the LOAD command.</li>
 * <li><em>CANCEL</em> : Cancels any LOAD or EXPAND command.</li>
 * </ul>
 */
public class Audio602467_PlaylistManager extends IntentService {
	/**
	 * Set only after a successful LOAD or EXPAND, just before the matching broadcast, and read by
	 * EXPAND and SAVE; being static, it outlives onDestroy.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS, so they report the status set last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile like the two fields below: onStartCommand and onDestroy reach these from the main
	 * thread while onHandleIntent may still be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand on CANCEL, and checked by LOAD after loading and by EXPAND before
	 * building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio602467_PlaylistManager() {
		super("Audio602467_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio602467_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Service and broadcast action strings begin with this prefix; the extra keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.pelreVan.Audio602467.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent only runs after onCreate, so every broadcast method
		// can use it unchecked.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading (except when saving) and any expanding.
		if (status != PlaylistStatus.SAVING) {
			// While SAVING the loader is left running; otherwise a loader still loading or saving
			// is stopped by writing CANCELLED into its state field.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A builder still pending or running is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		// onStartCommand runs on the main thread, so CANCEL takes effect even while the worker is
		// busy with an earlier intent; the intent still goes to super and reaches onHandleIntent,
		// which ignores it.
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio602467_PlaylistManager.EXTRA_FILENAME);
				Playlist loadedPlaylist = null;

				// Falls back to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(Audio602467_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio602467_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				// A null filename yields an error broadcast with no filename extra; an empty one
				// includes it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Any of the three cancel signals wins over the load result, including a
					// builder left cancelled by an earlier EXPAND, and the status becomes
					// CANCELLED_LOADING even if the loader had failed.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast that Playlist has been loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is stored before sending, so receivers can
								// fetch it through getLoadedPlaylist when the broadcast arrives.
								Audio602467_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(Audio602467_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Audio602467_PlaylistManager.EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that no Playlist has been loaded, e.g. because it was stale or not found.
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							intent.putExtra(Audio602467_PlaylistManager.EXTRA_STATUS, status.name());
							intent.putExtra(Audio602467_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the Playlist loaded before.
				final Playlist source = Audio602467_PlaylistManager.getLoadedPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null, filename = null;

				if (source != null) {
					playlistId = source.id;
					int filesArrayId = 0, titlesArrayId = 0, descriptionsArrayId = 0, trackTypesArrayId = 0;
					boolean saveAfterExpanding = false;

					// Each resource id defaults to 0 when its extra is missing.
					filesArrayId = intent.getIntExtra(Audio602467_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(Audio602467_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayId = intent.getIntExtra(Audio602467_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(Audio602467_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(Audio602467_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								Audio602467_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before building returns at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Build the expanded Playlist with the loaded Playlist's ID.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);

								expander.metadata = source.metadata;
								expander.options = source.options;
								expander.flags = source.flags;
								expander.extras = source.extras;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during addTracks or build outranks any result it
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The notification gets the source playlist, not the expanded one.
						AudioService.notifyPlaylistExpanded(source);
						if (newPlaylist != null) {
							// Broadcast that Playlist has been expanded.
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio602467_PlaylistManager.setLoadedPlaylist(newPlaylist);
							intent.putExtra(Audio602467_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Runs after the expanded broadcast, so SAVING and then SAVED or
						// ERROR_SAVING replace EXPANDED as the stored status.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With nothing loaded, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Audio602467_PlaylistManager.EXTRA_FILENAME);
				// savePlaylist sets SAVING again, or ERROR_SAVING if nothing is loaded or the
				// filename is null or empty.
				savePlaylist(Audio602467_PlaylistManager.getLoadedPlaylist(), filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
	 * status at STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel without failure.
	 * The new loader is stored in the field first so that CANCEL and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		long now, ageMillis;

		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when loading began.
				now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed. A failure ends as ERROR_LOADING; the caller reports a
					// cancel.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: saved at 1000 and now at 86402000 gives an age of 86401000, above
					// the 86400000 default, so STALE; a negative age, meaning a saved time later
					// than now, is also STALE whenever the limit is positive.
					ageMillis = now - loader.savedAtMillis;

					// A maximum age of zero or less accepts any age.
					if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; because the status is
			// already SAVING, onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is written first because broadcastError reads it straight after callers set the
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so once setStatus returns,
				// readStatus in another component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Static, so callers need only a context, not this service; it returns UNKNOWN when no status
	 * has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		// This and the two helpers below read the stored status, which stays until the next
		// setStatus, not the live field.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * To start the PlaylistManager specifically for loading a playlist, regardless of its age.
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this class; the max age of 0 turns off the staleness check.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio602467_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id are added only when they
		// are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Service action constants.
	 */
	private static final String ACTION_LOAD = "com.pelreVan.Audio602467.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelreVan.Audio602467.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelreVan.Audio602467.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelreVan.Audio602467.PlaylistManager.action.CANCEL";

	/*
	 * Broadcast action constants.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.pelreVan.Audio602467.PlaylistManager.broadcast.ERROR";

	/*
	 * Extra constants.
	 */
	private static final String EXTRA_FILENAME = "com.pelreVan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelreVan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelreVan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelreVan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelreVan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Used both when writing in putStatus and when reading in readStatus, so both sides see the
	 * same preferences file.
	 */
	private static final String PREFERENCES_NAME = "com.pelreVan.Audio602467.PlaylistManager";

	// Preferences key of the last status.
	private static final String STATUS = "STATUS";
}
