/*
 * Song record that adds artist, album, file path and album and artist ids to Entity's id, title
 * and creation time. The path can be replaced after construction, and ordering is driven by two
 * static settings instead of per-instance state.
 */
package com.dallavan.musicplayer.model;

public class Song extends Entity implements Comparable<Song> {

    public boolean playByFolder = false;
    /**
     * Static, so one setting governs every Song comparison and must be set before sorting; sortBy
     * 0 compares lowercase titles, 1 compares creation times, and any other value makes all songs
     * compare equal.
     */
    public static int sortBy;
    public static int sortOrder;

    private String artist;
    private String path;
    private long albumId;
    private String album;
    private long artistId;

    public Song(long id, String title, String album, String artist, String path, long albumId, long artistId,
                long createdTime) {
        super(id, title, createdTime);
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.album = album;
        this.artistId = artistId;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(Song another) {
        switch (sortBy) {
            case 0:
                return sortOrder == 0 ? getTitle().toLowerCase().compareTo(another.getTitle().toLowerCase())
                        : another.getTitle().toLowerCase().compareTo(getTitle().toLowerCase());
            case 1:
                return sortOrder == 0 ? Long.compare(getCreatedTime(), another.getCreatedTime()) :
                        Long.compare(another.getCreatedTime(), getCreatedTime());
        }
        return 0;
    }

    public String getAlbum() {
        return album;
    }

    public long getArtistId() {
        return artistId;
    }
}
