package com.dallavan.musicplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture scaled down to about a given width.
 */
public class ResizeImage {

    private final Context context;

    public ResizeImage(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the file can't be decoded.
     */
    public Bitmap getBitmap(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, so the picture is never decoded at full size just to measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Halves while the result stays at least as wide as asked.
        int sampleSize = 1;
        // A 2000-wide file asked for 300 gives sampleSize 4, which decodes about 500 wide.
        while (options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null && bitmap.getWidth() > width) {
            // Keeps the aspect ratio, with the product in long so it can't overflow, and at least
            // 1 pixel high.
            int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }
}
