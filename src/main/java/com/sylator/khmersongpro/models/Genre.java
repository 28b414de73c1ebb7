/*
 * Holds one production (genre) record stored by Realm, with setters filling its columns and
 * getters exposing the id, name, Khmer title and an image address. The image address is the only
 * derived value and depends on whether an image name was stored.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

import java.util.Date;

public class Genre extends RealmObject {
    private int id;
    private String name;
    private Date created_date;
    private String title_kh;
    private String imageName;
    private String accentColor;
    private int order;
    private int position;
    private int status;
    // The production's type, "1" modern or "0" classic: row column 5.
    private String type;


    /**
     * The id field is read and written through the GenreId accessors, and Song compares this value
     * with 49 to choose its image source.
     */
    public int getGenreId() {
        return id;
    }

    public void setGenreId(int genreId) {
        this.id = genreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.created_date = createdAt;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title_kh;
    }

    public void setTitle(String title) {
        this.title_kh = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setSortOrder(int sortOrder) {
        this.order = sortOrder;
    }

    /**
     * A non-empty image name is appended to a fixed production-image base, so "pop.png" gives that
     * base followed by "pop.png"; a null or empty name gives a fixed default music image.
     */
    public String getImageUrl() {
        return imageName != null && imageName.length() > 0 ? "https://media.example/ks/civ2/assets/images/production/" + imageName : "https://app.example/assets/music.jpg";
    }
}
