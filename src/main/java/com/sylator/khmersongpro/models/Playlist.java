/*
 * A Realm model of a named playlist that holds its entries in a RealmList of PlaylistSong. For a
 * stored playlist, getSongs returns the managed list itself, so changing that list changes the
 * playlist and must happen inside a Realm write transaction. The order and created_date fields are
 * only ever written here.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored playlist; its entries are PlaylistSong rows.
 */
public class Playlist extends RealmObject {
    private String id;
    private int order;
    private String name;
    private Date created_date;
    private RealmList<PlaylistSong> songs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }

    public RealmList<PlaylistSong> getSongs() {
        return songs;
    }

    public void setSongs(RealmList<PlaylistSong> songs) {
        this.songs = songs;
    }
}
