/*
 * Adds an artist name, an album art string and a track count to the id, title and creation time
 * passed to Entity; all three are set once in the constructor and only read afterwards.
 */
package com.dallavan.musicplayer.model;

public class Album extends Entity {

    private String artist;
    private String albumArt;
    private int numOfTracks;

    public Album(long id, String title, String artist, String albumArt, int numOfTracks, long createdTime) {
        super(id, title, createdTime);
        this.artist = artist;
        this.albumArt = albumArt;
        this.numOfTracks = numOfTracks;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }

    public String getAlbumArt() {
        return albumArt;
    }
}
