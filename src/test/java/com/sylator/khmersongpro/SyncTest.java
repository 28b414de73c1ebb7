/*
 * Tests the start-up sync against the server replacement, which setUp starts after reset. A full
 * start must merge songs, productions and artists only the server has; other tests open a
 * SplashActivity on the copied asset and call updateSongData with a StatsUploadTask answer, or
 * fetchFullData, then wait until AppHarness counts one finished load. Results leave the callbacks
 * through one-element arrays that waitFor polls.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SplashActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.EncryptedHttpFetcher;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.utility.StatsUploadTask;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start-up sync with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        AppHarness.server();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    private static int songCount() {
        // Counts every Song row in the app's Realm.
        return RealmRepository.getRealm().where(Song.class).findAll().size();
    }

    @Test
    public void startUpSyncStoresWhatOnlyTheServerHadAndAFetchShowsProgress() throws Exception {
        ActivityController<KSBaseActivity> main = AppHarness.start();
        // Songs 107 to 109 exist only on the server: after the start they are stored, 109 leads
        // the latest list, production 4 appears and 107 has its artist name.
        for (int id = 107; id <= 109; id++) {
            assertNotNull(RealmRepository.getSongById(id));
        }
        assertEquals(109, RealmRepository.getLatestSongs().get(0).getSongId());
        boolean newProduction = false;
        for (Genre production : RealmRepository.getProductions()) {
            newProduction |= production.getGenreId() == 4;
        }
        assertTrue(newProduction);
        assertEquals("ពន្លឺព្រះចន្ទ", RealmRepository.getSongById(107).getArtistNames());

        final ProgressBar progress = (ProgressBar) main.get().findViewById(R.id.progressBar);
        final boolean[] shownWhileLoading = {false};
        // The listener records whether the progress bar was visible at any moment loading was
        // true; once the fetch ends the bar must be INVISIBLE.
        PlaybackState.getInstance().getProgressObserver().addListener(new LoadingListener() {
            @Override
            public void onDataChanged() {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (isLoading && progress.getVisibility() == View.VISIBLE) {
                    shownWhileLoading[0] = true;
                }
            }
        });
        // countLoads comes right before fetchFullData so the wait counts only this fetch's
        // finished load.
        AppHarness.countLoads();
        ((SplashActivity) SplashActivity.currentActivity).fetchFullData();
        AppHarness.waitFor("the full fetch", () -> AppHarness.loadsFinished == 1);

        assertTrue(shownWhileLoading[0]);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        AppHarness.settle(300);
        RecyclerView latest = (RecyclerView) main.get().findViewById(R.id.recycler_dashboard_list);
        // After settling, the first row of the latest list must show the song the full fetch made
        // newest.
        assertEquals("ដងស្ទឹង", ((TextView) latest.getChildAt(0).findViewById(R.id.inflate_allsong_textsongname)).getText().toString());
    }

    @Test
    public void aSecondSyncWithNothingNewerLeavesTheDataAsItWas() throws Exception {
        AppHarness.start();
        int songs = songCount();
        final String[] answer = {null};
        // The start has already synced, so the stats answer is empty and the song count stays as
        // it was.
        new StatsUploadTask(result -> answer[0] = result).execute("");
        AppHarness.waitFor("the stats answer", () -> answer[0] != null);

        assertEquals("", answer[0]);
        assertEquals(songs, songCount());
    }

    /** Song 108 is tied to two artists only on the server, in its link rows 1009 and 1011. */
    private static void assertBothArtistsOfSong108Stored() {
        // Both artist names are joined with " & ", in this order.
        assertEquals("ផ្កាយព្រឹក & ពន្លឺព្រះចន្ទ", RealmRepository.getSongById(108).getArtistNames());
    }

    @Test
    public void aStatsAnswerStoresEveryArtistOfASong() throws Exception {
        // copyAsset then a bare SplashActivity gives the asset database without a full start; the
        // server's stats answer then goes straight into updateSongData.
        AppHarness.copyAsset();
        SplashActivity splash = AppHarness.open(SplashActivity.class, null).get();
        final String[] answer = {null};
        new StatsUploadTask(result -> answer[0] = result).execute("");
        AppHarness.waitFor("the stats answer", () -> answer[0] != null);
        AppHarness.countLoads();
        splash.updateSongData(answer[0]);
        AppHarness.waitFor("the sync", () -> AppHarness.loadsFinished == 1);

        assertBothArtistsOfSong108Stored();
    }

    @Test
    public void aFullFetchStoresEveryArtistOfASong() throws Exception {
        AppHarness.copyAsset();
        AppHarness.countLoads();
        AppHarness.open(SplashActivity.class, null).get().fetchFullData();
        AppHarness.waitFor("the full fetch", () -> AppHarness.loadsFinished == 1);

        assertBothArtistsOfSong108Stored();
    }

    @Test
    public void anEmptySongTableGetsEverySongOfTheServer() throws Exception {
        AppHarness.copyAsset();
        SplashActivity splash = AppHarness.open(SplashActivity.class, null).get();
        Realm realm = RealmRepository.getRealm();
        // Every song is deleted in one transaction so the sync sees an empty table; it must then
        // store all 9 server songs.
        realm.beginTransaction();
        for (Song song : realm.where(Song.class).findAll()) {
            song.deleteFromRealm();
        }
        realm.commitTransaction();
        final String[] answer = {null};
        new StatsUploadTask(result -> answer[0] = result).execute("");
        AppHarness.waitFor("the stats answer", () -> answer[0] != null);
        AppHarness.countLoads();
        splash.updateSongData(answer[0]);
        AppHarness.waitFor("the sync", () -> AppHarness.loadsFinished == 1);

        assertEquals(9, songCount());
    }

    @Test
    public void withTheServerDownTheUploadAnswersEmptyAndTheFetchShowsItsFailure() throws Exception {
        AppHarness.openMain();
        SplashActivity splash = AppHarness.open(SplashActivity.class, null).get();
        // openMain ran while the server was up; stopping it only afterwards makes the upload
        // answer "" and the full fetch end with its failure toast.
        AppHarness.stopServer();
        final String[] answer = {null};
        new StatsUploadTask(result -> answer[0] = result).execute("");
        AppHarness.waitFor("the stats answer", () -> answer[0] != null);
        assertEquals("", answer[0]);

        splash.fetchFullData();
        AppHarness.waitFor("the failure toast", () -> "Fetch full failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRefusedReplyLeavesTheDatabaseUntouched() throws Exception {
        AppHarness.copyAsset();
        AppHarness.open(SplashActivity.class, null);
        final boolean[] answered = {false};
        // The server replacement refuses this request, so within 1500 ms the callback never runs
        // and the asset's 6 songs stay.
        new EncryptedHttpFetcher().fetchEncrypted("http://localhost:8719/catalogue/some-id/not-the-hash", result -> answered[0] = true);
        AppHarness.settle(1500);

        assertFalse(answered[0]);
        assertEquals(6, songCount());
    }
}
