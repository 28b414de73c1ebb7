/*
 * A plain Realm model whose accessors write to fields with other names: setGenre writes
 * production, and setSortOrder writes order. Realm stores fields under their declared names, so
 * the stored schema and any queries use those names, not the accessor names.
 */
package com.sylator.khmersongpro.models;

import com.sylator.khmersongpro.database.RealmRepository;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm-stored album of one production. Its artwork addresses are built on the config thumbnail
 * base the way Song builds them: "/thumbs/" + image name for the small one, "/" + name for the
 * full one, and the default image when the name is missing.
 */
public class Album extends RealmObject {
    private int id;
    private Genre production;
    private String title;
    private String imageName;
    private String name;
    private Date created_date;
    private int status;
    private String description;
    private int order;

    public int getId() {
        return id;
    }

    /**
     * Returns the same id field as getId.
     */
    public int getAlbumId() {
        return id;
    }

    public void setAlbumId(int albumId) {
        this.id = albumId;
    }

    public void setGenre(Genre genre) {
        this.production = genre;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSortOrder(int sortOrder) {
        this.order = sortOrder;
    }

    public String getThumbnailUrl() {
        // An image name of "a.jpg" gives the config thumbnail base + "/thumbs/a.jpg". A null or
        // empty name gives the fixed default image. The config is fetched again on every call.
        return imageName != null && imageName.length() > 0 ? RealmRepository.getConfig().getThumbnail() + "/thumbs/" + imageName : "https://app.example/assets/music.jpg";
    }

    public String getCoverUrl() {
        // Same rule without "/thumbs": "a.jpg" gives the base + "/a.jpg".
        return imageName != null && imageName.length() > 0 ? RealmRepository.getConfig().getThumbnail() + "/" + imageName : "https://app.example/assets/music.jpg";
    }
}
