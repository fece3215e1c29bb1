package com.dallavan.musicplayer.utils;

import com.dallavan.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playback state shared by the screens, the service, the lock screen and the widget.
 */
public class PlaybackHelper {

    /**
     * The queue.
     */
    public static List<Song> SONGS_LIST = new ArrayList<>();
    /**
     * Queue indexes in the order shuffle plays them.
     */
    public static List<Integer> SHUFFLER_LIST = new ArrayList<>();
    /**
     * Index of the current song in SONGS_LIST; -1 before anything is chosen.
     */
    public static int SONG_POS = -1;
    /**
     * Media id of the current song; -1 before anything is chosen.
     */
    public static long SONG_ID = -1;
    public static boolean SONG_PAUSE = true;
    public static boolean SONG_SHUFFLER;
    public static boolean SONG_REPEAT_ONE;
    public static boolean SONG_REPEAT_ALL;
    public static int SONG_TYPE;
    public static long SONG_LIST_ID;
    public static String PATH_FOLDER;
    public static boolean SONG_COMPLETE;

    /**
     * Fills SHUFFLER_LIST with every queue index but the playing song's (SONG_POS), in random
     * order, so next never starts the same song again.
     */
    public static void shuffleList() {
        // Cleared first, so a rebuild never keeps indexes from an earlier queue.
        SHUFFLER_LIST.clear();
        for (int i = 0; i < SONGS_LIST.size(); i++) {
            if (i != SONG_POS) SHUFFLER_LIST.add(i);
        }
        // When SONG_POS is -1 or past the end, every index is kept. For example, a queue of 4 with
        // SONG_POS 2 gives some order of 0, 1 and 3.
        Collections.shuffle(SHUFFLER_LIST);
    }
}
