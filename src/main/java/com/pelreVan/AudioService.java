/*
 * Owns one MediaPlayer at a time and a state of Stopped, Preparing, Playing or Paused, driven by
 * start commands, by binder callers and by MediaPlayer callbacks, all on the main thread. Every
 * state change goes through setState, which mirrors the state into the playlist, broadcasts it and
 * moves the service in or out of the foreground. startTrack always releases the old player before
 * building a new one, so player and prepared describe only the current track. The static instance
 * lets the notify calls, posted to the main looper, reach the running service. A PLAY for a
 * playlist not yet held parks its index until notifyPlaylistLoaded delivers that playlist.
 */
package com.pelreVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist a screen gives it (setPlaylist) with MediaPlayer, one track at a time: an
 * asset track from the playlist's folder in assets, any other from its URI, or from its file when
 * the shared cache holds it. Screens bind to it
 * (action START) for its state, start it with its actions (PLAY with TRACK_INDEX, PAUSE, STOP,
 * PREV, NEXT), and follow it through its local broadcasts (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR). At a track's end it moves on by the
 * playlist's repeat and shuffle modes. While a track plays it runs in the foreground with a
 * notification whose buttons send its own actions and which opens the playlist's screen.
 */
public class AudioService extends Service {

    /**
     * Paused can be set before the player is prepared; onPrepared then does not start it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.pelreVan.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelreVan.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelreVan.audio.action.STOP";
    private static final String ACTION_PREV = "com.pelreVan.audio.action.PREV";
    private static final String ACTION_NEXT = "com.pelreVan.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.pelreVan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelreVan.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.pelreVan.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelreVan.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.pelreVan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pelreVan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelreVan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelreVan.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.pelreVan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pelreVan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelreVan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pelreVan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pelreVan.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    /**
     * One id serves both the foreground notification and the paused one, so pausing replaces the
     * notice in place.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' notify calls; null when none runs. */
    private static AudioService instance;

