/*
 * Exercises the main screen and the sliding player of the music app under Robolectric, acting only
 * through clicks, touches, dialogs and returned activity results. Checks read views,
 * PlaybackHelper's static queue and flags, stored preferences and media store rows. start makes
 * three 10 s songs, Morning, Night and Rain, and launches MainActivity. The static helpers find
 * views by walking the view tree, so they work on any screen or dialog. A song menu is opened from
 * a row's more button and acted on through the latest dialog, so each step relies on that dialog
 * being the one just shown; cut runs the cutter activity in place and hands its result back.
 */
package com.dallavan.musicplayer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.host.Host;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.fragment.MainFragment;
import com.dallavan.musicplayer.fragment.PlaySongFragment;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.view.CircularSeekBar;
import com.dallavan.ringdroid.RingdroidEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playing, the queue page, the song menu and search, driven through the screens. */
public class PlayingAndSongMenuTest extends AppTest {

    private MainActivity main;
    /**
     * Night's file is kept so cases can check that a delete removes it from disk and can point
     * extra metadata at its path.
     */
    private File night;

    private void start() throws Exception {
        song("Ann", "Alpha", "Morning", 10, 1);
        night = song("Bob", "Beta", "Night", 10, 2);
        song("Cid", "Gamma", "Rain", 10, 3);
        scan();
        main = startApp();
    }

    private View content() {
        // The fragment in content_layout changes as screens open, so the view is looked up again
        // on each call.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
    }

    private View player() {
        return main.findViewById(R.id.dragView);
    }

