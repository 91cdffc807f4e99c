/*
 * Drives AudioService directly through onStartCommand, as its notification and screens would. It
 * checks what the service tells the rest of the app: its local broadcasts, its getters, the
 * playlist's index and state, and the foreground notification. Every test shares setUp's state: a
 * receiver that records each broadcast in order, a freshly created service, and a three-track
 * remote playlist whose uris ShadowMediaPlayer knows as 10 s long. Each command is followed by
 * running the main looper, because LocalBroadcastManager delivers there. Moving the looper's clock
 * also moves the shadow player's position, which is how positions and track ends are reached.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService run as the host would run it: created, started with its actions, its media played
 * by ShadowMediaPlayer (each track 10 s long), time moved on with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The playlist's owner class; the notification's content intent must target this class.
     */
    private static final String OWNER = "com.pelreVan.Audio599986";
    private static final String[] URIS = {"http://127.0.0.1:9/1.mp3", "http://127.0.0.1:9/2.mp3", "http://127.0.0.1:9/3.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, oldest first; last() scans it all and keeps the final match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Without registered media info the shadow player cannot prepare a uri; 10000 ms gives
        // each track a known end.
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.pelreVan.broadcast." + action);
        // With the default category added, broadcasts that carry it still match; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created only, never started by the framework; each test starts it through send().
        service = Robolectric.buildService(AudioService.class).create().get();
        // The four arrays are parallel, one entry per track: uris, titles, descriptions, types.
        playlist = new Playlist.PlaylistBuilder(OWNER, "Audio599986/playlist_0").addTracks(URIS,
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"remote", "remote", "remote"}).build();
    }

    /**
     * An index of -1 leaves the TRACK_INDEX extra out, as pause, next, previous and stop need
     * none; the startId is always 1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0)
            intent.putExtra("com.pelreVan.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs whatever the command posted, such as its broadcasts, without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; zero runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("com.pelreVan.broadcast." + action))
                found = intent;
        // Null when no broadcast of that action was received.
        return found;
    }

    private String lastState() {
        // Throws NullPointerException if no state was broadcast yet, so call it only after a
        // command.
        return last("STATE_CHANGED").getStringExtra("com.pelreVan.extra.STATE");
    }

    @Test
    public void playPlaysTheTrackAtTheIndexAndTellsTheScreens() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        assertEquals("Playing", lastState());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.pelreVan.extra.NOW_PLAYING_TEXT"));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isStopped());
        assertEquals(10000, service.getDuration());
        // Three seconds of looper time move the shadow player to 3000 ms into the 10000 ms track.
        idle(3000);
        assertEquals(3000, service.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idle(2000);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // Two more seconds while paused must leave the position at 2000, showing the clock no
        // longer advances it.
        idle(2000);
        assertEquals(2000, service.getPosition());

        // PLAY of the paused track resumes it where it was
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(2000, service.getPosition());

        // seekTo is called on the service, not sent as an action; its POSITION_CHANGED broadcast
        // still needs the looper run.
        service.seekTo(7000);
        idle(0);
        assertEquals(7000, last("POSITION_CHANGED").getIntExtra("com.pelreVan.extra.SEEK_POSITION", -1));
        assertEquals(7000, service.getPosition());

        // Next goes from One to Two and starts at 0, not at the 7000 ms reached on One.
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(0, service.getPosition());
        send(service.getPrevAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        assertEquals("Playing", lastState());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // -1 is what the service reports once it holds no track.
        assertEquals(-1, service.getPosition());
        // Id 1 is the notification the service posts; stopping removes it, and the service ends
        // itself.
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        // index played, repeat mode, then the index playing after its end (-1: stopped)
        Object[][] cases = {
                {1, Playlist.RepeatMode.OFF, 2},
                {2, Playlist.RepeatMode.OFF, -1},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[1]);
            send(service.getPlayAction(), (Integer) c[0]);
            // 10000 ms is exactly one track's length, so the shadow player completes and the
            // service handles the end.
            idle(10000);
            int next = (Integer) c[2];
            if (next < 0) {
                assertEquals("Stopped", lastState());
                assertFalse(service.hasCurrentTrack());
            } else {
                assertEquals("Playing", lastState());
                assertEquals(URIS[next], service.getCurrentItem().uri);
                assertEquals(next, playlist.getCurrentIndex());
                // The next track has just begun; under 1000 ms allows for time that passed after
                // it started.
                assertTrue(service.getPosition() < 1000);
            }
            // Stopping between cases makes each case begin from a stopped service.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void theNotificationsControlsSendTheServicesActions() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The controls while playing, in order; pause is first, and the check below sees play take
        // its slot once paused.
        String[] expected = {service.getPauseAction(), service.getNextAction(), service.getStopAction()};
        assertEquals(expected.length, notification.actions.length);
        for (int i = 0; i < expected.length; i++) {
            // A service PendingIntent's saved intent is the intent it would start, so its action
            // and target can be checked.
            Intent sent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(expected[i], sent.getAction());
            assertEquals(AudioService.class.getName(), sent.getComponent().getClassName());
        }
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, screen.getComponent().getClassName());
        // The content intent carries the playing index, 1, and marks itself as coming from the
        // notification.
        assertEquals(1, screen.getIntExtra("AutoPlayTrack", -1));
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Its pause button pauses; the notification then offers play, which resumes.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        idle(0);
        assertEquals("Paused", lastState());
        // The updated notification is read back from the NotificationManager under id 1.
        notification = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(service.getPlayAction(), play.getAction());
        service.onStartCommand(play, 0, 3);
        idle(0);
        assertEquals("Playing", lastState());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void aPlayNamingAPlaylistExpandedMeanwhileLoadsTheSavedExpansionThenPlays() {
        // Gives the interview's uri a length, so the shadow player can prepare it once the loaded
        // playlist reaches it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/interview.ogg"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        service.setPlaylist(playlist);
        Audio599986_PlaylistManager.setCurrentPlaylist(playlist);
        Intent expand = new Intent("com.pelreVan.Audio599986.PlaylistManager.action.EXPAND", null, app, Audio599986_PlaylistManager.class);
        expand.putExtra("com.pelreVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602465_track_files);
        expand.putExtra("com.pelreVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602465_track_titles);
        expand.putExtra("com.pelreVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602465_track_descriptions);
        expand.putExtra("com.pelreVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602465_track_types);
        expand.putExtra("com.pelreVan.PlaylistManager.extra.FILENAME", "Audio599986_playlist.json");
        expand.putExtra("com.pelreVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Runs the expansion on the test thread; SAVE_AFTER_EXPANDING asks for the result to go to
        // the named file that the load intent names too.
        Robolectric.buildIntentService(Audio599986_PlaylistManager.class, expand).create().handleIntent();
        idle(0);

        // The cache's autoplay PLAY names the playlist and carries the manager's load intent.
        Intent load = Audio599986_PlaylistManager.createLoadIntent(app, "Audio599986_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.pelreVan.extra.TRACK_INDEX", 2);
        play.putExtra("com.pelreVan.extra.PLAYLIST_ID", OWNER);
        play.putExtra("com.pelreVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The service plays nothing yet and instead starts the load intent it was given.
        assertFalse(service.hasCurrentTrack());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        Robolectric.buildIntentService(Audio599986_PlaylistManager.class, sent).create().handleIntent();
        idle(0);
        // Once loaded, the service holds the four-track expansion and plays index 2 of it.
        assertEquals(4, service.getCurrentPlaylist().size());
        assertEquals("The baker's interview", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aTrackTheCacheHoldsPlaysFromItsFile() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Maps the first uri to a cached file and pins it there.
        cache.setFilePath(URIS[0], "/cache/audio/1.mp3");
        cache.setPinned(URIS[0], true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            // 5000 ms differs from the remote 10000 ms, so the duration shows which source was
            // played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/audio/1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
            service.setPlaylist(playlist);
            send(service.getPlayAction(), 0);
            assertEquals("Playing", lastState());
            assertFalse(service.isStreaming());
            assertEquals(5000, service.getDuration());
        } finally {
            // Unregistered in finally, so the static registry is cleared even when an assertion
            // fails.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void anAssetTrackPlaysFromThePlaylistsFolderAMissingOneStopsWithAnError() {
        // Every source, whatever its uri, gets 3000 ms, so the duration confirms the first asset
        // was prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder(OWNER, "Audio599986/playlist_0").addTracks(
                new String[]{"welcome.wav", "none.wav"}, new String[]{"Welcome", "None"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        send(service.getPlayAction(), 1);
        assertEquals("Stopped", lastState());
        // The message is unable_to_play formatted with the failing track's title.
        assertEquals(app.getString(R.string.unable_to_play, "None"),
                last("ERROR").getStringExtra("com.pelreVan.extra.ERROR_MESSAGE"));
    }
}
