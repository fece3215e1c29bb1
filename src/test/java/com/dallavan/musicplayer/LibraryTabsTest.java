/*
 * Runs the app on four scanned WAV songs and drives each main-screen tab with taps, long presses,
 * toolbar menu actions and dialog buttons. It checks the rows shown, the playback queue held in
 * PlaybackHelper.SONGS_LIST, and the media store's rows. Helpers reach a tab's page through the
 * pager's fragment tag and read its list from whichever of two RecyclerView ids it has. Views are
 * turned into lists of shown texts for comparison. touch sends raw down and up events, so a long
 * press takes real looper time. Every action is followed by Host.settle, so posted work has run
 * before the next assertion.
 */
package com.dallavan.musicplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.host.Host;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.fragment.AlbumDetailFragment;
import com.dallavan.musicplayer.fragment.ArtistDetailFragment;
import com.dallavan.musicplayer.fragment.BaseFragment;
import com.dallavan.musicplayer.fragment.FolderDetailFragment;
import com.dallavan.musicplayer.fragment.MainFragment;
import com.dallavan.musicplayer.fragment.PlaySongFragment;
import com.dallavan.musicplayer.fragment.PlaylistDetailFragment;
import com.dallavan.musicplayer.fragment.SearchFragment;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library tabs, their detail screens and long-press actions. */
public class LibraryTabsTest extends AppTest {

    /**
     * The MainActivity opened by start(); replaced when a test rebuilds it from saved state.
     */
    private MainActivity main;

    /** apple (Ann/Red), Cello and Drum (Bob/Blue), Banjo (Cid/Green); added Cello, apple, Banjo, Drum. */
    private void start() throws Exception {
        // date_added of 200, 100, 400 and 300 seconds gives the time order Cello, apple, Banjo,
        // Drum. The lower-case apple lands first in A-Z order only if case is ignored.
        song("Ann", "Red", "apple", 60, 200);
        song("Bob", "Blue", "Cello", 60, 100);
        song("Bob", "Blue", "Drum", 60, 400);
        song("Cid", "Green", "Banjo", 60, 300);
        scan();
        main = startApp();
    }

