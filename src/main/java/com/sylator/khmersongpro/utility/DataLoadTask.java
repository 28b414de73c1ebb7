/*
 * Turns a JSON catalog string, passed as params[0], into Realm model objects on a background
 * thread, then saves them from the main thread in one asynchronous Realm transaction. The
 * "results" array holds objects at fixed positions (0 mp3s, 1 artists, 2 productions, 3 albums, 4
 * songartists), and each carries a JSON array of positional row arrays. Rows are parsed in
 * dependency order into id-keyed maps, so albums, songs and links can resolve references from maps
 * filled earlier, with RealmRepository lookups by id as the fallback. The shared progress observer
 * in PlaybackState is set busy in onPreExecute and cleared when the transaction ends.
 */
package com.sylator.khmersongpro.utility;

import android.os.AsyncTask;
import android.util.Log;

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

public class DataLoadTask extends 	AsyncTask<String,Void,String> {

    private String jsonData = "";
    private LoadCallback callback;
    /**
     * Id-to-model maps filled by doInBackground and read by the transaction in saveToRealm; each
     * stays null until its section is reached, and a later row with the same id replaces the
     * earlier one.
     */
    HashMap productions=null;
    HashMap albums = null;
    HashMap artists = null;
    HashMap songs = null;
    HashMap songArtists = null;

    public interface LoadCallback {
    }

