package com.dallavan.musicplayer.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.Flog;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.visualizer.VisualizerManager;

import static com.dallavan.musicplayer.utils.PlaybackHelper.SHUFFLER_LIST;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONGS_LIST;

/**
 * Plays the queue in PlaybackHelper with one MediaPlayer. Commands arrive as intent actions
 * (PlaybackController, the widget, the activities) and as messages on sHandler; state changes go
 * out as messages to MainActivity.sHandler and LockService.sHandler.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground and updateNotification share this id, so each update replaces the foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** True from onCreate to onDestroy. */
    public static boolean sRunning = false;
    /**
     * Set in onCreate and cleared in onDestroy. Message codes: 7 seek to arg1 percent, 8 stop
     * progress reports, 9 one progress report now, 10 repeat-one on or off (obj Boolean).
     */
    public static Handler sHandler;
    /** True while the current song could not be played. */
    public static boolean playError = false;

    private final IBinder mBinder = new PlaybackBinder();
    private MediaPlayer mPlayer;
    /**
     * True only between a successful prepare and the next reset or error; seek, progress and pause
     * check it because MediaPlayer calls fail in the wrong state.
     */
    private boolean mPrepared = false;
    /** Id of the song loaded in mPlayer, -1 when none. */
    private long mPlayerSongId = -1;
    private SharedPreferences mPref;
    private BroadcastReceiver mScreenOffReceiver;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            // Reposts itself every 1000 ms; startProgress removes any pending run first, so only
            // one loop is ever queued.
            sHandler.postDelayed(this, 1000);
        }
    };

    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // One shot: the sleep timer pauses once and is not reposted.
            pause();
        }
    };

    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPref = Utils.getSharePreferences(getApplicationContext());
        // The widget starts this service with startForegroundService, so it must go foreground
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, buildNotification());

        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);

        sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // seek to arg1 percent
                    case 7:
                        if (mPrepared) {
                            mPlayer.seekTo(Utils.progressToTimer(msg.arg1, mPlayer.getDuration()));
                            // A playing song restarts the report loop; a paused one gets a single
                            // report so the seek bar shows the new position.
                            if (mPlayer.isPlaying()) {
                                startProgress();
                            } else {
                                sendProgress();
                            }
                        }
                        break;
                    // the user is dragging the seek bar
                    case 8:
                        stopProgress();
                        break;
                    case 9:
                        sendProgress();
                        break;
                    // repeat-one on or off
                    case 10:
                        // obj must be a Boolean; a null would throw when unboxed.
                        mPlayer.setLooping((Boolean) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };

        mScreenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Calling listenForCalls again picks up READ_PHONE_STATE if it was granted after
                // onCreate.
                if (mPref.getBoolean("pref_enable_lock_screen", false) && !SONGS_LIST.isEmpty()) {
                    listenForCalls();
                    Intent lock = new Intent(context, LockService.class);
                    lock.setAction(LockService.ACTION_OPEN_LOCK);
                    context.startService(lock);
                }
            }
        };
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        listenForCalls();
        sRunning = true;
    }

    /**
     * An incoming call closes the lock screen overlay. The listener is registered once
     * READ_PHONE_STATE is granted: at onCreate, or when screen-off opens the lock screen after the
     * settings switch asked for it.
     */
    private void listenForCalls() {
        // At most one listener is ever registered; without the permission this returns quietly.
        if (mPhoneStateListener != null || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING && LockService.sHandler != null) {
                    // 15 closes the lock screen overlay, sent only while LockService has a
                    // handler.
                    LockService.sHandler.sendEmptyMessage(15);
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an action the start only makes sure the service runs.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // The widget's controls after the app's process was gone find no queue: the last one is
        // restored first, as SplashActivity does.
        if (SONGS_LIST.isEmpty() && (action.equals("action_play") || action.equals("action_next")
                || action.equals("action_previous"))) {
            SongUtils.getLastListSong(this);
        }
        switch (action) {
            case "action_play":
                // getLastListSong may still have found no queue.
                if (SONGS_LIST.isEmpty()) break;
                // A new song, or one that played to its end, starts from the beginning.
                if (!mPrepared || PlaybackHelper.SONG_ID != mPlayerSongId || PlaybackHelper.SONG_COMPLETE) {
                    // A tapped song in shuffle mode with no shuffled order left (a new run, or
                    // the last round used up) gets one without the song.
                    if (PlaybackHelper.SONG_SHUFFLER && SHUFFLER_LIST.isEmpty()) {
                        PlaybackHelper.shuffleList();
                    }
                    startSong(PlaybackHelper.SONG_POS, true);
                } else {
                    resume();
                }
                break;
            case "action_pause":
                pause();
                break;
            case "action_next":
                if (!SONGS_LIST.isEmpty()) {
                    // -1 at the end without repeat-all: the current song keeps playing.
                    int next = nextIndex();
                    if (next >= 0) startSong(next, true);
                }
                break;
            case "action_previous":
                if (!SONGS_LIST.isEmpty()) {
                    int previous;
                    if (PlaybackHelper.SONG_SHUFFLER) {
                        // Shuffle keeps no history, so previous takes the next shuffled index, as
                        // next does.
                        previous = nextIndex();
                    } else if (PlaybackHelper.SONG_POS > 0) {
                        previous = PlaybackHelper.SONG_POS - 1;
                    } else {
                        // At the first song without repeat-all nothing changes.
                        previous = PlaybackHelper.SONG_REPEAT_ALL ? SONGS_LIST.size() - 1 : -1;
                    }
                    if (previous >= 0) startSong(previous, true);
                }
                break;
            case "action_play_shuffle":
                // The queue was just replaced by the caller.
                PlaybackHelper.SONG_LIST_ID = intent.getLongExtra("song_list_id", 0);
                PlaybackHelper.PATH_FOLDER = intent.getStringExtra("path_folder");
                if (SONGS_LIST.isEmpty()) break;
                // No song of the new queue is playing yet.
                PlaybackHelper.SONG_POS = -1;
                // The order may be used up; it is refilled once, and if it is still empty
                // startSong ignores -1.
                int first = pollShuffled();
                if (first < 0) {
                    PlaybackHelper.shuffleList();
                    first = pollShuffled();
                }
                startSong(first, true);
                break;
            case "action_init_player":
                if (!SONGS_LIST.isEmpty()) {
                    // Loads the saved song paused, without touching history or the saved position.
                    startSong(PlaybackHelper.SONG_POS, false);
                }
                break;
            case "action_time_countdown":
                // Minutes stored by DialogUtils.showTimerDialog, 0 turns the timer off.
                sHandler.removeCallbacks(mTimerRunnable);
                int minutes = mPref.getInt(DialogUtils.PREF_TIME_COUNTDOWN, 0);
                if (minutes > 0) {
                    // Long arithmetic: 90 minutes gives 5,400,000 ms. A new value always replaces
                    // the old countdown, as removeCallbacks runs first.
                    sHandler.postDelayed(mTimerRunnable, minutes * 60000L);
                }
                break;
            case "action_enable_visualizer":
                VisualizerManager.getInstance().start(mPlayer.getAudioSessionId());
                break;
            case "action_play_shuffle_widget":
                // Same as the shuffle button of the playing page.
                PlaybackHelper.SONG_SHUFFLER = !PlaybackHelper.SONG_SHUFFLER;
                mPref.edit().putBoolean("pref_shuffle", PlaybackHelper.SONG_SHUFFLER).apply();
                // The order is rebuilt after the toggle either way.
                PlaybackHelper.shuffleList();
                updateWidget();
                // Resends the current play state (12 playing, 13 paused) so the pages redraw their
                // buttons.
                notifyHandlers(PlaybackHelper.SONG_PAUSE ? 13 : 12, null);
                break;
            case "action_play_repeat_widget":
                // Same as the repeat button: none -> all -> one (both flags) -> none.
                if (PlaybackHelper.SONG_REPEAT_ALL) {
                    if (PlaybackHelper.SONG_REPEAT_ONE) {
                        PlaybackHelper.SONG_REPEAT_ALL = false;
                        PlaybackHelper.SONG_REPEAT_ONE = false;
                        // Message 10 on this service's own handler sets looping on the player.
                        sHandler.sendMessage(sHandler.obtainMessage(10, false));
                    } else {
                        PlaybackHelper.SONG_REPEAT_ONE = true;
                        sHandler.sendMessage(sHandler.obtainMessage(10, true));
                    }
                } else {
                    // Repeat-one is already false here.
                    PlaybackHelper.SONG_REPEAT_ALL = true;
                }
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("pref_repeat_one", PlaybackHelper.SONG_REPEAT_ONE);
                editor.putBoolean("pref_repeat_all", PlaybackHelper.SONG_REPEAT_ALL);
                editor.apply();
                updateWidget();
                notifyHandlers(PlaybackHelper.SONG_PAUSE ? 13 : 12, null);
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    /**
     * Loads SONGS_LIST[pos] and plays it, or leaves it paused when play is false. A song that
     * cannot be played is taken out of the queue and the next one is tried.
     */
    private void startSong(int pos, boolean play) {
        // An out-of-range pos leaves the player and queue as they are.
        if (pos < 0 || pos >= SONGS_LIST.size()) return;
        // Each failure removes one song, so the loop ends when a song loads or no next index is
        // left.
        while (!load(pos)) {
            pos = removeBroken(pos);
            if (pos < 0) {
                stopAtEnd();
                return;
            }
        }
        if (!play) {
            // A paused load keeps SONG_COMPLETE and saves neither the position nor the history.
            PlaybackHelper.SONG_PAUSE = true;
            updateNotification();
            return;
        }
        mPlayer.start();
        PlaybackHelper.SONG_PAUSE = false;
        // Cleared so the next play resumes rather than restarting.
        PlaybackHelper.SONG_COMPLETE = false;

        // Read back by SongUtils.getLastListSong at the next start.
        mPref.edit()
                .putLong("song_id", PlaybackHelper.SONG_ID)
                .putInt("song_pos", PlaybackHelper.SONG_POS)
                .putLong("song_list_id", PlaybackHelper.SONG_LIST_ID)
                .putInt("song_type", PlaybackHelper.SONG_TYPE)
                .putString("path_folder", PlaybackHelper.PATH_FOLDER)
                .apply();
        // History grows only when a song actually starts.
        addToHistory(PlaybackHelper.SONG_ID);

        // 11 with null obj means a new song; removeBroken sends 11 with the removed Song. 16 goes
        // to MainActivity only.
        notifyHandlers(11, null);
        notifyHandlers(12, null);
        if (MainActivity.sHandler != null) {
            MainActivity.sHandler.sendEmptyMessage(16);
        }
        startProgress();
        updateWidget();
        updateNotification();
    }

    private boolean load(int pos) {
        Song song = SONGS_LIST.get(pos);
        // Set before prepare, so on failure they name the broken song that removeBroken then
        // removes.
        PlaybackHelper.SONG_POS = pos;
        PlaybackHelper.SONG_ID = song.getId();
        stopProgress();
        mPrepared = false;
        mPlayerSongId = -1;
        // setDataSource is accepted only in the idle state, which reset returns to.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(song.getPath());
            // prepare is synchronous: it runs on the calling thread until the file is ready.
            mPlayer.prepare();
        } catch (Exception e) {
            Flog.e("PlaybackService", "Cannot play " + song.getPath() + ": " + e);
            return false;
        }
        playError = false;
        mPrepared = true;
        mPlayerSongId = song.getId();
        // Repeat-one is done by looping, so onCompletion is not called for it.
        mPlayer.setLooping(PlaybackHelper.SONG_REPEAT_ONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // The visualizer starts only with RECORD_AUDIO granted.
            VisualizerManager.getInstance().start(mPlayer.getAudioSessionId());
        }
        return true;
    }

    /**
     * Takes the song at pos out of the queue, reports it with 11 and returns the index to try
     * next, or -1 when there is none.
     */
    private int removeBroken(int pos) {
        playError = true;
        Song song = SONGS_LIST.remove(pos);
        // SHUFFLER_LIST holds queue indexes: drop the removed one and shift the higher ones down.
        for (int i = SHUFFLER_LIST.size() - 1; i >= 0; i--) {
            int index = SHUFFLER_LIST.get(i);
            if (index == pos) {
                SHUFFLER_LIST.remove(i);
            } else if (index > pos) {
                SHUFFLER_LIST.set(i, index - 1);
            }
        }
        notifyHandlers(11, song);
        if (SONGS_LIST.isEmpty()) {
            PlaybackHelper.SONG_POS = -1;
            PlaybackHelper.SONG_ID = -1;
            return -1;
        }
        // The song after the removed one now sits at pos.
        PlaybackHelper.SONG_POS = pos - 1;
        int next = nextIndex();
        if (next < 0) {
            // With no next, SONG_POS still points at a real song for the notification and a later
            // play. Example: removing index 4 of 5 gives 3.
            PlaybackHelper.SONG_POS = Math.min(pos, SONGS_LIST.size() - 1);
            PlaybackHelper.SONG_ID = SONGS_LIST.get(PlaybackHelper.SONG_POS).getId();
        }
        return next;
    }

    /**
     * The index after SONG_POS: SHUFFLER_LIST's first entry when shuffling, else the queue order.
     * At the end it wraps only with repeat-all, otherwise -1.
     */
    private int nextIndex() {
        if (PlaybackHelper.SONG_SHUFFLER) {
            int next = pollShuffled();
            // Only repeat-all refills a used-up order; otherwise shuffle stops at the end.
            if (next < 0 && PlaybackHelper.SONG_REPEAT_ALL) {
                PlaybackHelper.shuffleList();
                next = pollShuffled();
            }
            return next;
        }
        if (PlaybackHelper.SONG_POS + 1 < SONGS_LIST.size()) {
            return PlaybackHelper.SONG_POS + 1;
        }
        return PlaybackHelper.SONG_REPEAT_ALL ? 0 : -1;
    }

    /**
     * Takes SHUFFLER_LIST's first entry that still fits the queue, or -1 when it is used up.
     */
    private int pollShuffled() {
        while (!SHUFFLER_LIST.isEmpty()) {
            int index = SHUFFLER_LIST.remove(0);
            // Indexes past the shrunken queue are dropped and skipped.
            if (index < SONGS_LIST.size()) {
                return index;
            }
        }
        return -1;
    }

    private void resume() {
        // The caller has checked that the loaded song is the current one and is prepared.
        mPlayer.start();
        PlaybackHelper.SONG_PAUSE = false;
        notifyHandlers(12, null);
        startProgress();
        updateWidget();
        updateNotification();
    }

    private void pause() {
        // With nothing loaded the state is still set to paused.
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        PlaybackHelper.SONG_PAUSE = true;
        stopProgress();
        notifyHandlers(13, null);
        updateWidget();
        updateNotification();
    }

    /**
     * After the last song without repeat-all: paused, and the next play starts from the beginning.
     */
    private void stopAtEnd() {
        PlaybackHelper.SONG_PAUSE = true;
        // SONG_COMPLETE makes the next action_play start the song again.
        PlaybackHelper.SONG_COMPLETE = true;
        stopProgress();
        // One last report so the seek bar shows where playback stopped.
        sendProgress();
        notifyHandlers(13, null);
        updateWidget();
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one never gets here: the player loops.
        stopProgress();
        // An empty queue goes straight to the stopped state.
        int next = SONGS_LIST.isEmpty() ? -1 : nextIndex();
        if (next >= 0) {
            startSong(next, true);
        } else {
            stopAtEnd();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Flog.e("PlaybackService", "MediaPlayer error " + what + ", " + extra);
        // The player stays unusable until load resets it.
        mPrepared = false;
        stopProgress();
        // Found by id because its queue position may have moved; if it is no longer queued,
        // nothing more happens.
        for (int i = 0; i < SONGS_LIST.size(); i++) {
            if (SONGS_LIST.get(i).getId() == mPlayerSongId) {
                int next = removeBroken(i);
                if (next >= 0) {
                    // Keeps the paused or playing state the user had.
                    startSong(next, !PlaybackHelper.SONG_PAUSE);
                } else {
                    stopAtEnd();
                }
                break;
            }
        }
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void startProgress() {
        sHandler.removeCallbacks(mProgressRunnable);
        sHandler.post(mProgressRunnable);
    }

    private void stopProgress() {
        sHandler.removeCallbacks(mProgressRunnable);
    }

    /** Sends 14 with {position ms, duration ms}. */
    private void sendProgress() {
        if (mPrepared) {
            // obj is {position ms, duration ms}.
            notifyHandlers(14, new long[]{mPlayer.getCurrentPosition(), mPlayer.getDuration()});
        }
    }

    private void notifyHandlers(int what, Object obj) {
        if (MainActivity.sHandler != null) {
            // Each handler gets its own Message; one Message cannot be sent to two targets.
            MainActivity.sHandler.obtainMessage(what, obj).sendToTarget();
        }
        if (LockService.sHandler != null) {
            LockService.sHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Puts the id first in pref_list_history ("id," entries, newest first, each id once).
     */
    private void addToHistory(long songId) {
        String id = String.valueOf(songId);
        StringBuilder history = new StringBuilder(id).append(',');
        // Example: "5,3," after playing 3 becomes "3,5,". An empty history splits to one empty
        // entry, which is skipped.
        for (String entry : mPref.getString("pref_list_history", "").split(",")) {
            if (!entry.isEmpty() && !entry.equals(id)) {
                history.append(entry).append(',');
            }
        }
        mPref.edit().putString("pref_list_history", history.toString()).apply();
    }

    private void updateWidget() {
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MusicWidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);
        Intent updateValue = new Intent(getApplicationContext(), MusicWidgetProvider.class);
        updateValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Sends every placed widget id, so all widgets redraw.
        updateValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        getApplicationContext().sendBroadcast(updateValue);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, SplashActivity.class);
        // The tap opens SplashActivity with the expanded-panel action.
        open.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(contentIntent)
                .setOngoing(true);
        int pos = PlaybackHelper.SONG_POS;
        // SONG_POS can be -1 or past the end; the app name is shown then.
        if (pos >= 0 && pos < SONGS_LIST.size()) {
            builder.setContentTitle(SONGS_LIST.get(pos).getTitle())
                    .setContentText(SONGS_LIST.get(pos).getArtist());
        } else {
            builder.setContentTitle(getString(R.string.app_name));
        }
        return builder.build();
    }

    private void updateNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onDestroy() {
        VisualizerManager.getInstance().release();
        // Cleared before the player is released, so no queued runnable or message touches it.
        sHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mScreenOffReceiver);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // stop is valid only on a prepared player.
        if (mPrepared) {
            mPlayer.stop();
        }
        mPlayer.release();
        sRunning = false;
        sHandler = null;
        super.onDestroy();
    }
}
