/*
 * Wraps Realm queries and writes for songs, albums, artists, genres, downloads and playlists in
 * static methods. Each method opens the default Realm through getRealm, which installs the
 * encrypted configuration from createConfig while configured is false, then runs a query or
 * transaction and calls closeRealm. Three song lists are cached in static fields after their first
 * query until clearCache drops them. The default playlist is whichever playlist getPlaylists
 * returns first, and playlist changes are reported to the listener held by PlaybackState.
 * getConfig keeps one SongDetails row with id 1 and creates it with fixed URLs when it is absent.
 */
package com.sylator.khmersongpro.database;

import android.util.Log;

import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Artist;
import com.sylator.khmersongpro.models.Constant;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.models.Genre;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.PlaylistSong;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.models.SongDetails;
import com.sylator.khmersongpro.utility.AppUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealmRepository {

    /**
     * Checked by getRealm and closeRealm before they install the default configuration. While it
     * is false, each call builds and sets a fresh configuration from createConfig.
     */
    private static boolean configured;

    /**
     * Combines the database name, encryption key and DateFieldMigration into one configuration for
     * every Realm taken through getRealm.
     */
    public static RealmConfiguration createConfig() {
        final byte[] keys = new Constant().getEncryptionKey();
        // Schema version 1 pairs with DateFieldMigration. A file with an older schema version is
        // passed through that migration on open.
        return new RealmConfiguration.Builder()
                .name(new Constant().getDatabaseName())
                .schemaVersion(1L)
                .migration(new DateFieldMigration())
                .encryptionKey(keys)
                .build();
    }

    public static Realm getRealm() {
        // This runs before getDefaultInstance, so the default instance is opened with the name,
        // key and migration from createConfig rather than Realm's built-in defaults.
        if (!configured) {
            Realm.setDefaultConfiguration(createConfig());
        }
        return Realm.getDefaultInstance();
    }

    /**
     * Follows the same configuration step as getRealm, then takes the default instance and closes
     * it. Most methods below call this right after their query and before the results are used.
     */
    public static void closeRealm() {
        if (!configured) {
            Realm.setDefaultConfiguration(createConfig());
        }
        Realm.getDefaultInstance().close();
    }

    /**
     * The lists are emptied before being set to null. Any caller still holding a list returned by
     * a getter sees it become empty. The next getter call queries again.
     */
    public static void clearCache() {
        if (latestSongs != null) latestSongs.clear();
        if (typeOneSongs != null) typeOneSongs.clear();
        if (typeZeroSongs != null) typeZeroSongs.clear();

        latestSongs = null;
        typeOneSongs = null;
        typeZeroSongs = null;
    }

    /**
     * Filled lazily by getLatestSongs, getTypeOneSongs and getTypeZeroSongs. They stay null until
     * the first call and again after clearCache.
     */
    public static List<Song> latestSongs = null;
    public static List<Song> typeOneSongs = null;
    public static List<Song> typeZeroSongs = null;


    public static List<Song> getLatestSongs(){

        // The cached list is reused on later calls, so songs added or changed in Realm do not
        // appear until clearCache is called.
        if(latestSongs == null)
        {
            // Only songs with status 1 are kept, newest id first. For example, ids 3, 9 and 5 come
            // out as 9, 5, 3.
            RealmResults<Song> results = getRealm().where(Song.class).equalTo("status", 1).findAllSorted("id", Sort.DESCENDING);
            closeRealm();
            latestSongs = toSongList(results);
        }

        return latestSongs;
    }

    public static List<Song> getTypeOneSongs(){

        if(typeOneSongs == null)
        {
            // production.type is matched as the string "1", while status is matched as the integer
            // 1. Results are ordered by rate_count, highest first.
            RealmResults<Song> results = getRealm().where(Song.class).equalTo("production.type", "1").equalTo("status", 1).findAllSorted("rate_count", Sort.DESCENDING);
            closeRealm();
            typeOneSongs = toSongList(results);
        }


        return typeOneSongs;
    }

    public static List<Song> getTypeZeroSongs(){

        if(typeZeroSongs == null)
        {
            // Same query as getTypeOneSongs except for production type "0".
            RealmResults<Song> results = getRealm().where(Song.class).equalTo("production.type", "0").equalTo("status", 1).findAllSorted("rate_count", Sort.DESCENDING);
            closeRealm();
            typeZeroSongs = toSongList(results);
        }

        return typeZeroSongs;
    }

    public static RealmResults<Genre> getProductions() {
        // Only active genres (status 1) are returned, ordered by their order field ascending.
        RealmResults<Genre> results = getRealm().where(Genre.class).equalTo("status", 1).findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return results;
    }



    ///Get Albums By Production
    public static List<Album> getAlbumsByProduction(int production_id) {
        // Filters albums by the id of their linked production and by status 1. The results are
        // copied into a plain list by toAlbumList.
        RealmResults<Album> results = getRealm().where(Album.class).equalTo("production.id", production_id).equalTo("status", 1).findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return  toAlbumList(results);
    }

    ///Get Production By production id
    public static Genre getProductionById(int id) {
        Genre production = getRealm().where(Genre.class).equalTo("id", id).findFirst();
        closeRealm();
        return production;
    }


    public static RealmResults<Song> getSongsByAlbum(int album_id) {
        // Songs of the album are returned in track_no order, so track 1 comes before track 2
        // whatever their ids.
        RealmResults<Song> results = getRealm().where(Song.class).equalTo("album.id", album_id).equalTo("status", 1).findAll().sort("track_no", Sort.ASCENDING);
        closeRealm();
        return results;
    }

    public static Playlist getPlaylistById(String id){
        Playlist realmPlaylist = getRealm().where(Playlist.class).equalTo("id", id).findFirst();
        closeRealm();
        return realmPlaylist;
    }

    public static List<PlaylistSong> getPlaylistItems(String playlistId){


        // The match is made by comparing ids while walking the full playlist list, rather than by
        // a query on id.
        List<Playlist> playlists =  getPlaylists();

        Playlist linkedPlaylist = null;

        for(Playlist playlist : playlists)
        {
            if(playlist.getId().equals(playlistId))
            {
                linkedPlaylist = playlist;
                break;
            }
        }

        List<PlaylistSong> playlistSongs;

        // A missing playlist and a playlist with no songs both give a new empty list, so callers
        // never receive null.
        if(linkedPlaylist != null &&  linkedPlaylist.getSongs().size() > 0)
        {
            playlistSongs = new ArrayList<>();

            // The entries are copied into a new ArrayList. Adding to or removing from the returned
            // list does not change the playlist's RealmList.
            for(PlaylistSong playlistSong : linkedPlaylist.getSongs()) {
               playlistSongs.add(playlistSong);
            }
        }
        else
        {
            playlistSongs = new ArrayList<>();
        }

        return playlistSongs;
    }

    public static RealmResults<Genre> searchProductions(String searchText) {
        // The search is a case-insensitive substring match on title_kh, limited to status 1 and
        // ordered by title_kh.
        RealmResults<Genre> results = getRealm().where(Genre.class).contains("title_kh", searchText, Case.INSENSITIVE).equalTo("status", 1).findAllSorted("title_kh", Sort.ASCENDING);
        closeRealm();
        return results;
    }


    public static RealmResults<Artist> searchArtists(String searchText) {
        RealmResults<Artist> results = getRealm().where(Artist.class).contains("title_kh", searchText, Case.INSENSITIVE).equalTo("status", 1).findAllSorted("title_kh", Sort.ASCENDING);
        closeRealm();
        return results;
    }

    public static RealmResults<Song> searchSongs(String searchText) {
        // Song search matches title, not title_kh, and ranks hits by rate_count, highest first.
        RealmResults<Song> results = getRealm().where(Song.class).contains("title", searchText, Case.INSENSITIVE).equalTo("status", 1).findAllSorted("rate_count", Sort.DESCENDING);
        closeRealm();
        return results;
    }

    ///Get Artists
    public static RealmResults<Artist> getArtists() {
        RealmResults<Artist> results = getRealm().where(Artist.class).equalTo("status", 1).findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return results;
    }

    public static RealmList<Song> getArtistSongs(int artistId){
        // When no active artist has this id, findFirst gives null and the getSongs call on the
        // next lines throws.
        Artist artist = getRealm().where(Artist.class).equalTo("status", 1).equalTo("id", artistId).findFirst();
        closeRealm();
        return artist.getSongs();
    }


    public static RealmResults<Download> searchDownloads(String searchText) {
        // Matches on the linked song's title, only for downloads with status 1.
        RealmResults<Download> results = getRealm().where(Download.class).contains("song.title", searchText, Case.INSENSITIVE).equalTo("status", 1).findAll().sort("create_date", Sort.DESCENDING).sort("song.title", Sort.ASCENDING);
        closeRealm();
        return results;
    }

    public static RealmResults<Download> getDownloads() {
        // Status 1 marks the downloads treated as finished elsewhere in this class.
        RealmResults<Download> results = getRealm().where(Download.class).equalTo("status", 1).findAll().sort("create_date", Sort.DESCENDING);
        closeRealm();
        return results;
    }

    public static RealmResults<Download> getPendingDownloads() {
        // Status 0 selects the downloads not yet marked with status 1.
        RealmResults<Download> results = getRealm().where(Download.class).equalTo("status", 0).findAll().sort("create_date", Sort.DESCENDING);
        closeRealm();
        return results;
    }

    ///Check if a download exists for the song
    public static boolean hasDownload(int songId) {
        // No status filter here, so a pending download (status 0) also counts.
        RealmResults<Download> results = getRealm().where(Download.class).equalTo("song.id", songId).findAll();
        // The size is read before closeRealm is called.
        boolean hasDownload = results.size() >= 1;
        closeRealm();
        return hasDownload;
    }

    public static Song getSongById(int song_id) {
        Song song = null;
        try {
            Realm realm = getRealm();
            RealmResults<Song> results = realm.where(Song.class).equalTo("id", song_id).findAll();
            // first() throws when no song has this id. The catch block logs the id and the method
            // returns null.
            song = results.first();
            closeRealm();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("TAG", "getSongById: " + song_id);
        }
        return song;
    }

    public static boolean isSongDownloaded(int songId) { // We check for the file existence also

        // Both a status 1 record and a non-empty file at its path are required. A record whose
        // file was deleted or is zero bytes gives false.
        RealmResults<Download> results = getRealm().where(Download.class).equalTo("song.id", songId).equalTo("status", 1).findAll();

        closeRealm();

        // Only the first matching record is examined when several exist for the song.
        if (results.size() <= 0) return false;
        Download download = results.first();
        if (download == null || download.getFilePath() == null) return false;

        File file = new File(download.getFilePath());
        if (file.exists() && file.length() > 0) {
            Log.d("TAG", "File exist" + file.length());

            return true;
        }

        return false;
    }

    public static Download getDownloadBySongId(int songId) {
        // Unlike getDownloadForSong, only status 1 records count, and an empty result gives null
        // instead of throwing.
        RealmResults<Download> results = getRealm().where(Download.class).equalTo("song.id", songId).equalTo("status", 1).findAll();
        closeRealm();
        if (results.size() <= 0) return null;
        return results.first();
    }


    ///Get Download By song id
    public static Download getDownloadForSong(int songId) {
        // Returns the first record for the song whatever its status, or null when there is none.
        Download instance = getRealm().where(Download.class).equalTo("song.id", songId).findFirst();
        closeRealm();
        return instance;
    }

    public static List<Playlist> getPlaylists(){
        // No sort is applied, so the first element, used throughout as the default playlist, is
        // whichever row findAll returns first.
        RealmResults<Playlist> playlistList = getRealm().where(Playlist.class).findAll();
        closeRealm();


        List<Playlist> playlists = new ArrayList<>();

        for (Playlist playlist : playlistList) {
            playlists.add(playlist);
        }

        return playlists;
    }


    public static boolean hasPlaylistSong(int songId) {
        RealmResults<PlaylistSong> results = getRealm().where(PlaylistSong.class).equalTo("song.id", songId).findAll();
        closeRealm();
        // Checks entries in every playlist, not only the default one.
        boolean hasFavorite = results != null && results.size() >= 1;
        return hasFavorite;
    }

    public static RealmResults<PlaylistSong> getPlaylistSongs(){
        // Unfiltered, so this covers entries from all playlists.
        RealmResults<PlaylistSong> results = getRealm().where(PlaylistSong.class).findAll();
        closeRealm();
        return results;
    }

    public static void addToDefaultPlaylist(int songId){

        Realm realm = getRealm();

        RealmResults<PlaylistSong> playlistSongs = getPlaylistSongs();


        // The new entry's order is the count of entries across all playlists. With 3 existing
        // entries in total it gets order 3, counting from 0.
        int order = 0;

        if(playlistSongs != null)
        {
            order = playlistSongs.size();
        }

        // The song reference comes from getSongById, which returns null for an unknown id. In that
        // case the entry is stored with no song.
        PlaylistSong playlistSong = new PlaylistSong();
        playlistSong.setId(AppUtils.generateUuid());
        playlistSong.setOrder(order);
        playlistSong.setSong(getSongById(songId));
        playlistSong.setCreatedDate(new Date());

        // The entry is committed in its own transaction before the playlist is updated in a second
        // transaction.
        realm.beginTransaction();
        realm.copyToRealm(playlistSong);
        realm.commitTransaction();

        List<Playlist> playlists =  getPlaylists();

        realm.beginTransaction();

        Playlist playlist = new Playlist();

        // With no playlist yet, a default "My Playlist" with order 1 is created and holds the new
        // entry. Otherwise the entry is appended to the first playlist.
        if(playlists == null || playlists.size() == 0){
            playlist.setId(AppUtils.generateUuid());
            playlist.setOrder(1);
            playlist.setName("My Playlist");
            playlist.setCreatedDate(new Date());
            playlist.setSongs(new RealmList<PlaylistSong>());
            playlist.getSongs().add(playlistSong);
        }
        else
        {
             playlist = playlists.get(0);
             playlist.getSongs().add(playlistSong);
        }

       realm.copyToRealmOrUpdate(playlist);

        realm.commitTransaction();

        closeRealm();

        // Listeners are notified after both transactions have committed.
        PlaybackState.getInstance().getListener().onDefaultPlaylistChanged();
    }

    public static int createPlaylist(String strName){

        try {
            Realm realm = getRealm();
            List<Playlist> playlists = getPlaylists();

            for(Playlist playlist : playlists)
            {
                // Names are compared case-insensitively, so "Rock" and "rock" count as the same. A
                // duplicate ends the method with 1 and nothing is written.
                if(playlist.getName().toLowerCase().equals(strName.toLowerCase())){
                    closeRealm();
                    Log.d("TAG", "Failed addPlaylist: "+playlist.getName().toLowerCase() +" strName "+strName.toLowerCase());
                    return 1;
                }
            }

            int order;

            // Order counts from 2 when there are zero or one playlists. Otherwise it is size + 1:
            // with 3 playlists the new one gets 4.
            if (playlists.size() <=1) {
                order = 2;
            }
            else {
                order = playlists.size() + 1;
            }

            realm.beginTransaction();

            Playlist playlist = new Playlist();
            playlist.setId(AppUtils.generateUuid());
            playlist.setOrder(order);
            playlist.setName(strName);
            playlist.setCreatedDate(new Date());
            playlist.setSongs(new RealmList<PlaylistSong>());

            realm.copyToRealm(playlist);
            realm.commitTransaction();

            closeRealm();

            PlaybackState.getInstance().getListener().onPlaylistCreated();
            // The method returns 1 for a duplicate name, after an exception and on success alike.
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 1;
    }

    public static void deletePlaylist(Playlist selPlaylist) {

        try {
            // Any failure, including the lookup below finding no row, is caught and printed.
            Realm realm = getRealm();

            // The row is looked up again by the id of the given playlist. A missing id ends in the
            // catch block before any transaction begins, and nothing is deleted.
            Playlist playlist = realm.where(Playlist.class).equalTo("id", selPlaylist.getId()).findFirst();

            realm.beginTransaction();
            playlist.deleteFromRealm();
            realm.commitTransaction();

            closeRealm();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int addSongToPlaylist(Playlist playlist, Song song){
        Realm realm = getRealm();

        // Duplicates are detected by song id. A song already in the playlist gives -1 and nothing
        // is written.
        for(PlaylistSong playlistSong : playlist.getSongs())
        {
            if(playlistSong.getSong().getId() == song.getId()){
                return -1;
            }
        }

        realm.beginTransaction();
        PlaylistSong playlistSong = new PlaylistSong();
        playlistSong.setId(AppUtils.generateUuid());
        // Order here is 1-based: a playlist with 2 songs gives the new entry order 3, unlike
        // addToDefaultPlaylist, which counts from 0.
        playlistSong.setOrder(playlist.getSongs().size()+1);
        playlistSong.setSong(song);
        playlistSong.setCreatedDate(new Date());
        // The entry is copied into Realm before being appended to the playlist's song list, within
        // the same transaction.
        realm.copyToRealm(playlistSong);
        playlist.getSongs().add(playlistSong);
        realm.copyToRealmOrUpdate(playlist);
        realm.commitTransaction();
        closeRealm();

        return 1;
    }

    /**
     * Removes only the first entry for the song from the playlist's list. Unlike
     * removeFromDefaultPlaylist, deleteFromRealm is not called on the entry, and no listener is
     * notified.
     */
    public static void removeSongFromPlaylist(Playlist playlist, Song song){
        try {

            Realm realm = getRealm();

            PlaylistSong selSong = null;

            // Compares song ids, so the entry found may be a different object from the Song passed
            // in.
            for(PlaylistSong playlistSong : playlist.getSongs())
            {
                if(playlistSong.getSong().getId() == song.getId()){
                    selSong = playlistSong;
                    break;
                }
            }

            // The transaction runs only when a match exists, but closeRealm is reached on both
            // paths.
            if(selSong != null)
            {
                realm.beginTransaction();

                playlist.getSongs().remove(selSong);

                realm.copyToRealmOrUpdate(playlist);
                realm.commitTransaction();
            }

            closeRealm();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void removeFromDefaultPlaylist(int songId) {


        Realm realm = getRealm();

        // The default playlist is the first element returned by getPlaylists.
        List<Playlist> playlists =  getPlaylists();

        if(playlists != null && playlists.size() >=1){

            Playlist playlist = playlists.get(0);

            PlaylistSong mySong = null;

            //find the song first.
            for(PlaylistSong playlistSong : playlist.getSongs())
            {
                if(playlistSong.getSong().getId() == songId){
                    mySong = playlistSong;
                    break;
                }
            }

            // The entry is removed from the list and its row deleted in one transaction. The
            // listener is called only when a matching entry was found.
            if(mySong != null)
            {
                realm.beginTransaction();
                playlist.getSongs().remove(mySong);
                mySong.deleteFromRealm();
                realm.commitTransaction();

                PlaybackState.getInstance().getListener().onDefaultPlaylistChanged();
            }

        }

        closeRealm();
    }

    ///Get Default Playlist
    public static Playlist getDefaultPlaylist() {
        // With no playlists, get(0) throws IndexOutOfBoundsException.
        return getPlaylists().get(0);
    }


    public static List<PlaylistSong> getDefaultPlaylistSongs(){

        // Like getDefaultPlaylist, the first playlist counts as the default, but here the case of
        // no playlists is handled.
        List<Playlist> playlists =  getPlaylists();

        Playlist defaultPlaylist = new Playlist();

        List<PlaylistSong> playlistSongs = new ArrayList<>();

        if(playlists != null && playlists.size() >=1){

            defaultPlaylist = playlists.get(0);

            // Entries come back newest first by created_date. Otherwise the result is an empty
            // list rather than null.
            if(defaultPlaylist.getSongs() != null &&  defaultPlaylist.getSongs().size() > 0){

                playlistSongs = defaultPlaylist.getSongs().sort("created_date", Sort.DESCENDING);
            }
        }

        return playlistSongs;
    }



    public static List<Album> getAlbumsFromSongs(){

        List<Download> downloads = getDownloads();

        List<PlaylistSong> playlistSongs = getDefaultPlaylistSongs();

        List<Album> albums = new ArrayList<>();

        try {
            // Downloaded albums are collected first, then albums from the default playlist.
            // contains keeps each album once, so an album found in both lists keeps its download
            // position.
            for (final Download download:downloads){

                Album album = download.getSong().getAlbum();

                if(album != null && !albums.contains(album))
                    albums.add(album);

            }

            for (final PlaylistSong playlistSong:playlistSongs){

                Album album = playlistSong.getSong().getAlbum();

                if(album != null && !albums.contains(album))
                    albums.add(album);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

      return albums;
    }




    //Get artist by id
    public static Artist getArtistById(int artistId){
        Artist artist = getRealm().where(Artist.class).equalTo("id", artistId).findFirst();
        closeRealm();
        return artist;
    }

    //Get album by id
    public static Album getAlbumById(int albumId){
        Album album = getRealm().where(Album.class).equalTo("id", albumId).findFirst();
        closeRealm();
        return album;
    }


    public static List<Song> toSongList(RealmResults<Song>_songs) {
        // The list is sized to the result count up front. The elements are the Realm objects
        // themselves, not copies.
        List<Song> data = new ArrayList<>(_songs.size());
        for (Song u : _songs) {
            data.add(u);
        }

        return data;
    }

    public static List<Album> toAlbumList(RealmResults<Album>_albums) {
        List<Album> data = new ArrayList<>(_albums.size());
        for (Album u : _albums) {
            data.add(u);
        }

        return data;
    }

    public static SongDetails getConfig() {
        final Realm realm = RealmRepository.getRealm();
        // A single settings row with id 1 holds the base URLs used by the app.
        SongDetails instance = realm.where(SongDetails.class).equalTo("id", 1).findFirst();

        // When the row is missing, it is created with fixed default URLs and stored. The unmanaged
        // object built here is what gets returned.
        if (instance == null) {
            instance = new SongDetails();
            instance.setId(1);

            instance.setSoundsUrl("https://songs-cdn.example/sounds");
            instance.setGetMusicUrl("http://music-player.example/play/getmusic");
            instance.setAlbumImageUrl("https://songs-cdn.example/ks/civ2/assets/images/album");
            instance.setArtistImageUrl("https://songs-cdn.example/ks/civ2/assets/images/artist");
            instance.setProductionImageUrl("https://songs-cdn.example/ks/civ2/assets/images/production");
            instance.setMusicUrl("https://music-player.example/play/music");

            final SongDetails finalInstance = instance;
            // executeTransaction opens and commits the transaction around copyToRealmOrUpdate, so
            // the write is applied as one step.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(finalInstance);
                }
            });
        }

        // Closing happens on both the found and the created path, before the instance is returned.
        RealmRepository.closeRealm();

        return instance;
    }




}
