/*
 * A Realm model joining one song to a playlist. The same Song can appear in many entries, each
 * with its own id, order and added date, and only the song has a getter here.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored entry of a playlist: one song with its order and the date it was added.
 */
public class PlaylistSong extends RealmObject {
    private String id;
    private int order;
    private Song song;
    private Date created_date;

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }
}