    public DataLoadTask (LoadCallback mCallback) {
        callback = mCallback;

    }
    @Override
    protected String doInBackground(final String... params) {
        JSONObject refreshRes;
        JSONArray response;

        try {
            RealmRepository.getRealm();

            long startTime = System.currentTimeMillis();

            // params[0] must hold the whole response text; the "results" value is read as a string
            // and parsed again as an array.
            refreshRes = new JSONObject(params[0]);

            response = new JSONArray(refreshRes.getString("results"));

                // Productions come from index 2 of results and are parsed before albums, because
                // each album row refers to a production id.
                JSONArray productionsArray = new JSONArray(response.getJSONObject(2).getString("productions"));

                productions  = new HashMap(productionsArray.length());
                for (int i =0; i < productionsArray.length(); i++ ) {
                    // A row whose text is empty ends the loop there, so no rows after it are read.
                    if(productionsArray.get(i).toString().equals("")) {
                        break;
                    }
                    // Production row columns are 0 id, 1 title, 2 created date text, 3 status, 4
                    // name, 5 type, 6 image name and 7 sort order.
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
                    productions.put(production.getGenreId(), production);
                }


                // Albums sit at index 3, and column 1 of each album row is its production id.
                JSONArray albumsArray = new JSONArray(response.getJSONObject(3).getString("albums"));
                albums = new HashMap(albumsArray.length());
                for (int i =0; i < albumsArray.length(); i++ ) {
                    if(albumsArray.get(i).toString().equals("")) {
                        break;
                    }
                    JSONArray albmResponse = albumsArray.getJSONArray(i);
                    Album album = new Album();
                    album.setAlbumId(albmResponse.getInt(0));
                    // The production is taken from this payload first and from stored data only on
                    // a miss, so a production sent in this payload wins over the stored one.
                    Genre tempProduction = (Genre) productions.get(albmResponse.getInt(1));
                    if(tempProduction == null) {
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

                // Artists at index 1 depend on nothing else, but they must be parsed before the
                // link rows at index 4 that look them up.
                JSONArray artistsArray = new JSONArray(response.getJSONObject(1).getString("artists"));
                artists  = new HashMap(artistsArray.length());
                for (int i =0; i < artistsArray.length(); i++ ) {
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


                // Songs at index 0 need both the album map and the production map, so they are
                // read after both.
                JSONArray songsArray = new JSONArray(response.getJSONObject(0).getString("mp3s"));
                songs = new HashMap(songsArray.length());

                for (int i =0; i < songsArray.length(); i++ ) {
                    if(songsArray.get(i).toString().equals("")) {
                        break;
                    }
                    JSONArray songResponse = songsArray.getJSONArray(i);
                    Song song = new Song();
                    song.setSongId(songResponse.getInt(0));
                    song.setTitle(songResponse.getString(1));
                    // Each reference lookup has its own catch, so a failed column read or
                    // repository call leaves only that reference unset and does not end the whole
                    // load.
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

                    // A song missing its album or its production is dropped here: its remaining
                    // columns are not read and it never enters the map, so link rows for it fall
                    // back to the repository.
                    if(song.getAlbum()!=null && song.getGenre() !=null) {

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

                        if(song.getSongId() == 3538) {
                            Log.d("TAG", "doInBackground: ");
                        }
                        String audioSrc = "";
                        try {
                            // The audio path joins the genre name, the album name and column 6,
                            // the file name. If building it throws, an empty source URL is saved.
                            audioSrc = "https://media.example/sounds/"+song.getGenre().getName()+"/"+song.getAlbum().getName()+"/"+song.getFileName();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // For production name Pop, album name A1 and file s1.mp3, the stored
                        // source ends in sounds/Pop/A1/s1.mp3.
                        song.setSourceUrl(audioSrc);
                        songs.put(song.getSongId(),song);
                    }
                }



                // Link rows at index 4 hold a record id, a song id and an artist id; they are
                // parsed last because they use both the song map and the artist map.
                JSONArray songartistsArray = new JSONArray(response.getJSONObject(4).getString("songartists"));
                songArtists = new HashMap(songartistsArray.length());
                for (int i =0; i < songartistsArray.length(); i++ ) {
                    if(songartistsArray.get(i).toString().equals("")) {
                        break;
                    }
                    // Each link row has its own catch. If its song is in neither the map nor the
                    // repository, tempSong stays null, the genre check below throws after the log
                    // line, and only that row is skipped.
                    try {
                        JSONArray songartistResponse = songartistsArray.getJSONArray(i);
                        SongArtist songArtist = new SongArtist();
                        songArtist.setRecordId(songartistResponse.getInt(0));
                        Song tempSong = (Song) songs.get(songartistResponse.getInt(1));
                        if(tempSong==null) {
                            tempSong = RealmRepository.getSongById(songartistResponse.getInt(1));
                            if(tempSong==null) {
                                Log.d("TAG", "doInBackground: Song not found "+songartistResponse.getInt(1));
                            }
                        }
                        Artist tempArtist = (Artist) artists.get(songartistResponse.getInt(2));
                        if(tempArtist==null) {
                            tempArtist = RealmRepository.getArtistById(songartistResponse.getInt(2));
                        }
                        // Songs from this payload always pass, since only songs with both
                        // references reach the map; songs loaded from the repository are filtered
                        // here.
                        if (tempSong.getGenre() != null && tempSong.getAlbum() != null) {
                            songArtist.setSong(tempSong);
                            songArtist.setArtist(tempArtist);
                            // Links are keyed by the link row's own id, so a song with several
                            // artist rows keeps them all.
                            songArtist.setSongId(tempSong.getSongId());
                            songArtists.put(songartistResponse.getInt(0), songArtist);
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
        // The result is always null; onPostExecute still runs and passes it to saveToRealm, which
        // does not read it.
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground and flags the shared progress observer as
        // busy until saveToRealm's transaction ends.
        PlaybackState.getInstance().getProgressObserver().setInProgress(true);
    }
    @Override
    protected void onPostExecute(String result) {
        saveToRealm(result);
    }

    protected void saveToRealm(String result) {
        // This method owns the default Realm instance. It closes it in the success or error
        // callback, or in the catch if the transaction cannot start. An async transaction needs a
        // Looper thread, which the main thread running onPostExecute provides.
        final Realm mRealm = Realm.getDefaultInstance();
        try {
            mRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // All five collections go into one transaction, so on error none of them is
                    // written; the realm here is the transaction's own background instance.
                    realm.insertOrUpdate(productions.values());
                    realm.insertOrUpdate(albums.values());
                    realm.insertOrUpdate(artists.values());
                    realm.insertOrUpdate(songs.values());
                    realm.insertOrUpdate(songArtists.values());
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {

                    // Listeners hear about the new data before the busy flag is cleared, and then
                    // the instance opened above is closed.
                    PlaybackState.getInstance().getProgressObserver().notifyDataChanged();
                    PlaybackState.getInstance().getProgressObserver().setInProgress(false);
                    mRealm.close();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // On failure only the busy flag is cleared; no data change is announced.
                    PlaybackState.getInstance().getProgressObserver().setInProgress(false);
                    mRealm.close();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mRealm != null) {
                mRealm.close();
            }
        }
    }
}