    /** The shown song row with that title under root, or null. */
    private static View row(View root, String title) {
        // A match is a song title view with exactly that text; the loop then climbs parents until
        // the next one up is a RecyclerView, returning the whole row item.
        if (root.getId() == R.id.text_song_title && title.equals(((TextView) root).getText().toString())) {
            while (!(root.getParent() instanceof RecyclerView)) root = (View) root.getParent();
            return root;
        }
        // Searches depth first through children and returns the first match, so if two lists show
        // the same title, the one earlier in the tree wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View row = row(((ViewGroup) root).getChildAt(i), title);
            if (row != null) return row;
        }
        return null;
    }

    /** Opens the row's song menu and picks the action. */
    private static Dialog menu(View root, String title, int action) {
        // Throws if no row with that title is shown, since row then returns null.
        click(row(root, title).findViewById(R.id.btn_song_more));
        Dialog menu = ShadowDialog.getLatestDialog();
        // Action 0 leaves the menu open so the caller can inspect it or click in it.
        if (action != 0) click(menu.findViewById(action));
        return menu;
    }

    /** Types into the shown edit dialog (if any text) and presses OK. */
    private static void ok(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text keeps the dialog's text as it is; otherwise the first EditText found depth
        // first gets the text.
        if (typed != null) edit(dialog.getWindow().getDecorView()).setText(typed);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static int icon(View root, int id) {
        // Drawables are compared by the resource id they were made from, as recorded by the
        // Robolectric shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String s(int id, Object... args) {
        return main.getString(id, args);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.settle();
    }

    /** The column's values in the media store rows that match. */
    private List<String> query(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even if the loop throws.
        try (Cursor c = main.getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private long id(String title) {
        List<String> ids = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "title=?", title);
        // -1 marks a title with no media store row, which the cases use to check deletes and
        // renames.
        return ids.isEmpty() ? -1 : Long.parseLong(ids.get(0));
    }

    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) titles.add(PlaybackHelper.SONGS_LIST.get(i).getTitle());
        return titles;
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void canWrite(boolean allowed) {
        // Sets the app op behind the write-settings check for this app's uid and package;
        // MODE_ERRORED stands for a refusal.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state,
        // delivered as a touch at x, y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void playing() throws Exception {
        start();
        // a liked song whose id ends in Night's: Night is not liked
        Utils.getSharePreferences(main).edit().putString("pref_list_favorites", "1" + id("Night") + ",").apply();
        click(row(content(), "Night"));
        View p = player();
        assertNotNull(Host.playback());
        assertEquals(id("Night"), PlaybackHelper.SONG_ID);
        assertFalse(PlaybackHelper.SONG_PAUSE);
        assertEquals("Night", text(p, R.id.playback_song_title));
        assertEquals("Bob", text(p, R.id.playback_song_artist));
        // ic_play is the icon shown while playing, and ic_pause while paused.
        assertEquals(R.drawable.ic_play, icon(p, R.id.iv_play_pause_playback));
        assertEquals(View.VISIBLE, row(content(), "Night").findViewById(R.id.img_song_playing).getVisibility());

        click(p.findViewById(R.id.btn_play_pause_playback));
        assertTrue(PlaybackHelper.SONG_PAUSE);
        assertEquals(R.drawable.ic_pause, icon(p, R.id.iv_play_pause_playback));
        click(p.findViewById(R.id.btn_play_pause_playback));
        assertFalse(PlaybackHelper.SONG_PAUSE);

        click(p.findViewById(R.id.ll_playback_control));
        click(p.findViewById(R.id.btn_next_song));
        assertEquals("Rain", text(p, R.id.song_title));
        assertEquals(id("Rain"), PlaybackHelper.SONG_ID);
        click(p.findViewById(R.id.btn_pre_song));
        assertEquals("Night", text(p, R.id.song_title));

        click(p.findViewById(R.id.btn_shuffle));
        assertEquals(R.drawable.ic_shuffle, icon(p, R.id.iv_shuffle));
        assertTrue(Utils.getSharePreferences(main).getBoolean("pref_shuffle", false));
        // Turning shuffle on builds an order of the other two queue positions, leaving out the one
        // playing.
        assertEquals(2, PlaybackHelper.SHUFFLER_LIST.size());
        assertFalse(PlaybackHelper.SHUFFLER_LIST.contains(PlaybackHelper.SONG_POS));
        click(p.findViewById(R.id.btn_shuffle));
        assertEquals(R.drawable.ic_no_shuffle, icon(p, R.id.iv_shuffle));
        // From its start state, repeat cycles through all, one, then none; ending on none stores
        // repeat-all as false.
        int[] repeat = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        for (int r : repeat) {
            click(p.findViewById(R.id.btn_repeat));
            assertEquals(r, icon(p, R.id.iv_repeat));
        }
        assertFalse(Utils.getSharePreferences(main).getBoolean("pref_repeat_all", true));
        assertEquals(R.drawable.ic_btn_like, icon(p, R.id.iv_like));
        click(p.findViewById(R.id.btn_like));
        assertEquals(R.drawable.ic_btn_like_enable, icon(p, R.id.iv_like));
        // Liking appends Night's id and a comma after the existing entry.
        assertEquals("1" + id("Night") + "," + id("Night") + ",", Utils.getSharePreferences(main).getString("pref_list_favorites", ""));
        click(p.findViewById(R.id.btn_like));
        assertEquals(R.drawable.ic_btn_like, icon(p, R.id.iv_like));
        // Unliking removes only the exact id and leaves the look-alike entry.
        assertEquals("1" + id("Night") + ",", Utils.getSharePreferences(main).getString("pref_list_favorites", ""));

        // the round bar: drag from 12 o'clock through 3 to 6 o'clock = half the song
        ((ViewPager) p.findViewById(R.id.view_pager)).setCurrentItem(PlaySongFragment.TAB_PLAYER);
        Host.settle();
        CircularSeekBar bar = p.findViewById(R.id.seek_bar_duration);
        // c is the centre and r a radius 16 inside the edge; the three points are 12, 3 and 6
        // o'clock.
        float c = bar.getWidth() / 2f, r = c - 16;
        touch(bar, MotionEvent.ACTION_DOWN, c, c - r);
        touch(bar, MotionEvent.ACTION_MOVE, c + r, c);
        touch(bar, MotionEvent.ACTION_MOVE, c, c + r);
        // Releasing at 6 o'clock, half a turn, seeks to half of 10 s.
        touch(bar, MotionEvent.ACTION_UP, c, c + r);
        Host.settle();
        assertEquals("0:05", text(p, R.id.text_current_duration));
        run(2);
        assertEquals("0:07", text(p, R.id.text_current_duration));
        // Progress is a percent: at 7 s of 10 s it is in the seventies, so divided by ten it is 7.
        assertEquals(7, bar.getProgress() / 10);
        run(4);
        // Four more seconds reach 11 s, past the 10 s end, so playback moves on to Rain, the next
        // song.
        assertEquals("Rain", text(p, R.id.song_title));
        assertFalse(PlaybackHelper.SONG_PAUSE);
        // a song whose player can't tell its length (40 s by its file) after Rain (10 s)
        ShadowMediaMetadataRetriever.addMetadata(night.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        // A duration of -1 makes the shadow player report no length.
        ShadowMediaPlayer.MediaInfo unknown = new ShadowMediaPlayer.MediaInfo(-1, 0);
        unknown.scheduleEventAtOffset(40000, (player, shadow) -> { }); // plays on till then
        ShadowMediaPlayer.setMediaInfoProvider(source -> unknown);
        click(p.findViewById(R.id.btn_pre_song));
        run(2);
        assertEquals("Night", text(p, R.id.song_title));
        // The percent uses the 40000 ms from the file's metadata; 2.5 s of 40 s is 6.25, cut to 6.
        assertEquals(6, bar.getProgress()); // 2.5 s of 40 s
    }

    @Test
    public void queuePage() throws Exception {
        start();
        click(row(content(), "Morning"));
        View p = player();
        click(p.findViewById(R.id.ll_playback_control));
        ((ViewPager) p.findViewById(R.id.view_pager)).setCurrentItem(PlaySongFragment.TAB_SONG_QUEUE);
        Host.settle();
        click(row(p, "Rain")); // the queue page holds the playing page's only song list
        assertEquals(id("Rain"), PlaybackHelper.SONG_ID);
        assertEquals("Rain", text(p, R.id.song_title));
        // A menu opened from the queue hides play next and add to queue.
        Dialog menu = menu(p, "Night", 0);
        assertEquals(View.GONE, menu.findViewById(R.id.btn_play_next).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_add_to_queue).getVisibility());
        // Deleting asks for confirmation first; ok(null) accepts without typing.
        click(menu.findViewById(R.id.btn_delete));
        ok(null);
        assertEquals(s(R.string.msg_delete_song_success), toast());
        // Night leaves the queue, both lists, the media store and the disk.
        assertEquals("[Morning, Rain]", queue().toString());
        assertNull(row(p, "Night"));
        assertNull(row(content(), "Night"));
        assertEquals(-1, id("Night"));
        assertFalse(night.exists());
        // Cutting Rain from the queue adds Rain_cut to the main song list.
        cut(p, "Rain");
        assertNotNull(row(content(), "Rain_cut"));
    }

    @Test
    public void songMenu() throws Exception {
        start();
        View list = content();
        // Nothing is playing yet, so adding Night to the queue puts its title in the player bar.
        menu(list, "Night", R.id.btn_add_to_queue);
        assertEquals(s(R.string.msg_add_to_queue), toast());
        assertEquals("Night", text(player(), R.id.playback_song_title));
        // Play next places Rain after the current song.
        menu(list, "Rain", R.id.btn_play_next);
        assertEquals("[Night, Rain]", queue().toString());

        Uri playlists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        menu(list, "Night", R.id.btn_add_to_playlist);
        // create_new opens the name dialog; OK with Mix makes the playlist and adds Night to it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        ok("Mix");
        assertEquals("[Mix]", query(playlists, "name", null).toString());
        Uri mix = MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(query(playlists, "_id", null).get(0)));
        assertEquals("[Night]", query(mix, "title", null).toString());
        menu(list, "Rain", R.id.btn_add_to_playlist);
        RecyclerView pick = ShadowDialog.getLatestDialog().findViewById(R.id.rv_playlist);
        // The first row is Mix, the only playlist.
        click(pick.getChildAt(0));
        assertEquals("[Night, Rain]", query(mix, "title", null).toString());
        menu(list, "Morning", R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        // Lowercase mix still matches the existing Mix, so the app asks whether to overwrite.
        ok("mix");
        assertEquals(s(R.string.msg_overwrite), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // Accepting replaces Mix's members with Morning and makes no second playlist.
        ok(null);
        assertEquals("[Morning]", query(mix, "title", null).toString());
        assertEquals(1, query(playlists, "name", null).size());

        // ringtone: the write-settings permission is asked for first
        canWrite(false);
        menu(list, "Rain", R.id.btn_set_as_ringtone);
        // The confirmation leads to the system write-settings screen, started for a result.
        ok(null);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        // The permission is granted while the user is away, and even a canceled result ends with
        // the ringtone set, so the app checks the permission again on return.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        // The ringtone is Rain's media store uri: the content uri plus a slash and its id.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id("Rain"),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE)));

        menu(list, "Rain", R.id.btn_send);
        // Send starts a chooser; the wrapped ACTION_SEND carries Rain's uri as the stream.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id("Rain"),
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        menu(list, "Rain", R.id.btn_details);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Rain", texts(details).get(0));
        // The message lists the artist, the album and the file path under the music folder, laid
        // out as artist/album/title.wav.
        assertEquals("Artist: Cid\nAlbum: Gamma\nPath: " + music + "/Cid/Gamma/Rain.wav", text(details, android.R.id.message));

        // rename and delete: refused for the playing song
        long rain = id("Rain");
        // Playing Morning makes it the playing song, which the rename and delete refusals below
        // apply to.
        click(row(list, "Morning"));
        menu(list, "Morning", R.id.btn_rename);
        assertEquals(s(R.string.msg_rename_playing_song), toast());
        menu(list, "Rain", R.id.btn_rename);
        // A blank name is refused with a toast and the dialog stays open, so the next ok types
        // into the same dialog.
        ok("  ");
        assertEquals(s(R.string.msg_song_title_empty), toast());
        ok("Dawn");
        // The media store row keeps its id under the new title, and the file is renamed on disk.
        assertEquals(rain, id("Dawn"));
        assertNull(row(list, "Rain"));
        File dawn = new File(music, "Cid/Gamma/Dawn.wav");
        assertTrue(dawn.exists());

        menu(list, "Morning", R.id.btn_delete);
        assertEquals(s(R.string.msg_delete_playing_song), toast());
        menu(list, "Night", R.id.btn_delete);
        ok(null);
        assertEquals(-1, id("Night"));
        assertNull(row(list, "Night"));
        assertFalse(night.exists());

        assertFalse(PlaybackHelper.SONG_PAUSE);
        // Cutting pauses playback; the intent names the file and marks that it is not a
        // get-content request.
        Intent cut = cut(list, "Dawn");
        assertTrue(PlaybackHelper.SONG_PAUSE);
        assertEquals(Intent.ACTION_EDIT, cut.getAction());
        assertEquals(dawn.getPath(), cut.getStringExtra("file_name"));
        assertFalse(cut.getBooleanExtra("was_get_content_intent", true));
        // Saving writes Dawn_cut.wav and reports it in a toast.
        assertEquals(s(R.string.ringdroid_saved, "Dawn_cut.wav"), toast());
        assertNotNull(row(list, "Dawn_cut"));
    }

    /** Cuts the row's song from its menu, saves the whole song in the cutter and comes back. */
    private Intent cut(View root, String title) {
        menu(root, title, R.id.btn_cut);
        // The menu must start the cutter activity.
        Intent cut = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), cut.getComponent().getClassName());
        // The cutter is built and shown with the same intent, so it opens the same file.
        RingdroidEditActivity cutter = Robolectric.buildActivity(RingdroidEditActivity.class, cut).setup().get();
        // Save is pressed with no selection changed, which keeps the whole song.
        cutter.findViewById(R.id.btn_ringdroid_save).performClick();
        // The cutter's result code is handed back to main as the answer to that intent.
        shadowOf(main).receiveResult(cut, shadowOf(cutter).getResultCode(), null);
        Host.settle();
        return cut;
    }

    @Test
    public void search() throws Exception {
        start();
        // The search action replaces the content fragment, so content is read again afterwards.
        click(content().findViewById(R.id.toolbar).findViewById(R.id.action_search));
        View screen = content();
        SearchView box = screen.findViewById(R.id.search);
        // With the query r, Morning is listed and Night is not.
        box.setQuery("r", false);
        Host.settle();
        assertNotNull(row(screen, "Morning"));
        assertNull(row(screen, "Night"));
        Dialog menu = menu(screen, "Morning", 0);
        // A menu from search results hides rename and delete.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_rename).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
        click(menu.findViewById(R.id.btn_add_to_queue));
        // Nothing was playing, so the queue holds only Morning.
        assertEquals("[Morning]", queue().toString());

        box.setQuery("ra", false);
        Host.settle();
        assertNull(row(screen, "Morning"));
        click(row(screen, "Rain"));
        assertEquals(id("Rain"), PlaybackHelper.SONG_ID);
        assertFalse(PlaybackHelper.SONG_PAUSE);
        // Playing from search makes Rain, the only result, the whole queue and returns to the main
        // screen.
        assertEquals("[Rain]", queue().toString());
        assertEquals("Rain", text(player(), R.id.song_title));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);

        // left while its songs load, the search screen is collected before the load is done
        content().findViewById(R.id.toolbar).findViewById(R.id.action_search).performClick();
        // Idling once runs what is already posted, so the search screen is left while its songs
        // load.
        shadowOf(Looper.getMainLooper()).idle();
        // Popping the back stack leaves the search screen; two seconds of looper time and a
        // collection let the pending load finish after the screen is gone.
        main.getSupportFragmentManager().popBackStack();
        for (int i = 0; i < 2; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.gc();
        Host.settle();
        // The main screen stays in place, so the finished load must not act on the screen that was
        // left.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);
    }
}
