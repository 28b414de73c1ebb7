/*
 * Parses the same positional JSON catalog as a background step and stores the resulting
 * productions, albums, artists, songs and song-artist links in one asynchronous Realm transaction,
 * then reports through SyncCallback. Maps are filled in dependency order: productions, albums,
 * artists, songs, then links, each resolving ids against earlier maps first and RealmRepository
 * second. The Realm comes from RealmRepository.getRealm() and is released with
 * RealmRepository.closeRealm() once the transaction ends. The progress observer is busy from
 * onPreExecute until either transaction callback runs.
 */
package com.sylator.khmersongpro.utility;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Artist;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.models.SongArtist;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncTask extends 	AsyncTask<String,Void,String> {

    private SyncCallback callback;
    /**
     * Filled by doInBackground and read only inside the transaction; each map is keyed by integer
     * id, stays null until its section is parsed, and keeps the last row for a repeated id.
     */
    HashMap productions=null;
    HashMap albums = null;
    HashMap artists = null;
    HashMap songs = null;
    HashMap songArtists = null;

    /**
     * onFinished is called from both transaction callbacks on the main thread, so the caller is
     * told when the write ends whether or not it succeeded.
     */
    public interface SyncCallback {
        void onFinished();
    }

    public DataSyncTask (SyncCallback mCallback) {
        callback = mCallback;
    }
    @Override
    protected String doInBackground(final String... params) {
        JSONObject refreshRes;
        JSONArray response;

        try {
            RealmRepository.getRealm();

            long startTime = System.currentTimeMillis();

            // params[0] must be the full response text; "results" is read as a string and parsed
            // again as an array of five section objects.
            refreshRes = new JSONObject(params[0]);
            response = new JSONArray(refreshRes.getString("results"));
            // Productions at index 2 are parsed first, because albums and songs look them up by
            // id.
            JSONArray productionsArray = new JSONArray(response.getJSONObject(2).getString("productions"));

            productions  = new HashMap(productionsArray.length());
            for (int i =0; i < productionsArray.length(); i++) {
                // An empty row stops the loop, and the rows after it are ignored.
                if(productionsArray.get(i).toString().equals("")) {
                    break;
                }
                JSONArray productionResponse = productionsArray.getJSONArray(i);
                Genre production = new Genre();
                production.setGenreId(productionResponse.getInt(0));
                production.setTitle(productionResponse.getString(1));
                production.setCreatedAt(AppUtils.parseDate(productionResponse.getString(2)));
                production.setStatus(productionResponse.getInt(3));
                production.setName(productionResponse.getString(4));
                production.setType(productionResponse.getString(5));
                production.setImageName(productionResponse.getString(6));
                production.setSortOrder(productionResponse.getInt(7));
                productions.put(production.getGenreId(),production);
            }

            JSONArray albumsArray = new JSONArray(response.getJSONObject(3).getString("albums"));
            albums = new HashMap(albumsArray.length());
            for (int i =0; i < albumsArray.length(); i++) {
                if(albumsArray.get(i).toString().equals("")) {
                    break;
                }
                JSONArray albmResponse = albumsArray.getJSONArray(i);
                Album album = new Album();
                album.setAlbumId(albmResponse.getInt(0));
                // Column 1 is looked up in this payload first and in stored data only when absent,
                // so freshly sent productions take priority.
                Genre tempProduction = (Genre) productions.get(albmResponse.getInt(1));
                if(tempProduction==null) {
                    tempProduction = RealmRepository.getProductionById(albmResponse.getInt(1));
                }
                album.setGenre(tempProduction);
                album.setTitle(albmResponse.getString(2));
                album.setImageName(albmResponse.getString(3));
                album.setName(albmResponse.getString(4));
                album.setCreatedAt(AppUtils.parseDate(albmResponse.getString(5)));
                album.setStatus(albmResponse.getInt(6));
                album.setDescription(albmResponse.getString(7));
                album.setSortOrder(albmResponse.getInt(8));
                albums.put(album.getAlbumId(),album);
            }


            // Artists at index 1 only need to exist before the link rows that reference them.
            JSONArray artistsArray = new JSONArray(response.getJSONObject(1).getString("artists"));
            artists  = new HashMap(artistsArray.length());
            for (int i =0; i < artistsArray.length(); i++) {
                if(artistsArray.get(i).toString().equals("")) {
                    break;
                }
                JSONArray artResponse = artistsArray.getJSONArray(i);
                Artist artist = new Artist();
                artist.setArtistId(artResponse.getInt(0));
                artist.setTitle(artResponse.getString(1));
                artist.setDescription(artResponse.getString(2));
                artist.setName(artResponse.getString(3));
                artist.setStatus(artResponse.getInt(4));
                artist.setCreatedAt(AppUtils.parseDate(artResponse.getString(5)));
                artist.setSortOrder(artResponse.getInt(6));
                artists.put(artist.getArtistId(),artist);
            }

            // Songs at index 0 resolve album id (column 2) and production id (column 3) against
            // the maps built above.
            JSONArray songsArray = new JSONArray(response.getJSONObject(0).getString("mp3s"));
            songs = new HashMap(songsArray.length());
            for (int i =0; i < songsArray.length(); i++) {
                if(songsArray.get(i).toString().equals("")) {
                    break;
                }
                JSONArray songResponse = songsArray.getJSONArray(i);
                Song song = new Song();
                song.setSongId(songResponse.getInt(0));
                song.setTitle(songResponse.getString(1));

                // Each lookup is caught on its own; a failure leaves only that reference unset,
                // and the row is then dropped by the check below.
                try {
                    Album tempAlbum = (Album) albums.get(songResponse.getInt(2));
                    if(tempAlbum==null) {
                        tempAlbum = RealmRepository.getAlbumById(songResponse.getInt(2));
                    }
                    song.setAlbum(tempAlbum);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Genre tempProduction = (Genre) productions.get(songResponse.getInt(3));
                    if(tempProduction==null) {
                        tempProduction = RealmRepository.getProductionById(songResponse.getInt(3));
                    }
                    song.setGenre(tempProduction);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Rows without both references stop here and never reach the map, so later link
                // rows have to find such songs in the repository.
                if(song.getAlbum()!=null && song.getGenre() !=null ) {

                    song.setTrackNumber(songResponse.getInt(4));
                    song.setSubtitle(songResponse.getString(5));
                    song.setFileName(songResponse.getString(6));
                    song.setReleasedAt(AppUtils.parseDate(songResponse.getString(7)));
                    song.setDuration(AppUtils.parseTimeToMillis(songResponse.getString(8)));
                    song.setShareId(songResponse.getString(9));
                    song.setRating(songResponse.getInt(10));
                    song.setViewCount(songResponse.getInt(11));
                    song.setDownloadCount(songResponse.getInt(12));
                    song.setStatus(songResponse.getInt(13));

                    String audioSrc = "";
                    try {
                        audioSrc = "https://media.example/sounds/"+song.getGenre().getName()+"/"+song.getAlbum().getName()+"/"+song.getFileName();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A production named Pop, an album named A1 and file s1.mp3 give a source
                    // ending in sounds/Pop/A1/s1.mp3; if building it throws, the empty string is
                    // stored.
                    song.setSourceUrl(audioSrc);
                    songs.put(song.getSongId(),song);
                }
            }

            // Link rows at index 4 are parsed last, as they refer to songs and artists by id in
            // columns 1 and 2.
            JSONArray songartistsArray = new JSONArray(response.getJSONObject(4).getString("songartists"));
            songArtists = new HashMap(songartistsArray.length());
            for (int i =0; i < songartistsArray.length(); i++) {
                if(songartistsArray.get(i).toString().equals("")) {
                    break;
                }
                // Per-row catch: a link whose song is found nowhere leaves tempSong null, the
                // genre check throws, and only that row is skipped.
                try {
                    JSONArray songartistResponse = songartistsArray.getJSONArray(i);
                    SongArtist songArtist = new SongArtist();
                    songArtist.setRecordId(songartistResponse.getInt(0));
                    Song tempSong = (Song) songs.get(songartistResponse.getInt(1));
                    if(tempSong==null) {
                        tempSong = RealmRepository.getSongById(songartistResponse.getInt(1));
                    }
                    Artist tempArtist = (Artist) artists.get(songartistResponse.getInt(2));
                    if(tempArtist==null) {
                        tempArtist = RealmRepository.getArtistById(songartistResponse.getInt(2));
                    }
                    // Links are kept only when their song has both a genre and an album, which
                    // every song from this payload's map already has.
                    if (tempSong.getGenre() != null && tempSong.getAlbum() != null) {
                        songArtist.setSong(tempSong);
                        songArtist.setArtist(tempArtist);
                        // Keyed by the link row's own id, so every artist row of a song is kept.
                        songArtist.setSongId(tempSong.getSongId());
                        songArtists.put(songartistResponse.getInt(0),songArtist);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            long endTime = System.currentTimeMillis();
            long totalEscapeTime = endTime - startTime;
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        // The same value is returned after a caught failure, and saveToRealm does not read it.
        return "finish";
    }

    @Override
    protected void onPreExecute() {
        // Marks the shared progress observer busy on the main thread before parsing starts.
        PlaybackState.getInstance().getProgressObserver().setInProgress(true);
    }

    @Override
    protected void onPostExecute(String result) {
        saveToRealm(result);
    }


    protected void saveToRealm(String result){

        // The shared Realm from RealmRepository is not closed here; each transaction callback
        // releases it through RealmRepository.closeRealm().
        Realm realm =  RealmRepository.getRealm();
        realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The parameter realm is the transaction's own background instance and
                        // shadows the outer variable; all five collections are written together,
                        // so on error none of them is stored.
                        realm.insertOrUpdate(productions.values());
                        realm.insertOrUpdate(albums.values());
                        realm.insertOrUpdate(artists.values());
                        realm.insertOrUpdate(songs.values());
                        realm.insertOrUpdate(songArtists.values());
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // onFinished runs first, while the shared Realm is still open and the busy
                        // flag still set; after that the Realm is released, listeners are notified
                        // and the flag is cleared.
                        callback.onFinished();
                        RealmRepository.closeRealm();
                        PlaybackState.getInstance().getProgressObserver().notifyDataChanged();
                        PlaybackState.getInstance().getProgressObserver().setInProgress(false);
                    }
                }, new Realm.Transaction.OnError() {
                    @Override
                    public void onError(Throwable error) {
                        // On error the callback still runs and the Realm is released, but no data
                        // change is announced.
                        callback.onFinished();
                        RealmRepository.closeRealm();
                        PlaybackState.getInstance().getProgressObserver().setInProgress(false);
                    }
                }
        );

    }
}
