/*
 * Reads lists from RealmRepository on the calling thread and hands each result to a listener by
 * posting it to the main thread. Each kind of result has its own static callback slot, shared by
 * all callers. A load copies the slot's current value before posting, so the callback must be set
 * before the load is asked for, and setting a new one later does not redirect an answer already
 * queued. A screen that sets a slot replaces the previous listener for all later loads. The load
 * taking a context and scope is different: it returns its list directly.
 */
package com.sylator.khmersongpro.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.models.Album;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.models.Playlist;
import com.sylator.khmersongpro.models.PlaylistSong;
import com.sylator.khmersongpro.models.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads songs, albums, playlists and downloads from RealmRepository. Each load reads at once and
 * answers on the main thread, to the callback set when the load was asked for.
 */
public class PlaylistLoader {

    /**
     * Where a play list comes from. Screens pass the ordinal as the "tagfor" extra.
     */
    public enum PlayScope {
        /**
         * Callers pass the ordinal, so the order of these constants is part of the contract, and
         * reordering them changes what passed values mean.
         */
        All,
        Album,
        Artis,
        Musicintent
    }

    public interface PlaylistCallback {
        void onPlaylistsLoaded(List<Playlist> playlists);
    }

    public interface SongsCallback {
        void onSongsLoaded(List<Song> songs);
    }

    public interface AlbumsCallback {
        void onAlbumsLoaded(List<Album> albums);
    }

    public interface DownloadsCallback {
        void onDownloadsLoaded(List<Download> downloads);
    }

    public interface PlaylistSongsCallback {
        void onPlaylistSongsLoaded(List<PlaylistSong> songs, Playlist playlist);
    }

    /**
     * There is one shared instance, but all of its state lives in the static callback slots below.
     */
    private static final PlaylistLoader instance = new PlaylistLoader();
    private static PlaylistCallback callback;
    private static SongsCallback songsCallback;
    private static AlbumsCallback albumsCallback;
    private static DownloadsCallback downloadsCallback;
    private static PlaylistSongsCallback playlistSongsCallback;

    public static PlaylistLoader getInstance() {
        return instance;
    }

    public static void setCallback(PlaylistCallback playlistCallback) {
        callback = playlistCallback;
    }

    public static void setSongsCallback(SongsCallback callback) {
        songsCallback = callback;
    }

    public static void setAlbumsCallback(AlbumsCallback callback) {
        albumsCallback = callback;
    }

    public static void setDownloadsCallback(DownloadsCallback callback) {
        downloadsCallback = callback;
    }

    public static void setPlaylistSongsCallback(PlaylistSongsCallback callback) {
        playlistSongsCallback = callback;
    }

    /**
     * A new main-looper Handler is made for each answer. Because the answer is posted, the
     * callback runs after the current main-thread work, even when the load itself was called on
     * the main thread.
     */
    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void load() {
        final PlaylistCallback target = callback;
        final List<Playlist> playlists = RealmRepository.getPlaylists();
        answer(new Runnable() {
            @Override
            public void run() {
                target.onPlaylistsLoaded(playlists);
            }
        });
    }

    private void answerSongs(final List<Song> songs) {
        final SongsCallback target = songsCallback;
        answer(new Runnable() {
            @Override
            public void run() {
                target.onSongsLoaded(songs);
            }
        });
    }

    /**
     * Both song loads deliver to the same songs slot, so an album load and an artist load in
     * flight at once reach the same listener.
     */
    public void loadSongsByAlbum(int albumId) {
        answerSongs(RealmRepository.getSongsByAlbum(albumId));
    }

    public void loadSongsByArtist(int artistId) {
        answerSongs(RealmRepository.getArtistSongs(artistId));
    }

    private void answerAlbums(final List<Album> albums) {
        final AlbumsCallback target = albumsCallback;
        answer(new Runnable() {
            @Override
            public void run() {
                target.onAlbumsLoaded(albums);
            }
        });
    }

    public void loadAlbumsByProduction(int productionId) {
        answerAlbums(RealmRepository.getAlbumsByProduction(productionId));
    }

    public void loadAlbums() {
        answerAlbums(RealmRepository.getAlbumsFromSongs());
    }

    /**
     * Pending downloads, newest first.
     */
    public void fetchDownloads() {
        final DownloadsCallback target = downloadsCallback;
        final List<Download> downloads = RealmRepository.getPendingDownloads();
        answer(new Runnable() {
            @Override
            public void run() {
                target.onDownloadsLoaded(downloads);
            }
        });
    }

    /**
     * The default playlist's songs with that playlist, which is null while none exists.
     */
    public void loadPlaylistSongs() {
        final PlaylistSongsCallback target = playlistSongsCallback;
        final List<PlaylistSong> songs = RealmRepository.getDefaultPlaylistSongs();
        // The first playlist that getPlaylists returns is taken as the default. With no playlists,
        // the callback gets null alongside the song list.
        List<Playlist> playlists = RealmRepository.getPlaylists();
        final Playlist playlist = playlists.isEmpty() ? null : playlists.get(0);
        answer(new Runnable() {
            @Override
            public void run() {
                target.onPlaylistSongsLoaded(songs, playlist);
            }
        });
    }

    /**
     * The Musicintent scope plays one audio file opened from outside: query is its path, and the
     * list holds one song made for it, titled with the file name, with an album of its own and the
     * plain address that Song.getNormalizedUrl quotes. Other scopes give no songs here.
     */
    public List<Song> load(Context context, long id, PlayScope scope, String query) {
        List<Song> songs = new ArrayList<>();
        if (scope == PlayScope.Musicintent) {
            File file = new File(query);
            Song song = new Song();
            // The id is narrowed from long to int; the -1 passed by PlaybackPreferences stays -1.
            song.setSongId((int) id);
            song.setTitle(file.getName());
            song.setSubtitle(file.getName());
            song.setSourceUrl("file://" + file.getPath());
            // The song gets a fresh, unstored Album, so code that reads the song's album finds an
            // empty one rather than null.
            song.setAlbum(new Album());
            songs.add(song);
        }
        // For every other scope the returned list is empty, never null.
        return songs;
    }
}
