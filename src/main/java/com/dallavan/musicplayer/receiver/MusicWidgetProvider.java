/*
 * Home-screen widget receiver that shows playback state and relays button taps to PlaybackService.
 * getRemoteViews fills the widget from PlaybackHelper's static song list, position and pause flag,
 * or from the last saved song when the position is out of range, and reads the shuffle and repeat
 * flags from shared preferences. Every button fires a broadcast back to this class; onReceive
 * starts the service if it is not running and forwards the six playback actions to it. A static
 * request-code counter, persisted between builds, gives each PendingIntent its own code.
 */
package com.dallavan.musicplayer.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Next PendingIntent request code: getRemoteViews loads it from "pref_req_code" (default 10)
     * and saves it back, and each PendingIntent created advances it by one.
     */
    static int requestCode;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own freshly built RemoteViews, so each iteration consumes seven
        // request codes.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context));
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The base class dispatches standard widget broadcasts, such as updates to onUpdate,
        // before the custom handling below.
        super.onReceive(context, intent);
        boolean serviceDown = false;
        // Runs for every broadcast received, widget updates included: a missing PlaybackService is
        // started (as a foreground service from Android O on), and serviceDown records that.
        if (!isMyServiceRunning(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, PlaybackService.class));
            } else {
                context.startService(new Intent(context, PlaybackService.class));
            }
            serviceDown = true;
        }
        final String action = intent.getAction();
        // Only these six button actions are forwarded; any other action stops after the service
        // check above.
        if (action.equals("action_play") || action.equals("action_pause") || action.equals("action_next") ||
                action.equals("action_previous") || action.equals("action_play_shuffle_widget") ||
                action.equals("action_play_repeat_widget")) {
            if (serviceDown) {
                // Give the freshly started service time to come up before forwarding the action
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, PlaybackService.class);
                        intent.setAction(action);
                        context.startService(intent);
                    }
                }, 300);
            } else {
                // The service is already running, so the action is delivered at once as a new
                // start command.
                Intent intent2 = new Intent(context, PlaybackService.class);
                intent2.setAction(action);
                context.startService(intent2);
            }
        }
    }

    /**
     * Request codes per call are requestCode+18 for the launch intent, then requestCode+1 through
     * +6 for the buttons. Example: stored 10 gives launch 28, play 11, pause 12, previous 13, next
     * 14, shuffle 15, repeat 16, and 17 is saved for the next call. Building also sends the
     * repeat-one flag to the service handler.
     */
    public static RemoteViews getRemoteViews(Context context) {
        // Fallback artwork when no album thumbnail exists, indexed by Utils.getColorCode using the
        // title and this array's length.
        int[] defaultImg = new int[]{R.drawable.default_art_0, R.drawable.default_art_1,
                R.drawable.default_art_2, R.drawable.default_art_3};

        SharedPreferences prefs = Utils.getSharePreferences(context);
        requestCode = prefs.getInt("pref_req_code", 10);

        Intent launchMainActivity = new Intent(context, SplashActivity.class);
        launchMainActivity.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        PendingIntent pendingIntentLaunchMain = PendingIntent.getActivity(context, requestCode++ + 18,
                launchMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingIntentPlay = getPendingIntent(context, "action_play");

        PendingIntent pendingIntentPause = getPendingIntent(context, "action_pause");

        PendingIntent pendingIntentPrevious = getPendingIntent(context, "action_previous");

        PendingIntent pendingIntentNext = getPendingIntent(context, "action_next");

        PendingIntent pendingIntentShuffle = getPendingIntent(context, "action_play_shuffle_widget");

        PendingIntent pendingIntentRepeat = getPendingIntent(context, "action_play_repeat_widget");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_widget_provider_layout);

        remoteViews.setOnClickPendingIntent(R.id.song_thumbnail, pendingIntentLaunchMain);
        remoteViews.setOnClickPendingIntent(R.id.btn_pre_song, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.btn_next_song, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, pendingIntentPause);
        remoteViews.setOnClickPendingIntent(R.id.btn_play, pendingIntentPlay);
        remoteViews.setOnClickPendingIntent(R.id.btn_shuffle, pendingIntentShuffle);
        remoteViews.setOnClickPendingIntent(R.id.btn_repeat, pendingIntentRepeat);

        // Live playback state is used only when SONG_POS indexes into SONGS_LIST, which keeps
        // get() from throwing; position -1 or an empty list falls back to the last saved song.
        if (PlaybackHelper.SONG_POS >= 0 && PlaybackHelper.SONG_POS < PlaybackHelper.SONGS_LIST.size() &&
                !PlaybackHelper.SONGS_LIST.isEmpty()) {
            if (PlaybackHelper.SONG_PAUSE) {
                remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
            }
            Song song = PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS);
            String songTitle = song.getTitle();
            // Empty or null title and artist are replaced before display, so the fallback art
            // index is computed from a non-empty title.
            if (TextUtils.isEmpty(songTitle)) songTitle = "Song Unknown";
            String songArtist = song.getArtist();
            if (TextUtils.isEmpty(songArtist)) songArtist = "Unknown";
            remoteViews.setTextViewText(R.id.song_title, songTitle);
            remoteViews.setTextViewText(R.id.song_artist, songArtist);
            Bitmap bitmap = SongUtils.getAlbumThumb(context, song.getAlbumId());
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.song_thumbnail, bitmap);
            } else {
                remoteViews.setImageViewResource(R.id.song_thumbnail, defaultImg[Utils.getColorCode(songTitle,
                        defaultImg.length)]);
            }
        } else {
            // Looks up the last song by the id stored under "song_id"; a null result shows the
            // no-song placeholders with default_art_2.
            long songId = prefs.getLong("song_id", 0);
            Song song = SongUtils.getLastSong(context, songId);
            if (song != null) {
                remoteViews.setTextViewText(R.id.song_title, song.getTitle());
                remoteViews.setTextViewText(R.id.song_artist, song.getArtist());
                Bitmap bitmap = SongUtils.getAlbumThumb(context, song.getAlbumId());
                if (bitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.song_thumbnail, bitmap);
                } else {
                    remoteViews.setImageViewResource(R.id.song_thumbnail, defaultImg[Utils.getColorCode(song.getTitle(),
                            defaultImg.length)]);
                }
            } else {
                remoteViews.setTextViewText(R.id.song_title, context.getString(R.string.no_song_selected));
                remoteViews.setTextViewText(R.id.song_artist, context.getString(R.string.no_artist));
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art_2);
            }
            // Without a live song the widget always offers play, never pause.
            remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
        }
        if (prefs.getBoolean("pref_shuffle", false)) {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle);
        } else {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_no_shuffle_white);
        }
        boolean repeatOne = prefs.getBoolean("pref_repeat_one", false);
        boolean repeatAll = prefs.getBoolean("pref_repeat_all", false);
        // Both flags set shows repeat-one and repeat-all alone shows repeat-all; repeat-one alone
        // or neither shows the no-repeat icon.
        if (repeatOne && repeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one);
        } else if (repeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_all);
        } else {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_non_repeat_white);
        }
        // Message code 10 carries repeatOne boxed as a Boolean; nothing is sent while the
        // service's static handler is null.
        if (PlaybackService.sHandler != null) {
            PlaybackService.sHandler.sendMessage(PlaybackService.sHandler.obtainMessage(10, repeatOne));
        }
        // Persisting the advanced counter lets the next build, even in a new process, continue
        // past the codes just used.
        prefs.edit().putInt("pref_req_code", requestCode).apply();
        return remoteViews;
    }

    /**
     * Builds a broadcast back to this receiver with the given action, using the current
     * requestCode and then advancing it by one.
     */
    public static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode++, intent, 0);
    }

    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services and returns true at the first one whose class name matches
        // PlaybackService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaybackService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
