package com.dallavan.musicplayer.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Preferences, time formatting, the background picture and media store actions on one song.
 */
public class Utils {

    /**
     * The background picture the user picked from the gallery.
     */
    private static final String BACKGROUND_FILE = "background.jpg";

    /**
     * The app's preferences.
     */
    public static SharedPreferences getSharePreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Folder path to song count, rebuilt by SongUtils when the whole library loads.
     */
    public static SharedPreferences getFoldersPref(Context context) {
        return context.getSharedPreferences("pref_folders", Context.MODE_PRIVATE);
    }

    /**
     * A stable index from 0 to n - 1 for the text.
     */
    public static int getColorCode(String text, int n) {
        // Adding n before the second modulo keeps negative hash codes in range; -7 with n 5 gives
        // 3. n must be above zero.
        return (text.hashCode() % n + n) % n;
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on; for example 65000 gives "1:05".
     */
    public static String convertMillisecond(long millisecond) {
        // Rounds down to whole seconds; 3725000 gives "1:02:05".
        long seconds = millisecond / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The position as a percentage of the total; 0 for a total of 0.
     */
    public static int getProgressPercentage(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        // The product is long, so it can't overflow before dividing; 30000 of 120000 gives 25.
        return (int) (current * 100 / total);
    }

    /**
     * The position in milliseconds for a percentage of the total.
     */
    public static int progressToTimer(int percent, long total) {
        // percent * total is computed in long because total is long; 25 of 200000 gives 50000.
        return (int) (percent * total / 100);
    }

    /**
     * The file's duration in milliseconds; 0 when it can't be read.
     */
    public static long getDurationAudio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Any failure, a non-numeric value included, gives 0 rather than an exception.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            // A failing release is ignored, so the duration already read is still returned.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The saved background picture, or null when none was saved.
     */
    public static Bitmap getBitmapFileCache(Context context) {
        File file = new File(context.getFilesDir(), BACKGROUND_FILE);
        if (!file.exists()) {
            return null;
        }
        // Also null when the file exists but can't be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Overwrites any earlier background picture as a JPEG at quality 90; a false from compress
     * becomes an IOException.
     */
    public static void saveBitmapFileCache(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getFilesDir(), BACKGROUND_FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /**
     * Decodes the picture at about screen size, blurred when asked; null when it can't be decoded.
     */
    public static Bitmap getBitmapFromPath(Context context, String path, boolean blur) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Halves while the picture still covers the screen.
        int sampleSize = 1;
        // Both sides must stay at least screen size. A 4000 by 4000 picture on a 1080 by 1920
        // screen decodes at 2000 by 2000.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null && blur) {
            // The radius is one fortieth of the shorter side and at least 1; a 1080 side gives 27.
            bitmap = blur(bitmap, Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 40));
        }
        return bitmap;
    }

    /**
     * Three rounds of a box blur across and down, which comes close to a Gaussian blur.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Each pass reads one buffer and writes the other transposed, so the second pass of each
        // round puts the pixels back in their own layout.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < 3; i++) {
            boxBlurRows(pixels, temp, w, h, radius);
            // With w and h swapped, this blurs the columns of the transposed image and transposes
            // it back.
            boxBlurRows(temp, pixels, h, w, radius);
        }
        // Always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs each row of in (w by h) and writes the result transposed into out (h by w); edge
     * pixels repeat past the border.
     */
    private static void boxBlurRows(int[] in, int[] out, int w, int h, int r) {
        // Each output is the mean of 2r + 1 neighbours; r 2 divides by 5.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            // The starting window for x 0, with indexes clamped to the row.
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift keeps alpha positive; a signed one would go negative above
                // 127.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // The sum covers x - r to x + r here, then slides one step by adding the pixel at
                // x + r + 1 and dropping the one at x - r.
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int pIn = in[row + Math.min(x + r + 1, w - 1)];
                int pOut = in[row + Math.max(x - r, 0)];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    /**
     * Removes the song's media store entry; the caller deletes the file.
     */
    public static void removeMedia(Context context, long songId) {
        // Matches on _ID, so only that song's entry is deleted.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes the song's title and path to its media store entry; the caller renames the file.
     */
    public static void updateMedia(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
    }

    /**
     * Makes the song the default ringtone. The caller has checked the write-settings permission.
     */
    public static void setRingtone(Context context, Song song) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        BToast.show(context, context.getString(R.string.msg_set_ringtone_success, song.getTitle()),
                Toast.LENGTH_SHORT);
    }

    /**
     * Offers the song to other apps through its media store Uri.
     */
    public static void shareAudioFile(Context context, String path) {
        Uri uri = null;
        // Looks the path up in the media store, because the share carries a content Uri, not a
        // file path.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
            }
        }
        // A path with no media store entry shows a message instead of sharing.
        if (uri == null) {
            BToast.show(context, R.string.song_not_exist, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_send_song)));
    }

    /**
     * Opens a mail app with the address and subject filled in.
     */
    public static void sendFeedback(Activity activity, String subject, String to) {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mail links.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.title_send_feedback)));
    }
}
