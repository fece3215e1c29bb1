package com.dallavan.musicplayer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path.
 */
public class FileUtils {

    /**
     * The path of a file: Uri, of a document from the system's picker (external storage, or an
     * image of the media store), or the _data column of a content: Uri; null when the provider has
     * no such column or the Uri is of another kind.
     */
    public static String getPath(Context context, Uri uri) {
        // A file: Uri already holds the path.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // "primary:Pictures/sea.png"
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only the primary volume maps to a path; other volumes give null.
            return "primary".equalsIgnoreCase(split[0]) && split.length == 2
                    ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // "image:12"
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only images; "image:12" becomes a query for _id 12.
            return "image".equals(split[0]) && split.length == 2
                    ? getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns._ID + " = ?", new String[]{split[1]}) : null;
        }
        // Any other content: Uri is asked for its own _data column.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Providers without a _data column throw on this projection.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
            // query can return null, and an empty result has no row to read.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the column is absent.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
