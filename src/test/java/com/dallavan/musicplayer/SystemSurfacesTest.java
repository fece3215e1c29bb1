/*
 * Checks the three places outside the app screen that show and control playback: the lock screen
 * overlay added by LockService, the home-screen widget from MusicWidgetProvider, and the playback
 * service's foreground notification. Each test starts playback through playFirst, which scans
 * three songs of one album and taps the first song row, then works the surface and reads back
 * PlaybackHelper's static state: queue, position, pause, shuffle and repeat flags. Those statics
 * are shared by every surface, so a button pressed on one must show in the others and in title.
 */
package com.dallavan.musicplayer;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.host.Host;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen overlay, the home-screen widget and the playing notification. */
public class SystemSurfacesTest extends AppTest {

    /**
     * The same application the app runs in, so preferences, broadcasts and system services set
     * here reach it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app with three songs and taps the first row of the songs tab. */
    private void playFirst() throws Exception {
        song("Ann", "Blue", "One", 60, 1);
        song("Ann", "Blue", "Two", 60, 2);
        song("Ann", "Blue", "Three", 60, 3);
        scan();
        RecyclerView list = startApp().findViewById(R.id.rv_list_songs);
        // Row 0 is laid out once the app has started, so its view holder exists; the click starts
        // playback.
        click(list.findViewHolderForAdapterPosition(0).itemView);
        assertFalse(PlaybackHelper.SONG_PAUSE);
    }

    private static String title() {
        // Throws if the queue is empty or SONG_POS is -1, so call it only once something is
        // queued.
        return PlaybackHelper.SONGS_LIST.get(PlaybackHelper.SONG_POS).getTitle();
    }

