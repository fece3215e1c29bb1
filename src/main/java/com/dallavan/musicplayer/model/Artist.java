/*
 * Entity subtype that adds only a track count, set once in the constructor and read through its
 * getter.
 */
package com.dallavan.musicplayer.model;

public class Artist extends Entity {

    private int numOfTrack;

    public Artist(long id, String title, int numOfTrack, long createdTime) {
        super(id, title, createdTime);
        this.numOfTrack = numOfTrack;
    }

    public int getNumOfTrack() {
        return numOfTrack;
    }
}
