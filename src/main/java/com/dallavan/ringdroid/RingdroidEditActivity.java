/*
 * Loads a song through AudioCutter and shows two seek bars that span its length in milliseconds.
 * On save it writes the chosen span to a new file next to the source and registers that file in
 * the media store. onCreate must build mCutter before binding the bars, because their range comes
 * from its duration. Both bars share one listener, which redraws both labels whenever either
 * moves. save reads the two bar positions, picks a free name, writes the file, copies album and
 * artist from the source's media row, and can hand the new row's Uri back to the caller.
 */
package com.dallavan.ringdroid;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.musicplayer.R;

import java.io.File;
import java.util.Locale;

/**
 * The ringtone cutter: opens the song named by the "file_name" extra, lets the user pick a start
 * and an end, and saves that part as a new song beside the original.
 */
public class RingdroidEditActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Source song path from the intent extra; its folder and name decide where the cut is written
     * and what it is called.
     */
    private File mFile;
    private AudioCutter mCutter;
    private SeekBar mSbStart, mSbEnd;
    private TextView mTvStart, mTvEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        mFile = new File(getIntent().getStringExtra("file_name"));
        try {
            // If the cutter cannot be built, the screen finishes and returns before any view is
            // bound, so every later method can assume mCutter is set.
            mCutter = new AudioCutter(mFile);
        } catch (Exception e) {
            Toast.makeText(this, R.string.ringdroid_unsupported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The int duration becomes the max of both bars, so one step of progress is one
        // millisecond. The end bar starts at that max, so the first span covers the whole song.
        int duration = (int) mCutter.getDurationMs();
        ((TextView) findViewById(R.id.tv_ringdroid_title)).setText(getString(R.string.ringdroid_title, mFile.getName(), time(duration)));
        mTvStart = findViewById(R.id.tv_ringdroid_start);
        mTvEnd = findViewById(R.id.tv_ringdroid_end);
        mSbStart = findViewById(R.id.sb_ringdroid_start);
        mSbEnd = findViewById(R.id.sb_ringdroid_end);
        mSbStart.setMax(duration);
        mSbEnd.setMax(duration);
        mSbEnd.setProgress(duration);
        mSbStart.setOnSeekBarChangeListener(this);
        mSbEnd.setOnSeekBarChangeListener(this);
        // Called once by hand because the end bar was set before any listener existed, so no
        // callback filled the labels. The listener ignores its arguments, so the null bar is
        // harmless.
        onProgressChanged(null, 0, false);
        findViewById(R.id.btn_ringdroid_save).setOnClickListener(v -> save());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both labels are rebuilt from the bars' current values, whichever bar moved.
        mTvStart.setText(getString(R.string.ringdroid_start, time(mSbStart.getProgress())));
        mTvEnd.setText(getString(R.string.ringdroid_end, time(mSbEnd.getProgress())));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Gives minutes, then seconds with one decimal zero-padded to width four. 75500 ms gives
     * 75500/60000 = 1 and 15500/1000f = 15.5, so "1:15.5"; 5000 ms gives "0:05.0".
     */
    private static String time(long ms) {
        return String.format(Locale.US, "%d:%04.1f", ms / 60000, ms % 60000 / 1000f);
    }

    private void save() {
        // The bars move independently, so start can pass end. Equal or reversed values stop here
        // with a message, and nothing is written.
        int start = mSbStart.getProgress(), end = mSbEnd.getProgress();
        if (end <= start) {
            Toast.makeText(this, R.string.ringdroid_end_not_after_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // "song.mp3" becomes "song_cut.mp3", or "song_cut2.mp3" ... when that name is taken
        String name = mFile.getName();
        String base = name.substring(0, name.lastIndexOf('.')) + "_cut", ext = name.substring(name.lastIndexOf('.'));
        File out = new File(mFile.getParentFile(), base + ext);
        // The counter starts at 2, so the second cut is named base2, not base1. The loop stops at
        // the first name with no existing file.
        for (int i = 2; out.exists(); i++) out = new File(mFile.getParentFile(), base + i + ext);
        try {
            // start and end are bar positions, which are milliseconds into the song.
            mCutter.write(out, start, end);
        } catch (Exception e) {
            // Removes any partial output, so no broken file is left in the folder and its name is
            // not counted as taken by the next save.
            out.delete();
            Toast.makeText(this, R.string.ringdroid_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The new song gets the original's album and artist when the media store knows them
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.Audio.AudioColumns.TITLE, out.getName().substring(0, out.getName().lastIndexOf('.')));
        // DATE_ADDED is in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        String[] columns = {MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST};
        // The source's row is matched on the DATA column by its path. If the cursor is null or has
        // no row, album and artist are simply left out of the insert.
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{mFile.getPath()}, null)) {
            if (c != null && c.moveToFirst()) {
                values.put(columns[0], c.getString(0));
                values.put(columns[1], c.getString(1));
            }
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Toast.makeText(this, getString(R.string.ringdroid_saved, out.getName()), Toast.LENGTH_SHORT).show();
        // Only a launch flagged as a content request gets the new row's Uri as result data; any
        // other launch gets RESULT_OK with no data.
        setResult(RESULT_OK, getIntent().getBooleanExtra("was_get_content_intent", false) ? new Intent().setData(uri) : null);
        finish();
    }
}
