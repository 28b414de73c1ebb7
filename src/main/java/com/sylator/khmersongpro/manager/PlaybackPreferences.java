/*
 * Keeps process-wide playback state in public static fields, and stores the repeat and shuffle
 * settings in the private "KSPlayer" preferences file. loadSongs handles an audio file opened from
 * outside the app. It points PlaybackManager at the Musicintent scope, zeroes the stored progress
 * and position, builds the one-song list through PlaylistLoader, and asks PlaybackManager to
 * shuffle it. playlist is replaced by a new list object, while shuffledPlaylist is cleared in
 * place. References taken earlier therefore see the old playlist unchanged and the shuffled list
 * emptied.
 */
package com.sylator.khmersongpro.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylator.khmersongpro.loader.PlaylistLoader;
import com.sylator.khmersongpro.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current playlist, its shuffled copy and the current song,
 * and stores the repeat and shuffle preferences.
 */

public class PlaybackPreferences {

    /**
     * Every caller in the process shares these fields, and loadSongs reassigns playlist rather
     * than editing it.
     */
    public static List<Song> playlist = new ArrayList<>();
    public static List<Song> shuffledPlaylist = new ArrayList<>();

    public static Song currentSong;



    /**
     * Every setting here uses this one file, so the keys "repeat" and "shuffel" share a single
     * namespace.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("KSPlayer", Context.MODE_PRIVATE);
    }

    /**
     * Resets the manager's source fields and index before loading. currentSong moves to the first
     * song, and the shuffled order to this list's, only when the result is non-empty; otherwise
     * they keep their old values. A null result is stored and returned as null.
     */
    public static List<Song> loadSongs(Context context, String query) {
        PlaybackManager.getInstance().sourceType = PlaylistLoader.PlayScope.Musicintent.ordinal();
        PlaybackManager.getInstance().sourceId = -1;
        // Index 0 matches currentSong being set to playlist.get(0) below.
        PlaybackManager.getInstance().currentIndex = 0;
        PlaybackManager.getInstance().sourceQuery = query;
        // Stored progress is zeroed so it does not seek into the opened file.
        PlaybackState.getInstance().setProgress(0f);
        PlaybackState.getInstance().setPosition(0);
        playlist = PlaylistLoader.getInstance().load(context, -1L,PlaylistLoader.PlayScope.Musicintent, query);
        if (playlist != null && playlist.isEmpty() == false) {
            currentSong = playlist.get(0);
            shuffledPlaylist.clear();
            PlaybackManager.shuffleSongs(playlist);
        }
        return playlist;
    }

    public static void saveRepeatMode(Context context,int mode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("repeat", mode);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static int getRepeatMode(Context context) {
        // Repeat mode defaults to 0 when nothing was saved.
        return getPreferences(context).getInt("repeat", 0);
    }

    public static void saveShuffle(Context context,boolean shuffle) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The stored key is spelled "shuffel" and must match isShuffleEnabled, or saved values
        // would not be read back.
        editor.putBoolean("shuffel", shuffle);
        editor.commit();
    }

    public static boolean isShuffleEnabled(Context context) {
        return getPreferences(context).getBoolean("shuffel",false);
    }



}
