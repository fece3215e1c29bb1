package com.dallavan.musicplayer.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Sets a picture as an album's art in the media store.
 */
public class ArtworkManager {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Saves the picture in the app's files and makes it the album's art entry, replacing the old
     * one. False when anything fails.
     */
    public static boolean writeArtwork(Context context, Bitmap bitmap, long albumId) {
        try {
            // One file per album, overwritten on each change.
            File file = new File(context.getFilesDir(), "album_art_" + albumId + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90; a failed compress returns false before the media store is
                // touched.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return false;
                }
            }

            ContentResolver resolver = context.getContentResolver();
            String[] args = {String.valueOf(albumId)};
            // The old entry is deleted first so the album keeps a single art row.
            resolver.delete(ALBUM_ART_URI, "album_id=?", args);

            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            // A null Uri from insert means the row was not added.
            return resolver.insert(ALBUM_ART_URI, values) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
