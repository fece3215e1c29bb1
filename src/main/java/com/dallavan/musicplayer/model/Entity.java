package com.dallavan.musicplayer.model;

/**
 * Base of Song, Album, Artist and PlayList: a media id, a title and the time the item was added.
 */
public class Entity {

    /**
     * The id is fixed at construction; only the title can change afterwards.
     */
    private long id;
    private String title;
    private long createdTime;

    public Entity(long id, String title, long createdTime) {
        this.id = id;
        this.title = title;
        this.createdTime = createdTime;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Renames change the title in place.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
