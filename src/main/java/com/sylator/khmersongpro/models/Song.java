/*
 * A song stored by Realm that derives what the player and song lists show from its own columns,
 * its album and genre, and its artist link rows. Artist data flows through getSongArtists, which
 * reads the SongArtist rows for this song id and keeps them in the PlaybackState singleton as a
 * one-song cache; getArtists, getArtistNames, getDisplayInfo and both image getters build on it.
 * Playback addresses come from the repository's download record when one exists, and otherwise
 * from the re-encoded source URL. Image addresses combine the repository's SongDetails config with
 * album and artist image names.
 */
package com.sylator.khmersongpro.models;

import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.PlaybackState;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class Song extends RealmObject {

    private int id;
    private String subtitle;
    private String title;
    private int track_no;
    private int viewCount;
    private int downloadCount;
    // Stored names: lyricsText holds the audio file's name, sortPosition the duration in ms.
    private String lyricsText;
    private Date created_date;
    // The share id names the downloaded file, and status 1 is what every song list shows.
    private String share_id;
    private int rate_count;
    private int status;
    private String sourceUrl;
    /**
     * The genre is kept in the field named production and read and written through getGenre and
     * setGenre.
     */
    private Genre production;
    private Album album;
    private RealmList<Artist> artists;
    private int sortPosition;


    public Song() {
    }

    // Reloads the artist links from the database only when the cached ones belong to another song
    public RealmList<SongArtist> getSongArtists() {
        // PlaybackState caches one list at a time, with the id of the song that it belongs to.
        int cachedSongId = PlaybackState.getInstance().getArtistsSongId();
        RealmList<SongArtist> songArtists = PlaybackState.getInstance().getSongArtists();
        RealmList<SongArtist> list = new RealmList<>();

        // On a mismatch, for example a cache for song 7 when this is song 12, the rows whose
        // songId is 12 are queried, copied into a fresh list, and the cache is repointed to id 12,
        // so the next call for song 12 skips the query.
        if (cachedSongId != getSongId()) {
            RealmResults<SongArtist> results = RealmRepository.getRealm().where(SongArtist.class)
                    .equalTo("songId", getSongId())
                    .findAll();
            RealmRepository.closeRealm();
            // Copying the results into a RealmList gives callers the same list type whether it
            // came from the cache or from the query.
            for (SongArtist result : results) {
                list.add(result);
            }

            PlaybackState.getInstance().setArtistsSongId(getSongId());
            PlaybackState.getInstance().setSongArtists(list);

            songArtists = list;
        }

        return songArtists;
    }

    public String getUrl() {
        return getNormalizedUrl();
    }

    /**
     * A downloaded song plays from the file path of its download record; otherwise the normalized
     * source URL is used, the same value getUrl returns.
     */
    public String getPlayableUrl() {
        return RealmRepository.isSongDownloaded(this.id) ? RealmRepository.getDownloadBySongId(this.id).getFilePath() : getNormalizedUrl();
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * The duration is kept in the sortPosition column.
     */
    public int getDuration() {
        return sortPosition;
    }

    public void setDuration(int duration) {
        this.sortPosition = duration;
    }

    public int getId() {
        return id;
    }

    /**
     * getId and getSongId both return the same id field.
     */
    public int getSongId() {
        return id;
    }

    public void setSongId(int songId) {
        this.id = songId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(int trackNumber) {
        this.track_no = trackNumber;
    }

    public String getFileName() {
        return lyricsText;
    }

    public void setFileName(String fileName) {
        this.lyricsText = fileName;
    }

    public void setReleasedAt(Date releasedAt) {
        this.created_date = releasedAt;
    }

    public void setShareId(String shareId) {
        this.share_id = shareId;
    }

    public String getShareId() {
        return share_id;
    }

    public void setRating(int rating) {
        this.rate_count = rating;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Genre getGenre() {
        return production;
    }

    public void setGenre(Genre genre) {
        this.production = genre;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    /**
     * When the genre id is 49 and the album has a non-null image name, the single artist's
     * thumbnail is used, or the default image when the song has no artists or several. In every
     * other case the album image under the config base's /thumbs folder comes first, so "x.jpg"
     * gives base + "/thumbs/x.jpg". After that comes a single artist with a non-empty image name,
     * and then the default. The 49 branch needs only a non-null album image name, while the other
     * branch needs a non-empty one.
     */
    public String getThumbnailUrl() {
        // The config is read from the repository on every call, but it is dereferenced only when
        // the album-image branch is taken.
        SongDetails config = RealmRepository.getConfig();
        RealmList<Artist> songArtist = getArtists();
        return getAlbum() != null && getAlbum().getImageName() != null && getGenre() != null && getGenre().getGenreId() == 49 ?
                (songArtist != null && songArtist.size() == 1 && songArtist.first() != null ?
                        songArtist.first().getThumbnailUrl() : "https://app.example/assets/music.jpg")
                :
                (getAlbum() != null && getAlbum().getImageName() != null && getAlbum().getImageName().length() > 0 ?
                        config.getThumbnail() + "/thumbs/" + getAlbum().getImageName() : songArtist != null && songArtist.size() == 1 && songArtist.first() != null && songArtist.first().getImageName() != null && songArtist.first().getImageName().length() > 0 ?
                        songArtist.first().getThumbnailUrl() : "https://app.example/assets/music.jpg");
    }

    /**
     * The choice is the same as in getThumbnailUrl, but the album image sits directly under the
     * config base ("x.jpg" gives base + "/x.jpg"), and artist images come from the artist's
     * getImageUrl instead of getThumbnailUrl.
     */
    public String getImageUrl() {
        SongDetails config = RealmRepository.getConfig();
        RealmList<Artist> songArtist = getArtists();
        return getAlbum() != null && getAlbum().getImageName() != null && getGenre() != null && getGenre().getGenreId() == 49 ?
                (songArtist != null && songArtist.size() == 1 && songArtist.first() != null ?
                        songArtist.first().getImageUrl() : "https://app.example/assets/music.jpg")
                :
                (getAlbum() != null && getAlbum().getImageName() != null && getAlbum().getImageName().length() > 0 ?
                        config.getThumbnail() + "/" + getAlbum().getImageName() : songArtist != null && songArtist.size() == 1 && songArtist.first() != null && songArtist.first().getImageName() != null && songArtist.first().getImageName().length() > 0 ?
                        songArtist.first().getImageUrl() : "https://app.example/assets/music.jpg");
    }

    public String getArtistNames() {
        String artist = "";
        RealmList<SongArtist> listA = getSongArtists();

        // One link gives that artist's name. Otherwise names are joined in list order with " & ",
        // so "A", "B", "C" gives "A & B & C", and no links give an empty string. Both paths call
        // getArtist().getName() on each row.
        if (listA.size() == 1) {
            artist = listA.first().getArtist().getName();
        } else {
            for (SongArtist ar : listA) {
                artist = artist.length() == 0 ? ar.getArtist().getName() : artist + " & " + ar.getArtist().getName();
            }
        }
        return artist;
    }

    /**
     * Each call goes through getSongArtists, so it can trigger a database query when the cache
     * holds another song's artists.
     */
    public RealmList<Artist> getArtists() {
        RealmList<SongArtist> listA = getSongArtists();
        RealmList<Artist> listB = new RealmList<>();

        for (SongArtist ar : listA) {
            listB.add(ar.getArtist());
        }
        return listB;
    }

    public String getDisplayInfo() {
        String album = "";
        if (getAlbum() != null) {
            album = getAlbum().getName();
        }
        String artist = getArtistNames();
        // With artists "A & B" and album "Hits" the result is "A & B . Hits"; with no artists it
        // is just the album name, or "" when there is no album.
        return !(artist == null || artist.isEmpty()) ?
                artist + " . " + album :
                album;
    }

    /**
     * This is the same repository check that getPlayableUrl uses to pick the local file.
     */
    public boolean isDownloaded() {
        return RealmRepository.isSongDownloaded(this.id);
    }

    // Re-encodes the source URL by passing its parts through URI. An address that does not parse
    // is given back as it is.
    public String getNormalizedUrl() {
        URL url = null;
        URI uri = null;

        try {
            url = new URL(sourceUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return sourceUrl;
        }

        try {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a path "/a b.mp3" becomes "/a%20b.mp3". It also quotes every '%'
            // already present, so "%20" becomes "%2520".
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return sourceUrl;
        }

        try {
            // If this conversion fails, url still holds the parsed original, so its string form is
            // returned.
            url = uri.toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url.toString();
    }
}
