/*
 * Drives each screen of the app under Robolectric through its own navigation: every test starts
 * from a fresh main activity built by AppHarness in setUp and released in tearDown, then clicks
 * drawer rows, tabs, menu items and list rows and reads what the lists show. The static helpers
 * rows, openDrawerRow and shown are also called from SettingsTest, so their behaviour matters to
 * both classes. rows reads the views currently attached to a list rather than its adapter, so the
 * tall screen qualifier on the class lets more rows be laid out at once.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylator.khmersongpro.activities.AlbumAndArtisDetailsActivity;
import com.sylator.khmersongpro.activities.AlbumByProduction;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.PlaylistItemActivity;
import com.sylator.khmersongpro.activities.SearchSongActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.fragment.PlaylistFragment;
import com.sylator.khmersongpro.fragment2.ArtistFragment;
import com.sylator.khmersongpro.fragment2.DashboardFragment;
import com.sylator.khmersongpro.fragment2.LibraryFragment;
import com.sylator.khmersongpro.fragment2.ProductionFragment;
import com.sylator.khmersongpro.fragment2.SettingsFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened through the app's own navigation, after a normal start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ScreensTest {
    /**
     * The main activity for the current test, rebuilt before each test by setUp.
     */
    private KSBaseActivity main;

    @Before
    public void setUp() throws Exception {
        // reset always runs before start, and cleanup in tearDown closes each test, so every test
        // builds its own activity.
        AppHarness.reset();
        main = AppHarness.start().get();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    /** The texts of one view id in the rows a list shows. */
    static List<String> rows(ViewGroup list, int textId) {
        // Settles first, so callers can read right after a click, a text change or a page switch
        // without settling themselves.
        AppHarness.settle(100);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // If a row lacks textId, findViewById gives null and this line throws, so textId must
            // exist in every row read.
            texts.add(((TextView) (textId == View.NO_ID ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the attached drawer child at position (in this test's order 0 dashboard, 1
     * production, 2 artist, 3 library, 4 settings), then idles the main looper for 300 ms before
     * settling, so work the click schedules within that time has run before the caller looks at
     * the fragment.
     */
    static void openDrawerRow(KSBaseActivity main, int position) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.recyclerViewDrawer);
        drawer.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHarness.settle(100);
    }

    /**
     * The fragment now in the R.id.fragment container, which is the screen the drawer last chose.
     */
    static Fragment shown(KSBaseActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void drawerRowsSwapTheFragmentTitleAndHighlight() {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.recyclerViewDrawer);
        // The drawer lists exactly the R.array.drawer strings, in that order.
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.drawer)), rows(drawer, R.id.textViewDrawerItemTitle));

        Class<?>[] fragments = {DashboardFragment.class, ProductionFragment.class, ArtistFragment.class,
                LibraryFragment.class, SettingsFragment.class};
        // Goes from the last row down to the first, so each click leaves the screen opened before
        // it and the loop ends back on the dashboard; fragments[] is indexed by drawer position.
        for (int position = 4; position >= 0; position--) {
            openDrawerRow(main, position);
            assertEquals(fragments[position], shown(main).getClass());
            assertEquals(main.getResources().getStringArray(R.array.drawer)[position], title());
            TextView selected = (TextView) drawer.getChildAt(position).findViewById(R.id.textViewDrawerItemTitle);
            // (position + 1) % 5 picks a row that is not selected: for 4 it wraps to 0, for 0 it
            // is 1; the selected title must differ from it in text color.
            TextView other = (TextView) drawer.getChildAt((position + 1) % 5).findViewById(R.id.textViewDrawerItemTitle);
            assertTrue(selected.getCurrentTextColor() != other.getCurrentTextColor());
        }
    }

    @Test
    public void theSearchItemOpensSongSearchWhereEachTextChangeRequeries() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuSearch, 0);
        // The search menu action starts SearchSongActivity, taken from main by
        // AppHarness.openStarted; with an empty query it lists all 9 songs.
        SearchSongActivity search = AppHarness.openStarted(main, SearchSongActivity.class).get();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_searchsong_detail);
        assertEquals(9, rows(list, R.id.inflate_allsong_textsongname).size());

        ((EditText) search.findViewById(R.id.edtSearch)).setText("PHKA");
        assertEquals(Arrays.asList("ផ្ការីក", "ផ្កាព្រៃ"), rows(list, R.id.inflate_allsong_textsongname));
        ((EditText) search.findViewById(R.id.edtSearch)).setText("");
        assertEquals(9, rows(list, R.id.inflate_allsong_textsongname).size());
    }

    @Test
    public void backShowsTheToastThenLeaves() {
        // The first back press only shows the toast and keeps the activity open; the second
        // finishes it.
        main.onBackPressed();
        assertEquals("\u1785\u17bb\u1785 BACK \u1798\u17d2\u178f\u1784\u1791\u17c0\u178f\u178a\u17be\u1798\u17d2\u1794\u17b8\u1785\u17b6\u1780\u1785\u17c1\u1789",
                ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void dashboardTabsListLatestModernAndClassicSongs() {
        // The tab strip's first child holds one view per tab, three here; clicking the third moves
        // the pager to index 2.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        AppHarness.settle(100);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        List<String> classic = null;
        List<String> modern = null;
        // Pages are told apart by content, not by their order in the child fragment manager: the
        // page holding the first classic title is classic, and a page with the first modern title
        // is modern only if it lacks a title that also appears in the classic list, which keeps a
        // page showing both from being taken as modern.
        for (Fragment page : shown(main).getChildFragmentManager().getFragments()) {
            RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_dashboard_list);
            List<String> titles = rows(list, R.id.inflate_allsong_textsongname);
            if (titles.contains("បុប្ផាអង្គរ")) {
                classic = titles;
            } else if (titles.contains("សុខសប្បាយ") && !titles.contains("ដងស្ទឹង")) {
                modern = titles;
            }
        }
        // Classic starts with two songs in fixed order; the next two are compared as a set, so
        // their order between them is not checked.
        assertEquals(Arrays.asList("បុប្ផាអង្គរ", "ព្រះចន្ទរះ"), classic.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("ផ្កាព្រៃ", "ដងស្ទឹង")), new HashSet<>(classic.subList(2, 4)));
        assertEquals(Arrays.asList("សុខសប្បាយ", "ផ្ការីក", "រាត្រីភ្នំពេញ", "ទន្លេមាស", "មេឃស្រឡះ"), modern);
    }

    @Test
    public void productionGridLeadsToItsAlbumsAndAnAlbumsSongs() {
        // Drawer position 1 opens the production grid, where line1 holds each name and line2 its
        // album count text.
        openDrawerRow(main, 1);
        RecyclerView grid = (RecyclerView) shown(main).getView().findViewById(R.id.recycler_production);
        assertEquals(Arrays.asList("ផលិតកម្មរស្មី", "ផលិតកម្មពន្លឺ", "ផលិតកម្មបុរាណ", "ផលិតកម្មដើមឈើ"), rows(grid, R.id.line1));
        assertEquals("2 Album(s)", rows(grid, R.id.line2).get(0));
        ((EditText) shown(main).getView().findViewById(R.id.edtSearch)).setText("ពន្លឺ");
        assertEquals(Arrays.asList("ផលិតកម្មពន្លឺ"), rows(grid, R.id.line1));
        ((EditText) shown(main).getView().findViewById(R.id.edtSearch)).setText("");
        assertEquals(4, rows(grid, R.id.line1).size());

        // The first production opens AlbumByProduction with its two albums, and the first album
        // row then opens AlbumAndArtisDetailsActivity with that album's two songs.
        grid.getChildAt(0).performClick();
        AlbumByProduction albums = AppHarness.openStarted(main, AlbumByProduction.class).get();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.recycler_production_detail);
        assertEquals(Arrays.asList("ស្នេហាដំបូង", "មេឃស្រឡះ"), rows(albumList, R.id.inflate_allsong_textsongname));

        albumList.getChildAt(0).performClick();
        AlbumAndArtisDetailsActivity songs = AppHarness.openStarted(albums, AlbumAndArtisDetailsActivity.class).get();
        assertEquals(Arrays.asList("សុខសប្បាយ", "ផ្ការីក"),
                rows((RecyclerView) songs.findViewById(R.id.recycler_album_detail), R.id.inflate_allsong_textsongname));
    }

    @Test
    public void artistGridLeadsToTheArtistsSongs() {
        // Position 2 is the artist grid; the first artist's line2 shows 3, matching the three
        // songs its detail screen lists.
        openDrawerRow(main, 2);
        RecyclerView grid = (RecyclerView) shown(main).getView().findViewById(R.id.recycler_artist);
        assertEquals(Arrays.asList("ផ្កាយព្រឹក", "ទឹកថ្លា", "ខ្យល់ត្រជាក់", "ពន្លឺព្រះចន្ទ"), rows(grid, R.id.line1));
        assertEquals("3 បទ", rows(grid, R.id.line2).get(0));

        grid.getChildAt(0).performClick();
        AlbumAndArtisDetailsActivity songs = AppHarness.openStarted(main, AlbumAndArtisDetailsActivity.class).get();
        assertEquals(Arrays.asList("សុខសប្បាយ", "ផ្ការីក", "មេឃស្រឡះ"),
                rows((RecyclerView) songs.findViewById(R.id.recycler_album_detail), R.id.inflate_allsong_textsongname));
    }

    @Test
    public void libraryHasTheDownloadedAndPlaylistTabs() {
        openDrawerRow(main, 3);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) shown(main).getView().findViewById(R.id.tabs)).getChildAt(0);
        // Tab labels are read from the tab views themselves by passing View.NO_ID.
        assertEquals(Arrays.asList("ទាញយករួច", "បញ្ចីចំរៀង"), rows(tabs, View.NO_ID));
        // Back on the dashboard the activity's manager must hold a single fragment, so the library
        // screen was replaced, not stacked.
        openDrawerRow(main, 0);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void settingsShowItsRows() {
        openDrawerRow(main, 4);
        View settings = shown(main).getView();
        // Every settings row must have non-empty text and be shown on the tall screen.
        for (int id : new int[]{R.id.txtSettingInfo, R.id.txtSetTimer, R.id.txtSetEQ, R.id.txtLikeFb, R.id.txtRate, R.id.txtFeedback}) {
            assertTrue(((TextView) settings.findViewById(id)).getText().length() > 0);
            assertTrue(settings.findViewById(id).isShown());
        }
    }

    @Test
    public void aPlaylistOpensItsSongs() {
        // The playlist and its song 104 are stored before the library opens, so the playlist tab
        // lists it.
        RealmRepository.createPlaylist("Road");
        RealmRepository.addSongToPlaylist(RealmRepository.getPlaylists().get(0), RealmRepository.getSongById(104));
        openDrawerRow(main, 3);
        ViewPager pager = (ViewPager) shown(main).getView().findViewById(R.id.pager);
        // Page 1 of the library pager holds the PlaylistFragment, which is then found among the
        // child fragments by type.
        pager.setCurrentItem(1);
        AppHarness.settle(100);
        PlaylistFragment playlists = null;
        for (Fragment fragment : shown(main).getChildFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistFragment) {
                playlists = (PlaylistFragment) fragment;
            }
        }
        ListView list = (ListView) playlists.getView().findViewById(R.id.recycler_playlist);
        assertEquals(Arrays.asList("Road"), rows(list, R.id.inflate_allsong_textsongname));

        // Clicking the playlist row opens PlaylistItemActivity listing the one song added.
        list.getChildAt(0).performClick();
        PlaylistItemActivity items = AppHarness.openStarted(main, PlaylistItemActivity.class).get();
        assertEquals(Arrays.asList("ទន្លេមាស"),
                rows((RecyclerView) items.findViewById(R.id.recycler_playlistitem), R.id.inflate_allsong_textsongname));
    }
}
