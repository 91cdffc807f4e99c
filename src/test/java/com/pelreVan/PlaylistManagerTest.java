/*
 * Drives the four screens' IntentService playlist managers through Robolectric with LOAD, EXPAND
 * and CANCEL intents. Each test checks the local broadcasts a manager sends back, the static
 * playlist it holds, and the status it writes to shared preferences. A Manager record ties a
 * service class to the setter and getter of its static playlist and derives the action prefix from
 * the class name. intent and expand build the requests, run delivers one, listen collects every
 * broadcast into a list, and answers reduces that list to short names. run clears the list before
 * each delivery, so each assertion sees only the answers to one intent.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four screens' playlist managers run as the host would run them, on the screens' own track arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.pelreVan.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /** A manager: its class and the static playlist it hands over. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final String prefix;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.set = set;
            this.get = get;
            // From Audio599986_PlaylistManager this gives
            // com.pelreVan.Audio599986.PlaylistManager., the prefix under which that manager's
            // actions, broadcasts and preferences file are named.
            prefix = "com.pelreVan." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
        }
    }

    /**
     * The managers expose their playlist under different accessor names, so each entry passes its
     * own pair as method references.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio599986_PlaylistManager.class, Audio599986_PlaylistManager::setCurrentPlaylist, Audio599986_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio602465_PlaylistManager.class, Audio602465_PlaylistManager::setPlaylist, Audio602465_PlaylistManager::getPlaylist),
            new Manager(Audio602466_PlaylistManager.class, Audio602466_PlaylistManager::setCurrentPlaylist, Audio602466_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio602467_PlaylistManager.class, Audio602467_PlaylistManager::setLoadedPlaylist, Audio602467_PlaylistManager::getLoadedPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that listen registers; each manager's receiver only matches its own
     * prefix, so looping over several managers in one test does not mix their answers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(Manager m) {
        IntentFilter filter = new IntentFilter();
        // The five broadcast names a manager can answer with, each under that manager's own
        // prefix.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(m.prefix + "broadcast." + b);
        // All of an intent's categories must be in the filter for it to match, so this lets
        // through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(Manager m, String action) {
        // An explicit intent to the manager class, so the action string only selects the job;
        // every request names the same FILE in the files directory.
        Intent intent = new Intent(m.prefix + "action." + action, null, RuntimeEnvironment.getApplication(), m.type);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** A fixed list (Audio602465's), and one with a podcast feed (Audio599986's). */
    private static final int[] FIXED = {R.array.Audio602465_track_files, R.array.Audio602465_track_titles,
            R.array.Audio602465_track_descriptions, R.array.Audio602465_track_types};
    private static final int[] FEED = {R.array.Audio599986_track_files, R.array.Audio599986_track_titles,
            R.array.Audio599986_track_descriptions, R.array.Audio599986_track_types};

    /**
     * The four ids must be in the order files, titles, descriptions, types, as FIXED and FEED hold
     * them.
     */
    private static Intent expand(Manager m, int[] arrays) {
        Intent intent = intent(m, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        // This flag makes the manager save after expanding, which is what puts PLAYLIST_SAVED
        // after PLAYLIST_EXPANDED and writes the file to disk.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void run(Manager m, Intent intent) {
        broadcasts.clear();
        // handleIntent runs the service's work on this thread; the main looper is then idled,
        // because local broadcasts are delivered through it and would otherwise not reach the
        // receiver before the checks.
        Robolectric.buildIntentService(m.type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts received, each as its name, and a ":STATUS" where it has one. */
    private List<String> answers() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
            // becomes PLAYLIST_NOT_LOADED:NOT_FOUND.
            names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private static Playlist unexpanded(Manager m) {
        String screen = m.type.getSimpleName().replace("_PlaylistManager", "");
        // The list as the screen names it before expanding: the screen's class as owner and its
        // playlist_0 folder, with no tracks added.
        return new Playlist.PlaylistBuilder("com.pelreVan." + screen, screen + "/playlist_0").build();
    }

    @Test
    public void aLoadOfAMissingFileAnswersNotLoaded() {
        // Relies on FILE not existing at the start of this test, so the load finds nothing.
        Manager m = MANAGERS[0];
        listen(m);
        run(m, intent(m, "LOAD"));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), answers());
    }

    @Test
    public void eachManagerExpandsSavesAndThenLoadsTheSameTracks() {
        for (Manager m : MANAGERS) {
            listen(m);
            Playlist before = unexpanded(m);
            // The manager expands the static playlist it holds, so the unexpanded list has to be
            // set first.
            m.set.accept(before);
            run(m, expand(m, FIXED));
            assertEquals(m.prefix, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
            Playlist expanded = m.get.get();
            // Every manager is given Audio602465's fixed arrays, which hold four tracks, whichever
            // screen it belongs to.
            assertEquals(4, expanded.size());
            assertTrue(expanded.matches(before));
            assertTrue(new File(app.getFilesDir(), FILE).exists());

            // Clearing the static playlist means the LOAD's result can only come from the saved
            // file.
            m.set.accept(null);
            run(m, intent(m, "LOAD"));
            assertEquals(m.prefix, List.of("PLAYLIST_LOADED"), answers());
            assertTrue(m.get.get().matches(before));
            assertTrue(m.get.get().hasSameTracks(expanded));
            assertEquals(PlaylistStatus.FRESH, readStatus(m));
        }
    }

    private PlaylistStatus readStatus(Manager m) {
        // The preferences file is named by the prefix without its trailing dot; its STATUS entry
        // holds a PlaylistStatus name, which valueOf turns back into the enum.
        return PlaylistStatus.valueOf(app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null));
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsNotLoaded() throws Exception {
        Manager m = MANAGERS[0];
        listen(m);
        // Saved directly through the loader, so the file is stamped now; the 20 ms sleep then
        // makes it older than the 10 ms maximum age.
        new Playlist.PlaylistLoader(unexpanded(m)).save(app, FILE);
        Thread.sleep(20);
        Intent load = intent(m, "LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        run(m, load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), answers());
        // A maximum age of 0 (the load intent the cache's autoplay carries) takes any age.
        run(m, Audio599986_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), answers());
    }

    @Test
    public void anExpandAfterACancelEndsCancelledOnce() {
        for (Manager m : MANAGERS) {
            listen(m);
            m.set.accept(unexpanded(m));
            IntentService manager = Robolectric.buildIntentService(m.type).create().get();
            manager.onStartCommand(intent(m, "CANCEL"), 0, 1);
            // Dropped so that only the EXPAND's answers are checked, not anything the CANCEL
            // itself sent.
            broadcasts.clear();
            // The CANCEL reached this instance through onStartCommand; calling onHandleIntent by
            // reflection runs the EXPAND on the same instance, so the cancel it already received
            // applies.
            ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, expand(m, FIXED)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(m.prefix, List.of("ERROR:CANCELLED_EXPANDING"), answers());
            // For every manager, the cancel leaves exactly one ERROR:CANCELLED_EXPANDING answer
            // and the same status in preferences.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(m));
        }
    }

    /**
     * The podcast entry of Audio599986's list (FEED) names http://127.0.0.1:8765/podcast.xml; a proxy
     * on 127.0.0.1 takes the request in the server's place and holds it until the CANCEL has come.
     */
    @Test
    public void cancelStopsAnExpandUnderWay() throws Exception {
        // requested lets the test wait until the manager's fetch has reached the server; release
        // keeps the handler blocked until the finally block.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the feed's URL never reaches this server
        // directly, only through the proxy selector below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A 500 with no body (length -1), sent only after release or the 10 s wait, so the
            // fetch fails if it is ever answered.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        ProxySelector saved = ProxySelector.getDefault();
        // Every URI is routed to the local server as an HTTP proxy, so the feed's request arrives
        // here without anything listening on the feed's own port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Manager m = MANAGERS[0];
            listen(m);
            Playlist before = unexpanded(m);
            m.set.accept(before);
            Audio599986_PlaylistManager manager = Robolectric.buildIntentService(Audio599986_PlaylistManager.class).create().get();
            // onHandleIntent runs on its own thread so the test thread stays free to send CANCEL
            // while the fetch is blocked.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand(m, FEED)));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Sent while the worker is stuck in the blocked request; release is only counted down
            // in finally, so the worker can only end within the 5 s join if the cancel breaks the
            // wait.
            manager.onStartCommand(intent(m, "CANCEL"), 0, 2);
            worker.join(5000);
            assertFalse(worker.isAlive());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), answers());
            // The cancelled expand must leave the very same playlist object in place, not a partly
            // expanded copy.
            assertSame(before, m.get.get());
        } finally {
            // The default selector is restored and the handler released whatever the outcome, so
            // later code is not routed through this proxy.
            ProxySelector.setDefault(saved);
            release.countDown();
            server.stop(0);
        }
    }
}
