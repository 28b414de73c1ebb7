/*
 * Robolectric tests that drive downloads, the library's two tabs and playlists through the real
 * screens, starting from a freshly opened main activity. Tests tap rows of the dashboard list,
 * which is ordered newest first (row 0 is song 106, row 5 is song 101). Because the class installs
 * the DeviceDownloadManager shadow, every request the app enqueues lands in the shadow
 * DownloadManager, with ids counted from 0 in enqueue order. finishDownload then plays the
 * device's part by writing the destination file, marking the request successful and sending the
 * completion broadcast. openLibraryTab and libraryTab reach the downloaded tab (page 0) and the
 * playlist tab (page 1) under drawer row 3.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylator.khmersongpro.activities.DownloadingActivity;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.PlaylistItemActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.fragment.DownloadedFragment;
import com.sylator.khmersongpro.fragment.PlaylistFragment;
import com.sylator.khmersongpro.manager.Mp3ScanTask;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.utility.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Downloads, the library's two tabs, playlists and the playlist dialog (bundled catalogue). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = DeviceDownloadManager.class)
public class LibraryTest {
    /**
     * Replaced in setUp before every test, so no view state carries over between tests.
     */
    private KSBaseActivity main;

    /**
     * The harness is reset and the server prepared before the main screen opens, so each test
     * starts on a new main screen.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        AppHarness.server();
        main = AppHarness.openMain();
    }

    /**
     * JUnit runs this after failing tests too, so cleanup happens even when an assertion throws.
     */
    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    /**
     * getChildAt counts attached child views rather than adapter positions, so a row can be read
     * only while it is laid out; the class's w400dp-h1400dp qualifier gives the list enough height
     * for rows up to index 5.
     */
    private View dashboardRow(int position) {
        // An index with no attached child gives null here, and the caller's findViewById then
        // throws.
        return ((RecyclerView) main.findViewById(R.id.recycler_dashboard_list)).getChildAt(position);
    }

    /**
     * With the class's shadow config, shadowOf on this service exposes the requests the app
     * enqueued.
     */
    private static DownloadManager downloads() {
        return (DownloadManager) AppHarness.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The device finishing download id: the file written (or not) and the broadcast sent. */
    private static void finishDownload(long id, boolean writeFile) throws Exception {
        // Ids follow enqueue order, so the first request of a test is 0 and the second is 1.
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        ShadowDownloadManager.ShadowRequest state = shadowOf(request);
        // With writeFile false the destination stays absent, which lets a test check that
        // completion alone does not mark a download done.
        if (writeFile) {
            try (FileOutputStream out = new FileOutputStream(state.getDestination().getPath())) {
                // A non-empty file, since the repository does not count an empty file as
                // downloaded.
                out.write(new byte[100]);
            }
        }
        // Total and bytes so far are both 100, so the transfer reads as complete, matching the 100
        // bytes written.
        state.setTotalSize(100);
        state.setBytesSoFar(100);
        state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The extra carries the id so that the app's receiver can match the broadcast to its
        // stored download.
        AppHarness.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHarness.settle(200);
    }

    /**
     * Page 0 holds DownloadedFragment and page 1 holds PlaylistFragment, as the tests below look
     * them up.
     */
    private void openLibraryTab(int tab) {
        ScreensTest.openDrawerRow(main, 3);
        ((ViewPager) ScreensTest.shown(main).getView().findViewById(R.id.pager)).setCurrentItem(tab);
        // Lets the page change and the fragment's views settle before a test reads them.
        AppHarness.settle(100);
    }

    /**
     * Returns the first child fragment of the shown screen with the requested type.
     */
    private <T extends Fragment> T libraryTab(Class<T> type) {
        for (Fragment fragment : ScreensTest.shown(main).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test with the missing type's name rather than returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Row 0 is song 106. One click enqueues request 0 and stores a pending record (status 0);
     * completion turns the status to 1 and adds the song to the downloaded tab.
     */
    @Test
    public void aSongRowDownloadIsRecordedDoneWhenItsFileArrivesAndListed() throws Exception {
        dashboardRow(0).findViewById(R.id.imgDownload).performClick();
        AppHarness.settle(200);
        assertEquals(0, RealmRepository.getDownloadForSong(106).getStatus());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        // The destination file name is built from the song's ks id.
        assertEquals("ks106.mp3", new File(shadowOf(request).getDestination().getPath()).getName());

        // The tab is opened before the download finishes, so this checks that an already shown
        // list picks up the completed song.
        openLibraryTab(0);
        finishDownload(0, true);
        Download done = RealmRepository.getDownloadForSong(106);
        assertEquals(1, done.getStatus());
        assertTrue(done.getFilePath().endsWith("/ks/ks106.mp3"));
        RecyclerView downloaded = (RecyclerView) libraryTab(DownloadedFragment.class).getView().findViewById(R.id.recycler_allSongs);
        assertEquals(Arrays.asList("ព្រះចន្ទរះ"), ScreensTest.rows(downloaded, R.id.inflate_allsong_textsongname));

        // Back on the dashboard, only the downloaded song's button is disabled; row 1's button
        // stays enabled.
        ScreensTest.openDrawerRow(main, 0);
        assertFalse(dashboardRow(0).findViewById(R.id.imgDownload).isEnabled());
        assertTrue(dashboardRow(1).findViewById(R.id.imgDownload).isEnabled());

        // Once the download service is destroyed, no receiver for download-complete remains
        // registered.
        AppHarness.downloadService.destroy();
        AppHarness.downloadService = null;
        assertTrue(shadowOf(AppHarness.app()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    /**
     * Row 1 is song 105; the request finishes without a file, so the record keeps status 0.
     */
    @Test
    public void aDownloadWhoseFileIsMissingIsNotMarkedDone() throws Exception {
        dashboardRow(1).findViewById(R.id.imgDownload).performClick();
        AppHarness.settle(200);
        finishDownload(0, false);
        assertEquals(0, RealmRepository.getDownloadForSong(105).getStatus());
    }

    @Test
    public void theStartScanMarksPendingDownloadsWhoseFileIsThere() throws Exception {
        // Row 2 is song 104, which is left pending with no completion broadcast.
        dashboardRow(2).findViewById(R.id.imgDownload).performClick();
        AppHarness.settle(200);
        // An empty file at the expected path is enough for the scan to mark the record done and
        // give it that path.
        new FileOutputStream(AppUtils.getSongsDirectory() + "ks104.mp3").close();
        new Mp3ScanTask().execute("");
        // The scan completes on its own schedule, so the test polls for status 1 instead of
        // asserting at once.
        AppHarness.waitFor("the scan", () -> RealmRepository.getDownloadForSong(104).getStatus() == 1);
        assertEquals(AppUtils.getSongsDirectory() + "ks104.mp3", RealmRepository.getDownloadForSong(104).getFilePath());
    }

    @Test
    public void theDownloadedTabListsNewestFirstSearchesAndDeletes() throws Exception {
        // Row 3 is song 103 and row 5 is song 101; they become requests 0 and 1.
        dashboardRow(3).findViewById(R.id.imgDownload).performClick();
        AppHarness.settle(200);
        finishDownload(0, true);
        // Five idle seconds between the two downloads give their records different times, so
        // newest-first order is well defined: 101 above 103.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dashboardRow(5).findViewById(R.id.imgDownload).performClick();
        AppHarness.settle(200);
        finishDownload(1, true);

        openLibraryTab(0);
        View tab = libraryTab(DownloadedFragment.class).getView();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recycler_allSongs);
        assertEquals(Arrays.asList("សុខសប្បាយ", "រាត្រីភ្នំពេញ"), ScreensTest.rows(list, R.id.inflate_allsong_textsongname));
        ((EditText) tab.findViewById(R.id.edtSearch)).setText("reatrey");
        assertEquals(Arrays.asList("រាត្រីភ្នំពេញ"), ScreensTest.rows(list, R.id.inflate_allsong_textsongname));

        // The path is read before deleting because the record is gone afterwards.
        String file = RealmRepository.getDownloadForSong(103).getFilePath();
        // After the search filter, row 0 is song 103.
        list.getChildAt(0).findViewById(R.id.imgMore).performClick();
        AppHarness.choose(R.id.menuDeleteDownload);
        AppHarness.settle(200);
        assertEquals("បានលុប: រាត្រីភ្នំពេញ", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(file).exists());
        assertEquals(null, RealmRepository.getDownloadForSong(103));
        // After the delete the list shows song 101 again, even though the search box still holds
        // the filter text.
        assertEquals(Arrays.asList("សុខសប្បាយ"), ScreensTest.rows(list, R.id.inflate_allsong_textsongname));
    }

    /**
     * The downloading screen lists pending downloads. Clicking a row enqueues a fresh request and
     * polls the shadow manager until that request succeeds, fails or is removed.
     */
    @Test
    public void downloadingListsPendingDownloadsAndFollowsTheProgress() throws Exception {
        openLibraryTab(0);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuDownload, 0);
        DownloadingActivity empty = AppHarness.openStarted(main, DownloadingActivity.class).get();
        // The list fills only after a delay, so three idle seconds pass before the no-data view is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(empty.findViewById(R.id.txtNoData).isShown());

        RealmRepository.getRealm();
        // Song 102 is queued directly through the manager, which leaves a pending record without
        // going through a row.
        com.sylator.khmersongpro.manager.SongDownloadManager.getInstance().download(RealmRepository.getSongById(102), main, null);
        AppHarness.settle(100);
        DownloadingActivity downloading = AppHarness.open(DownloadingActivity.class, new Intent(main, DownloadingActivity.class)).get();
        RecyclerView list = (RecyclerView) downloading.findViewById(R.id.recycler_download);
        // Right after creation the list is still empty; the row for song 102 appears after the
        // three-second idle below.
        assertEquals(0, list.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("ផ្ការីក"), ScreensTest.rows(list, R.id.inflate_downloading_title));
        assertFalse(downloading.findViewById(R.id.txtNoData).isShown());

        // The next enqueued request gets id requests, because ids follow enqueue order.
        int requests = shadowOf(downloads()).getRequestCount();
        list.getChildAt(0).performClick();
        AppHarness.waitFor("the enqueue", () -> shadowOf(downloads()).getRequestCount() == requests + 1);
        ShadowDownloadManager.ShadowRequest transfer = shadowOf(shadowOf(downloads()).getRequest(requests));
        // 100 of 200 bytes must show as 50 on the row's progress bar; 200 of 200 shows 100.
        transfer.setTotalSize(200);
        transfer.setBytesSoFar(100);
        ProgressBar bar = (ProgressBar) list.getChildAt(0).findViewById(R.id.inflate_downloading_progressbar);
        AppHarness.waitFor("half the progress", () -> bar.getProgress() == 50);
        transfer.setBytesSoFar(200);
        transfer.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        AppHarness.waitFor("the whole progress", () -> bar.getProgress() == 100);
        // A successful status ends the polling.
        AppHarness.waitFor("the polling to end", () -> !polling());

        // The second click enqueues request requests + 1; a failed status must also end the
        // polling.
        list.getChildAt(0).performClick();
        AppHarness.waitFor("the polling", LibraryTest::polling);
        shadowOf(shadowOf(downloads()).getRequest(requests + 1)).setStatus(DownloadManager.STATUS_FAILED);
        AppHarness.waitFor("the polling of a failed download to end", () -> !polling());
        // The third click enqueues request requests + 2; removing it from the manager must end the
        // polling as well.
        list.getChildAt(0).performClick();
        AppHarness.waitFor("the polling", LibraryTest::polling);
        downloads().remove(requests + 2);
        AppHarness.waitFor("the polling of a removed download to end", () -> !polling());
    }

    /** Whether a row's download is still being polled. */
    private static boolean polling() {
        // Scans every live thread's stack for a frame in a class nested in DownloadingActivity's
        // DownloadTask. The check therefore sees any thread in the process, and it is true only
        // while such code is on some stack at the moment of the call.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(DownloadingActivity.class.getName() + "$DownloadTask$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first of "", "Road" and "road" becomes a playlist, because an empty name and a name
     * differing only in case are rejected. The rest checks the item count, deleting one item and
     * deleting the playlist.
     */
    @Test
    public void playlistsAreAddedWithTheButtonDeletedAndTheirSongsRemoved() throws Exception {
        openLibraryTab(1);
        View tab = libraryTab(PlaylistFragment.class).getView();
        ListView list = (ListView) tab.findViewById(R.id.recycler_playlist);
        // a second main screen, as a file opened with the app makes, shows its playlists and closes
        ActivityController<KSBaseActivity> other = AppHarness.open(KSBaseActivity.class, new Intent(main, KSBaseActivity.class));
        ScreensTest.openDrawerRow(other.get(), 3);
        ((ViewPager) ScreensTest.shown(other.get()).getView().findViewById(R.id.pager)).setCurrentItem(1);
        AppHarness.settle(100);
        // The second screen is destroyed before the add dialog is used; the dialog must still be
        // built on main, as asserted below.
        other.pause().stop().destroy();
        for (String name : new String[]{"", "Road", "road"}) {
            tab.findViewById(R.id.fab).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
            ((EditText) shadowOf(dialog).getView()).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHarness.settle(100);
        }
        assertEquals(Arrays.asList("Road"), ScreensTest.rows(list, R.id.inflate_allsong_textsongname));

        // Liking song 101 twice leaves two items in the default playlist: that row shows 2, and
        // after one item is deleted song 101 is still listed.
        RealmRepository.addToDefaultPlaylist(101);
        RealmRepository.addToDefaultPlaylist(101);
        AppHarness.settle(100);
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.txtItemCount)).getText().toString());
        list.getChildAt(0).performClick();
        PlaylistItemActivity items = AppHarness.openStarted(main, PlaylistItemActivity.class).get();
        RecyclerView songs = (RecyclerView) items.findViewById(R.id.recycler_playlistitem);
        songs.getChildAt(0).findViewById(R.id.imgMore).performClick();
        AppHarness.choose(R.id.menuDeletePlaylistitem);
        assertEquals(Arrays.asList("សុខសប្បាយ"), ScreensTest.rows(songs, R.id.inflate_allsong_textsongname));

        list.getChildAt(0).findViewById(R.id.img_moreicon).performClick();
        AppHarness.choose(R.id.menuDeletePlaylist);
        // After the delete the tab shows no rows and the repository holds no playlists at all.
        assertEquals(0, ScreensTest.rows(list, R.id.inflate_allsong_textsongname).size());
        assertEquals(0, RealmRepository.getPlaylists().size());
    }

    /**
     * The add-to-playlist dialog ticks the playlists that already hold the song. Ticking or
     * unticking a box adds or removes the song at once and updates the row counts, and a playlist
     * created from the dialog appears in the open list.
     */
    @Test
    public void thePlaylistDialogTicksAddsRemovesAndCreates() {
        RealmRepository.createPlaylist("Road");
        RealmRepository.createPlaylist("Home");
        // Only Home, the playlist at index 1, holds song 106 beforehand.
        RealmRepository.addSongToPlaylist(RealmRepository.getPlaylists().get(1), RealmRepository.getSongById(106));

        // With nothing playing, the dialog opened from the bottom bar menu leaves Home unticked
        // even though Home holds song 106.
        main.findViewById(R.id.bottombar_moreicon).performClick();
        AppHarness.choose(R.id.addPlaylist);
        android.app.Dialog noSong = ShadowDialog.getLatestDialog();
        AppHarness.settle(100);
        assertFalse(((CheckBox) ((ListView) noSong.findViewById(R.id.listviewPlaylist)).getChildAt(1).findViewById(R.id.chkPlaylist)).isChecked());
        noSong.dismiss();

        // Row 0 is song 106, so Home starts ticked and Road does not.
        dashboardRow(0).findViewById(R.id.imgPlaylist).performClick();
        AppHarness.settle(200);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.listviewPlaylist);
        AppHarness.settle(100);
        CheckBox road = (CheckBox) rows.getChildAt(0).findViewById(R.id.chkPlaylist);
        CheckBox home = (CheckBox) rows.getChildAt(1).findViewById(R.id.chkPlaylist);
        assertEquals("Road", road.getText().toString());
        assertFalse(road.isChecked());
        assertTrue(home.isChecked());

        // Ticking Road adds 106 there and unticking Home removes it, so the counts become 1 and 0
        // both on the rows and in the repository.
        road.performClick();
        home.performClick();
        assertEquals("1", ((TextView) rows.getChildAt(0).findViewById(R.id.txtItemCount)).getText().toString());
        assertEquals("0", ((TextView) rows.getChildAt(1).findViewById(R.id.txtItemCount)).getText().toString());
        List<com.sylator.khmersongpro.models.Playlist> playlists = RealmRepository.getPlaylists();
        assertEquals(1, playlists.get(0).getSongs().size());
        assertEquals(0, playlists.get(1).getSongs().size());

        dialog.findViewById(R.id.btnNewPlaylist).performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(create).getView()).setText("Night");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(200);
        // Road and Home plus the new "Night" give three rows.
        assertEquals(3, rows.getAdapter().getCount());
    }
}