    /**
     * A manager loaded a fresh playlist. A service waiting for that playlist (a PLAY that named a
     * playlist it did not hold, see onStartCommand) takes it and, unless a screen called
     * setAutoPlay(false) meanwhile, plays the requested track. Called on the manager's thread.
     */
    public static void notifyPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper so the awaited fields are read and changed only on the thread
        // that sets them in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The match is on ownerClass, the id the PLAY intent carried. A playlist for
                // another screen is ignored, and so is one that arrives after setPlaylist or a
                // cancelled load intent cleared awaitedPlaylistId.
                if (service != null && playlist != null && service.awaitedPlaylistId != null
                        && service.awaitedPlaylistId.equals(playlist.ownerClass)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(playlist);
                    // awaitedIndex may be -1 (a PLAY without TRACK_INDEX); play then falls back to
                    // the current or first track.
                    if (service.autoPlay)
                        service.play(service.awaitedIndex);
                }
            }
        });
    }

    /**
     * A manager expanded the playlist given here (the list before expansion) into a new one. The
     * service keeps playing; its playlist, if it is that one, is marked outdated until a screen
     * hands over the expanded list, so a PLAY naming it loads the saved expansion first.
     */
    public static void notifyPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // matches is the playlist's own comparison; only the flag changes, and the track
                // playing goes on.
                if (service != null && playlist != null && playlist.matches(service.playlist))
                    service.playlistOutdated = true;
            }
        });
    }

    /** Where the next track starts, in ms; taken by the track that starts next. */
    public int startOffset;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    /**
     * Set by notifyPlaylistExpanded and cleared by setPlaylist; while it is true, a PLAY that
     * names this playlist reloads it.
     */
    private boolean playlistOutdated;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration, seekTo
     * and play check it before they touch player.
     */
    private boolean prepared;
    /**
     * Set in startTrack once the data source is chosen; it is not reset by stop, so isStreaming
     * also checks currentItem.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Each PLAY that waits for a load sets this to true; a screen can clear it before the load
     * finishes.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    /**
     * The TRACK_INDEX of the waiting PLAY, possibly -1.
     */
    private int awaitedIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so notify calls posted after creation find this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O, and the channel must exist before startForeground
        // uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // releasePlayer ends playback and frees the MediaPlayer; stopForeground(true) removes the
        // notification.
        releasePlayer();
        stopForeground(true);
        // Cleared only if it still points here, so a newer instance is not wiped.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Every bind gets the binder: screens bind with START, and with a PLAY intent when unbound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent may be null; then no action matches and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing; play treats any invalid index as the current track,
            // else the first.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY sent while no screen may be open (the cache's autoplay) names its playlist;
            // one the service does not hold, or holds only in an outdated form, is loaded first.
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: the service holds screen A's playlist and a PLAY names B with a load
            // intent. B is then awaited, and A keeps playing until B arrives. A PLAY naming A
            // while A is current and not outdated plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || playlistOutdated || !playlistId.equals(playlist.ownerClass))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                autoPlay = true;
                try {
                    // The load intent's target loads the playlist, and notifyPlaylistLoaded
                    // completes the PLAY.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent will load nothing, so the wait is dropped and this PLAY
                    // does nothing.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance move the playlist's current index and return false when there
            // is nowhere to go; the playing track then stays as it is.
            if (playlist != null && playlist.previous())
                startTrack(playlist.currentItem());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.currentItem());
        }
        // The playlist lives only in memory, so a restarted service would have nothing to play.
        return START_NOT_STICKY;
    }

    // Actions, for the screens' intents

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // State, for the screens

    /**
     * Hands over the playlist that PLAY, PREV, NEXT and a track's end work on. A track playing goes
     * on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistOutdated = false;
        awaitedPlaylistId = null;
        // The new playlist learns the current state at once, because setState only updates the
        // playlist held at the time of the change.
        if (playlist != null)
            playlist.playbackState = state;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** The track playing, preparing or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * True when the service is free for a new track: nothing plays, prepares or is paused.
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track comes from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** The current track's title; empty when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The position in the current track in ms; -1 when unknown. */
    public int getPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms; -1 when unknown (not prepared yet, or a live stream). */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // Any duration of 0 or less becomes -1, so callers test a single value.
        return duration > 0 ? duration : -1;
    }

    /**
     * Moves to the position (ms) in the current track; before the track is prepared, it starts
     * there.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast goes out only for a seek that really happened on a prepared player.
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        } else {
            // onPrepared seeks here and then resets the offset to 0; no position broadcast is sent
            // in this case.
            startOffset = position;
        }
    }

    /**
     * Whether the service plays the track asked for once its playlist has been loaded (see
     * notifyPlaylistLoaded).
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Playback

    /**
     * Plays the track at index, or, for an invalid index, the playlist's current track or else its
     * first in play order. The track paused resumes; the track playing goes on.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: index -1 with a current index of 3 plays track 3; with no valid current index,
        // advance picks the first track in play order and play uses that one.
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL))
                return;
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // The current index is set even when the same track goes on, so the notification and
        // PREV/NEXT work from it.
        playlist.setCurrentIndex(index);
        // Same uri while not stopped means no restart. A paused, prepared player resumes; a track
        // paused before preparation goes back to Preparing so that onPrepared starts it; Playing
        // or Preparing is left alone.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Paused) {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        startTrack(item);
    }

    private void pause() {
        // Pausing while Preparing makes no player.pause call: the player has not started, and
        // onPrepared skips start once the state is no longer Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves it paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stopSelf ends the started service; bound screens keep it alive until they unbind.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void startTrack(AudioItem item) {
        // Releasing first also resets prepared, so getPosition and seekTo treat the new track as
        // not prepared.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED and the new title go out before STATE_CHANGED(Preparing), so a screen
        // already knows the track when the state arrives.
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(text);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running for playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pending offset from seekTo, or one set directly in startOffset, is applied
                // once and cleared, so the next track starts at 0.
                if (startOffset > 0)
                    player.seekTo(startOffset);
                startOffset = 0;
                // Only a state still Preparing starts playback. A pause in the meantime left the
                // state at Paused, and play later resumes through its prepared branch.
                if (state == PlaybackState.Preparing) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the playlist picks the next track by its repeat and shuffle modes;
                // false means it has nothing more to play, and the service stops.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                    startTrack(playlist.currentItem());
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                fail("MediaPlayer error " + what + "/" + extra);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder in assets; openFd gives a
                // descriptor plus an offset and length inside the package, and setDataSource needs
                // all three.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A remote file held by the shared cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cached path is used only when the shared map reports the uri as cached.
                // Otherwise, and when there is no shared map, the uri itself is streamed and
                // streaming becomes true.
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
                player.setDataSource(path != null ? path : item.uri);
                streaming = path == null;
            }
            // prepareAsync returns at once; onPrepared or onError follows later on this thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(e.toString());
        }
    }

    /** Stops, then tells the screens the track could not be played. */
    private void fail(String reason) {
        Log.w("AudioService", "Unable to play " + (currentItem != null ? currentItem.uri : null) + ": " + reason);
        // The title is read before stop clears currentItem, so the message still names the track.
        String title = getNowPlayingText();
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state broadcast also carries the player type from preferences, as its ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal());
        broadcaster.sendBroadcast(intent);

        // Stopped drops the notification. Paused leaves the foreground but keeps a dismissable
        // notification with a play button. Preparing and Playing keep the service in the
        // foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, which a receiver's filter must list in order
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The track's title with play or pause, next and stop buttons; a tap opens the playlist's
     * screen on the current track.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (state == PlaybackState.Paused)
            builder.addAction(R.drawable.ic_play, getString(R.string.play), serviceIntent(ACTION_PLAY));
        else
            builder.addAction(R.drawable.ic_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE));
        builder.addAction(R.drawable.ic_next, getString(R.string.next), serviceIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(ACTION_STOP));
        if (playlist != null && playlist.ownerClass != null) {
            // The screen is opened by class name from ownerClass, the same string that PLAY
            // intents use as the playlist id; the notification is rebuilt on each state change, so
            // AutoPlayTrack follows the current index.
            Intent screen = new Intent().setClassName(this, playlist.ownerClass);
            screen.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            screen.putExtra("fromNotification", true);
            // The track changes while the notification stays, so the extras are updated.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // The actions differ, so each button gets its own PendingIntent even though they all share
        // request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
