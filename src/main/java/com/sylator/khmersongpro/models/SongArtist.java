/*
 * One link row between a song and an artist. Song.getSongArtists finds rows by their songId column
 * and reads each row's artist for names and images.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

public class SongArtist extends RealmObject {
    private int id;
    /**
     * This plain column, not the song link, is what the songId query in Song.getSongArtists
     * matches.
     */
    private int songId;
    private Artist artist;
    private Song song;
    private int sortOrder;

    public SongArtist() {
    }

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    public void setRecordId(int recordId) {
        this.id = recordId;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
