/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives a bound AudioService for playback and a
 * bound AudioCacheService for downloads and pinning. The playlist is either built at once from
 * resource arrays, or requested from the Audio602467_PlaylistManager service, which answers
 * through local broadcasts that PlaylistManagerReceiver turns into a new playlist. Playback state,
 * position and titles come back as broadcasts to AudioServiceReceiver, and these update the seek
 * bar, time labels and title line. onStart binds both services and registers every receiver, and
 * onStop undoes all of it, so the UI only reacts while the activity is started. Shuffle and repeat
 * choices are stored in shared preferences and win over the modes held by any playlist.
 */
package com.pelreVan;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.pelreVan.Playlist.RepeatMode;
import com.pelreVan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click listener for the control buttons and as the row-click and
 * context-menu callback of PlaylistAdapter, so refreshPlaylistView passes this instance three
 * times when it creates the adapter.
 */
public class Audio602467 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio602467_activity_title);
	}

	/**
	 * Handles the broadcasts that AudioService sends about state, position, now-playing text,
	 * track changes and errors. It is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Any broadcast is dropped unless the service's current playlist matches this screen's
			// playlist, so another list's progress never shows here. With no service or no
			// playlist the test is false as well.
			boolean isThisList = isPlayingThisPlaylist();

			if (!isThisList)
				return;

			if ("com.pelreVan.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.pelreVan.extra.STATE");
				intent.getIntExtra("com.pelreVan.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the extra names no PlaybackState
				// constant, and NullPointerException if the extra is absent.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				case Playing:
					updatePlaybackUi();
					setPlayButtonState(true);
					stopBlink();
					break;

				// While paused, the current-time label blinks through blinkHelper until a Playing,
				// Stopped or Preparing state calls stopBlink.
				case Paused:
					setPlayButtonState(false);
					if (blinkHelper != null)
						blinkHelper.start();
					break;

				// seekBar is set to null in onStop, so it is looked up again before being reset to
				// the start.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00"); //$NON-NLS-1$
					setPlayButtonState(false);
					stopBlink();
					// The title is cleared only when it shows something other than the no_track
					// text, so the "no track" message stays in place after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(""); //$NON-NLS-1$
					}
					break;

				// Preparing shows the pause button and the now-playing text right away, so the
				// user sees the tap take effect before audio starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonState(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00"); //$NON-NLS-1$
					break;

				default:
					break;
				}
				// Every state change redraws the rows so that per-row playing or paused markers
				// follow the service. recyclerView is set in onCreate and is not null-checked
				// here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.pelreVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackUi takes from getDuration.
					final int position = intent.getIntExtra("com.pelreVan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}

			else if ("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pelreVan.extra.NOW_PLAYING_TEXT");
				// Null or empty text falls back to the no_track string. When the service is
				// stopped and the title already shows something else, the new text is replaced by
				// an empty string, so a stale track name does not come back after a stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = ""; //$NON-NLS-1$
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.pelreVan.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.pelreVan.broadcast.ERROR".equals(action))
			{
				// Error messages take over the title line. A broadcast without a message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra("com.pelreVan.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Listens for cache status changes, which can alter any row's download or pin marker.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache status changed: redraw the rows
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Listens for the two outcome actions of SetRingtoneService, which setAsSound starts. In the
	 * shown code neither outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.pelreVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.pelreVan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of the load, expand and save requests sent by loadPlaylistFile,
	 * expandPlaylist and savePlaylist. The new playlist travels through the static
	 * Audio602467_PlaylistManager.getLoadedPlaylist rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playingThis is worked out before the playlist field is replaced, because matches
				// must compare the service's list with the old playlist. It is also true when the
				// service holds no playlist at all.
				boolean playingThis = audioService != null
						&& (audioService.getCurrentPlaylist() == null
						|| audioService.getCurrentPlaylist().matches(playlist));
				// The current modes are captured first and then written onto the loaded playlist,
				// so the modes stored in the file are replaced by the user's present choice.
				RepeatMode saveRepeatMode = getRepeatMode();
				ShuffleMode saveShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602467_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					// Carries the service's current track and playback state into the new playlist
					// object and hands it to the service, before the list view shows it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the playlist back with the restored modes. The expanded branch below
					// does not save, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (playingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updatePlaybackUi();
					// Restarts the paused-time blink when the service is paused on this list, in
					// the same way as onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState serviceState = audioService.getPlaybackState();
						if (serviceState == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}

			else if ("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager could not supply a usable saved file, so the list is rebuilt from
				// the track resources instead. The answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			else if ("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as the loaded case, without saving. It ends with
				// hideRefreshItem, which collapses the progress shown in the refresh action while
				// expanding.
				boolean playingThis = audioService != null
						&& (audioService.getCurrentPlaylist() == null
						|| audioService.getCurrentPlaylist().matches(playlist));
				RepeatMode saveRepeatMode = getRepeatMode();
				ShuffleMode saveShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio602467_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				hideRefreshItem();
			}

			else if ("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.pelreVan.Audio602467.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is parsed with valueOf, which throws on an unknown name. Only
				// ERROR_EXPANDING changes the UI: it stops the refresh progress so it does not
				// spin forever.
				final String statusString = intent.getStringExtra("com.pelreVan.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of each playlist track with the files on disk and with the
	 * current playback, off the UI thread. cacheConnection starts it each time the cache service
	 * connects, and onStop cancels it. It returns true if any entry changed, so that onPostExecute
	 * redraws the list.
	 */
	final class PlaybackCacheTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be set by the creator before execute, as cacheConnection does. Every field access
		 * in the task goes through this reference.
		 */
		Audio602467 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean didUpdate = false;

			// Without both a playlist and a cache service there is nothing to reconcile, and the
			// task returns false.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheSvc = activity.cacheService;
				}
			}
			else
			{
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean offlineEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// nowPlaying is AudioItem.empty() when the service plays another list, so
					// isSameTrack below is not expected to match any row of this list in that
					// case.
					boolean playingThis = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
					AudioItem nowPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex)
					{
						// Cancellation is checked once per track, so cancel(true) in onStop ends
						// the loop at the next track.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;

						String url = item.uri;
						boolean isThisTrack = item.isSameTrack(nowPlaying);

						// Only tracks the cache already has an entry for are examined. Unknown
						// URIs are left alone.
						if (activity.cacheService.isLoaded(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A pinned entry whose file is gone, or whose file name is empty, is
							// unpinned. With caching disabled fileExists is always false, so every
							// pinned entry is unpinned. Example: pinned and fileName "" gives
							// fileExists false, setPinned(url, false), didUpdate true.
							if (cacheItem.pinned)
							{
								boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists)
								{
									activity.cacheService.setPinned(url, false);
									didUpdate = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// A DOWNLOADED entry that is not pinned becomes pinned if its file
								// exists, or goes back to NONE if not. Either way the list counts
								// as changed.
								boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists)
									activity.cacheService.setPinned(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								didUpdate = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// With auto-download on, a QUEUED entry is requested for download, but
							// only for cacheable tracks that are not live streams.
							if (offlineEnabled && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isCacheable() && !item.source.isLive())
								{
									activity.cacheService.requestDownload(item.uri);
								}
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								// A PLAYING or STREAMING mark on any track the service is not
								// playing now is changed to STOPPED. Example: track 2 marked
								// STREAMING while the service plays track 5 of this list means
								// track 2 becomes STOPPED.
								if (!playingThis || !isThisTrack)
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									didUpdate = true;
								}
							}
						}

						// The track the service is on gets STREAMING or PLAYING according to
						// isStreaming, or PAUSED. A stopped service leaves its status unchanged.
						if (playingThis && isThisTrack)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								didUpdate = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
								didUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pin and file checks run. No playback
					// status is touched.
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;

						String url = item.uri;

						if (activity.cacheService.isLoaded(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.pinned)
							{
								boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists)
								{
									activity.cacheService.setPinned(url, false);
									didUpdate = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists)
									activity.cacheService.setPinned(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								didUpdate = true;
							}
						}
					}
				}
			}

			return didUpdate;
		}

		@Override
		protected final  void onPostExecute(Boolean result)
		{
			// The redraw is skipped after cancellation or when no entry changed. result is unboxed
			// here.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * -1 means not yet resolved. onCreate fills it from ColorUtils, and share texts use its colour
	 * name as a fallback message.
	 */
	int accentColor = -1;
	private boolean enabled = true;
	/**
	 * Static, so a single helper answers isParentReachable for every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Starting colour until applyToolbarColors replaces it. The shuffle and repeat icon updates
	 * read primaryColor and secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * A non-null receiver field means that receiver is registered. onStart registers only when the
	 * field is null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by playbackConnection once the service connects, and cleared in onDestroy. Most handlers
	 * check it for null before use.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService so that a second onStart before the connection arrives does not bind
	 * again. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindPending;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private PlaybackCacheTask cacheTask;

	/**
	 * Track info dialog state. The strings, scroll offset and pending item are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A URI for which live metadata is not fetched. onPrepareDialog shows the info without a fetch
	 * when the item URI equals it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. The playlist then
	 * arrives asynchronously and is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or onServiceConnected to start track 0 once both playlist and
	 * service exist. onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * Records a request to show refresh progress made before the options menu existed.
	 * onCreateOptionsMenu honours it and showRefreshItem clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Null until built or loaded. When it matches the service's list, onServiceConnected replaces
	 * it with the service's own instance, so both work on one current index and state.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * The last text given to setTrackTitle, recorded even when the view is absent. Several checks
	 * compare it with the no_track string to decide whether a new title may overwrite it, and it
	 * is saved across recreation.
	 */
	private String statusText;

	private static final String ACTIVITY_NAME = "Audio"; //$NON-NLS-1$

	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$
	private static final String BUNDLE_STATUS_TEXT = "StatusText"; //$NON-NLS-1$

	/**
	 * These three keys live in getPreferences, the activity's own preferences file. That is a
	 * different file from getPrefs, which holds the shuffle and repeat modes.
	 */
	private static final String LIST_INDEX_PREF = "listIndex"; //$NON-NLS-1$
	private static final String PLAYER_STATE_PREF = "playerState"; //$NON-NLS-1$
	private static final String CURRENT_TRACK_PREF = "currentTrack"; //$NON-NLS-1$

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack"; //$NON-NLS-1$
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification"; //$NON-NLS-1$

	/**
	 * The asset folder of the tracks. It becomes builder.folder, and onPrepareDialog joins it with
	 * an item URI to open an asset.
	 */
	private static final String EXPANDED_PLAYLIST_PATH = "Audio602467/playlist_3";

	private static final String PLAYLIST_FILENAME = "Audio602467_playlist.json"; //$NON-NLS-1$
	/**
	 * cacheConnection switches the cache service to this shared file, then merges this activity's
	 * own cache file into it and deletes that file.
	 */
	public static final String CACHE_FILENAME = "audio_cache.dat"; //$NON-NLS-1$
	private static final String MERGE_CACHE_FILENAME = "Audio602467_cache.dat"; //$NON-NLS-1$
	public static final int PLAYER_TYPE = 0;

	/**
	 * Both keys store enum names. readSavedShuffleMode and readSavedRepeatMode turn them back with
	 * valueOf.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The storage request codes double as the pendingPermissionType values and as the cases of
	 * onRequestPermissionsResult. 50 marks the return from the write-settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM = 3;
	private static final int REQUEST_PERMISSION_SETTINGS = 50;

	/**
	 * -1 means no request pending. The values carry the chosen menu type and row across the
	 * permission and settings screens until onRequestPermissionsResult or onActivityResult uses
	 * them.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	private Toast toast;
	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Each flag decides whether its entry is added to the context menu and whether its selection
	 * is acted on. The share-action flag instead decides whether the share item stays in the
	 * options menu.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink run, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	/**
	 * Created with the thread that builds the activity, so posted runnables such as dialog updates
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start, taken from the launching intent, with -1 for none. It is used by
	 * refreshPlaylistView or onServiceConnected, whichever first has both playlist and service,
	 * and is then reset to -1.
	 */
	private int autoPlayIndex = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio602467_activity_title);

		// The control bar is inflated from a ViewStub. setInflatedId(View.NO_ID) lets the inflated
		// layout keep its own root id.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			View inflated = controlsView.inflate();
			if (inflated == null)
				controlsView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null)
			buttonPrev.setOnClickListener(this);
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null)
			buttonNext.setOnClickListener(this);
		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null)
			buttonShuffle.setOnClickListener(this);
		ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null)
			buttonRepeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that content changes do not alter its own size, so
		// adapter updates skip a relayout of the list view itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ColorUtils.getAccentColor(this);

		// true when a track info dialog was showing or being prepared
		boolean trackInfoPending = false;
		// Restores the track info and status state written by onSaveInstanceState. The string keys
		// used inline here must match the ones written there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			// trackInfoPending becomes true when the info dialog was showing or a fetch item was
			// saved. It shortens the accepted playlist age below.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

			trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The notification flag is read but does not change what happens next.
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after a rotation, no second
		// request is sent. The answer arrives as a broadcast once onStart registers the receiver.
		boolean playlistManagerBusy = Audio602467_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistManagerBusy)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio602467_track_types, R.array.Audio602467_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved file up to one day old is accepted (86400000 ms = 24 × 60 × 60
				// × 1000). With a track info dialog showing or pending, a maximum age of 0 is
				// passed instead.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylistFile(maxAgeMillis);
			}
			else
			{
				// A list that needs no expansion is built at once from the resource arrays, with
				// the stored shuffle and repeat modes, and shown right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = EXPANDED_PLAYLIST_PATH;
				builder = builder.withResources(this, R.array.Audio602467_track_files, R.array.Audio602467_track_titles, R.array.Audio602467_track_descriptions, R.array.Audio602467_track_types);
				builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags come from the resources. A
			// recreated activity keeps the values it restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio602467_track_types, R.array.Audio602467_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio602467_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarColors take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * With -1, primaryColor comes from the toolbar theme's active colour, or keeps its old value
	 * if there is no toolbar theme. Otherwise the given colour is used. secondaryColor starts
	 * equal to primary and becomes the theme's inactive colour for that primary when a toolbar
	 * theme exists. Play, pause, previous, next and the time and title texts take the primary
	 * colour, and the shuffle and repeat indicators take the secondary one.
	 */
	private void applyToolbarColors(int replacementColor)
	{
		if (replacementColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, toolbarTheme));
		}
		else
		{
			primaryColor = replacementColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
		}

	    ImageView view = (ImageView) findViewById(R.id.play);
	    if (view != null)
	    	view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    view = (ImageView) findViewById(R.id.pause);
	    if (view != null)
	    	view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
	    view = (ImageView) findViewById(R.id.prev);
	    if (view != null)
	    	view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    view = (ImageView) findViewById(R.id.next);
	    if (view != null)
	    	view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    view = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (view != null)
	    	view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    view = (ImageView) findViewById(R.id.indicator_repeat);
	    if (view != null)
	    	view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// A primary colour of -1 leaves the control bar background unchanged. The secondary colour
		// is passed on as the replacement, so -1 there means theme colours.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(secondaryColor);
	}

	/**
	 * Gives "audio_event": "Audio" lower-cased plus "_event".
	 */
	private static String getEventName()
	{
		return ACTIVITY_NAME.toLowerCase() + "_event"; //$NON-NLS-1$
	}

	/**
	 * Binds the audio service with a START action carrying the player type, binds the cache
	 * service, registers the four local receivers and refreshes the playback UI. onStop reverses
	 * each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.pelreVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelreVan.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound only becomes true in cacheConnection's callback.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelreVan.broadcast.STATE_CHANGED");
			filter.addAction("com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelreVan.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelreVan.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelreVan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null)
				broadcastManager.registerReceiver(stateReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelreVan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelreVan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelreVan.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelreVan.Audio602467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelreVan.Audio602467.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects, audioService is null and this shows the idle state.
		// onServiceConnected calls it again once the service is available.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After the activity has been stopped, the manager's recorded status decides the next
		// step: EXPANDED leads to a fresh expansion, SAVED leads to reloading the file if it is
		// under a day old, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.restartAds();
			PlaylistStatus status = Audio602467_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(24*60*60*1000);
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

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and current track are stored on every pause. refreshPlaylistView
		// reads the position back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the same file do not overlap.
		if (playlistExpandable && !Audio602467_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The playback connection is unbound even while the bind is still pending, which also
		// drops the pending connection.
		if (serviceBound || serviceBindPending)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Cached view references are dropped, so the next setTrackTitle and updatePlaybackUi look
		// them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info fetch. Its listener could otherwise call back into this
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state. onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);

		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// not written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
  		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the manager service to build the playlist from the track resource arrays and to save it
	 * to PLAYLIST_FILENAME afterwards. The manager's static loaded playlist is first set to a
	 * playlist built from the folder, the current modes and this class name, without any track
	 * resources on the builder. The result comes back as PLAYLIST_EXPANDED, and refresh progress
	 * shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelreVan.Audio602467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602467_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = EXPANDED_PLAYLIST_PATH;
		builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio602467_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602467_track_files);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602467_track_titles);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602467_track_descriptions);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602467_track_types);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Once both playlist and service exist, it starts any pending
	 * autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602467));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		boolean playThisList = false;
		// Autoplay starts a track only if the service is stopped, or paused on a different list. A
		// track of this list that is already playing or paused is left alone. Example:
		// autoPlayIndex 3 with the service paused on this list means no playTrack, and the index
		// is still reset to -1.
		if (autoPlayIndex >= 0)
		{
			playThisList = playlist.matches(audioService.getCurrentPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playThisList))
				playTrack(autoPlayIndex);
			autoPlayIndex = -1;
			autoPlayPending = false;
		}
		else
		{
			if (!autoPlayPending)
				return;

			playThisList = playlist.matches(audioService.getCurrentPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playThisList))
				playTrack(0);

			autoPlayPending = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current, then takes the item from the adapter and returns if there is none.
	 * It hands this playlist to the service, turns off autoplay and sends the service's play
	 * action with the track index. If the service is not bound yet, it also binds with the same
	 * intent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pelreVan.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The group id of each entry names the command and the item id carries the row position.
	 * onContextItemSelected reads both back. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info, 11 pin, 12 download, 13 cancel download, 19 delete, 14 play, 16 pause, 17
	 * stop, 18 reset position.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only when hasPhoneService reports a phone radio, or when
		// no TelephonyManager is available.
		boolean mobile = hasPhoneService();
		if (showRingtoneMenu && mobile)
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);

		// Cache and playback commands, handled in onContextItemSelected
		if (item != null && item.isCacheable())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_pin);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		menu.add(17, position, 0, R.string.audio_context_menu_stop);
		menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in buildContextMenu. -1 marks an entry this activity
		// did not add.
		int listPosition = item.getItemId();
		if (listPosition == -1)
			return super.onContextItemSelected(item);

		boolean handled = true;
		Intent shareIntent;
		Intent serviceIntent;
		AudioItem audioItem;
		switch (item.getGroupId())
		{
		// Shares the row's title text as plain text. Without a playlist or item, a toast explains
		// why nothing is shared.
		case 4:
			if (showShareMenu)
			{
				shareIntent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null)
					{
						String shareMessage = buildShareText(audioItem);
						if (shareMessage.length() == 0)
							shareMessage = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Setting a sound takes two steps. From Android M on, permission to write system settings
		// is needed first: without it the user is sent to the settings screen, and
		// onActivityResult then continues with the storage check.
		case 1:
			if (showRingtoneMenu)
			{
				if (canWriteSettings())
					checkStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, listPosition);
				else
					requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, listPosition);
			}
			break;
		case 2:
			if (showNotificationMenu)
			{
				if (canWriteSettings())
					checkStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, listPosition);
				else
					requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION, listPosition);
			}
			break;
		case 3:
			if (showAlarmMenu)
			{
				if (canWriteSettings())
					checkStoragePermission(REQUEST_STORAGE_FOR_ALARM, listPosition);
				else
					requestWriteSettings(REQUEST_STORAGE_FOR_ALARM, listPosition);
			}
			break;
		// Stores the item and shows the progress dialog. onPrepareDialog starts the actual fetch
		// for trackInfoItem.
		case 6:
			if (playlist != null)
			{
				audioItem = playlist.getItem(listPosition);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Live or non-cacheable tracks are skipped. The bound cache service is used when present,
		// and otherwise a DOWNLOAD intent starts the service with autoplay off.
		case 12:
			if (playlist != null)
			{
				audioItem = playlist.getItem(listPosition);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
					break;
				if (cacheService != null)
					cacheService.requestDownload(audioItem.uri);
				else
				{
					Intent cacheIntent = new Intent("com.pelreVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.pelreVan.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.pelreVan.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			}
			break;
		// Pins a track by downloading it with a PendingIntent that plays it afterwards. The play
		// intent carries the playlist id, the manager's action prefix and a PendingIntent that
		// reloads the playlist file. Each PendingIntent gets a fresh request code from UniqueIds,
		// so none replaces another.
		case 11:
			if (playlist != null)
			{
				audioItem = playlist.getItem(listPosition);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLive())
					break;
				int uniqueId = UniqueIds.nextId();
				String title = audioItem.title;
				Intent playIntent = new Intent("com.pelreVan.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.pelreVan.extra.TRACK_INDEX", listPosition);
				playIntent.putExtra("com.pelreVan.extra.PLAYER_TYPE", PLAYER_TYPE);
				if (playlist != null)
					playIntent.putExtra("com.pelreVan.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.pelreVan.extra.PLAYLIST_MANAGER_PREFIX", Audio602467_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.pelreVan.extra.TITLE", title);
				Intent reloadIntent = Audio602467_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				playIntent.putExtra("com.pelreVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.nextId(), reloadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
				if (playPendingIntent != null)
				{
					if (cacheService != null)
						cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
					else
					{
						Intent cacheIntent = new Intent("com.pelreVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.pelreVan.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.pelreVan.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.pelreVan.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(cacheIntent);
					}
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem(listPosition);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		// For the current track of the playing list, the service seeks to 0. For any row, the
		// saved cache progress is set to 0 when the cache service is bound. The list is redrawn if
		// either happened.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean playingThis = playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(listPosition);
				if (playingThis)
				{
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(listPosition), 0);
				}
				else
				{
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(listPosition), 0);
				}
				boolean reset = playingThis || cacheService != null;
				if (reset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Pause acts only when the row is the current track of the list the service is playing.
		// Other rows are ignored.
		case 16:
			if (audioService != null && playlist != null)
			{
				boolean playingThis = playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(listPosition);
				if (playingThis)
				{
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		// Stop follows the same rule as pause: only the current track of the playing list is
		// affected.
		case 17:
			if (audioService != null && playlist != null)
			{
				boolean playingThis = playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(listPosition);
				if (playingThis)
				{
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		// Removes the track's cached copy, through the bound service or else with a DELETE intent.
		case 19:
			if (playlist != null)
			{
				audioItem = playlist.getItem(listPosition);
				if (audioItem != null)
				{
					if (cacheService != null)
						cacheService.deleteFromCache(audioItem.uri);
					else
					{
						serviceIntent = new Intent("com.pelreVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.pelreVan.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		case 14:
			playTrack(listPosition);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(listPosition);
			eventName = getEventName();
			activityName = getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		// Entries no case handled go to the base class.
		return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Records the request first. If storage permission is already granted, it calls setAsSound for
	 * the type and clears the pending state. Otherwise it asks the system, after a rationale
	 * dialog when Android suggests one. The request code equals the type, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private void checkStoragePermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio602467.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			switch (type)
			{
			case REQUEST_STORAGE_FOR_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_FOR_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_FOR_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing by back or outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only the first result is checked, and the sound is set with pendingItemIndex. The pending
	 * state is cleared afterwards in every case, grant or denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_STORAGE_FOR_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Explains the need and then opens the system's manage-write-settings screen for this package.
	 * The return is handled in onActivityResult under REQUEST_PERMISSION_SETTINGS.
	 */
	private void requestWriteSettings(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelreVan")); //$NON-NLS-1$
							startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Before Android M there is no separate write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Clears the pending request at once, then posts the dialog work to the handler. The title
	 * gains the stream's song title after a blank line when one is present: item "A" with song "B"
	 * gives "A", two line separators, then "B". The status block lists online state, listeners and
	 * bitrate, and artist, album and year are left empty.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					final String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
					// The comparison with LoadResult.empty() is by reference, so it only catches
					// that exact instance.
					if (result == null || result == LoadResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; //$NON-NLS-1$
					}
					else
					{
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder shoutcast = new StringBuilder();
						// An online value of 0 reads as offline; any other value reads as online.
						shoutcast.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcast.append(lineSeparator).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						shoutcast.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						shoutcast.append(lineSeparator).append(getString(R.string.metadata_max_listeners, result.maxListeners));
						shoutcast.append(lineSeparator).append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so a live
	 * item without a URI is shown without a fetch.
	 */
	private boolean isNotLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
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
	 * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo,
	 * so a closed dialog is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the running fetch and forgets the item,
			// so no result reopens the info dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills five sections and
	 * hides the heading, divider and text of any empty one. For the progress dialog it starts the
	 * fetch: a metadata task for live items, an asset task for bundled files, and a track fetch
	 * for any other URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to show and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleTextView.setText(trackInfoTitle);
				else
					titleTextView.setText(getString(R.string.track_has_no_title));
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistMessageView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (artistMessageView != null)
				{
					artistMessageView.setText(trackInfoArtist);
					artistMessageView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (artistMessageView != null)
					artistMessageView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumMessageView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (albumMessageView != null)
				{
					albumMessageView.setText(trackInfoAlbum);
					albumMessageView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (albumMessageView != null)
					albumMessageView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearMessageView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (yearMessageView != null)
				{
					yearMessageView.setText(trackInfoYear);
					yearMessageView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (yearMessageView != null)
					yearMessageView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastMessageView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (shoutcastMessageView != null)
				{
					shoutcastMessageView.setText(trackInfoShoutcast);
					shoutcastMessageView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (shoutcastMessageView != null)
					shoutcastMessageView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionMessageView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (descriptionMessageView != null)
				{
					descriptionMessageView.setText(trackInfoDescription);
					descriptionMessageView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text has been laid out.
						// Before that, scrollTo could be clamped to the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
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
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (descriptionMessageView != null)
					descriptionMessageView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			// With no item there is nothing to fetch. The removal and the failure toast are posted
			// because the dialog is still being shown at this point.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Audio602467_MissingItemFallback(this));
				}
				return;
			}
			// A live item whose URI equals lastBadHtml is shown straight away with an empty
			// result, without a network fetch.
			if (item.source.isLive())
			{
				if (isNotLastBadHtml(item.uri))
				{
					trackInfoItem = item;
					Audio602467_MetadataLoadListener infoListener = new Audio602467_MetadataLoadListener(this, item);
					MetadataTask shoutcastTask = new MetadataTask(infoListener);
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[] { item.uri });
				}
				else
				{
					showTrackInfo(item, LoadResult.empty());
				}
				return;
			}

			trackInfoItem = item;
			Audio602467_TrackInfoLoadListener metadataListener = new Audio602467_TrackInfoLoadListener(this, item);
			// The asset path joins the playlist folder and the item URI with "/": folder
			// "Audio602467/playlist_3" and URI "song.mp3" give "Audio602467/playlist_3/song.mp3".
			// With an empty or null folder, the URI alone is used.
			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
				trackInfoTask = assetTask;
				final String filepath;
				final String filename = item.uri;
				String assetPath = playlist.folder;
				if (assetPath == null || "".equals(assetPath))
					filepath = filename;
				else
					filepath = assetPath + "/" + filename;
				try
				{
					AssetFileDescriptor afd = getAssets().openFd(filepath);
					assetTask.execute(new AssetFileDescriptor[] { afd });
				}
				catch (IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio602467.this, getString(R.string.error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			else
			{
				TrackFetchTask fileTask = new TrackFetchTask(metadataListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Holds the shuffle and repeat modes, in a file separate from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelreVan.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Back from the settings screen: if writing settings is now allowed, the pending request
		// moves on to the storage check. Otherwise it is dropped.
		case REQUEST_PERMISSION_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
					checkStoragePermission(pendingPermissionType, pendingItemIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device reports a phone type, and also when no TelephonyManager is returned.
	 */
	private boolean hasPhoneService()
	{
		boolean ret = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			ret = true;
		else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			ret = true;

		return ret;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone target has a phone radio. The
	 * first failed check shows a toast and stops. Otherwise SetRingtoneService is started with the
	 * item, the folder and the type.
	 */
	private void setAsSound(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pelreVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pelreVan.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are named. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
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

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts that are present: title T, artist
	 * R, year Y and no album give "T (R, Y)". With no parts it is the title alone. Streams then
	 * get their URI after a space, and an item without a title shares just its URI. The result is
	 * always wrapped in the listening_to string, even for a null item.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareTitle = ""; //$NON-NLS-1$
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					shareTitle = title + " ("; //$NON-NLS-1$
					if (hasAlbum)
					{
						shareTitle += album;
						if (hasArtist)
							shareTitle += ", " + artist; //$NON-NLS-1$
						if (hasYear)
							shareTitle += ", " + year; //$NON-NLS-1$
					}
					else if (hasArtist)
					{
						shareTitle += artist;
						if (hasYear)
							shareTitle += ", " + year; //$NON-NLS-1$
					}
					else if (hasYear)
					{
						shareTitle += year;
					}
					shareTitle += ')';
				}
				else
				{
					shareTitle = title;
				}
				if (item.isStream())
				{
					if (shareTitle.length() > 0)
						shareTitle += ' ';
					shareTitle += item.uri;
				}
			}
			else
			{
				String href = item.uri;
				if (href != null && href.length() > 0)
					shareTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, shareTitle);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		Intent serviceIntent;

		// Play starts the playlist's current index, or 0 without a playlist, after handing this
		// playlist to the service.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.pelreVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.pelreVan.extra.PLAYER_TYPE", PLAYER_TYPE);
				startService(serviceIntent);
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this list, previous is the service's job. Otherwise only the
			// playlist's current index moves and the rows redraw, without starting playback.
			if (isPlayingThisPlaylist())
			{
				serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			final RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Share prefers the service's now-playing text, unless that is the no_track string, and adds
	 * the stream URI for streams. Without a current service track, it shares the playlist's
	 * current item. An empty message falls back to the accent colour's name. Refresh stores the
	 * scroll position and expands the list again. The shuffle cases leave handled false, so the
	 * base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent shareIntent;

		switch (item.getItemId())
		{
		case R.id.share:
			shareIntent = null;
			String shareMessage = ""; //$NON-NLS-1$
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String activeTitle = audioService.getNowPlayingText();
				if (activeTitle != null && activeTitle.length() > 0 && !activeTitle.equals(getString(R.string.no_track)))
				{
					shareMessage += getString(R.string.listening_to, activeTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream())
				{
					if (shareMessage.length() > 0)
						shareMessage += ' ';
					shareMessage += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1)
				{
					AudioItem currentItem = playlist.currentItem();
					shareMessage = buildShareText(currentItem);
				}
			}
			if (shareMessage.length() == 0)
				shareMessage = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			String eventName;
			String activityName;
			saveListPosition();
			expandPlaylist();
			eventName = getEventName();
			activityName = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * The share item is forced into the action bar. The refresh item is kept only when
	 * needRefreshAction is set, and a progress request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes. Any shuffle mode
	 * other than SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int checkedItemId = R.id.shuffle_mode_off;
				if (shuffleMode != ShuffleMode.SEQUENTIAL)
					checkedItemId = R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = submenu.findItem(checkedItemId);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				final RepeatMode repeatMode = getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					checkedItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeItem = submenu.findItem(checkedItemId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to this playlist, reshuffling it for SHUFFLE, and to the service's list.
	 * The service's list is reshuffled only when it does not hold the same tracks as this one. The
	 * mode is then stored with commit, which writes synchronously, and the optional toast is
	 * shown.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist serviceList = audioService.getCurrentPlaylist();
			if (serviceList != null)
			{
				serviceList.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE)
				{
					if (playlist != null)
					{
						if (!serviceList.hasSameTracks(playlist))
							serviceList.shuffle();
					}
					else
					{
						serviceList.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, updates the icon, stores the mode
	 * with commit and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The stored preference wins. readSavedRepeatMode returns null only when getPrefs gives null,
	 * because a default of OFF is supplied, so the fallbacks to playlist, service or OFF apply
	 * only in that case.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private RepeatMode readSavedRepeatMode()
	{
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode readSavedShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the stored first-visible row, 0 when none was saved. The row is not checked
	 * against the list size.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first completely visible row, using 0 when none is fully visible, together with
	 * the playlist's playback state and current index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_PREF, index);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Only compares the lists. It does not test whether anything is playing, so a paused or
		// stopped service on this list also gives true.
		return audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist());
	}

	/**
	 * When the service holds a different object that matches newPlaylist, its position is carried
	 * over. The service's index is kept if the item there is the service's current item, and
	 * otherwise the current item is searched for in newPlaylist, first as an item and then by URI.
	 * Example: index 4 with a different item there, and the current item found at 6, makes 6 the
	 * current index. The playback state is copied as well, and newPlaylist is handed to the
	 * service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getCurrentPlaylist();
		if (serviceList != null)
		{
			Playlist.refreshState();
			if (!serviceList.sameAs(playlist))
			{
				if (!serviceList.matches(newPlaylist))
					return;

				int serviceTrack = serviceList.getCurrentIndex();
				if (serviceTrack == -1 || !AudioItem.areSameTrack(serviceList.getItem(serviceTrack), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						serviceTrack = newPlaylist.indexOf(serviceItem);
						if (serviceTrack == -1)
							serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
					}
					else
					{
						serviceTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(serviceTrack))
					newPlaylist.setCurrentIndex(serviceTrack);
			}
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startOffset = 0;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pelreVan.Audio602467.PlaylistManager.action.LOAD", null, this, Audio602467_PlaylistManager.class);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist goes to the manager through the static setLoadedPlaylist before the SAVE intent
	 * starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelreVan.Audio602467.PlaylistManager.action.SAVE", null, this, Audio602467_PlaylistManager.class);
		intent.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio602467_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view shows progress while the list expands. Before the
	 * menu exists, the request is only recorded.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		// the menu is not ready yet, so show it once it is created
		startProgressWhenReady = true;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * On connect: takes the service from the binder, refreshes the UI and resumes the pause blink.
	 * If the service has no playlist or an empty one, it receives this one. If its playlist
	 * matches this one, that instance is adopted here and in the adapter. Pending autoplay then
	 * runs and the mode icons are updated.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
    {
		@SuppressWarnings("unchecked")
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState serviceState = audioService.getPlaybackState();
				if (serviceState == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
				}
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
    	public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes. audioService keeps its reference until onDestroy.
			serviceBound = false;
    	}
    };

	/**
	 * On connect: switches the cache service to the shared cache file, merges this activity's old
	 * cache file into it and deletes that file, then starts a reconciliation task for the rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			//get service
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchTo(CACHE_FILENAME);
			cacheService.mergeAndDelete(MERGE_CACHE_FILENAME);
			cacheTask = new PlaybackCacheTask();
			cacheTask.activity = Audio602467.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Refreshes the seek bar and the current time, and schedules itself again one second later
	 * while the service is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00"); //$NON-NLS-1$
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks up the seek bar each time, because onStop clears it. When the service is on this list,
	 * it enables the bar, sets its maximum to the duration, updates title, position and total
	 * time, starts the once-a-second updater while playing, and sets a listener that seeks on user
	 * drags. Otherwise it resets everything to the idle "no track" state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text is set, or the text
				// is no_track, so a shown error message stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00"); //$NON-NLS-1$
				}
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormat.format(duration));
				}
				else
				{
					setTotalTime("0:00"); //$NON-NLS-1$
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Progress changes made by code, such as the updater's own setProgress calls,
					// are ignored. Only user drags seek.
					if (!fromUser || audioService == null)
						return;

					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			});

			setPlayButtonState(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonState(false);
			setCurrentTime("0:00"); //$NON-NLS-1$
			setTotalTime("0:00"); //$NON-NLS-1$
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void setPlayButtonState(boolean isPlaying)
	{
		// The pause button shows only when playing and when the service's list is this one.
		// Otherwise the play button shows.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
        {
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
            else
            {
				playButton.setVisibility(View.VISIBLE);
            }
        }


		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
        {
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
            else
            {
				pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * SHUFFLE only tints the indicator with the primary colour. Any other mode also resets the
	 * icon and tints it with the secondary colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the primary
	 * colour, OFF with the secondary. In ALL_TRACKS the second setColorFilter replaces the first.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
        	switch (repeatMode)
            {
            	case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            	case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            	case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            	default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Reuses one Toast, so quick repeated mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String message)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(message);
	}

	private void setCurrentTime(String message)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(message);
	}

	/**
	 * The text is recorded in statusText even when the view cannot be found, so it is still saved
	 * and compared later.
	 */
	private void setTrackTitle(String message)
	{
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	/**
	 * Each run flips the current-time label between visible and invisible. stopBlink ends it with
	 * the label visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlink()
	{
		// Only stops when the time view has been looked up. If it has not, the blink keeps
		// running.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_NAME;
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
	protected boolean isToolbarEnabled()
	{
		return enabled;
	}
}