    private static List<View> overlays() {
        // The overlay is added through the lock service's own window manager, whose shadow records
        // every added view.
        ShadowWindowManagerImpl wm = Shadow.extract(Host.lock().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void pass(long ms) {
        // Advances the main looper by ms and then drains what is left, for timed animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    @Test
    public void lockScreenOpensOnScreenOffAndClosesOnSwipeOrCall() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Both the overlay permission and the preference are set before playback, so screen off
        // can open the lock screen.
        Utils.getSharePreferences(app).edit().putBoolean("pref_enable_lock_screen", true).apply();
        // Denied at start and granted later, so the call listener must not need the permission at
        // the moment the player first ran.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        playFirst();
        // granted while the player runs, as through the settings switch's prompt
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String first = title();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle();
        assertTrue(LockService.isOpenLockScreen);
        List<View> views = overlays();
        // The lock screen is the last view added.
        View lock = views.get(views.size() - 1);
        int flags = ((WindowManager.LayoutParams) lock.getLayoutParams()).flags;
        // The overlay takes no focus yet still shows over the keyguard.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0
                && (flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        List<String> shown = texts(lock);
        assertTrue(shown.toString(), shown.contains(first) && shown.contains("Ann"));
        TextView time = lock.findViewById(R.id.text_time);
        // The time reads as two digits, a colon, two digits.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) lock.findViewById(R.id.text_date)).getText().length() > 0);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_controls).getVisibility());

        click(lock.findViewById(R.id.btn_play_pause));
        assertTrue(PlaybackHelper.SONG_PAUSE);
        click(lock.findViewById(R.id.btn_play_pause));
        assertFalse(PlaybackHelper.SONG_PAUSE);
        click(lock.findViewById(R.id.btn_next_song));
        assertTrue(texts(lock).contains(title()));
        // Next moves to another song, and the overlay text follows it.
        assertFalse(first.equals(title()));
        click(lock.findViewById(R.id.btn_pre_song));
        assertEquals(first, title());
        click(lock.findViewById(R.id.btn_shuffle));
        click(lock.findViewById(R.id.btn_repeat));
        assertTrue(PlaybackHelper.SONG_SHUFFLER && PlaybackHelper.SONG_REPEAT_ALL);

        // swipe right past a third of the width
        View layout = lock.findViewById(R.id.lockscreen_forground_layout);
        long t = SystemClock.uptimeMillis();
        // All three events share down time t; the finger moves from x 10 to 500, 490 pixels,
        // before lifting.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 100, 0));
        // One second lets the dismiss animation finish and the view be removed.
        pass(1000);
        assertFalse(LockService.isOpenLockScreen);
        assertFalse(overlays().contains(lock));

        // an incoming call closes it
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle();
        assertTrue(LockService.isOpenLockScreen);
        // The ringing state reaches the registered listener; the number is only passed along.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Host.settle();
        assertFalse(LockService.isOpenLockScreen);
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsDriveThePlayer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        // Before anything plays, the widget shows the no song text.
        assertTrue(texts(widgets.getViewFor(id)).contains(app.getString(R.string.no_song_selected)));

        playFirst();
        String first = title();
        View widget = widgets.getViewFor(id);
        assertTrue(texts(widget).contains(first));
        click(widget.findViewById(R.id.btn_pause));
        assertTrue(PlaybackHelper.SONG_PAUSE);
        // Each widget update rebuilds the view, so it is fetched again after every click.
        widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_play).getVisibility());
        click(widget.findViewById(R.id.btn_play));
        assertFalse(PlaybackHelper.SONG_PAUSE);
        click(widgets.getViewFor(id).findViewById(R.id.btn_next_song));
        String second = title();
        assertFalse(first.equals(second));
        assertTrue(texts(widgets.getViewFor(id)).contains(second));
        click(widgets.getViewFor(id).findViewById(R.id.btn_pre_song));
        assertEquals(first, title());

        click(widgets.getViewFor(id).findViewById(R.id.btn_shuffle));
        assertTrue(PlaybackHelper.SONG_SHUFFLER);
        // Shuffle builds a list of the other two positions, leaving out the playing one.
        assertEquals(2, PlaybackHelper.SHUFFLER_LIST.size());
        assertFalse(PlaybackHelper.SHUFFLER_LIST.contains(PlaybackHelper.SONG_POS));
        // repeat cycles none -> all -> one -> none
        boolean[][] cycle = {{true, false}, {true, true}, {false, false}};
        for (boolean[] state : cycle) {
            click(widgets.getViewFor(id).findViewById(R.id.btn_repeat));
            assertEquals(state[0], PlaybackHelper.SONG_REPEAT_ALL);
            assertEquals(state[1], PlaybackHelper.SONG_REPEAT_ONE);
        }

        // The thumbnail opens through the splash, with the action that asks the main screen to
        // expand the player panel.
        click(widgets.getViewFor(id).findViewById(R.id.song_thumbnail));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_EXPANDED_PANEL, open.getAction());

        // nothing queued (a new process): the last song from the preferences
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SONG_POS = -1;
        int again = widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        assertTrue(texts(widgets.getViewFor(again)).contains(first));
        // its play restores the last queue, here the album's, and plays that song
        Cursor album = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"album_id"}, null, null, null);
        album.moveToFirst();
        Utils.getSharePreferences(app).edit().putLong("song_list_id", album.getLong(0)).putInt("song_type", 5).apply();
        album.close();
        click(widgets.getViewFor(again).findViewById(R.id.btn_play));
        // Play rebuilds the three-song album queue and resumes at the saved song.
        assertEquals(3, PlaybackHelper.SONGS_LIST.size());
        assertEquals(first, title());
        assertFalse(PlaybackHelper.SONG_PAUSE);
    }

    @Test
    public void notificationShowsTheSongAndOpensThePlayingPage() throws Exception {
        playFirst();
        // While playing, the service stays in the foreground with its notification.
        assertFalse(shadowOf(Host.playback()).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(
                shadowOf(Host.playback()).getLastForegroundNotificationId());
        assertEquals(title(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent goes through the splash first, then the main activity, each settled
        // before the next.
        n.contentIntent.send();
        Host.nextActivity(SplashActivity.class);
        Host.settle();
        MainActivity main = Host.nextActivity(MainActivity.class);
        Host.settle();
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // The panel opens expanded, on the playing page.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }
}