    private Fragment content() {
        // The fragment in the activity's content container: MainFragment while the tabs show, or a
        // detail screen opened over them.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** Selects tab i of the main screen and returns its page. */
    private View tab(int i) {
        click(((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(i).view);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds page i once the tab click has selected it.
        return ((MainFragment) content()).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i).getView();
    }

    private static RecyclerView list(View page) {
        View songs = page.findViewById(R.id.rv_list_songs);
        // Song lists use rv_list_songs, and the other tabs use recycler_view.
        return (RecyclerView) (songs != null ? songs : page.findViewById(R.id.recycler_view));
    }

    private static List<String> rows(View page) {
        return texts(list(page));
    }

    /** The row showing that text. */
    private static View row(View page, String text) {
        RecyclerView rv = list(page);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Only laid-out children are searched, so the text must be on screen.
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(rv));
    }

    /** A finger on the row: a tap, or a long press. */
    private static void touch(View row, boolean longPress) {
        RecyclerView rv = (RecyclerView) row.getParent();
        // The row's centre in the RecyclerView's coordinates, since getX and getY are relative to
        // the parent.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding one second of looper time, past the long-press timeout, before lifting makes
        // this a long press. Without it, down and up arrive together as a tap.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Same down time as the first event, so both belong to one gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** Long-presses the row and picks that button of the action dialog. */
    private static void action(View page, String item, int button) {
        touch(row(page, item), true);
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    private static void ok() {
        // The latest dialog must be an AlertDialog; its positive button confirms.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Song titles shown, top to bottom. */
    private static List<String> titles(View page) {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = list(page);
        // An invisible list counts as empty, which is how an emptied tab reads as no titles.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.text_song_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaybackHelper.SONGS_LIST) titles.add(song.getTitle());
        return titles;
    }

    private static void menu(View page, int id) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    private static boolean deleteShown(View page) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible();
    }

    /** Presses the toolbar's back arrow. */
    private static void back(View page) {
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child, and the navigation icon is one of them.
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first search that returns the first EditText found, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void assertToast(int resId) {
        assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Rows come back ordered by _id, so two columns queried separately line up index by index.
        try (Cursor c = main.getContentResolver().query(uri, new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void songsTabListsInListOrGridAndSorts() throws Exception {
        start();
        View page = tab(0);
        // Each row gives title, artist and the More label, in A-Z title order.
        assertEquals(asList("apple", "Ann", "More", "Banjo", "Cid", "More", "Cello", "Bob", "More",
                "Drum", "Bob", "More"), rows(page));
        menu(page, R.id.menu_view_grid);
        // Grid mode lays songs out in two columns.
        assertEquals(2, ((GridLayoutManager) list(page).getLayoutManager()).getSpanCount());
        assertEquals(asList("apple", "Banjo", "Cello", "Drum"), titles(page));
        menu(page, R.id.menu_view_list);
        assertFalse(list(page).getLayoutManager() instanceof GridLayoutManager);
        menu(page, R.id.menu_sort_by_za);
        assertEquals(asList("Drum", "Cello", "Banjo", "apple"), titles(page));
        menu(page, R.id.menu_sort_order_time_asc);
        assertEquals(asList("Cello", "apple", "Banjo", "Drum"), titles(page));
        menu(page, R.id.menu_sort_order_time_desc);
        assertEquals(asList("Drum", "Banjo", "apple", "Cello"), titles(page));
        menu(page, R.id.menu_sort_by_az);
        assertEquals(asList("apple", "Banjo", "Cello", "Drum"), titles(page));

        // oldest first over many songs that share their date_added second, as after one scan
        for (int i = 0; i < 29; i++) song("Eve", "Grey", "x" + (10 + i), 1, i % 2);
        scan();
        // Moving three tabs away keeps the pager from holding on to the songs page's view.
        tab(3);
        page = tab(0); // built again: the list reloads
        menu(page, R.id.menu_sort_order_time_asc);
        assertEquals(asList("x10", "x12", "x14"), titles(page).subList(0, 3));
    }

    @Test
    public void artistsTabOpensAnArtistAndShufflesOne() throws Exception {
        start();
        View page = tab(1);
        // Each artist once, with its song count.
        assertEquals(asList("Ann", "1 song", "Bob", "2 songs", "Cid", "1 song"), rows(page));
        touch(row(page, "Bob"), false);
        assertTrue(content() instanceof ArtistDetailFragment);
        View detail = content().getView();
        assertEquals("Bob", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("Cello", "Drum"), titles(detail));
        back(detail);
        assertTrue(content() instanceof MainFragment);

        // Shuffle from the long-press dialog queues the artist's songs and starts playback with
        // shuffle on.
        action(tab(1), "Bob", R.id.btn_shuffle);
        assertEquals(asList("Cello", "Drum"), queue());
        assertTrue(PlaybackHelper.SONG_SHUFFLER);
        assertFalse(PlaybackHelper.SONG_PAUSE);
        // a refresh lists each artist once
        ((BaseFragment) ((MainFragment) content()).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")).refresh();
        Host.settle();
        assertEquals(asList("Ann", "1 song", "Bob", "2 songs", "Cid", "1 song"), rows(tab(1)));
    }

    @Test
    public void albumsTabChangesArtOpensAnAlbumAndShufflesIt() throws Exception {
        start();
        View page = tab(2);
        // Albums by name, each with its artist and song count.
        assertEquals(asList("Blue", "Bob", "2 songs", "Green", "Cid", "1 song", "Red", "Ann", "1 song"),
                rows(page));
        action(page, "Blue", R.id.btn_change_album_art);
        // Changing the art starts an ACTION_GET_CONTENT pick for a result.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the system's picker answers with a document of the external storage
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/sea.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fsea.png");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        Host.settle();
        // Exactly one album row has album_art set after the result.
        assertEquals(1, column(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album_art").stream()
                .filter(art -> art != null).count());
        Bitmap shown = null;
        // Polls up to 100 times, 20 ms apart, until the row shows the picked 40-pixel-wide image.
        for (int i = 0; i < 100 && (shown == null || shown.getWidth() != 40); i++) {
            Thread.sleep(20); // the image loader's own threads
            Host.settle();
            shown = ((BitmapDrawable) ((ImageView) row(page, "Blue").findViewById(R.id.img_album_art))
                    .getDrawable()).getBitmap();
        }
        assertEquals(asList(40, 30), asList(shown.getWidth(), shown.getHeight()));

        touch(row(page, "Blue"), false);
        assertTrue(content() instanceof AlbumDetailFragment);
        View detail = content().getView();
        assertEquals(asList("Cello", "Drum"), titles(detail));
        menu(detail, R.id.action_shuffle);
        assertEquals(asList("Cello", "Drum"), queue());
        assertTrue(PlaybackHelper.SONG_SHUFFLER);
        assertFalse(PlaybackHelper.SONG_PAUSE);
    }

    @Test
    public void playlistsTabRenamesDeletesAndOpensAPlaylist() throws Exception {
        start();
        // Both lists are in _id order, so indexOf on the titles gives the index of each song's id.
        List<String> ids = column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id");
        List<String> songs = column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title");
        Uri playlists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        for (String name : asList("Gym", "Road")) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // date_added is the name length, 3 for Gym and 4 for Road. Road is listed first, so
            // the tab shows newer playlists first.
            values.put("date_added", name.length());
            Uri playlist = main.getContentResolver().insert(playlists, values);
            for (String title : name.equals("Road") ? asList("apple", "Banjo") : new ArrayList<String>()) {
                ContentValues member = new ContentValues();
                member.put("audio_id", ids.get(songs.indexOf(title)));
                member.put("play_order", 1);
                main.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri(
                        "external", Long.parseLong(playlist.getLastPathSegment())), member);
            }
        }
        View page = tab(3);
        assertEquals(asList("Road", "2 songs", "Gym", "0 songs"), rows(page));

        action(page, "Road", R.id.btn_rename);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the dialog's initial text raises the empty-title toast and leaves the dialog open.
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertToast(R.string.msg_song_title_empty);
        assertTrue(edit.isShowing());
        editText(edit.getWindow().getDecorView()).setText("Trip");
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(asList("Trip", "2 songs", "Gym", "0 songs"), rows(page));

        action(page, "Gym", R.id.btn_delete);
        assertEquals(main.getString(R.string.msg_confirm_delete_playlist), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        assertEquals(asList("Trip", "2 songs"), rows(page));
        // The store itself keeps only the renamed playlist, so the rename and delete were written
        // through, not just drawn.
        assertEquals(asList("Trip"), column(playlists, "name"));

        touch(row(page, "Trip"), false);
        assertTrue(content() instanceof PlaylistDetailFragment);
        View detail = content().getView();
        assertEquals(asList("Banjo", "apple"), titles(detail));
        // A song deleted from the queue page leaves the open playlist too.
        click(row(detail, "Banjo"));
        View player = main.findViewById(R.id.dragView);
        ((ViewPager) player.findViewById(R.id.view_pager)).setCurrentItem(PlaySongFragment.TAB_SONG_QUEUE);
        Host.settle();
        // The queue row's more button opens the song dialog; its delete then asks for
        // confirmation, which ok() gives.
        click(row(player, "apple").findViewById(R.id.btn_song_more));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete));
        ok();
        assertEquals(asList("Banjo"), titles(detail));
        // Search replaces the content with SearchFragment.
        menu(detail, R.id.action_search);
        assertTrue(content() instanceof SearchFragment);
    }

    @Test
    public void foldersTabOpensAFolderAndQueuesOthers() throws Exception {
        start();
        View page = tab(4);
        List<String> rows = rows(page);
        // Three folders, each with name, path and count, make nine texts; their order is not
        // checked.
        assertEquals(9, rows.size());
        assertTrue(rows.containsAll(asList("Blue", music + "/Bob/Blue", "2 songs", "Red",
                music + "/Ann/Red", "1 song", "Green", music + "/Cid/Green")));
        touch(row(page, "Blue"), false);
        assertTrue(content() instanceof FolderDetailFragment);
        View detail = content().getView();
        assertEquals(asList("Cello", "Drum"), titles(detail));
        click(row(detail, "Cello"));
        // Tapping Cello in the folder makes it the current song.
        assertEquals("Cello", queue().get(PlaybackHelper.SONG_POS));
        back(detail);

        action(tab(4), "Red", R.id.btn_play_next);
        // Play next inserts the Red folder's song right after the current one.
        assertEquals(asList("Cello", "apple", "Drum"), queue());
        assertToast(R.string.msg_play_next);
        // Add to queue appends at the end.
        action(tab(4), "Green", R.id.btn_add_to_queue);
        assertEquals(asList("Cello", "apple", "Drum", "Banjo"), queue());
        assertToast(R.string.msg_add_to_queue);

        touch(row(tab(4), "Blue"), false);
        menu(content().getView(), R.id.action_shuffle);
        assertEquals(asList("Cello", "Drum"), queue());
        // Shuffling a folder stores song_type 8 and the folder's path in the shared preferences.
        assertEquals(8, Utils.getSharePreferences(main).getInt("song_type", 0));
        assertEquals(music + "/Bob/Blue", Utils.getSharePreferences(main).getString("path_folder", null));
        // re-created from its arguments, as after a rotation, the folder's list keeps its folder
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.layout_list_song);
        if (list == null) list = content().getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        // The copy gets only the old arguments, so it must find its folder from them alone.
        Fragment copy = Fragment.instantiate(main, list.getClass().getName(), list.getArguments());
        list.getParentFragmentManager().beginTransaction().replace(R.id.layout_list_song, copy).commit();
        Host.settle();
        assertEquals(asList("Cello", "Drum"), titles(content().getView()));
        // rotated (saved and restored): the same folder and its songs
        Bundle saved = new Bundle();
        // Saves the activity's state through the instrumentation, then a fresh activity is built
        // from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Host.settle();
        assertEquals("Blue", ((Toolbar) content().getView().findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("Cello", "Drum"), titles(content().getView()));
        // back to the tabs: no song list is left in the activity without its screen
        back(content().getView());
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.layout_list_song));
    }

    @Test
    public void favouritesTabShowsSongsLikedOnThePlayingPage() throws Exception {
        start();
        // Tapping apple makes it the current song, so the playing page's like button acts on it.
        click(row(tab(0), "apple"));
        View page = tab(5);
        assertEquals(new ArrayList<String>(), titles(page));
        // The control bar opens the playing page, whose like button toggles the favourite.
        click(main.findViewById(R.id.ll_playback_control));
        click(main.findViewById(R.id.btn_like));
        assertToast(R.string.msg_add_to_favorites);
        assertEquals(asList("apple"), titles(page));
        // A second tap removes the song from favourites again.
        click(main.findViewById(R.id.btn_like));
        assertEquals(new ArrayList<String>(), titles(page));
    }

    @Test
    public void historyTabShowsPlayedSongsNewestFirstAndDeletes() throws Exception {
        // History is capped at two before start(), so the app already has the limit when it
        // launches.
        Utils.getSharePreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_num_of_song_history", 2).apply();
        start();
        View songs = tab(0);
        // The songs tab hides the delete action that the history tab shows.
        assertFalse(deleteShown(songs));
        // Three songs are played, so only the newest two are kept, newest first.
        for (String title : asList("apple", "Banjo", "Cello")) click(row(songs, title));
        View page = tab(6);
        assertEquals(asList("Cello", "Banjo"), titles(page));
        assertTrue(deleteShown(page));
        menu(page, R.id.action_delete);
        ok();
        assertToast(R.string.msg_delete_history_success);
        assertEquals(new ArrayList<String>(), titles(page));
        // An empty history shows the no-item text.
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_no_item).getVisibility());
    }
}
