/*
 * Gathers the newest creation date of each local catalogue table and the newest song's id,
 * encrypts each into a form field, posts them to the server, and hands the reply to a listener.
 * collectStats runs on the background thread and leaves its output in the payload field.
 * onPostExecute then runs uploadStats on the main thread, which reads that field. With no network,
 * payload stays null and the listener gets an empty string at once.
 */
package com.sylator.khmersongpro.utility;

import android.os.AsyncTask;
import android.util.Base64;

import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.EncryptedHttpFetcher;
import com.sylator.khmersongpro.manager.StringResultCallback;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Artist;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.models.Song;

import io.realm.Realm;
import io.realm.Sort;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class StatsUploadTask extends AsyncTask {

    private UploadResultListener listener;
    private HashMap<String,String> payload;
    /**
     * Stays empty unless a non-empty reply other than the no-new-data notice arrives.
     */
    private String responseMessage = "";

    public StatsUploadTask(UploadResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return collectStats();
    }

    @Override
    protected void onPostExecute(Object result) {
        uploadStats((String) result);
    }

    /**
     * Always returns null; the real output is the payload field.
     */
    protected String collectStats(String... params) {

        if(AppUtils.isNetworkAvailable(ApplicationKSPlayer.appContext)) {

            Realm realm = RealmRepository.getRealm();

            // maximumDate gives null for an empty table, and formatDate turns that null into an
            // empty string before encryption.
            Date maxSongDate = realm.where(Song.class).findAll().maximumDate("created_date");
            Date maxProductionDate = realm.where(Genre.class).findAll().maximumDate("created_date");
            Date maxAlbumDate = realm.where(Album.class).findAll().maximumDate("created_date");
            Date maxArtistDate = realm.where(Artist.class).findAll().maximumDate("created_date");

            // An empty song table has no newest song: it sends id 0 and an empty date, as an empty
            // table of another kind sends its empty date, so every row is newer.
            Song newestSong = maxSongDate == null ? null : realm.where(Song.class)
                    .equalTo("created_date", maxSongDate)
                    .findAll()
                    .sort("id", Sort.DESCENDING)
                    .first();

            RealmRepository.closeRealm();

            String newestSongId = newestSong == null ? "0" : Integer.toString(newestSong.getId());

            String dateSong = AppUtils.formatDate(maxSongDate);

            payload = new HashMap<>();

            try {

                // decoded value is not used
                new String(Base64.decode(AppUtils.hexDecode(new Constant().getEncodedValue()), Base64.DEFAULT), "UTF-8");

                String encryptedDateSong = AppUtils.encrypt(dateSong);
                String encryptedDateProduction = AppUtils.encrypt(AppUtils.formatDate(maxProductionDate));
                String encryptedDateAlbum = AppUtils.encrypt(AppUtils.formatDate(maxAlbumDate));
                String encryptedDateArtist = AppUtils.encrypt(AppUtils.formatDate(maxArtistDate));
                String encryptedMaxID = AppUtils.encrypt(newestSongId);
                // DEFAULT Base64 output carries line breaks, which are removed so each value is a
                // single token. The production field carries the newest Genre date, and songartist
                // carries the newest song id.
                payload.put("song", encryptedDateSong.replace("\n", ""));
                payload.put("production", encryptedDateProduction.replace("\n", ""));
                payload.put("album", encryptedDateAlbum.replace("\n", ""));
                payload.put("artist", encryptedDateArtist.replace("\n", ""));
                payload.put("songartist", encryptedMaxID.replace("\n", ""));


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    protected void uploadStats(String result) {

        if (payload != null) {

            // Example path: serverUrl/u/h, where u is a fresh random UUID and h is the md5 of
            // "serverUrl/u/" followed by the decoded salt. A new UUID on every call makes each
            // request path different.
            String serverUrl = new Constant().getServerUrl();
            String salt = AppUtils.hexDecode(new Constant().getSalt());
            String uid = UUID.randomUUID().toString();
            serverUrl += "/" + uid;
            // last path segment is the MD5 of the path plus the salt
            serverUrl += "/" + AppUtils.md5(serverUrl + "/" + salt);

            EncryptedHttpFetcher fetcher = new EncryptedHttpFetcher();
            fetcher.postEncrypted(serverUrl, payload, new StringResultCallback() {
                @Override
                public void onResult(String result) {

                    // A null or empty reply leaves responseMessage unchanged, so the listener
                    // receives an empty string, the same as for the no-new-data notice.
                    if (result != null && result.length() > 0) {
                        if (result.contains("No new data has been found.")) {
                            responseMessage = "";
                        } else {
                            responseMessage = result;
                        }
                    }

                    listener.onResult(responseMessage);
                }
            });

        } else
            listener.onResult(responseMessage);

        super.onPostExecute(result);
    }

    public interface UploadResultListener {
        void onResult(String result);
    }
}
