/*
 * Mutable data holder with public fields and no behaviour of its own.
 */
package com.dallavan.musicplayer.model;

public class App {

    public String title;
    public String iconUrl;
    public int prio;
    public String id;
    public String json;
}
