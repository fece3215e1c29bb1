/*
 * Turns each playback request into an explicit Intent aimed at PlaybackService and delivers it
 * with startService. Every method sets one action string, and the two shuffle variants also attach
 * the song list id and, in one case, a folder path as extras. These action and key strings are the
 * whole contract with the service, so a change on either side must be matched on the other.
 */
package com.dallavan.musicplayer.controller;

import android.content.Context;
import android.content.Intent;

import com.dallavan.musicplayer.service.PlaybackService;

public class PlaybackController {
    public static void play(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play");
        context.startService(i);
    }

    /**
     * Shuffles the list identified by songListId; callers such as SongUtils.playShuffle pair this
     * id with a list type code elsewhere.
     */
    public static void playShuffle(Context context, long songListId) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", songListId);
        context.startService(i);
    }

    /**
     * Same action as the overload above, with the folder path sent under "path_folder" as a second
     * extra.
     */
    public static void playShuffle(Context context, long songListId, String pathFolder) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", songListId);
        i.putExtra("path_folder", pathFolder);
        context.startService(i);
    }

    public static void pause(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_pause");
        context.startService(i);
    }

    public static void next(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_next");
        context.startService(i);
    }

    public static void previous(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_previous");
        context.startService(i);
    }

    /**
     * Sends only the action with no extras, so any countdown settings must already be known to the
     * service.
     */
    public static void startTimeCountDown(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_time_countdown");
        context.startService(i);
    }
}
