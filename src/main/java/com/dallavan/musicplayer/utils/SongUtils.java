/*
 * Reads audio tracks, albums, artists and playlists from the platform MediaStore into Song, Album,
 * Artist and PlayList models, and edits the playback queue held in PlaybackHelper's static fields.
 * Most song loaders share one pattern: query the same eight audio columns, drop rows with an empty
 * file path, put placeholder text in a blank title or artist, then close the cursor. Favorites and
 * history are stored in shared preferences as comma-terminated id strings, which become an IN
 * selection for getSongList. getLastListSong rebuilds the saved list and sets SONG_LIST_ID,
 * SONG_TYPE, SONGS_LIST, SONG_ID and SONG_POS. The queue methods keep SHUFFLER_LIST holding
 * indexes into SONGS_LIST, then ask MainActivity to refresh.
 */
package com.dallavan.musicplayer.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.controller.PlaybackController;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.model.PlayList;
import com.dallavan.musicplayer.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static methods and no fields; any state it changes lives in PlaybackHelper, in shared
 * preferences, or in Song's static sort fields.
 */
public class SongUtils {

    /**
     * Looks up one track by its MediaStore id and returns it as a Song. Returns null when the
     * context is null, the id is 0, no row matches, or the row has an empty file path. The id is
     * concatenated into the selection, so 42 gives _id=42.
     */
    public static Song getLastSong(Context context, long songID) {
        if (context == null) return null;
        // An id of 0 returns null without running a query.
        if (songID == 0L) return null;
        Song song = null;
        String[] columns = new String[]{
                BaseColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DATE_ADDED};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                BaseColumns._ID + "=" + songID,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
            long albumid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
            long artistid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
            long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

            // Only the path is required. A blank title or artist gets placeholder text, but a row
            // with no path leaves song null.
            if (!TextUtils.isEmpty(path)) {
                if (TextUtils.isEmpty(title)) title = "Song Unknown";
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                song = new Song(id, title, album, artist, path, albumid, artistid, date);
            }
        }
        // The cursor is closed whether or not a row matched.
        if (cursor != null) cursor.close();
        return song;
    }

    /**
     * Restores the last played list from shared preferences into PlaybackHelper. Returns true only
     * when a non-empty list was rebuilt. Both song_list_id and song_type default to 0, so a
     * missing key on either one returns false before anything else changes.
     */
    public static boolean getLastListSong(Context context) {
        if (context == null) return false;

        SharedPreferences sharePreferences = Utils.getSharePreferences(context);
        long id = sharePreferences.getLong("song_list_id", 0);
        int type = sharePreferences.getInt("song_type", 0);

        if (id == 0L || type == 0)
            return false;

        // These two globals are set before the list is loaded, so they keep the saved values even
        // when the rebuilt list turns out empty and false is returned.
        PlaybackHelper.SONG_LIST_ID = id;
        PlaybackHelper.SONG_TYPE = type;

        long songId = sharePreferences.getLong("song_id", 0);
        // The default of -1 marks a missing saved position, and it always fails the range check
        // below.
        int songPos = sharePreferences.getInt("song_pos", -1);

        List<Song> songsList;

        // Restore the song list that matches the saved list type
        switch (type) {
            // Type 5 treats the saved id as an album id and type 4 as an artist id. Both go
            // through the general loader with a selection, so the result follows the user's saved
            // sort.
            case 5:
                songsList = SongUtils.getSongList(context, MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + id);
                break;
            case 4:
                songsList = SongUtils.getSongList(context, MediaStore.Audio.AudioColumns.ARTIST_ID + " = " + id);
                break;
            // Types 1 and 2 ignore the saved id and rebuild from their preference id strings.
            // Those loaders return null when the string is empty, and the check after the switch
            // catches that.
            case 1:
                songsList = SongUtils.getListFavorites(context);
                break;
            // Type 8 uses a separately saved folder path. A null path makes getSongListOfFolder
            // return an empty list.
            case 8:
                String path = sharePreferences.getString("path_folder", null);
                songsList = SongUtils.getSongListOfFolder(context, path);
                break;
            case 2:
                songsList = SongUtils.getListHistory(context);
                break;
            // Type 3 treats the saved id as a MediaStore playlist id.
            case 3:
                songsList = SongUtils.getSongListOfPlaylist(context, id);
                break;
            // Any other type loads the whole library. Its null selection also rewrites the
            // folder-count preference as a side effect.
            default:
                songsList = SongUtils.getSongList(context, null);
        }
        if (songsList == null || songsList.isEmpty())
            return false;

        PlaybackHelper.SONG_COMPLETE = true;

        // Appends rather than replaces. The positions set below index into songsList, so they
        // match SONGS_LIST only when it started empty.
        PlaybackHelper.SONGS_LIST.addAll(songsList);
        // Finds where the saved song id sits in the rebuilt list. It stays -1 if that song is no
        // longer in the list.
        int savedSongIndex = -1;
        for (int i = 0; i < songsList.size(); i++) {
            if (songId == songsList.get(i).getId()) {
                savedSongIndex = i;
                break;
            }
        }
        if (savedSongIndex != -1) {
            PlaybackHelper.SONG_ID = songId;
            // The saved position is used only when it is in range and points at the same song
            // found by id. With saved id 77 at index 3 and song_pos 3, the position stays 3; with
            // song_pos 5, playback resets to the first song.
            if (songPos >= 0 && songPos < songsList.size() && songPos == savedSongIndex) {
                PlaybackHelper.SONG_POS = songPos;
            } else {
                PlaybackHelper.SONG_POS = 0;
                PlaybackHelper.SONG_ID = songsList.get(0).getId();
            }
        } else {
            PlaybackHelper.SONG_POS = 0;
            PlaybackHelper.SONG_ID = songsList.get(0).getId();
        }
        return true;
    }

    /**
     * Uncapped form of the three-argument loader. A null selection loads every track and also
     * recounts songs per folder.
     */
    public static List<Song> getSongList(Context context, String selection) {
        if (context == null) return new ArrayList<>();
        return getSongList(context, 0, selection);
    }

    /**
     * Rebuilds the play history from pref_list_history in the order the ids are stored, not in
     * getSongList's sort order. Returns an empty list for a null context, but null when no history
     * is stored.
     */
    public static List<Song> getListHistory(Context context) {
        List<Song> songsList = new ArrayList<>();
        if (context == null) return songsList;

        SharedPreferences preferences = Utils.getSharePreferences(context);
        String listID = preferences.getString("pref_list_history", "");
        if ("".equals(listID))
            return null;
        // Maximum number of ids kept in the history; 50 when the preference is unset.
        int numberSong = preferences.getInt("pref_num_of_song_history", 50);

        // Stored ids end with a trailing comma
        listID = listID.substring(0, listID.length() - 1);
        // For example, "12,7,30," is trimmed to "12,7,30", giving the selection _id IN (12,7,30).
        String selection = BaseColumns._ID + " IN (" + listID + ")";
        List<Song> mSongList = getSongList(context, selection);

        // The id array is trimmed only after the query, so the query can fetch more rows than are
        // finally kept.
        String[] idArr = listID.split(",");
        // Over the limit, only the first numberSong ids are kept and written back with trailing
        // commas, which shortens the stored string for later calls. With a limit of 2 and
        // "12,7,30", listID becomes "12,7," and idArr becomes {12,7}.
        if (idArr.length > numberSong) {
            listID = "";
            for (int i = 0; i < numberSong; i++) {
                listID += (idArr[i] + ",");
            }
            idArr = listID.split(",");
            preferences.edit().putString("pref_list_history", listID).apply();
        }
        // Each stored id is matched to its queried Song, and the match is removed from mSongList.
        // A repeated id is therefore added once, and an id with no MediaStore row is skipped.
        for (String id : idArr) {
            for (int j = 0; j < mSongList.size(); j++) {
                if (mSongList.get(j).getId() == Long.parseLong(id)) {
                    songsList.add(mSongList.get(j));
                    mSongList.remove(j);
                    break;
                }
            }
        }
        return songsList;
    }

    /**
     * Loads the songs whose ids are in pref_list_favorites. The result follows getSongList's sort
     * order, not the stored order. Returns null when nothing is stored and an empty list for a
     * null context.
     */
    public static List<Song> getListFavorites(Context context) {
        if (context == null) return new ArrayList<>();

        SharedPreferences preferences = Utils.getSharePreferences(context);
        String listID = preferences.getString("pref_list_favorites", "");
        if ("".equals(listID))
            return null;
        // Drops the trailing comma so the IN list parses, e.g. "4,9," becomes "4,9".
        listID = listID.substring(0, listID.length() - 1);
        String selection = BaseColumns._ID + " IN (" + listID + ")";
        return getSongList(context, selection);
    }

    /**
     * The general audio loader. The query returns rows newest-added first, optionally capped by
     * limit. A limit of 0 means no cap, and then the list is re-sorted using the saved sort
     * preferences. When the selection is null, it also rebuilds the folders preference as a map
     * from folder path to song count.
     */
    public static List<Song> getSongList(Context context, int limit, String selection) {
        List<Song> songList = new ArrayList<>();
        if (context == null) return songList;
        String[] columns = new String[]{
                BaseColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DATE_ADDED};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        if (limit == 0) {
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    selection,
                    null,
                    MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
        } else {
            // The cap is passed inside the sort-order argument, so a limit of 10 gives date_added
            // DESC LIMIT 10.
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    selection,
                    null,
                    MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC LIMIT " + limit);
        }

        HashMap<String, Integer> mapFolder = new HashMap<>();

        // When loading the whole library, recount the songs of each folder
        SharedPreferences fPreferences = Utils.getFoldersPref(context);
        // Every existing folder key starts at 0. After counting, only counts above 0 are saved, so
        // folders with no remaining songs disappear from the preference.
        if (selection == null) {
            Map<String, ?> keys = fPreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                mapFolder.put(entry.getKey(), 0);
            }
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                long albumid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                long artistid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";

                    Song song = new Song(id, title, album, artist, path, albumid, artistid, date);
                    songList.add(song);

                    if (selection == null) {
                        // The folder key is the path up to its last slash, so /storage/Music/a.mp3
                        // counts toward /storage/Music.
                        String keyFolder = path.substring(0, path.lastIndexOf("/"));
                        if (mapFolder.containsKey(keyFolder)) {
                            int mapValue = mapFolder.get(keyFolder);
                            ++mapValue;
                            mapFolder.put(keyFolder, mapValue);
                        } else {
                            mapFolder.put(keyFolder, 1);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // Clears the folders preference and writes the fresh counts. This happens only for a
        // full-library load, so a filtered query never changes it.
        if (selection == null) {
            SharedPreferences.Editor editor = fPreferences.edit();
            editor.clear();
            for (Map.Entry<String, Integer> entry : mapFolder.entrySet()) {
                if (entry.getValue() > 0)
                    editor.putInt(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
        // A capped load keeps the newest-first order from the query; only an uncapped load is
        // re-sorted. The saved sort choices, both defaulting to 0, are copied into Song's static
        // fields just before Collections.sort.
        if (limit == 0) {
            SharedPreferences sharePreferences = Utils.getSharePreferences(context);
            Song.sortBy = sharePreferences.getInt("pref_sort_by", 0);
            Song.sortOrder = sharePreferences.getInt("pref_sort_order", 0);
            Collections.sort(songList);
        }
        return songList;
    }

    /**
     * Loads tracks whose file path contains the given path anywhere, using a bound LIKE pattern,
     * then sorts them by the saved preferences. Because the pattern is %path%, subfolders also
     * match, so /Music matches /Music/Rock/x.mp3. A null context or empty path gives an empty
     * list.
     */
    public static List<Song> getSongListOfFolder(Context context, String path) {
        List<Song> songList = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(path)) return songList;

        String[] columns = new String[]{
                BaseColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DATE_ADDED};
        ContentResolver contentResolver = context.getContentResolver();

        // The query returns oldest-added first, but the sort below replaces that order.
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                MediaStore.Audio.AudioColumns.DATA + " LIKE ?",
                new String[]{"%" + path + "%"},
                MediaStore.Audio.AudioColumns.DATE_ADDED);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                long albumid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                long artistid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";

                    Song song = new Song(id, title, album, artist, data, albumid, artistid, date);
                    songList.add(song);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // Same preference-driven sort as the uncapped getSongList, so folder lists and library
        // lists order alike.
        SharedPreferences sharePreferences = Utils.getSharePreferences(context);
        Song.sortBy = sharePreferences.getInt("pref_sort_by", 0);
        Song.sortOrder = sharePreferences.getInt("pref_sort_order", 0);
        Collections.sort(songList);

        return songList;
    }

    /**
     * Deletes the playlist row with this id and returns the provider's count of deleted rows.
     * Returns 0 for a null context or when no row matches.
     */
    public static int deletePlaylist(Context context, long idPlaylist) {
        if (context == null) return 0;
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                BaseColumns._ID + "=?",
                new String[]{String.valueOf(idPlaylist)});
    }

    /**
     * Updates only the name column of the matching playlist and returns the count of updated rows,
     * or 0 when the context is null.
     */
    public static int renamePlaylist(Context context, long idPlaylist, String name) {
        if (context == null) return 0;
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues,
                BaseColumns._ID + "=?",
                new String[]{String.valueOf(idPlaylist)});
    }

    /**
     * Uncapped form; a limit of 0 returns every playlist.
     */
    public static List<PlayList> getPlaylists(Context context) {
        return getPlaylists(context, 0);
    }

    /**
     * Lists playlists newest-added first. Each track count comes from its own count(*) query on
     * the playlist's members URI, so there is one extra query per playlist. A limit of 0 means no
     * cap; any other value is appended to the order clause.
     */
    public static List<PlayList> getPlaylists(Context context, int limit) {
        List<PlayList> playlists = new ArrayList<>();

        if (context == null) return playlists;

        String[] columns = new String[]{
                BaseColumns._ID,
                MediaStore.Audio.PlaylistsColumns.NAME,
                MediaStore.Audio.PlaylistsColumns.DATE_ADDED};

        ContentResolver mResolver = context.getContentResolver();
        Cursor cursor;
        if (limit == 0) {
            cursor = mResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    MediaStore.Audio.PlaylistsColumns.DATE_ADDED + " DESC");
        } else {
            cursor = mResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    MediaStore.Audio.PlaylistsColumns.DATE_ADDED + " DESC LIMIT " + limit);
        }

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(BaseColumns._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME);
            int dateAddedIndex = cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.DATE_ADDED);

            do {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                // A blank playlist name becomes Unknown, the same placeholder used for artists and
                // albums.
                if (TextUtils.isEmpty(name)) name = "Unknown";
                long dateAdded = cursor.getLong(dateAddedIndex);

                // The count stays 0 when the count query returns no cursor or no row.
                int numberSong = 0;
                String[] proj = new String[]{"count(*)"};
                Cursor countCursor = mResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                        proj,
                        null,
                        null,
                        null);
                if (countCursor != null && countCursor.moveToFirst()) {
                    numberSong = countCursor.getInt(0);
                    countCursor.close();
                }
                PlayList playList = new PlayList(id, name, numberSong, dateAdded);

                playlists.add(playList);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return playlists;
    }

    /**
     * Loads a playlist's members, newest-added first. Each id comes from AUDIO_ID, the track's
     * audio id, so it matches the ids the other loaders in this class return. A non-positive id or
     * a null context gives an empty list.
     */
    public static List<Song> getSongListOfPlaylist(Context context, long playlistId) {
        if (context == null) return new ArrayList<>();
        if (playlistId <= 0) return new ArrayList<>();

        List<Song> songsList = new ArrayList<>();

        String[] columns = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DATE_ADDED};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                columns,
                null,
                null,
                MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");

        // Column indexes are looked up once before the loop, not on every row.
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
            int artistIdIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
            int dateIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String album = cursor.getString(albumIndex);
                String artist = cursor.getString(artistIndex);
                String data = cursor.getString(dataIndex);
                long albumId = cursor.getLong(albumIdIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long dateAdded = cursor.getLong(dateIndex);

                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";
                    Song song = new Song(id, title, album, artist, data, albumId, artistId, dateAdded);
                    songsList.add(song);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return songsList;
    }

    /**
     * Returns every album sorted by album name ascending, with a blank name or artist replaced by
     * Unknown. The art path and song count come straight from the provider, and the last
     * constructor argument is always 0L.
     */
    public static List<Album> getAllAlbums(Context context) {
        List<Album> albumList = new ArrayList<>();

        if (context == null) return albumList;

        String[] columns = new String[]{
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        String order = MediaStore.Audio.Albums.ALBUM + " ASC";
        ContentResolver mResolver = context.getContentResolver();
        Cursor musicCursor = mResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns,
                null, null, order);

        if (musicCursor != null && musicCursor.moveToFirst()) {

            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Albums._ID);
            int albumColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Albums.ALBUM);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Albums.ARTIST);
            int albumArtColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Albums.ALBUM_ART);
            int numSongsColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Albums.NUMBER_OF_SONGS);

            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisAlbum = musicCursor.getString(albumColumn);
                if (TextUtils.isEmpty(thisAlbum)) thisAlbum = "Unknown";
                String thisArtist = musicCursor.getString(artistColumn);
                if (TextUtils.isEmpty(thisArtist)) thisArtist = "Unknown";
                String thisAlbumArt = musicCursor.getString(albumArtColumn);
                int thisNumSong = musicCursor.getInt(numSongsColumn);

                Album album = new Album(thisId, thisAlbum, thisArtist, thisAlbumArt, thisNumSong, 0L);
                albumList.add(album);
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        return albumList;
    }

    /**
     * Returns every artist sorted by name ascending, with the track count from the provider and a
     * blank name replaced by Unknown. The last constructor argument is always 0L.
     */
    public static List<Artist> getAllArtists(Context context) {
        List<Artist> artistList = new ArrayList<>();
        if (context == null) return artistList;
        ContentResolver mResolver = context.getContentResolver();
        String[] columns = new String[]{
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        String order = MediaStore.Audio.Artists.ARTIST + " ASC";
        Cursor musicCursor = mResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns,
                null, null, order);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Artists._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Artists.ARTIST);
            int numTrackColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                if (TextUtils.isEmpty(thisArtist)) thisArtist = "Unknown";
                int numberSong = musicCursor.getInt(numTrackColumn);
                Artist artist = new Artist(thisId, thisArtist, numberSong, 0L);
                artistList.add(artist);
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
        return artistList;
    }

    /**
     * Decodes the album art for an album id through the media album-art content URI. Returns null
     * if the context is null, no descriptor opens, or anything is thrown. Because it catches Error
     * as well as Exception, an OutOfMemoryError during decoding also yields null.
     */
    public static Bitmap getAlbumThumb(Context context, long albumId) {
        if (context == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fileDescriptor = pfd.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                pfd.close();
            }
        } catch (Error | Exception ignore) {
        }
        return bitmap;
    }

    /**
     * Builds the same album-art URI that getAlbumThumb opens, with the album id appended as the
     * last path segment, but does not open it.
     */
    public static Uri getArtUri(long albumid) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                albumid);
    }

    /**
     * Adds one track to the playlist with this name, matched case-insensitively, and creates the
     * playlist when no name matches. Returns false with a BToast message when songId is 0, when
     * the track is already a member, or when the member count can't be read; returns true after
     * inserting. The new member's PLAY_ORDER is the current count, so a playlist with 3 members
     * puts it at order 3.
     */
    public static boolean addToPlaylist(Context context, String playlist, long songId) {
        if (songId == 0) {
            BToast.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }
        Uri uri = null;
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME};
        Cursor playlistCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                cols, null, null, null);
        // Stays 0 when no playlist with that name is found, which leads to the create branch.
        long id = 0;
        if (playlistCursor != null && playlistCursor.moveToFirst()) {
            do {
                String name = playlistCursor.getString(
                        playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name.equalsIgnoreCase(playlist)) {
                    id = playlistCursor.getLong(
                            playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }
            } while (playlistCursor.moveToNext());
        }
        if (playlistCursor != null) playlistCursor.close();

        // After the insert, the new playlist's id is found again by name through getPlaylistId
        // rather than taken from the insert's return value.
        if (id == 0) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.PlaylistsColumns.NAME, playlist);
            values.put(MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, System.currentTimeMillis());
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    getPlaylistId(context, playlist));
            Flog.e("SongUtils", "Added Playlist: " + uri);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        }

        if (uri != null) {
            Cursor c = resolver.query(uri, null,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                    new String[]{String.valueOf(songId)}, null);
            // A member row with this AUDIO_ID already exists, so nothing is inserted.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                BToast.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                c.close();
                return false;
            } else {
                if (c != null) c.close();
                // The current member count sets the new track's play order, which places it last.
                c = resolver.query(uri, new String[]{"count(*)"}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int count = c.getInt(0);
                    c.close();

                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    resolver.insert(uri, values);
                    BToast.show(context, context.getString(R.string
                            .add_to_playlist_success, playlist), Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
        // Reached when the member-count query returns no row.
        BToast.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Scans every playlist and returns the id of the first whose name matches ignoring case.
     * Returns 0 when none matches or the context is null; addToPlaylist uses it after creating a
     * playlist.
     */
    private static long getPlaylistId(Context context, String name) {
        if (context == null) return 0;
        long id = 0L;
        String[] cols = new String[]{MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME};
        Cursor playlistCursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                cols, null, null, null);
        if (playlistCursor != null && playlistCursor.moveToFirst()) {
            do {
                String rName = playlistCursor.getString(
                        playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (rName.equalsIgnoreCase(name)) {
                    id = playlistCursor.getLong(
                            playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    playlistCursor.close();
                    return id;
                }
            } while (playlistCursor.moveToNext());
        }
        if (playlistCursor != null) playlistCursor.close();
        return id;
    }

    /**
     * Removes every member row of the playlist but leaves the playlist itself. An id of 0 or a
     * null context does nothing.
     */
    public static void deletePlaylistTracks(Context context, long id) {
        if (context == null)
            return;
        if (id == 0)
            return;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        resolver.delete(uri, null, null);
    }

    /**
     * Appends the songs not already in SONGS_LIST, matched by id, and adds each new song's index
     * to SHUFFLER_LIST; a 4-song queue with 2 new songs appends indexes 4 and 5. If anything was
     * added, the whole shuffle order is reshuffled. The activity must be a MainActivity, or the
     * cast throws ClassCastException.
     */
    public static void addToQueue(Activity activity, List<Song> songsList) {
        if (songsList.isEmpty()) {
            BToast.show(activity, R.string.song_list_empty, Toast.LENGTH_SHORT);
            return;
        }
        boolean hasAdded = false;
        for (Song song : songsList) {
            boolean alreadyQueued = false;
            for (Song s : PlaybackHelper.SONGS_LIST) {
                if (s.getId() == song.getId()) {
                    alreadyQueued = true;
                    break;
                }
            }
            if (!alreadyQueued) {
                PlaybackHelper.SONGS_LIST.add(song);
                // After the add, size() - 1 is the new song's index in SONGS_LIST.
                PlaybackHelper.SHUFFLER_LIST.add(PlaybackHelper.SONGS_LIST.size() - 1);
                hasAdded = true;
            }
        }

        if (hasAdded) {
            Collections.shuffle(PlaybackHelper.SHUFFLER_LIST);
            ((MainActivity) activity).refreshQueueSong();
            BToast.show(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            BToast.show(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Puts each song right after the current position SONG_POS, moving it there if it is already
     * queued, and skips the song whose id is SONG_ID. Each song goes to SONG_POS + 1, so songs
     * handled later in the loop end up nearer the current song. Inserting shifts later indexes up
     * by one, so shuffle entries above SONG_POS are bumped, and the new index goes to the front of
     * SHUFFLER_LIST.
     */
    public static void playNext(Activity activity, List<Song> songList) {
        if (songList.isEmpty()) {
            BToast.show(activity, R.string.song_list_empty, Toast.LENGTH_SHORT);
            return;
        }
        for (Song song : songList) {
            if (song.getId() == PlaybackHelper.SONG_ID)
                continue;

            for (int i = 0; i < PlaybackHelper.SONGS_LIST.size(); i++) {
                if (PlaybackHelper.SONGS_LIST.get(i).getId() == song.getId()) {
                    // Removing an earlier entry shifts the current song down one slot, so SONG_POS
                    // follows it: removing index 1 while at 4 makes the position 3.
                    if (i < PlaybackHelper.SONG_POS) {
                        PlaybackHelper.SONG_POS--;
                    }
                    // SONGS_LIST is about to lose a slot, so its highest index, size - 1, is
                    // removed from the shuffle order to keep every entry in range.
                    PlaybackHelper.SHUFFLER_LIST.remove(
                            (Integer) (PlaybackHelper.SONGS_LIST.size() - 1)
                    );
                    PlaybackHelper.SONGS_LIST.remove(i);
                }
            }
            // The song goes directly after the current one, pushing later songs up one index.
            PlaybackHelper.SONGS_LIST.add(PlaybackHelper.SONG_POS + 1, song);
            for (int i = 0; i < PlaybackHelper.SHUFFLER_LIST.size(); i++) {
                int num = PlaybackHelper.SHUFFLER_LIST.get(i);
                // With SONG_POS at 2, entries 3 and 5 become 4 and 6, and then 3 is added at the
                // front for the inserted song.
                if (num > PlaybackHelper.SONG_POS) {
                    PlaybackHelper.SHUFFLER_LIST.set(i, num + 1);
                }
            }
            PlaybackHelper.SHUFFLER_LIST.add(0, PlaybackHelper.SONG_POS + 1);
        }
        List<Integer> shuffler = new ArrayList<>();

        // Shuffle only the entries just placed at the front of the shuffle order
        for (int i = 0; i < songList.size(); i++) {
            // Takes songList.size() entries from the front, which holds the entries just added, so
            // that group alone is reshuffled and the rest of the order is left alone.
            shuffler.add(PlaybackHelper.SHUFFLER_LIST.get(0));
            PlaybackHelper.SHUFFLER_LIST.remove(0);
        }
        Collections.shuffle(shuffler);
        for (int i = 0; i < songList.size(); i++) {
            PlaybackHelper.SHUFFLER_LIST.add(0, shuffler.get(i));
        }
        ((MainActivity) activity).refreshQueueSong();
        BToast.show(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the queue with songArray and turns shuffle on, both in PlaybackHelper and in the
     * pref_shuffle preference. It then hands off to PlaybackController.playShuffle and expands the
     * sliding panel on MainActivity.
     */
    public static void playShuffle(Activity activity, List<Song> songArray, long listId, int songType) {
        PlaybackHelper.SONG_TYPE = songType;
        PlaybackHelper.SONG_SHUFFLER = true;
        SharedPreferences preferences = Utils.getSharePreferences(activity);
        preferences.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SONGS_LIST.addAll(songArray);
        // SONG_LIST_ID still holds the previous list's id here, so the old shuffle order is
        // cleared only when a different list starts; replaying the same list keeps it.
        if (PlaybackHelper.SONG_LIST_ID != listId) {
            PlaybackHelper.SHUFFLER_LIST.clear();
        }
        PlaybackController.playShuffle(activity, listId);
        ((MainActivity) activity).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Same steps as the other overload, but it first records the folder path in PATH_FOLDER and
     * then passes the path on to PlaybackController.
     */
    public static void playShuffle(Activity activity, List<Song> songArray, long listId,
                                   int songType, String path) {
        PlaybackHelper.PATH_FOLDER = path;
        PlaybackHelper.SONG_TYPE = songType;
        PlaybackHelper.SONG_SHUFFLER = true;
        SharedPreferences preferences = Utils.getSharePreferences(activity);
        preferences.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackHelper.SONGS_LIST.clear();
        PlaybackHelper.SONGS_LIST.addAll(songArray);
        if (PlaybackHelper.SONG_LIST_ID != listId) {
            PlaybackHelper.SHUFFLER_LIST.clear();
        }
        PlaybackController.playShuffle(activity, listId, path);
        ((MainActivity) activity).setSlidingLayoutState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
