/*
 * Drives the app through Robolectric from its splash screen: restoring a saved queue, the storage
 * permission refusal paths, the drawer rows, the order in which Back unwinds the screen, the
 * settings rows and the background picker. Each test builds state first (songs through song and
 * scan, preferences through Utils.getSharePreferences), then starts the app, clicks views and
 * drains queued work with Host.settle before it asserts. Drawers and panels animate, so slide
 * advances the main looper a full second after each move. Dialogs are read back as ShadowDialog's
 * latest dialog, and started intents through the application's shadow.
 */
package com.dallavan.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.host.Host;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.fragment.SettingFragment;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.Utils;
import com.google.android.gms.ads.StandIn;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, settings, change background, drawer, back button. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndSettingsTest extends AppTest {

    /**
     * This is the same application the app under test runs in, so preferences and media rows
     * written here are the ones it reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Two songs of one album, saved as the queue a previous run left playing at "Beta". */
    private void lastQueue() throws Exception {
        song("Art", "Alb", "Alpha", 3, 100);
        song("Art", "Alb", "Beta", 3, 200);
        song("Art", "Other", "Gamma", 3, 300);
        scan();
        // Looks up the Beta row for its own id and its album id; Gamma is in another album, so the
        // album queue restored from these keys holds only Alpha and Beta.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album_id"}, "title=?", new String[]{"Beta"}, null);
        c.moveToFirst();
        // The queue is keyed by the album id as list id, with song_pos 1 because Beta is the
        // second of the album's two songs; the song type 5 is stored as it stands.
        Utils.getSharePreferences(app).edit().putLong("song_list_id", c.getLong(1)).putInt("song_type", 5)
                .putLong("song_id", c.getLong(0)).putInt("song_pos", 1).apply();
        c.close();
    }

    /**
     * Casts without a check, so it must follow a step that showed an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent started() {
        // Takes the oldest started intent not yet read, so each call consumes one; a click that
        // starts something unread shifts what later calls see.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Answers Dexter's request for storage with a refusal. */
    private void refuse() {
        // Needs the splash to have already opened Dexter's activity, which is why callers settle
        // before calling.
        DexterActivity dexter = Host.nextActivity(DexterActivity.class);
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are refused in one result, in the same order as perms.
        dexter.onRequestPermissionsResult(42, perms,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Lets the splash react and show its explanation dialog, which the callers then answer.
        Host.settle();
    }

    @Test
    public void startRestoresLastQueueOrAsksForPermission() throws Exception {
        lastQueue();
        // Denied before the splash starts, so it must ask through Dexter instead of going straight
        // to loading.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.settle();
        refuse();
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The negative answer on the refusal dialog closes the splash without opening anything.
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.settle();
        refuse();
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive answer leaves for the system app details screen of this package.
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The user grants the permissions there and comes back: the app loads as at a start.
        Host.grantAll();
        // The settings screen answers with cancel, so the splash has to check the permissions
        // again on return rather than rely on the result code.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        MainActivity main = Host.nextActivity(MainActivity.class);
        Host.settle();
        // Seven tabs and the Beta title show that the main screen loaded fully and restored the
        // queue from lastQueue at its saved position.
        assertEquals(7, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Beta", ((TextView) main.findViewById(R.id.playback_song_title)).getText().toString());
        assertEquals(2, PlaybackHelper.SONGS_LIST.size());

        // a splash left with Back while it loads opens nothing
        shadowOf(app).clearNextStartedActivities();
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back comes before any settle, so the load is still pending when the splash goes away.
        left.onBackPressed();
        Host.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drawerRows() {
        MainActivity main = startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.openDrawer();
        // The drawer animates open; without slide the row click would land before it is shown.
        slide();
        click(main.findViewById(R.id.nav_setting));
        // Choosing a row closes the drawer by itself, which the next assert checks.
        slide();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof SettingFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        click(main.findViewById(R.id.nav_rate));
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());
        click(main.findViewById(R.id.nav_feedback));
        // Feedback starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        click(main.findViewById(R.id.nav_info));
        assertEquals("Version: 1.0", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(main.findViewById(R.id.nav_our_apps));
        DialogFragment apps = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment");
        assertTrue(apps.getDialog().isShowing());
        assertTrue(texts(apps.getDialog().getWindow().getDecorView()).contains("Example App"));
    }

    @Test
    public void backButtonOrder() throws Exception {
        lastQueue();
        MainActivity main = startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        main.openDrawer();
        slide();
        // Back unwinds from the top: first the open drawer, then the expanded player panel, then
        // the settings fragment on the back stack, and only then the exit flow.
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        back(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        click(main.findViewById(R.id.ll_playback_control));
        slide();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        back(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        click(main.findViewById(R.id.nav_setting));
        back(main);
        // Settings was pushed on the back stack, so one Back pops it and leaves the activity
        // running.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.isFinishing());
        back(main);
        // First time: the rate dialog; any answer leaves the app.
        click(dialog().findViewById(com.dallavan.core.R.id.btn_no));
        assertTrue(main.isFinishing());

        // Later: the exit dialog, only when its ad filled; else the app just leaves.
        StandIn.setFill(true);
        main = startApp();
        back(main);
        assertTrue(dialog().isShowing());
        StandIn.setFill(false);
        click(dialog().findViewById(com.dallavan.core.R.id.btn_no));
        // No on the exit dialog keeps the app open; a further Back then finishes it without a
        // dialog.
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        // Each Back may start a drawer or panel animation, so each one is followed by a full
        // slide.
        slide();
    }

    /** Lets a drawer or panel slide (about half a second) end. */
    private static void slide() {
        // One second is about twice the slide length, so the animation has ended when idleFor
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }

    @Test
    public void settings() {
        // Saved because choosing a language changes the process default locale, which would
        // otherwise carry into later tests.
        Locale before = Locale.getDefault();
        MainActivity main = startApp();
        click(main.findViewById(R.id.nav_setting));
        click(main.findViewById(R.id.language));
        // Row 1 of the language list is French, as the stored code shows.
        dialog().getListView().performItemClick(null, 1, 1);
        Host.settle();
        assertEquals("fr", Utils.getSharePreferences(app).getString("pref_language", null));
        assertEquals("Restart the app to apply the change", ShadowToast.getTextOfLatestToast());
        click(main.findViewById(R.id.num_of_song_history));
        // Row 1 of the history size list stores 20; reading it through getAll checks that it was
        // stored as an int.
        dialog().getListView().performItemClick(null, 1, 1);
        Host.settle();
        assertEquals(20, Utils.getSharePreferences(app).getAll().get("pref_num_of_song_history"));
        assertEquals("20", ((TextView) main.findViewById(R.id.num_of_song)).getText().toString());
        click(main.findViewById(R.id.feedback));
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:"));
        click(main.findViewById(R.id.about));
        assertEquals("Version: 1.0", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // Without overlay permission the switch only sends the user to grant it and starts no lock
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        click(main.findViewById(R.id.enable_lock_screen));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
        assertNull(Host.lock());
        // With the permission, the same click saves the preference and starts the lock service.
        ShadowSettings.setCanDrawOverlays(true);
        click(main.findViewById(R.id.enable_lock_screen));
        assertTrue(Utils.getSharePreferences(app).getBoolean("pref_enable_lock_screen", false));
        assertNotNull(Host.lock());

        try {
            // A new start applies the stored fr code to the resources configuration; finally
            // restores the default locale even if the assert fails.
            startApp();
            assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void changeBackground() throws Exception {
        MainActivity main = startApp();
        click(main.findViewById(R.id.nav_setting));
        ImageView appBg = main.findViewById(R.id.app_background);
        ImageView navBg = main.findViewById(R.id.nav_background);
        ImageView playBg = main.findViewById(R.id.play_song_background);
        // Built-in picture.
        openBackground(main, 0);
        // Row 0 of the wallpaper list is bg11, whose id is stored; all three background views then
        // share one Bitmap instance.
        click(item(main, R.id.rv_wallpaper, 0));
        assertEquals(R.drawable.bg11, Utils.getSharePreferences(app).getInt("pref_wallpaper", -1));
        Bitmap shown = bitmap(appBg);
        assertNotNull(shown);
        assertSame(shown, bitmap(navBg));
        assertSame(shown, bitmap(playBg));

        // Gallery picture, half black half white, as is then blurred.
        File png = new File(Environment.getExternalStorageDirectory(), "pick.png");
        int[] pixels = new int[400 * 400];
        // i % 400 is the column, so columns 0 to 199 are black and 200 to 399 white; for example i
        // = 401 is column 1, black.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 400 < 200 ? Color.BLACK : Color.WHITE;
        Bitmap pick = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            pick.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pass 0 picks the dialog's first option, applying the picture as is; pass 1 picks the
        // second, which blurs it.
        for (int action = 0; action < 2; action++) {
            openBackground(main, 0);
            click(tab(main, 0).findViewById(R.id.btn_create_new));
            Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pickIntent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The picker result points at pick.png in primary storage, in the documents provider
            // URI form.
            shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apick.png")));
            Host.settle();
            dialog().getListView().performItemClick(null, action, action);
            Host.settle();
            // A gallery picture stores 0 in pref_wallpaper instead of a drawable id.
            assertEquals(0, Utils.getSharePreferences(app).getInt("pref_wallpaper", -1));
            shown = bitmap(appBg);
            assertSame(shown, bitmap(navBg));
            assertSame(shown, bitmap(playBg));
            // Samples the red channel four pixels left of the middle, on the black side of the
            // edge: unblurred it stays near 0 (under 30), while blurring pulls white in and lifts
            // it above 40.
            int grey = Color.red(shown.getPixel(shown.getWidth() / 2 - 4, 200));
            assertTrue("edge " + grey, action == 0 ? grey < 30 : grey > 40);
        }

        // Preset colour, then wheel colour.
        openBackground(main, 1);
        click(item(main, R.id.rv_color, 2));
        // Position 2 of the colour list must show the third entry of listColors.
        int preset = app.getResources().getIntArray(R.array.listColors)[2];
        assertColor(preset, appBg, navBg, playBg);
        openBackground(main, 1);
        click(tab(main, 1).findViewById(R.id.btn_create_new));
        // The wheel dialog, accepted as it opened, must apply this fixed colour.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertColor(0xFFE96E7B, appBg, navBg, playBg);
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes the view holds a BitmapDrawable; a colour background keeps one whose bitmap is
        // null.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void assertColor(int color, ImageView... views) {
        for (ImageView view : views) {
            // A colour choice clears the bitmap and sets the colour as the view's background
            // instead.
            assertNull(bitmap(view));
            assertEquals(color, ((ColorDrawable) view.getBackground()).getColor());
        }
    }

    /** From settings: change background, on the picture (0) or colour (1) tab. */
    private static void openBackground(MainActivity main, int tab) {
        click(main.findViewById(R.id.change_background));
        // Clicks the tab's own view, as a tap would, so the tab's selection listeners run.
        click(((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).view);
    }

    private static View tab(MainActivity main, int tab) {
        // Assumes the child fragments are in tab order, so index tab is that tab's page.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().getFragments().get(tab).requireView();
    }

    private static View item(MainActivity main, int list, int position) {
        RecyclerView rv = main.findViewById(list);
        // Works only for rows already laid out; otherwise findViewHolderForAdapterPosition returns
        // null.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
