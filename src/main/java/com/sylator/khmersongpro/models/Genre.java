package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored genre. Only the image name decides the picture: getImageUrl falls back to a fixed
 * default image when it is missing.
 */
public class Genre extends RealmObject {
    private int genreId;
    private String name;
    private Date createdAt;
    private String slug;
    private String imageName;
    private String accentColor;
    private int sortOrder;
    private int position;


    public int getGenreId() {
        return genreId;
    }

    public void setGenreId(int genreId) {
        this.genreId = genreId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Null or empty imageName gives the default image. Otherwise the name is appended to a fixed
     * base path, e.g. "pop.png" becomes base + "pop.png".
     */
    public String getImageUrl() {
        return imageName != null && imageName.length() > 0 ? "https://media.example/ks/civ2/assets/images/production/" + imageName : "https://app.example/assets/music.jpg";
    }
}
