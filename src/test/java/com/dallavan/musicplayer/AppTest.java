package com.dallavan.musicplayer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.host.Host;
import com.dallavan.host.MediaStoreProvider;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.activity.SplashActivity;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.google.android.gms.ads.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the player's tests: the app's shared statics start afresh, the media stand-in is
 * registered, permissions are granted and MediaPlayer takes any file. Songs are WAV files the
 * test writes under music/ARTIST/ALBUM/TITLE.wav, then scans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected MediaStoreProvider media;
    protected File music;

    @Before
    public void resetApp() throws IOException {
        // These statics outlive a test in the same JVM, so each one is reset to its start value
        // before any app code runs.
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SHUFFLER_LIST.clear();
        PlaybackHelper.SONG_POS = -1;
        PlaybackHelper.SONG_ID = -1;
        PlaybackHelper.SONG_PAUSE = true;
        PlaybackHelper.SONG_SHUFFLER = false;
        PlaybackHelper.SONG_REPEAT_ONE = false;
        PlaybackHelper.SONG_REPEAT_ALL = false;
        PlaybackHelper.SONG_COMPLETE = false;
        PlaybackHelper.SONG_TYPE = 0;
        PlaybackHelper.SONG_LIST_ID = 0;
        PlaybackHelper.PATH_FOLDER = null;
        PlaybackService.sRunning = false;
        PlaybackService.sHandler = null;
        PlaybackService.playError = false;
        MainActivity.sHandler = null;
        LockService.sHandler = null;
        // The ads switch is static too and starts at no fill.
        StandIn.setFill(false);
        media = Host.media();
        Host.grantAll();
        Host.playAnyFile();
        // A fresh folder per test, deleted with the TemporaryFolder rule.
        music = tmp.newFolder("music");
    }

    /** Writes a silent mono 8 kHz WAV of that length; date_added follows the given order. */
    protected File song(String artist, String album, String title, int seconds, long addedSeconds)
            throws IOException {
        File dir = new File(music, artist + "/" + album);
        dir.mkdirs();
        File file = new File(dir, title + ".wav");
        // 8000 samples a second at 2 bytes each: 60 seconds give 960000 bytes.
        int data = seconds * 8000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: RIFF size is the file length minus 8 (36 + data), PCM format 1, one
        // channel, 8000 Hz, 16000 bytes a second, 2-byte blocks, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // Seconds become the file's time in milliseconds; per the method's contract, date_added
        // follows their order.
        file.setLastModified(addedSeconds * 1000);
        return file;
    }

    /** Scans music/ into the media stand-in, as the media scanner would. */
    protected void scan() {
        media.scan(music);
    }

    /** Starts the app from its launcher activity and returns the MainActivity it opens. */
    protected MainActivity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Lets the splash screen finish and open MainActivity before it is fetched.
        Host.settle();
        MainActivity main = Host.nextActivity(MainActivity.class);
        Host.settle();
        return main;
    }

    /** Clicks the view as a user would and lets the app answer. */
    protected static void click(View view) {
        view.performClick();
        Host.settle();
    }

    /** The texts of the shown TextViews under root, depth first. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
