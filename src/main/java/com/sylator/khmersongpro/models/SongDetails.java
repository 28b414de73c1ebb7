/*
 * A Realm record holding app-wide settings and song metadata, filled through setters. Song fetches
 * it through the repository's getConfig and reads only the thumbnail field, which it uses as the
 * base for album image addresses. Most fields are only written here, and getThumbnail is the
 * class's single read accessor, so what Song produces depends on which setter last wrote
 * thumbnail.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

import java.util.Date;

public class SongDetails extends RealmObject {
    private int id;
    private int schemaVersion;
    private int downloadCount;
    private int playCount;
    private int rating;
    private float duration;
    private boolean isOffline;
    private boolean isFeatured;
    private boolean isFavorite;
    private boolean isDownloaded;
    private String thumbnail;
    private String shareUrl;
    private String sourceUrl;
    private String tags;
    private String title;
    private String artist;
    private String album;
    private String composer;
    private String genre;
    private String lyrics;
    private String lyricsUrl;
    private String audioUrl;
    private String videoUrl;
    private String coverUrl;
    private Date createdAt;
    private Date updatedAt;
    private String soundsUrl;
    private String getMusicUrl;
    private String artistImageUrl;
    private String productionImageUrl;
    private String musicUrl;

    public void setId(int id) {
        this.id = id;
    }

    public void setSoundsUrl(String soundsUrl) {
        this.soundsUrl = soundsUrl;
    }

    public void setGetMusicUrl(String getMusicUrl) {
        this.getMusicUrl = getMusicUrl;
    }

    /**
     * setAlbumImageUrl and setThumbnail both write the thumbnail field, so whichever is called
     * later decides the base. A base "B" makes Song build "B/thumbs/x.jpg" for thumbnails and
     * "B/x.jpg" for full images.
     */
    public void setAlbumImageUrl(String albumImageUrl) {
        this.thumbnail = albumImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public void setProductionImageUrl(String productionImageUrl) {
        this.productionImageUrl = productionImageUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    /**
     * A null value reaches Song's string concatenation as the text "null", which gives an address
     * such as "null/thumbs/x.jpg".
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
