/*
 * Tests of RealmRepository queries and writes against the bundled catalogue, which setUp copies in
 * before each test. store writes objects in one transaction with copyToRealmOrUpdate, so storing
 * an object with an existing primary key updates that row. ids turns query results into id lists
 * so that order can be compared as a string. The last test feeds a JSON payload to DataLoadTask
 * and checks that rows pointing at unknown parents are dropped.
 */
package com.sylator.khmersongpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.database.SongDatabaseHelper;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.models.SongArtist;
import com.sylator.khmersongpro.models.SongDetails;
import com.sylator.khmersongpro.utility.AppUtils;
import com.sylator.khmersongpro.utility.DataLoadTask;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database as the app reads it, from the bundled catalogue copied and migrated on first run. */
@RunWith(RobolectricTestRunner.class)
public class RealmRepositoryTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        AppHarness.copyAsset();
    }

    @After
    public void tearDown() {
        AppHarness.cleanup();
    }

    private static List<Integer> ids(List<Song> songs) {
        List<Integer> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    /**
     * Every argument must be a RealmObject; the cast throws otherwise, after the transaction has
     * begun.
     */
    private static void store(Object... objects) {
        Realm realm = RealmRepository.getRealm();
        realm.beginTransaction();
        for (Object object : objects) {
            realm.copyToRealmOrUpdate((io.realm.RealmObject) object);
        }
        realm.commitTransaction();
    }

    /**
     * Song 150 has status 0 and sits in album 11, yet it appears in no list, including the
     * album-11 list (101, 102).
     */
    @Test
    public void songListsAreFilteredAndSortedAsTheirQueriesSay() {
        Song hidden = new Song();
        hidden.setSongId(150);
        hidden.setStatus(0);
        hidden.setAlbum(RealmRepository.getAlbumById(11));
        hidden.setGenre(RealmRepository.getProductionById(1));
        store(hidden);

        assertEquals("[106, 105, 104, 103, 102, 101]", ids(RealmRepository.getLatestSongs()).toString());
        assertEquals("[101, 102, 103, 104]", ids(RealmRepository.getTypeOneSongs()).toString());
        assertEquals("[105, 106]", ids(RealmRepository.getTypeZeroSongs()).toString());
        assertEquals("[101, 102]", ids(RealmRepository.getSongsByAlbum(11)).toString());
    }

    @Test
    public void searchIsCaseInsensitiveContains() {
        // Upper-case "SABAY" still finds 101, and an empty query matches all six songs.
        assertEquals("[101]", ids(RealmRepository.searchSongs("SABAY")).toString());
        assertEquals(6, RealmRepository.searchSongs("").size());
        assertEquals(1, RealmRepository.searchArtists("ផ្កាយ").size());
    }

    /**
     * The default playlist does not exist until the first like, which creates it as the only
     * playlist.
     */
    @Test
    public void defaultPlaylistIsMadeOnFirstLikeAndLosesTheSongOnUnlike() {
        RealmRepository.addToDefaultPlaylist(101);
        assertEquals(1, RealmRepository.getPlaylists().size());
        assertEquals("My Playlist", RealmRepository.getDefaultPlaylist().getName());
        assertTrue(RealmRepository.hasPlaylistSong(101));

        RealmRepository.removeFromDefaultPlaylist(101);
        assertFalse(RealmRepository.hasPlaylistSong(101));
        assertEquals(0, RealmRepository.getDefaultPlaylistSongs().size());
    }

    /**
     * "ROAD" is refused as a duplicate of "Road". Adding the same song twice returns 1 and then
     * -1, leaving one item.
     */
    @Test
    public void playlistNamesAndSongsAreNotDoubled() {
        RealmRepository.createPlaylist("Road");
        RealmRepository.createPlaylist("ROAD");
        List<Playlist> playlists = RealmRepository.getPlaylists();
        assertEquals(1, playlists.size());

        Song song = RealmRepository.getSongById(103);
        assertEquals(1, RealmRepository.addSongToPlaylist(playlists.get(0), song));
        assertEquals(-1, RealmRepository.addSongToPlaylist(playlists.get(0), song));
        assertEquals(1, RealmRepository.getPlaylistItems(playlists.get(0).getId()).size());
    }

    @Test
    public void configIsOneRow() {
        // Calling getConfig twice creates only a single SongDetails row.
        RealmRepository.getConfig();
        RealmRepository.getConfig();
        assertEquals(1, RealmRepository.getRealm().where(SongDetails.class).findAll().size());
    }

    /**
     * The same record is stored three ways: status 0 with a 1-byte file, then status 1 with an
     * empty file, and neither counts as downloaded. Then status 1 with a 1-byte file counts, and
     * the local path becomes the playable URL.
     */
    @Test
    public void songCountsAsDownloadedOnlyWhenDoneWithANonEmptyFile() throws Exception {
        File file = new File(AppHarness.app().getFilesDir(), "ks101.mp3");
        Download download = new Download();
        download.setId("d1");
        download.setSong(RealmRepository.getSongById(101));
        download.setStatus(0);
        download.setFilePath(file.getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        store(download);
        assertFalse(RealmRepository.isSongDownloaded(101));

        download.setStatus(1);
        new FileOutputStream(file).close();
        store(download);
        assertFalse(RealmRepository.isSongDownloaded(101));

        // The file is refilled without storing again, so the check reads the file on disk at call
        // time.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        assertTrue(RealmRepository.isSongDownloaded(101));
        assertEquals(file.getPath(), RealmRepository.getSongById(101).getPlayableUrl());
    }

    /**
     * A source that is not a full address is returned as it is, and a null source gives null.
     */
    @Test
    public void anAddressThatDoesNotParseIsPlayedAsItIs() {
        Song song = new Song();
        song.setSongId(150);
        song.setSourceUrl("ks150.mp3");
        assertEquals("ks150.mp3", song.getPlayableUrl());
        song.setSourceUrl(null);
        assertNull(song.getPlayableUrl());
    }

    @Test
    public void thePlayHistoryHelperOpensWithItsTwoTables() {
        // An anonymous subclass opens the helper; sqlite_master must list both table names.
        SQLiteDatabase database = new SongDatabaseHelper() { }.getWritableDatabase();
        Cursor tables = database.rawQuery("select name from sqlite_master where name in (?, ?)", new String[]{"MostPlay", "ResentPlay"});
        assertEquals(2, tables.getCount());
        tables.close();
    }

    @Test
    public void migrationTurnsTheTextCreatedDateIntoADate() {
        // The latest created_date compares as a date, which holds only if migration turned the
        // text column into dates.
        assertEquals(AppUtils.parseDate("2020-08-30 21:10:00"),
                RealmRepository.getRealm().where(Song.class).findAll().maximumDate("created_date"));
    }

    @Test
    public void loadedPayloadIsStoredDroppingRowsWithUnknownParents() throws Exception {
        // Each section maps a name to the string form of its row array. Song 700 uses album 11;
        // song 701 uses album 999, which does not exist. Song-artist 7001 points at song 888,
        // which does not exist, and 7000 links song 700 to artist 22.
        JSONArray sections = new JSONArray()
                .put(section("mp3s", new JSONArray()
                        .put(new JSONArray("[700,\"New\",11,1,3,\"ថ្មី\",\"new.mp3\",\"2022-01-01 10:00:00\",\"03:00\",\"ks700\",1,0,0,1]"))
                        .put(new JSONArray("[701,\"Orphan\",999,1,4,\"គ្មាន\",\"o.mp3\",\"2022-01-02 10:00:00\",\"03:00\",\"ks701\",1,0,0,1]"))))
                .put(section("artists", new JSONArray()))
                .put(section("productions", new JSONArray()))
                .put(section("albums", new JSONArray()))
                .put(section("songartists", new JSONArray()
                        .put(new JSONArray("[7001,888,21]"))
                        .put(new JSONArray("[7000,700,22]"))));
        // The results value is itself a JSON string, not a nested array.
        String payload = new JSONObject().put("results", sections.toString()).toString();

        // The counter is prepared before the load starts, so the wait below sees only this load
        // finish.
        AppHarness.countLoads();
        new DataLoadTask(new DataLoadTask.LoadCallback() {
        }).execute(payload);
        AppHarness.waitFor("the load", () -> AppHarness.loadsFinished == 1);

        Song stored = RealmRepository.getSongById(700);
        assertNotNull(stored);
        // The URL is built from the row's file name, and the artist names come from the 7000 link.
        assertEquals("https://media.example/sounds/rasmey/sneha-dambong/new.mp3", stored.getUrl());
        assertEquals("ទឹកថ្លា", stored.getArtistNames());
        // The orphan song and the song-artist row pointing at an unknown song are both dropped.
        assertNull(RealmRepository.getSongById(701));
        assertNull(RealmRepository.getRealm().where(SongArtist.class).equalTo("id", 7001).findFirst());
    }

    /**
     * The rows are stored as their string form, matching the shape of the payload's sections.
     */
    private static JSONObject section(String name, JSONArray rows) throws Exception {
        return new JSONObject().put(name, rows.toString());
    }
}
