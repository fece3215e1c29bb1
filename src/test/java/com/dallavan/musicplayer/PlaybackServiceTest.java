/*
 * Drives the playback engine through MainActivity under Robolectric. Each case makes songs, scans
 * them, starts the app, clicks rows or buttons and moves the main looper's clock ahead so that
 * playback, the sleep timer and song endings happen. Checks read the shown views, the static state
 * in PlaybackHelper (SONGS_LIST, SHUFFLER_LIST, SONG_POS, SONG_PAUSE and others) and the stored
 * preferences. That state is static and shared, so a case that needs a known state rewrites the
 * lists or fields itself before acting. The view helpers need main to be set by playFirstOf or
 * startApp first.
 */
package com.dallavan.musicplayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.host.Host;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.utils.PlaybackHelper;
import com.dallavan.musicplayer.utils.SongUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static com.dallavan.musicplayer.utils.PlaybackHelper.SHUFFLER_LIST;
import static com.dallavan.musicplayer.utils.PlaybackHelper.SONGS_LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music engine and the playing page's timer, volume, equalizer and visualizer. */
public class PlaybackServiceTest extends AppTest {

    /**
     * Set by playFirstOf or directly by a case; tap and shown read views from it, so they fail
     * until it is set.
     */
    private MainActivity main;

    /** Alpha, Bravo, Charlie, Delta (10 s each) in Art/Alb; the app started; the first row tapped. */
    private void playFirstOf(int count) throws IOException {
        // Only the first count titles are made, so count must be 1 to 4; a count above 4 runs past
        // the array and throws.
        String[] titles = {"Alpha", "Bravo", "Charlie", "Delta"};
        for (int i = 0; i < count; i++) song("Art", "Alb", titles[i], 10, 100 + i);
        scan();
        main = startApp();
        // Clicking child 0 of the song list plays the first row shown, which the cases expect to
        // be Alpha.
        click(((RecyclerView) main.findViewById(R.id.rv_list_songs)).getChildAt(0));
    }

