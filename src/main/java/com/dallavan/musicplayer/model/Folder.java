/*
 * Holds one folder's id, name, path, parent directory and song count in plain mutable fields.
 * There is no constructor with arguments, so a new Folder has id and count 0 and null strings
 * until each setter is called.
 */
package com.dallavan.musicplayer.model;

/**
 * A folder that holds songs, as FoldersListFragment builds it from the folders preferences.
 */
public class Folder {

    private long id;
    private String name;
    private String path;
    private String parentDir;
    /**
     * Kept exactly as passed to setNumOfSongs; nothing here keeps it in step with the songs under
     * path.
     */
    private int numOfSongs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    public void setNumOfSongs(int numOfSongs) {
        this.numOfSongs = numOfSongs;
    }
}
