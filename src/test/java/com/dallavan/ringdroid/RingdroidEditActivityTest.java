/*
 * Drives RingdroidEditActivity the way an edit request from the song menu would, then checks what
 * the save button leaves behind: the activity result, toasts, written files and media store rows.
 * cut() builds the activity from an ACTION_EDIT intent, moves both seek bars in milliseconds and
 * clicks save. The single test runs the WAV, MP3 and refusal cases in order, and they share one
 * temporary folder and one registered provider. As a result, the final file count and media store
 * query depend on every earlier step.
 */
package com.dallavan.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.dallavan.host.MediaStoreProvider;
import com.dallavan.musicplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the file as the song menu's "cut" does, sets the seek bars and presses save. */
    private Activity cut(File song, int startMs, int endMs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class)
                .setAction(Intent.ACTION_EDIT).putExtra("was_get_content_intent", false).putExtra("file_name", song.getPath());
        Activity a = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        // An activity that finishes during setup, as it does for an unsupported file, is returned
        // before its seek bars are touched.
        if (a.isFinishing()) return a;
        ((SeekBar) a.findViewById(R.id.sb_ringdroid_start)).setProgress(startMs);
        ((SeekBar) a.findViewById(R.id.sb_ringdroid_end)).setProgress(endMs);
        a.findViewById(R.id.btn_ringdroid_save).performClick();
        return a;
    }

    @Test
    public void cutsWavAndMp3IntoNewSongsAndRefusesTheRest() throws Exception {
        // The activity's saves insert rows under the "media" authority, so this provider must be
        // registered before any cut for the query at the end to find them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dir = tmp.getRoot();

        // 2 s of 8 kHz mono 16-bit PCM; sample k holds the value k
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The byte rate is 8000 Hz × 2 bytes = 16000,
        // and the block align is 2 bytes per mono 16-bit sample.
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        for (int k = 0; k < 16000; k++) wav.putShort((short) k);
        File song = new File(dir, "song.wav");
        Files.write(song.toPath(), wav.array());
        Activity a = cut(song, 500, 1500);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "song_cut.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Cutting 500–1500 ms keeps 1 s, which is 16000 bytes of data after the 44-byte header.
        assertEquals(44 + 16000, out.limit());
        assertEquals(16000, out.getInt(40));
        // The first kept sample sits at 0.5 s × 8000 = sample 4000, and sample k holds k.
        assertEquals(4000, out.getShort(44));
        assertEquals("Saved as song_cut.wav", ShadowToast.getTextOfLatestToast());

        // An ID3v2 tag (30 bytes) and 100 MPEG1 Layer III frames, 128 kbps 44.1 kHz: 417 bytes, 26.1 ms each
        byte[] mp3 = new byte[30 + 100 * 417];
        // The four size bytes 0,0,0,20 give a tag body of 20 bytes, so the 10-byte header plus the
        // body makes 30 bytes before the first frame.
        System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}, 0, mp3, 0, 10);
        // The frame length is 144 × 128000 / 44100 = 417 bytes, with no padding bit set. Each
        // frame lasts 1152 / 44100 s ≈ 26.1 ms.
        for (int i = 30; i < mp3.length; i += 417) System.arraycopy(new byte[]{-1, -5, -112, 0}, 0, mp3, i, 4);
        song = new File(dir, "song.mp3");
        Files.write(song.toPath(), mp3);
        cut(song, 1000, 2000);
        byte[] cutMp3 = Files.readAllBytes(new File(dir, "song_cut.mp3").toPath());
        assertEquals("ID3", new String(cutMp3, 0, 3));
        // The cut must keep the tag and only whole frames.
        assertEquals(0, (cutMp3.length - 30) % 417);
        // The tolerance of 26.2 ms is one frame, so the frame count may land on either side of 1
        // s. For example, 38 frames give 992 ms.
        assertEquals(1000, (cutMp3.length - 30) / 417 * 1152 * 1000 / 44100, 26.2);

        // Refused: an end not after the start, and a format it can't cut; nothing is written
        a = cut(song, 1500, 1500);
        // A refused range leaves the editor open so the user can move the bars.
        assertFalse(a.isFinishing());
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast());
        song = new File(dir, "song.ogg");
        Files.write(song.toPath(), "OggS".getBytes());
        // The OGG file is refused during setup, so cut() returns at its early exit.
        assertTrue(cut(song, 0, 1000).isFinishing());
        assertEquals(a.getString(R.string.ringdroid_unsupported), ShadowToast.getTextOfLatestToast());
        // The five files are song.wav, song_cut.wav, song.mp3, song_cut.mp3 and song.ogg, so
        // neither refusal wrote anything.
        assertEquals(5, dir.list().length);

        // Both cuts, and nothing else, are in the media store
        List<String> paths = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.AudioColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        // Only the saved cuts are inserted, and the source songs themselves are never added.
        assertEquals(2, paths.size());
        assertTrue(paths.contains(new File(dir, "song_cut.wav").getPath()));
        assertTrue(paths.contains(new File(dir, "song_cut.mp3").getPath()));
    }
}