    private void pass(long ms) {
        // idleFor moves the main looper's fake clock ahead by ms and runs every message due by
        // then, so playback progress and timers advance without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    private void tap(int id) {
        click(main.findViewById(id));
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A song counts as playing when the full player's title shows it and the shared pause flag is
     * clear.
     */
    private void assertPlays(String title) {
        assertEquals(title, shown(R.id.song_title));
        assertFalse(PlaybackHelper.SONG_PAUSE);
    }

    private static List<String> titles(List<Integer> indexes) {
        List<String> titles = new ArrayList<>();
        // Maps queue positions to titles through the shared SONGS_LIST, so each index must be
        // within its current size.
        for (int i : indexes) titles.add(SONGS_LIST.get(i).getTitle());
        return titles;
    }

    private static List<Integer> all(int count) {
        List<Integer> indexes = new ArrayList<>();
        // Positions 0 up to count - 1; for example, all(3) is [0, 1, 2], and with titles it lists
        // the whole queue in order.
        for (int i = 0; i < count; i++) indexes.add(i);
        return indexes;
    }

    @Test
    public void playsTheQueueInOrderAsTheModesSay() throws IOException {
        playFirstOf(3);
        assertPlays("Alpha");
        // Three seconds of playback, then pause: the position shows as 0:03.
        pass(3000);
        tap(R.id.btn_play_pause);
        assertTrue(PlaybackHelper.SONG_PAUSE);
        String at = shown(R.id.text_current_duration);
        assertEquals("0:03", at);
        // Five seconds pass while paused, so the shown position must not move.
        pass(5000);
        tap(R.id.btn_play_pause); // resumes where it paused
        assertPlays("Alpha");
        assertEquals(at, shown(R.id.text_current_duration));
        // arg1 carries the percent; 50 of a 10 s song is 5 s, shown as 0:05.
        PlaybackService.sHandler.obtainMessage(7, 50, 0).sendToTarget(); // the round bar let go at 50 %
        Host.settle();
        assertEquals("0:05", shown(R.id.text_current_duration));

        tap(R.id.btn_next_song);
        assertPlays("Bravo");
        tap(R.id.btn_pre_song);
        assertPlays("Alpha");
        tap(R.id.btn_pre_song); // no wrap without repeat-all
        assertPlays("Alpha");
        // From Alpha, three nexts give Bravo, Charlie, then Charlie again, because the last song
        // does not wrap.
        tap(R.id.btn_next_song);
        tap(R.id.btn_next_song);
        tap(R.id.btn_next_song);
        assertPlays("Charlie");
        pass(10500); // the last song ends: stop there
        // After 10.5 s the 10 s song has ended, so the pause and complete flags are both set while
        // the title stays.
        assertTrue(PlaybackHelper.SONG_PAUSE && PlaybackHelper.SONG_COMPLETE);
        assertEquals("Charlie", shown(R.id.song_title));
        tap(R.id.btn_play_pause); // plays it again from the start
        assertPlays("Charlie");
        assertEquals("0:00", shown(R.id.text_current_duration));

        tap(R.id.btn_repeat); // repeat all: the end wraps
        pass(10500);
        assertPlays("Alpha");
        // A second tap on repeat moves from repeat-all to repeat-one.
        tap(R.id.btn_repeat); // repeat one: the song loops
        pass(10500);
        assertPlays("Alpha");
        // SONG_POS 0 shows that the loop restarted Alpha rather than moving on.
        assertEquals(0, PlaybackHelper.SONG_POS);

        // newest first, each once
        String history = SONGS_LIST.get(0).getId() + "," + SONGS_LIST.get(2).getId() + ","
                + SONGS_LIST.get(1).getId() + ",";
        // The play order was Alpha, Bravo, Alpha, Bravo, Charlie, Charlie, Alpha, Alpha. Kept
        // newest first with a comma after each id, that gives Alpha, Charlie, Bravo.
        assertEquals(history, Utils.getSharePreferences(main).getString("pref_list_history", ""));
    }

    @Test
    public void shufflePlaysItsOrderAndTakesOutAMissingSong() throws IOException {
        // The preference is written before startApp so the app starts with shuffle on; commit
        // writes synchronously, so the value is stored in time.
        Utils.getSharePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_shuffle", true).commit(); // shuffle left on at the last run
        playFirstOf(4);
        assertPlays("Alpha");
        // The sorted, distinct positions must be 1, 2 and 3; position 0 is missing because Alpha
        // is playing there.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(new TreeSet<>(SHUFFLER_LIST)));
        SHUFFLER_LIST.clear(); // a known shuffled order
        SHUFFLER_LIST.addAll(Arrays.asList(3, 1, 2));
        // Bravo's file, at queue position 1, is removed from disk while its entry stays in
        // SONGS_LIST.
        new File(SONGS_LIST.get(1).getPath()).delete();

        tap(R.id.btn_pre_song);
        // With the order set to 3, 1, 2, previous from Alpha lands on position 3, Delta.
        assertPlays("Delta");
        tap(R.id.btn_next_song); // Bravo's file is gone: reported, taken out, Charlie plays
        assertPlays("Charlie");
        RecyclerView songs = main.findViewById(R.id.rv_list_songs);
        assertEquals(3, songs.getAdapter().getItemCount());
        // Removing Bravo shifts the later positions down, so the queue and the list shown both
        // hold three songs.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), titles(all(SONGS_LIST.size())));
        assertTrue(SHUFFLER_LIST.isEmpty());
        tap(R.id.btn_next_song); // the order is used up: no wrap without repeat-all
        assertPlays("Charlie");
        // One tap turns on repeat-all, so the end of Charlie starts a new shuffled round.
        tap(R.id.btn_repeat);
        pass(10500); // a new round leaves out the song that just played
        assertFalse(PlaybackHelper.SONG_PAUSE);
        assertFalse("Charlie".equals(shown(R.id.song_title)));
        // Of the three songs, the round holds the two other than Charlie; one of them is now
        // playing, leaving one entry.
        assertEquals(1, SHUFFLER_LIST.size());
    }

    @Test
    public void aFolderShuffleIsWhatTheNextStartRestores() throws IOException {
        song("Art", "Alb", "Alpha", 10, 1);
        song("Art", "Alb", "Bravo", 10, 2);
        song("Art", "Alb", "Charlie", 10, 3);
        scan();
        main = startApp();
        String path = new File(music, "Art/Alb").getPath();
        // The 8 passed here is the SONG_TYPE that the restore below must bring back.
        SongUtils.playShuffle(main, SongUtils.getSongListOfFolder(main, path), 9, 8, path);
        Host.settle();
        // Three songs minus the one already playing leaves two in the shuffled order.
        assertEquals(2, SHUFFLER_LIST.size());
        String first = shown(R.id.song_title);
        tap(R.id.btn_next_song);
        long id = PlaybackHelper.SONG_ID;
        int pos = PlaybackHelper.SONG_POS;
        // History lists the song now playing first, then the first song; that song's id is found
        // by looking up its title's position among the three queued songs.
        assertEquals(id + "," + SONGS_LIST.get(titles(all(3)).indexOf(first)).getId() + ",",
                Utils.getSharePreferences(main).getString("pref_list_history", ""));

        // Clearing the list and resetting the position and type acts like a fresh start, so
        // everything checked next must come from what getLastListSong restores.
        SONGS_LIST.clear();
        PlaybackHelper.SONG_POS = -1;
        PlaybackHelper.SONG_TYPE = 0;
        assertTrue(SongUtils.getLastListSong(main));
        // The restored queue is the folder in title order, not the shuffled order.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(all(SONGS_LIST.size())));
        assertEquals(pos, PlaybackHelper.SONG_POS);
        assertEquals(id, PlaybackHelper.SONG_ID);
        assertEquals(8, PlaybackHelper.SONG_TYPE);
    }

    /**
     * Opens the timer dialog and clicks list item number item; the cases use 0 for off and 1 for
     * 15 minutes.
     */
    private void pickTimer(int item) {
        tap(R.id.btn_timer);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        Host.settle();
    }

    @Test
    public void theSleepTimerPausesAndOffCancelsIt() throws IOException {
        playFirstOf(1);
        tap(R.id.btn_repeat);
        tap(R.id.btn_repeat); // repeat one: plays on for as long as the test waits
        pickTimer(1); // 15 minutes
        // Ten minutes in, before the 15 minutes would run out.
        pass(600000);
        pickTimer(0); // off
        // Another ten minutes makes 20 since the first pick; playback still running shows that off
        // removed the pending pause.
        pass(600000);
        assertFalse(PlaybackHelper.SONG_PAUSE);
        pickTimer(1);
        // 14 minutes plus the 61 s below is 15 min 1 s after the second pick, so the pause must
        // fall in that last step.
        pass(14 * 60000);
        assertFalse(PlaybackHelper.SONG_PAUSE);
        pass(61000);
        assertTrue(PlaybackHelper.SONG_PAUSE);
        String at = shown(R.id.text_current_duration);
        // The shown position stays the same for three more seconds, so playback has halted and is
        // not only flagged as paused.
        pass(3000);
        assertEquals(at, shown(R.id.text_current_duration));
    }

    @Test
    public void theVolumeDialogSetsTheMusicVolume() throws IOException {
        playFirstOf(1);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at half the maximum leaves room to go both up and down.
        int volume = max / 2;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        tap(R.id.btn_volume);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar_volume);
        // The bar's range and starting value match the music stream's maximum and current level.
        assertEquals(max, bar.getMax());
        assertEquals(volume, bar.getProgress());
        click(dialog.findViewById(R.id.btn_volume_up));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(dialog.findViewById(R.id.btn_volume_down));
        click(dialog.findViewById(R.id.btn_volume_down));
        // One step up and two down nets one below the start.
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // setProgress is not a user touch, yet the stream follows the bar to max, so the dialog
        // applies every progress change whatever its source.
        bar.setProgress(max);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theEqualizerOpensTheSystemPanelOrSaysThereIsNone() throws IOException {
        playFirstOf(1);
        // With activity checking on, starting an intent that no activity resolves throws; the app
        // answers that with the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.btn_equalizer);
        assertEquals(main.getString(R.string.msg_not_support_default_equalizer),
                ShadowToast.getTextOfLatestToast());

        // A fake resolver entry makes the effect panel intent resolvable, so the second tap starts
        // it.
        ResolveInfo panel = new ResolveInfo();
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "com.example.effects";
        panel.activityInfo.name = "com.example.effects.Panel";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), panel);
        tap(R.id.btn_equalizer);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        // The panel must receive the playback's audio session id; -1 would mean the extra is
        // missing.
        assertEquals(Host.playback().getAudioSessionId(),
                started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    /** Counts the bars the view draws. */
    private static int bars(View view) {
        // A one-slot array lets the anonymous Canvas subclass raise the count from inside its
        // method.
        int[] count = {0};
        // A 100 by 100 bitmap backs the canvas; drawRect is overridden to count calls instead of
        // painting, so only rectangle calls are counted.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }

    @Test
    public void theVisualizerPageAsksThenShowsTheWaveform() throws IOException {
        // Record-audio is denied before start, so the visualizer page opens asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        playFirstOf(1);
        View view = main.findViewById(R.id.visualizer_full_view);
        assertEquals(View.GONE, view.getVisibility());
        tap(R.id.btn_enable_visualizer);
        // The permission library shows its own activity; its last request must name RECORD_AUDIO
        // and nothing else.
        DexterActivity dexter = Host.nextActivity(DexterActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // The grant is made in the shadow application before the result is delivered, so any later
        // permission check by the app also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_enable_visualizer).getVisibility());
        // The view is visible but nothing has been captured yet, so no bars are drawn.
        assertEquals(0, bars(view));

        // The visualizer is read by reflection from the manager's mVisualizer field to reach its
        // Robolectric shadow.
        Visualizer visualizer = ReflectionHelpers.getField(VisualizerManager.getInstance(), "mVisualizer");
        ShadowVisualizer capture = Shadow.extract(visualizer);
        capture.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // (byte) 200 wraps to -56, so every sample gets the same value.
                Arrays.fill(waveform, (byte) 200);
                return Visualizer.SUCCESS;
            }
        });
        capture.triggerDataCapture();
        // One capture must produce 32 drawn bars.
        assertEquals(32, bars(view));
    }
}
