/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does
 * not have. It keeps the audio rows, albums, artists, playlists, playlist members and album art
 * in SQLite and answers the content://media/<volume>/audio/... URIs the app uses; scan(folder)
 * stands in for the media scanner. Register it with Robolectric.setupContentProvider (Host.media()).
 */
package com.dallavan.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0, AUDIO_ID = 1, ALBUMS = 2, ALBUMS_ID = 3, ARTISTS = 4,
            ARTISTS_ID = 5, PLAYLISTS = 6, PLAYLISTS_ID = 7, MEMBERS = 8, MEMBERS_ID = 9,
            ALBUMART = 10, ALBUMART_ID = 11;

    /** Per match: the table or view read, and the table written (null: read only). */
    private static final String[] READ = {"audio", "audio", "albums", "albums", "artists",
            "artists", "playlists", "playlists", "members", "members", "album_art", "album_art"};
    private static final String[] WRITE = {"audio", "audio", null, null, null, null,
            "playlists", "playlists", "playlist_members", "playlist_members", "album_art",
            "album_art"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/albums", "audio/artists", "audio/playlists",
                "audio/playlists/#/members", "audio/albumart"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], 2 * i);
            MATCHER.addURI("media", "*/" + paths[i] + "/#", 2 * i + 1);
        }
    }

    /** The song columns after _id; the members view repeats them next to the member columns. */
    private static final String[] SONG_COLUMNS = {"_data TEXT", "_display_name TEXT",
            "_size INTEGER", "mime_type TEXT", "title TEXT", "duration INTEGER", "artist TEXT",
            "artist_id INTEGER", "album TEXT", "album_id INTEGER", "composer TEXT", "track INTEGER",
            "year INTEGER", "is_music INTEGER DEFAULT 0", "is_ringtone INTEGER DEFAULT 0",
            "is_alarm INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0",
            "is_podcast INTEGER DEFAULT 0", "date_added INTEGER", "date_modified INTEGER"};

    /** A sort order ending in " LIMIT n": the order, then n. */
    private static final Pattern LIMIT = Pattern.compile("(?is)(.*?)\\s*\\bLIMIT\\s+(\\S.*)");

    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("wav", "audio/x-wav");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("aac", "audio/aac");
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder songs = new StringBuilder();
                StringBuilder joined = new StringBuilder();
                for (String column : SONG_COLUMNS) {
                    String name = column.substring(0, column.indexOf(' '));
                    songs.append(", ").append(column);
                    joined.append(", audio.").append(name).append(" AS ").append(name);
                }
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT" + songs + ")");
                db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " name TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id,"
                        + " audio.album_id AS album_id, audio.album AS album, audio.artist AS artist,"
                        + " audio.artist_id AS artist_id, album_art._data AS album_art,"
                        + " COUNT(*) AS numsongs FROM audio"
                        + " LEFT JOIN album_art ON album_art.album_id = audio.album_id"
                        + " GROUP BY audio.album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW members AS SELECT playlist_members._id AS _id,"
                        + " playlist_members.audio_id AS audio_id,"
                        + " playlist_members.playlist_id AS playlist_id,"
                        + " playlist_members.play_order AS play_order" + joined
                        + " FROM playlist_members JOIN audio ON audio._id = playlist_members.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        Where where = new Where(uri, match, selection, selectionArgs);
        String limit = null;
        if (sortOrder != null) {
            Matcher m = LIMIT.matcher(sortOrder);
            if (m.matches()) {
                sortOrder = m.group(1).isEmpty() ? null : m.group(1);
                limit = m.group(2).trim();
            }
        }
        return helper.getWritableDatabase().query(READ[match], projection, where.sql, where.args,
                null, null, sortOrder, limit);
    }

    /**
     * Android's media provider notifies content observers when its rows change. Here, no insert,
     * update or delete calls notifyChange, so a registered ContentObserver hears nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (match == AUDIO) {
            // every song gets an album id and an artist id, named or not
            if (!v.containsKey("album")) v.putNull("album");
            if (!v.containsKey("artist")) v.putNull("artist");
            assignKeys(v);
            if (!v.containsKey("date_added")) v.put("date_added", now);
        } else if (match == PLAYLISTS) {
            if (!v.containsKey("date_added")) v.put("date_added", now);
            if (!v.containsKey("date_modified")) v.put("date_modified", now);
        } else if (match == MEMBERS) {
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (match != ALBUMART) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        // album_art's key is album_id, so the row id returned is the album id
        long id = helper.getWritableDatabase().insert(WRITE[match], null, v);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ContentValues v = new ContentValues(values);
        if (match == AUDIO || match == AUDIO_ID) assignKeys(v);
        Where where = new Where(uri, match, selection, selectionArgs);
        return helper.getWritableDatabase().update(table(match, uri), v, where.sql, where.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table = table(match, uri);
        Where where = new Where(uri, match, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        String rows = "(SELECT _id FROM " + table + (where.sql == null ? "" : " WHERE " + where.sql) + ")";
        // a deleted song leaves its playlists; a deleted playlist takes its members along
        if (match == AUDIO || match == AUDIO_ID) {
            db.delete("playlist_members", "audio_id IN " + rows, where.args);
        } else if (match == PLAYLISTS || match == PLAYLISTS_ID) {
            db.delete("playlist_members", "playlist_id IN " + rows, where.args);
        }
        return db.delete(table, where.sql, where.args);
    }

    /** The picture of an album (…/albumart/ALBUM_ID) or the file of a song (…/media/ID). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        String path = null;
        if (match == ALBUMART_ID || match == AUDIO_ID) {
            Cursor c = query(uri, new String[]{"_data"}, null, null, null);
            if (c.moveToFirst()) path = c.getString(0);
            c.close();
        }
        if (path == null) throw new FileNotFoundException("no file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null, whereas Android's media provider returns a MIME type for its
        // URIs.
        return null;
    }

    /**
     * The media scanner's part: each audio file under the folder (recursively) becomes a song row
     * (title from the file name, album from its folder, artist from the folder above, date from
     * the file). Files already in the table are skipped. Returns the number of rows added.
     */
    public int scan(File folder) {
        int added = 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                added += scan(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String type = dot < 0 ? null : AUDIO_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            String path = file.getAbsolutePath();
            if (type == null || DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "audio",
                    "_data=?", new String[]{path}) > 0) continue;
            File parent = file.getParentFile();
            File grandParent = parent == null ? null : parent.getParentFile();
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("_display_name", name);
            v.put("_size", file.length());
            v.put("mime_type", type);
            v.put("title", name.substring(0, dot));
            v.put("album", parent == null ? null : parent.getName());
            v.put("artist", grandParent == null ? null : grandParent.getName());
            v.put("is_music", 1);
            v.put("date_added", file.lastModified() / 1000);
            v.put("date_modified", file.lastModified() / 1000);
            insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            added++;
        }
        return added;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    private static String table(int match, Uri uri) {
        if (WRITE[match] == null) throw new UnsupportedOperationException("read only: " + uri);
        return WRITE[match];
    }

    /** Gives a song whose album or artist name is set (without an id) that name's stable id. */
    private void assignKeys(ContentValues v) {
        if (v.containsKey("album") && !v.containsKey("album_id")) {
            v.put("album_id", keyOf("album_keys", v.getAsString("album")));
        }
        if (v.containsKey("artist") && !v.containsKey("artist_id")) {
            v.put("artist_id", keyOf("artist_keys", v.getAsString("artist")));
        }
    }

    private long keyOf(String table, String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] args = {name == null ? "" : name};
        Cursor c = db.query(table, new String[]{"_id"}, "name=?", args, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id != -1) return id;
        ContentValues v = new ContentValues();
        v.put("name", args[0]);
        return db.insert(table, null, v);
    }

    /** The caller's selection, narrowed to the row or the playlist the URI names. */
    private static final class Where {
        final String sql;
        final String[] args;

        Where(Uri uri, int match, String selection, String[] selectionArgs) {
            List<String> clauses = new ArrayList<>();
            List<String> values = new ArrayList<>();
            if (match == MEMBERS || match == MEMBERS_ID) {
                clauses.add("playlist_id=?");
                values.add(uri.getPathSegments().get(3));
            }
            if (match % 2 == 1) { // the …/# forms
                clauses.add((match == ALBUMART_ID ? "album_id" : "_id") + "=?");
                values.add(uri.getLastPathSegment());
            }
            if (!TextUtils.isEmpty(selection)) clauses.add("(" + selection + ")");
            if (selectionArgs != null) values.addAll(Arrays.asList(selectionArgs));
            sql = clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses);
            args = values.toArray(new String[0]);
        }
    }
}
