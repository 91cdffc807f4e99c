/*
 * Runs each of the four playlist screens, one parameter row per screen, through what a user does.
 * That means opening the screen, tapping rows and controls, picking context and options menu
 * items, showing dialogs and answering a permission request. A Host made fresh in setUp and closed
 * in tearDown opens the screen and hands out the running AudioService and AudioCacheService. It
 * also holds the local MediaServer and provides idle. Every action is followed by host.idle so the
 * work the screen and services posted has run before the checks. Each parameter row gives the
 * screen, the feed file of an expandable screen or null, and the adapter rows holding an asset, a
 * remote and a live track.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelreVan.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each playlist screen, run as a user would: through its views, menus and dialogs,
 * with {@link Host} doing the device's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The feed is the file under the media server's root that an expandable screen's podcast
        // entry reads; null marks a screen without one, and the feed part of the first test is
        // skipped for it.
        return Arrays.asList(new Object[][]{
                // screen, the feed of an expandable one, rows: asset, remote, live
                {Audio599986.class, "podcast.xml", 0, 2, 3},
                {Audio602465.class, null, 0, 2, 3},
                {Audio602466.class, "podcast2.xml", 0, 2, 3},
                {Audio602467.class, null, 0, 2, 3},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String feed;
    private final int assetRow;
    private final int remoteRow;
    private final int liveRow;
    private Host host;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public ScreenJobsTest(Class<? extends Activity> screenClass, String feed, int assetRow, int remoteRow, int liveRow) {
        this.screenClass = screenClass;
        this.feed = feed;
        this.assetRow = assetRow;
        this.remoteRow = remoteRow;
        this.liveRow = liveRow;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Closes what this test's Host opened, so the next test starts from a new one.
        host.close();
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        return host.open(screenClass, intent);
    }

    private Activity open() throws Exception {
        return open(new Intent(host.app, screenClass)).get();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void contextItem(Activity screen, int group, int row) throws Exception {
        // The item's id is the row and its group id picks the job, as contextItem's callers pass
        // them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.idle();
    }

    private RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(Activity screen, int row) {
        return (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(row);
    }

    private View row(Activity screen, int row) {
        RecyclerView list = list(screen);
        // Measured and laid out by hand at 480 by 2000 so the view holders exist; without a layout
        // pass findViewHolderForAdapterPosition would find none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void theListIsBuiltAndAnExpandableOneIsSavedLoadedAndRefreshed() throws Exception {
        Activity screen = open();
        int rows = list(screen).getAdapter().getItemCount();
        // Every screen shows more rows than its live row index.
        assertTrue(rows > liveRow);
        if (feed == null) {
            // Screens without a feed stop here.
            return;
        }
        // Expanded from the feed and saved; a later start loads the saved list, not the feed, which
        // has a new episode by then. A refresh shows it.
        File saved = new File(host.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
        assertTrue(saved.exists());
        // The served feed is copied with one more item added before </channel>, so a fresh fetch
        // yields one more row than the saved list.
        String served = new String(Files.readAllBytes(new File(host.server.root, feed).toPath()), StandardCharsets.UTF_8);
        Files.write(folder.newFile(feed).toPath(), served.replace("</channel>", "<item><title>Episode 3</title>"
                + "<enclosure url=\"http://127.0.0.1:8765/news.ogg\" type=\"audio/ogg\" /></item></channel>").getBytes(StandardCharsets.UTF_8));
        int port = host.server.getPort();
        // The server is restarted on the same port over the temporary folder, so the URL in the
        // screen's playlist now reaches the changed feed.
        host.server.stop();
        host.server = new MediaServer(folder.getRoot(), port).start();
        Activity again = open();
        // Still the old count: the reopened screen uses the saved list and does not fetch the
        // feed.
        assertEquals(rows, list(again).getAdapter().getItemCount());

        MenuItem refresh = shadowOf(again).getOptionsMenu().findItem(R.id.refresh);
        again.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the fetch runs and collapses once
        // host.idle lets it finish.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.idle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // The new episode is added as the last row, at index rows.
        assertEquals(rows + 1, list(again).getAdapter().getItemCount());
        assertEquals("Episode 3", item(again, rows).title);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Activity screen = open();
        row(screen, assetRow).performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertTrue(text(screen, R.id.track_title).contains(item(screen, assetRow).title));
        // The total time is the track's length shown as minutes and seconds.
        assertEquals("1:00", text(screen, R.id.time_total));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        click(screen, R.id.next);
        // next and prev move the playlist's current index one row each way from the asset row.
        assertEquals(assetRow + 1, audio().getCurrentPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(assetRow, audio().getCurrentPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A change made by the user (fromUser true) to 30000 ms seeks the service to that
        // position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertEquals(30000, audio().getPosition());

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        host.idle();
        assertFalse(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        ActivityController<? extends Activity> controller = open(new Intent(host.app, screenClass));
        // One click on each indicator; the states these give must survive the screen being paused,
        // stopped and destroyed.
        click(controller.get(), R.id.indicator_shuffle);
        click(controller.get(), R.id.indicator_repeat);
        controller.pause().stop().destroy();

        Activity screen = open();
        // Called by hand so the checked states are set from the restored modes before they are
        // read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    private Dialog trackInfo(Activity screen, int row) throws Exception {
        // This group opens a dialog holding title_text, which is how the dialog is recognised.
        contextItem(screen, 6, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        Activity screen = open();
        Dialog asset = trackInfo(screen, assetRow);
        assertTrue(asset.isShowing());
        asset.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);

        Dialog live = trackInfo(screen, liveRow);
        String status = ((TextView) live.findViewById(R.id.shoutcast_text)).getText().toString();
        // The live row's dialog shows the stream's status instead of tags, and that status begins
        // with the online text.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        live.dismiss();

        // The spinner shown with no track to look up ends in the failure toast.
        screen.showDialog(3);
        host.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowBecomesTheNotificationSoundAfterThePermissions() throws Exception {
        Activity screen = open();
        // The first attempt only requests WRITE_EXTERNAL_STORAGE; the grant is then passed back to
        // the screen, which sets the default notification sound.
        contextItem(screen, 2, assetRow);
        // The screen asks for the storage permission, and the user grants it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheRow() throws Exception {
        Activity screen = open();
        contextItem(screen, 4, remoteRow);
        // Robolectric records the started activity instead of launching it, so its intent can be
        // read back.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(screen, remoteRow).title));
    }

    @Test
    public void aRemoteRowIsDownloadedShownAsCachedAndDeleted() throws Exception {
        Activity screen = open();
        // A real context menu is built from the row so the download item is taken as the screen
        // creates it and found by its group id, 12.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, remoteRow).createContextMenu(menu);
        MenuItem download = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item in that group; download stays null if the row offers none.
            download = menu.getItem(i).getGroupId() == 12 ? menu.getItem(i) : download;
        }
        screen.onContextItemSelected(download);
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = item(screen, remoteRow).uri;
        assertTrue(cache.isCached(uri));
        // row() lays the list out again before the row's cache_status text is read.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.name(), ((TextView) row(screen, remoteRow).findViewById(R.id.cache_status)).getText());

        // The delete job must remove the cached file and hide the row's cache status.
        contextItem(screen, 19, remoteRow);
        assertFalse(cache.isCached(uri));
        assertEquals(View.GONE, row(screen, remoteRow).findViewById(R.id.cache_status).getVisibility());
    }

    @Test
    @Config(qualifiers = "w400dp-h320dp")
    public void aRotationKeepsTheTrackInfoDialogAndAReopenedScreenItsListRow() throws Exception {
        ActivityController<? extends Activity> controller = open(new Intent(host.app, screenClass));
        // The list shows about one row. The live row becomes the first whole one: at the top, or at
        // the list's end under a partly shown row.
        LinearLayoutManager layout = (LinearLayoutManager) list(controller.get()).getLayoutManager();
        layout.scrollToPositionWithOffset(liveRow, 0);
        host.idle();
        assertEquals(liveRow, layout.findFirstCompletelyVisibleItemPosition());
        trackInfo(controller.get(), assetRow);
        // Switching to portrait before recreate makes the recreate a rotation, which the shown
        // dialog must survive.
        RuntimeEnvironment.setQualifiers("+port");
        controller.recreate();
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));

        // Leaving the screen saves its first whole row; opening it again scrolls back to it.
        layout = (LinearLayoutManager) list(controller.get()).getLayoutManager();
        // Both the first whole row and the partly shown row above it are recorded, because the
        // reopened list may start at either.
        int saved = layout.findFirstCompletelyVisibleItemPosition();
        int above = layout.findFirstVisibleItemPosition();
        assertTrue("saved row " + saved, saved > 0);
        controller.pause().stop().destroy();
        int first = ((LinearLayoutManager) list(open()).getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue("first visible row " + first, first == saved || first == above);
    }

    @Test
    public void aRotationDuringATrackInfoFetchShowsTheTrackInfo() throws Exception {
        ActivityController<? extends Activity> controller = open(new Intent(host.app, screenClass));
        // The track info job is picked and the screen recreated straight away, before idle lets
        // the fetch finish, so the result has to reach the new instance.
        RoboMenuItem item = new RoboMenuItem(assetRow);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        controller.recreate();
        // Android shows the saved spinner again before the list has loaded; Robolectric keeps no
        // managed dialogs, so the test shows it.
        controller.get().showDialog(3);
        host.idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatRow() throws Exception {
        // AutoPlayTrack holds a row index; the screen starts that row while it opens, with no
        // click needed.
        open(new Intent(host.app, screenClass).putExtra("AutoPlayTrack", remoteRow));
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals(remoteRow, audio().getCurrentPlaylist().getCurrentIndex());
    }
}
