/*
 * Entity subtype that adds only a song count, set once in the constructor and read through its
 * getter.
 */
package com.dallavan.musicplayer.model;

public class PlayList extends Entity {

    private int numOfSong;

    public PlayList(long id, String title, int numOfSong, long createdTime) {
        super(id, title, createdTime);
        this.numOfSong = numOfSong;
    }

    public int getNumOfSong() {
        return numOfSong;
    }
}
