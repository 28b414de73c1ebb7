/*
 * A Realm model whose song list is built anew on each getSongs call. The call queries the
 * SongArtist rows whose artist.id equals this id and collects their songs into a new standalone
 * RealmList. getSongCount repeats that whole query and list build every time it is called. Images
 * come from a fixed artist image address, not from the config thumbnail base that Album uses.
 */
package com.sylator.khmersongpro.models;

import com.sylator.khmersongpro.database.RealmRepository;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Date;

/**
 * Realm-stored artist. Its songs are not stored on it: they are read from the SongArtist rows
 * that link them to this artist, as Song reads its artists.
 */
public class Artist extends RealmObject {
    private int id;
    private String title_kh;
    private String description;
    private String name;
    private int status;
    private Date created_date;
    private int order;
    private String imageName;

    public int getId() {
        return id;
    }

    public int getArtistId() {
        return id;
    }

    public void setArtistId(int artistId) {
        this.id = artistId;
    }

    /**
     * The title is stored in the title_kh field, which has no getter here.
     */
    public void setTitle(String title) {
        this.title_kh = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreatedAt(Date createdAt) {
        this.created_date = createdAt;
    }

    public void setSortOrder(int sortOrder) {
        this.order = sortOrder;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageUrl() {
        // An image name of "a.jpg" gives the artist image address + "a.jpg", and the thumbnail
        // version puts "thumbs/" before the name. A null or empty name gives the default image.
        return imageName != null && imageName.length() > 0 ? "https://media.example/ks/civ2/assets/images/artist/" + imageName : "https://app.example/assets/music.jpg";
    }

    public String getThumbnailUrl() {
        return imageName != null && imageName.length() > 0 ? "https://media.example/ks/civ2/assets/images/artist/thumbs/" + imageName : "https://app.example/assets/music.jpg";
    }

    public RealmList<Song> getSongs() {
        RealmResults<SongArtist> links = RealmRepository.getRealm().where(SongArtist.class)
                .equalTo("artist.id", id)
                .findAll();
        RealmRepository.closeRealm();
        RealmList<Song> songs = new RealmList<>();
        for (SongArtist link : links) {
            // Links whose song is null are skipped, so the count can be lower than the number of
            // links.
            if (link.getSong() != null) {
                songs.add(link.getSong());
            }
        }
        return songs;
    }

    public int getSongCount() {
        return getSongs().size();
    }
}
