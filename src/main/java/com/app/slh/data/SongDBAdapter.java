/*
 * Reads and writes rows of the songs table, mostly through the SongProvider content URI and a
 * ContentResolver, and turns cursor rows into Song and SongViewModel objects. Most getters select
 * one row by _id and return a fixed default when the row is missing; most setters write one or
 * more columns and stamp last_edit with the current UTC time. Two raw SQL builders run joined list
 * queries directly on an SQLiteDatabase for the song list and setlist screens. File paths are
 * stored with bracketed location tokens and mapped to real device paths on the way in and out. A
 * ChordPro text layer parses {tag:value} lines from lyrics into a SongHolder and can rebuild those
 * tag lines from a stored song.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Adapter;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.MetronomeValues;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.utility.GeneralUtil;
import com.app.slh.viewmodel.SongViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

public class SongDBAdapter {
    // SONG TABLE COLUMNS
    public static final String KEY_SONG_ID = "_id";
    /**
     * Cloud id meanings used below: removeSong treats 0 or -1 as having no cloud copy, and
     * getAllSongsNotInTheCloud selects rows where it is NULL, empty or -1.
     */
    public static final String CLOUD_ID = "cloud_id";
    public static final String SONG_NAME = "name";
    public static final String SONG_CREATION_DATE = "creation_date";
    /**
     * Rows with song_type 1 are left out of getAllSongsItemsExCursor and getSongCount, and
     * getSongLengthFromSongID returns a length only for type 0.
     */
    public static final String SONG_TYPE = "song_type";
    public static final String ARTIST_ID = "artist_id";
    public static final String GENRE_ID = "genre_id";
    public static final String TEMPO = "tempo";
    public static final String TIME_SIGNATURE_BEATS = "time_signature_top";
    public static final String TIME_SIGNATURE_NOTE_VALUE = "time_signature_bottom";

    public static final String SONG_LENGTH = "song_length";
    public static final String NOTES = "notes";
    public static final String PRIVATE_NOTES = "private_notes";
    public static final String LYRICS= "lyrics";
    public static final String CREATED_BY_USERNAME = "created_by_username";
    /**
     * Spelled as the column is named; rows with 1 here are hidden from the list queries unless the
     * caller passes showDeprecated.
     */
    public static final String DEPRICATED = "depricated";
    /**
     * Soft-delete flag: removeSong sets it to 1 when it cannot remove the row outright, and most
     * lookups filter with "deleted != 1 or deleted IS NULL".
     */
    public static final String DELETED = "deleted";
    public static final String TRANSPOSE = "transpose";

    /**
     * Holds UTC epoch milliseconds from DateConverter; almost every update here rewrites it
     * alongside the columns it changes.
     */
    public static final String LAST_EDIT_DATE = "last_edit";

    public static final String SONG_KEY = "song_key";
    public static final String DATABASE_TABLE_SONGS = "songs";
    public static final String YOUTUBE_URL = "youtube_url";
    /**
     * Stored in token form (for example "[InternalSDCard]/...") by updateAudioLocation, and
     * expanded back to a device path by getAudioLocation.
     */
    public static final String AUDIO_LOCATION = "audio_location";
    public static final String AUDIO_FILENAME = "audio_name";

    public static final String DOCUMENT_LOCATION = "document_location";

    /**
     * Holds a comma-separated list of key:value pairs written by updateBlob and read back through
     * getBlob.
     */
    public static final String BLOB = "blob";
    public static final String DBX_DOCUMENT_REV = "dbx_document_rev";
    public static final String DBX_AUDIO_REV = "dbx_audio_rev";
    /**
     * Stored as the float scale multiplied by 100 and rounded, so 1.5 is kept as 150.
     */
    public static final String WEBVIEW_SCALE = "webview_scale";
    public static final String LYRICS_SCALE = "lyrics_scale";
    public static final String DOCUMENT_FILENAME = "document_name";
    /**
     * A stored 0 is read back as the default speed 6 by getAutoScrollSpeed.
     */
    public static final String AUTO_SCROLL_SPEED = "auto_scroll_speed";
    /**
     * insertSong writes 1 or 0 here; isExcludedFromSync reports true only for 1.
     */
    public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
    public static final String OTHER = "other";

    //BLOB KEYS
    public static final String BLOB_SCALE = "scale";
    /**
     * Keys inside the blob string; updateBlob always writes all four in the order scale, x, y,
     * newscale.
     */
    public static final String BLOB_X = "x";
    public static final String BLOB_Y = "y";
    public static final String BLOB_NEW_SCALE = "newscale";

    /**
     * Every songs column that getSongItemFromCursor reads, so any cursor passed to it must be
     * queried with at least these columns. The array is public and not final, so a change to it
     * affects every query that uses it.
     */
    public static String[] allColumsProjection =
            new String[] {KEY_SONG_ID,CLOUD_ID,
                    SONG_NAME,SONG_CREATION_DATE,
                    SONG_TYPE,ARTIST_ID,
                    GENRE_ID,TEMPO,
                    SONG_LENGTH,NOTES,
                    PRIVATE_NOTES,LYRICS,
                    CREATED_BY_USERNAME,DEPRICATED,
                    SONG_KEY,LAST_EDIT_DATE,
                    WEBVIEW_SCALE, EXCLUDE_FROM_SYNC,
                    AUTO_SCROLL_SPEED, TRANSPOSE, OTHER,
                    AUDIO_LOCATION, YOUTUBE_URL,
                    DOCUMENT_LOCATION, TIME_SIGNATURE_BEATS, TIME_SIGNATURE_NOTE_VALUE,
                    DELETED, BLOB, DBX_DOCUMENT_REV, DBX_AUDIO_REV,
                    LYRICS_SCALE, DOCUMENT_FILENAME, AUDIO_FILENAME};

    /**
     * Set only by open, so close must not be called before open has run.
     */
    private SQLiteDatabase db;
    private final Context context;
    /**
     * Created in the constructor; opening the database is deferred until open.
     */
    private SetlistHelperDatabase dbHelper;

    public SongDBAdapter(Context c) {
        context = c;
        dbHelper = new SetlistHelperDatabase(context);
    }

    /**
     * Closes the handle obtained by open; the static methods below do not use this handle.
     */
    public void close() {
        db.close();
    }

    /**
     * Falls back to a read-only handle when a writable one cannot be obtained, so writes through
     * db may fail after this returns.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        }catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Inserts a song that takes part in sync (exclude_from_sync = 0).
     */
    public static long insertSong(ContentResolver cr, Song song) {
        return insertSong(cr, song, false);
    }

    /**
     * Copies every Song field into a new row through the provider and returns the new row id
     * parsed from the URI the provider hands back.
     */
    public static long insertSong(ContentResolver cr, Song song, boolean excludeFromSync) {

        ContentValues values = new ContentValues();
        values.put(SONG_NAME,song.getName());
        // Creation date and last_edit are both set to the current UTC time, so a fresh row has
        // equal stamps.
        values.put(SONG_CREATION_DATE, DateConverter.getCurrentUTCDate().getTime());
        values.put(SONG_TYPE,song.getSongType());
        values.put(ARTIST_ID,song.getArtistID());
        values.put(GENRE_ID,song.getGenreID());
        values.put(TEMPO,song.getTempo());

        // The song must carry a time signature; its beats and note value fill the two time
        // signature columns.
        MetronomeValues setTimeSignature =  song.getTimeSignature();
        values.put(TIME_SIGNATURE_BEATS, setTimeSignature.beats);
        values.put(TIME_SIGNATURE_NOTE_VALUE, setTimeSignature.noteValue);

        values.put(SONG_LENGTH,song.getSongLength());
        values.put(NOTES,song.getNotes());
        values.put(PRIVATE_NOTES,song.getPrivateNotes());
        values.put(LYRICS,song.getLyrics());
        values.put(CREATED_BY_USERNAME,song.getCreateByUserName());
        values.put(DEPRICATED,song.getDeprecated());
        values.put(DELETED,song.getDeleted());
        values.put(SONG_KEY,song.getSongKey());
        values.put(CLOUD_ID, song.getCloudID());
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        values.put(OTHER, song.getOther());
        values.put(AUDIO_LOCATION, song.getAudioLocation());
        values.put(DOCUMENT_LOCATION, song.getDocumentLocation());
        values.put(YOUTUBE_URL, song.getYouTubeUrl());
        values.put(BLOB, song.getBlob());
        values.put(DBX_DOCUMENT_REV, song.getDbxDocumentRev());
        values.put(DBX_AUDIO_REV, song.getDbxAudioRev());
        values.put(WEBVIEW_SCALE, song.getWebviewScale());
        values.put(LYRICS_SCALE, song.getLyricsScale());
        values.put(DOCUMENT_FILENAME, song.getDocumentFileName());
        values.put(AUDIO_FILENAME, song.getAudioFileName());

        // Stored as an integer flag rather than a boolean so that isExcludedFromSync can compare
        // it with 1.
        if (excludeFromSync){
            values.put(EXCLUDE_FROM_SYNC, 1);
        }else{
            values.put(EXCLUDE_FROM_SYNC, 0);
        }

        // The provider returns the URI of the inserted row; its last path segment is the new id.
        Uri uri = cr.insert(SongProvider.CONTENT_URI, values);

        // For a returned URI ending in "/42" this yields 42.
        long rowID = new Long(uri.getLastPathSegment());
        return rowID;
    }

    //---deletes songs that are neither in the cloud nor in a setlist, otherwise flags them as deleted---
    public static boolean removeSong(ContentResolver cr, long rowIndex) {
        // The song is loaded first so its cloud id can decide between a hard delete and a soft
        // delete.
        Song song = SongDBAdapter.getSongFromID(cr, rowIndex);

        if (song != null){
            long numberInASetlist = SetlistSongDBAdapter.isSongInASetlist(cr, rowIndex);

            // A row is removed outright only when it has no cloud copy (cloud id 0 or -1) and no
            // setlist refers to it; for example cloud id 0 with two setlist entries falls through
            // to the soft delete below.
            if ((song.getCloudID() == 0 || song.getCloudID() == -1) && (numberInASetlist == 0)) {

                // Deleting through the item URI targets just this row; the result is true only
                // when the provider reports at least one row removed.
                Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/" + rowIndex);
                int rows = cr.delete(uri, null, null);
                if (rows > 0){
                    return true;
                }else{
                    return false;
                }

            }
        }

        // Soft delete: the row stays in place with deleted = 1 and a fresh last_edit, and the
        // lookups that filter on deleted then stop returning it. A missing song also reaches this
        // point, and the update then matches no row and returns false.
        ContentValues initialValues = new ContentValues();
        initialValues.put(DELETED, 1);
        initialValues.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        String where = KEY_SONG_ID + "=?";

        // The id is passed as a bound argument, so the result is the count of rows the provider
        // changed: 1 for an existing id, 0 otherwise.
        int numberRowsUpdated = cr.update(SongProvider.CONTENT_URI, initialValues,
                where,new String[]{Long.valueOf(rowIndex).toString()});

        if (numberRowsUpdated > 0){
            return true;
        }
        else{
            return false;
        }
    }

    // *** KEY ***
    //---updates a song key into the songs table---
    public static int updateSongKey(ContentResolver cr, long rowID, String songKey) {
        ContentValues args = new ContentValues();
        args.put(SONG_KEY, songKey);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = 0;
        // Returns the provider's count of updated rows, which is 0 when no song has this id.
        response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}

        );
        return response;
    }

    // *** NAME ***
    //---updates a song name into the songs table---
    public static int updateSongName(ContentResolver cr, long rowID, String songName) {
        ContentValues args = new ContentValues();
        args.put(SONG_NAME, songName);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = 0;
        // Only the name and last_edit change; the name is bound as an argument, so no quote
        // escaping is needed here.
        response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}

        );
        return response;
    }

    // *** TEMPO ***
    //---updates a song tempo into the songs table---
    public static int updateSongTempo(ContentResolver cr, long rowID, Long songTempo) {
        ContentValues args = new ContentValues();
        args.put(TEMPO, songTempo);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = 0;
        // The tempo is written as given together with a fresh last_edit, and the count of updated
        // rows is returned.
        response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}
        );
        return response;
    }


    //---updates a song into the songs table---
    public static int updateSong(ContentResolver cr, long rowID, Song song, boolean updateLyrics, Boolean updateEditFields) {
        // Writes most editable Song fields back to one row. Columns not put here, such as creation
        // date, cloud id, song type, exclude_from_sync and lyrics scale, keep their stored values.
        ContentValues args = new ContentValues();
        args.put(SONG_NAME,song.getName());
        args.put(ARTIST_ID,song.getArtistID());
        args.put(GENRE_ID,song.getGenreID());
        args.put(TEMPO,song.getTempo());
        args.put(SONG_LENGTH,song.getSongLength());
        args.put(NOTES,song.getNotes());
        args.put(PRIVATE_NOTES,song.getPrivateNotes());
        args.put(OTHER, song.getOther());
        args.put(AUDIO_LOCATION, song.getAudioLocation());
        args.put(DBX_AUDIO_REV, song.getDbxAudioRev());
        args.put(AUDIO_FILENAME, song.getAudioFileName());
        args.put(DOCUMENT_LOCATION, song.getDocumentLocation());
        args.put(DBX_DOCUMENT_REV, song.getDbxDocumentRev());
        args.put(DOCUMENT_FILENAME, song.getDocumentFileName());
        args.put(TIME_SIGNATURE_BEATS, song.getTimeSignature().beats);
        args.put(TIME_SIGNATURE_NOTE_VALUE, song.getTimeSignature().noteValue);
        args.put(YOUTUBE_URL, song.getYouTubeUrl());

        // When updateLyrics is false the lyrics column is left untouched, so a caller holding
        // stale lyrics does not overwrite newer ones.
        if (updateLyrics)
            args.put(LYRICS, song.getLyrics());

        args.put(CREATED_BY_USERNAME,song.getCreateByUserName());
        args.put(DEPRICATED,song.getDeprecated());
        args.put(DELETED,song.getDeleted());
        args.put(SONG_KEY,song.getSongKey());
        args.put(BLOB, song.getBlob());
        args.put(WEBVIEW_SCALE, song.getWebviewScale());
        args.put(AUTO_SCROLL_SPEED, song.getAutoScrollSpeed());
        args.put(TRANSPOSE, song.getTranspose());

        // updateEditFields decides whether this write counts as an edit and moves last_edit; it is
        // unboxed, so it must not be null.
        if (updateEditFields){
            args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        }

        int response = 0;
        // The count of updated rows comes back to the caller; 0 means no row matched rowID.
        response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}

        );
        return response;
    }

    public static Cursor getAllSongsNotInTheCloud(ContentResolver cr){

        Cursor cursor = null;
        // Matches rows whose cloud_id is NULL or empty text (length 0 via ifnull) or exactly -1.
        String whereQuery = " ifnull(length(cloud_id), 0) = 0 or cloud_id = -1";

        cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  + "/")
                , allColumsProjection
                , whereQuery
                ,null
                ,null);

        // An empty result is closed and reported as null, so callers check for null instead of a
        // zero count and must close any cursor they get back.
        if (cursor != null){
            if (cursor.getCount() > 0){
                return cursor;
            }else{
                cursor.close();
            }
        }
        return null;

    }

    //Queries the provider's extended song list using search, sort, filter and tag parameters
    public static Cursor getSongsWithParameters(ContentResolver cr,
                                                String[] projection,
                                                String search,
                                                String sort,
                                                String filter,
                                                String tags,
                                                Boolean showDeprecated){

        Cursor cursor = null;

        // All filters travel as query parameters on the provider's "EX" path; showDeprecated
        // becomes "1" or "0" and must not be null since it is unboxed.
        String query = String.format("?search=%s&sort=%s&filter=%s&tags=%s&showdeactivated=%s",
                search, sort, filter, tags, Long.toString(showDeprecated ? 1 : 0));

        // The provider builds the SQL from the URI, so selection, arguments and sort order are
        // passed as null here.
        cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  +  "/EX" + query)
                , projection
                , null
                ,null
                ,null);

        if (cursor != null){
            if (cursor.getCount() > 0){
                return cursor;
            }else{
                cursor.close();
            }
        }
        return null;

    }

    public static Cursor getAllSongs(ContentResolver cr){
        Cursor cursor = null;
        // Keeps rows whose deleted flag is anything but 1, including rows where it was never set
        // (NULL).
        String whereQuery = " (deleted != 1 or deleted IS NULL)" ;

        cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                allColumsProjection,
                whereQuery
                ,null
                ,null);

        if (cursor != null){
            if (cursor.getCount() > 0){
                return cursor;
            }else{
                cursor.close();
            }
        }
        return null;

    }

    //---updates a song's cloud id into the songs table---
    public static long updateSongCloudId(ContentResolver cr, long rowIndex, long cloudId) {
        ContentValues args = new ContentValues();

        // The given cloud id is written as is, including -1, which the not-in-cloud query and
        // removeSong treat as having no cloud copy; last_edit is not touched here.
        args.put(CLOUD_ID, cloudId);
        if (cloudId != -1) {
            args.put(CLOUD_ID, cloudId);
        }

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                SongProvider.CONTENT_URI,
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.valueOf(rowIndex).toString()}

        );

        return rowsUpdated;
    }

    //---retrieves a song item from a cloud id---
    public static Song getSongFromCloudID(ContentResolver cr, Long cloudId) {
        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        // The id is joined into the SQL text; only the first matching row is turned into a Song.
        String selection = CLOUD_ID + "=" + cloudId;
        String sortOrder = null;

        Cursor cursor = cr.query(uri, allColumsProjection, selection, null, sortOrder);

        if (cursor != null){
            // Every path through here closes the cursor before returning, and null means no row or
            // no cursor.
            if (cursor.getCount() != 0){
                boolean sucsess = cursor.moveToFirst();
                if (sucsess){
                    Song song = getSongItemFromCursor(cursor);
                    cursor.close();
                    return song;
                }
            }
            cursor.close();
        }
        return null;
    }

    // *** NAME ***
    //---retrieves the first non-deleted song with the given name---
    public static Song getSongFromName(ContentResolver cr, String name) {

        try{
            Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
            // Single quotes are doubled so the name can sit inside a quoted SQL literal: "Don't
            // Stop" becomes 'Don''t Stop'. Only the first non-deleted row with that name is
            // returned.
            String selection = SONG_NAME + "= '"
                    + name.replaceAll("'", "''") + "'" + " and (deleted != 1 or deleted IS NULL)";

            Cursor cursor = cr.query(uri, allColumsProjection, selection, null, null);

            if (cursor != null){
                if (cursor.getCount() != 0){
                    boolean success = cursor.moveToFirst();
                    if (success){
                        Song song = getSongItemFromCursor(cursor);
                        cursor.close();
                        return song;
                    }
                }
                cursor.close();
            }
        }
        catch(Exception e)
        {
            // Any failure, including a null name, is logged with the name and turns into a null
            // result.
            Log.e("getSongFromName api",name);
        }
        return null;

    }

    // *** NAME and ARTIST ***
    //---retrieves the non-deleted song matching both name and artist---
    public static Song getSongFromNameAndArtist(ContentResolver cr, String name, String artist) {

        try{
            Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");

            // The same name filter as getSongFromName gives the candidate rows; the artist is then
            // checked row by row below.
            String selection = SONG_NAME + "= '"
                    + name.replaceAll("'", "''") + "'" + " and (deleted != 1 or deleted IS NULL)";

            Cursor cursor = cr.query(uri, allColumsProjection, selection, null, null);

            if (cursor != null){
                if (cursor.getCount() != 0){
                    boolean success = cursor.moveToFirst();
                    if (success){
                        // Walks the candidates and returns the first whose trimmed, lower-cased
                        // name and artist both match the arguments.
                        do {
                            Song song = getSongItemFromCursor(cursor);
                            Artist artistItem = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());
                            // Each candidate's artist is looked up by its artist id for the
                            // comparison below.
                            if (song.getName().toLowerCase().trim().equals(name.toLowerCase().trim())){
                                // An empty artist argument matches only songs whose artist lookup
                                // returns null; otherwise the artist names are compared trimmed
                                // and lower-cased, so "The Band " matches "the band".
                                if ((artistItem == null && artist.equals(""))||
                                        (artistItem != null && artistItem.getName().toLowerCase().trim().equals(artist.toLowerCase().trim()))){
                                    cursor.close();
                                    return song;
                                }else{
                                    Log.i("SoundFound", "Song found but artist didn't match");
                                }
                            }


                        }
                        while (cursor.moveToNext());

                    }
                }

            }
        }
        catch(Exception e)
        {
            Log.e("getSongFromName api",name);
        }
        return null;

    }

    // *** Song ID ***
    public static Song getSongFromID(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        // Selects by _id; the row is returned whether or not it is flagged deleted, which is what
        // lets removeSong inspect any row.
        String selection = KEY_SONG_ID + "=" + songID;
        Cursor cursor = cr.query(uri, allColumsProjection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean sucsess = cursor.moveToFirst();
                if (sucsess) {

                    Song song = getSongItemFromCursor(cursor);
                    cursor.close();
                    return song;
                }
            }
            cursor.close();
        }
        return null;
    }

    // *** SONG LENGTH ***
    public static long getSongLengthFromSongID(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {SONG_TYPE, SONG_LENGTH };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    // Only the two columns needed are fetched, and they are read before the cursor
                    // is closed.
                    long songLength = cursor.getLong(cursor.getColumnIndex(SONG_LENGTH));
                    long songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
                    cursor.close();

                    // Only type 0 songs report a stored length; any other type, or a missing row,
                    // gives -1.
                    if (songType == 0){
                        return songLength;
                    }else {
                        return -1;
                    }

                }
            }
            cursor.close();
        }
        return -1;
    }


    // *** LYRICS ***
    public static String getSongLyrics(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {LYRICS };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    // An existing row with NULL lyrics returns null, while a missing row returns
                    // "".
                    String songLyrics = cursor.getString(cursor.getColumnIndex(LYRICS));
                    cursor.close();
                    return songLyrics;
                }
            }
            cursor.close();
        }
        return "";
    }

    // *** LYRICS ***
    public static boolean updateSongLyrics(ContentResolver cr, Long songID, String lyrics) {
        ContentValues args = new ContentValues();
        args.put(LYRICS, lyrics);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        // Returns true when at least one row was updated.
        return rowsUpdated > 0;
    }


    // *** DROPBOX REVISION ***
    public static boolean updateSongAudioRevision(ContentResolver cr, Long songID, String revision) {
        ContentValues args = new ContentValues();
        args.put(DBX_AUDIO_REV, revision);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    public static boolean updateSongDocumentRevision(ContentResolver cr, Long songID, String revision) {
        ContentValues args = new ContentValues();
        args.put(DBX_DOCUMENT_REV, revision);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    /**
     * Routes a cloud revision string to the audio or document revision column, depending on which
     * kind of file it belongs to.
     */
    public static void updateSongRevision(ContentResolver cr, String revision, long songId, long fileRevisionCode){

        // An unknown song id (-1) or a null revision leaves the row unchanged.
        if (songId == -1 || revision == null) {
            return;
        }

        // Codes other than DbxFile.AUDIO_FILE and DbxFile.DOCUMENT_FILE fall through both branches
        // and write nothing.
        if (fileRevisionCode == DbxFile.AUDIO_FILE ){
            SongDBAdapter.updateSongAudioRevision(cr
                    , songId
                    , revision);
        }
        else if (fileRevisionCode == DbxFile.DOCUMENT_FILE ){
            SongDBAdapter.updateSongDocumentRevision(cr
                    , songId
                    , revision);
        }
    }

    // *** PDF IMAGE SCALE ***
    public static String getBlobString(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {BLOB };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    String blobString =
                            cursor.getString(cursor.getColumnIndex(BLOB));
                    cursor.close();

                    // A NULL blob column becomes "", just like a missing row, so callers always
                    // get a non-null string.
                    if (blobString != null){
                        return blobString;
                    }else{
                        return "";
                    }



                }
            }
            cursor.close();
        }
        return "";
    }

    public static Map<String, String>getBlob(ContentResolver cr, Long songID) {
        // The stored blob string is split into a key to value map by GeneralUtil.parseCSVString;
        // keys follow the BLOB_ constants.
        String blobString = getBlobString(cr, songID);
        if (blobString == null){
            return new HashMap<String, String>();
        }else{
            return GeneralUtil.parseCSVString(blobString);
        }
    }

    /**
     * Rewrites the blob with a new fixed-point scale and x/y offsets while keeping the stored
     * newscale value.
     */
    public static boolean updatePDFImgScale(ContentResolver cr, Long songID, float scale, float xVal, float yVal) {

        //Get values
        Map<String, String> blobValues = SongDBAdapter.getBlob(cr, songID);

        long newScale;
        // newscale is kept as stored, or 0 when the blob has no such key; a non-numeric stored
        // value makes Long.valueOf throw.
        if (blobValues.containsKey(BLOB_NEW_SCALE))
            newScale = Long.valueOf(getMapValueOrDefault(blobValues, BLOB_NEW_SCALE, "0"));
        else
            newScale = 0;

        // The float scale becomes fixed-point with four decimal places: 1.25 becomes 12500.
        long intScaleVal = Math.round(scale * 10000);

        // The result reports whether the blob row update touched a row.
        return SongDBAdapter.updateBlob(cr
                , songID
                , intScaleVal
                , String.valueOf(xVal)
                , String.valueOf(yVal)
                , newScale);
    }

    /**
     * Sets newscale in the blob, keeps the stored scale and x/y, and also copies the value into
     * lyrics_scale.
     */
    public static boolean updateNewViewScale(ContentResolver cr, Long songID, long scale) {

        //Get values
        Map<String, String> blobValues = SongDBAdapter.getBlob(cr, songID);
        // A missing scale key reads as "0"; x and y may stay null and are written as 0 by
        // updateBlob.
        String oldScaleStr = getMapValueOrDefault(blobValues, BLOB_SCALE, "0");
        String xVal = blobValues.get(BLOB_X);
        String yVal = blobValues.get(BLOB_Y);

        long oldScale = oldScaleStr != null ?  Long.valueOf(oldScaleStr) : 0;

        //Update the lyrics as well
        updateLyricsScale(cr, songID, scale);

        // The result reflects only the blob update; the lyrics scale update done just before is
        // not checked.
        return updateBlob(cr, songID, oldScale, xVal, yVal, scale);
    }

    /**
     * Returns defaultValue both when the key is absent and when it maps to null.
     */
    public static String getMapValueOrDefault(Map<String, String> map, String key, String defaultValue) {

        String value;
        if (map.get(key) != null) {
            value = map.get(key);
        } else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Stores the scale in the blob's scale slot with two decimal places of fixed point, keeping x,
     * y and newscale.
     */
    public static boolean updateLegacyViewScale(ContentResolver cr, Long songID, float scale) {
        Map<String, String> blobValues = SongDBAdapter.getBlob(cr, songID);

        String xVal = blobValues.get(BLOB_X);
        String yVal = blobValues.get(BLOB_Y);

        // newscale is parsed with Long.valueOf below, so a non-numeric stored value throws from
        // this method.
        String newScale = getMapValueOrDefault(blobValues, BLOB_NEW_SCALE, "0");

        // A scale of 1.5 is stored as 150, matching the hundredths used by webview_scale.
        long newScaleVal = Math.round(scale * 100);
        return SongDBAdapter.updateBlob(cr, songID, newScaleVal, xVal, yVal, Long.valueOf(newScale));
    }

    /**
     * Replaces the whole blob column with all four values in one string, so a value left out by
     * the caller is written as 0 rather than kept.
     */
    public static boolean updateBlob(ContentResolver cr, Long songID, long oldScale, String xVal, String yVal, long newScale) {

        // For oldScale 12500, xVal "3.0", null yVal and newScale 150 this gives
        // "scale:12500,x:3.0,y:0,newscale:150".
        String blob = String.format("%s:%s,%s:%s,%s:%s,%s:%s",
                BLOB_SCALE, oldScale,
                BLOB_X, xVal != null ? xVal : 0,
                BLOB_Y, yVal != null ? yVal : 0,
                BLOB_NEW_SCALE, newScale);

        ContentValues args = new ContentValues();
        args.put(BLOB, blob);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    // *** YOUTUBE URL ***
    public static boolean updateSongYouTubeUrl(ContentResolver cr, Long songID, String youTubeUrl) {
        ContentValues args = new ContentValues();
        args.put(YOUTUBE_URL, youTubeUrl);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    // *** Artist ID ***
    public static boolean updateSongArtist(ContentResolver cr, Long songID, long artistId) {
        // Only the artist id and last_edit change; the artist row itself is not checked here.
        ContentValues args = new ContentValues();
        args.put(ARTIST_ID, artistId);

        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    // *** WEB VIEW SCALE ***
    public static long getWebViewScale(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {WEBVIEW_SCALE};

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    long webViewScale = cursor.getLong(cursor.getColumnIndex(WEBVIEW_SCALE));
                    cursor.close();
                    return webViewScale;
                }
            }
            // A cursor with no row gives 0, while a null cursor gives -1, so callers can tell a
            // missing row from a failed query.
            cursor.close();
            return 0;
        }
        return -1;
    }

    public static boolean updateWebViewScale(ContentResolver cr, Long songID, float webViewScale) {

        // Stored in hundredths, so 1.25 becomes 125.
        long scaleVal = Math.round(webViewScale * 100);

        ContentValues args = new ContentValues();
        args.put(WEBVIEW_SCALE, scaleVal);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        // After writing webview_scale, the same float is mirrored into the blob's scale slot by
        // updateLegacyViewScale; the returned value reflects only the column update.
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );
        //Update the other style scale BLOB_NEW_SCALE
        updateLegacyViewScale(cr, songID, webViewScale);

        return rowsUpdated > 0;
    }

    // *** WEB LYRICS SCALE ***
    public static long getLyricsScale(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {LYRICS_SCALE};

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    long lyricsScale = cursor.getLong(cursor.getColumnIndex(LYRICS_SCALE));
                    cursor.close();
                    return lyricsScale;
                }
            }
            // As with getWebViewScale, no row gives 0 and a null cursor gives -1.
            cursor.close();
            return 0;
        }
        return -1;
    }

    /**
     * Writes only lyrics_scale; unlike most updates here, last_edit is left unchanged.
     */
    public static boolean updateLyricsScale(ContentResolver cr, Long songID, long newLyricsScale) {
        ContentValues args = new ContentValues();
        args.put(LYRICS_SCALE, newLyricsScale);

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }


    // *** AUTO SCROLL SPEED ***
    public static int getAutoScrollSpeed(ContentResolver cr, Long songID) {
        try {
            Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
            String selection = KEY_SONG_ID + "=" + songID;
            String[] projection = new String[]{AUTO_SCROLL_SPEED};

            Cursor cursor = cr.query(uri, projection, selection, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    boolean success = cursor.moveToFirst();
                    if (success) {
                        int autoScrollSpeed = cursor.getInt(cursor.getColumnIndex(AUTO_SCROLL_SPEED));
                        cursor.close();

                        // Both a stored 0 and every failure path return 6, the same default that
                        // SongHolder.scrollSpeed uses.
                        return autoScrollSpeed != 0 ? autoScrollSpeed : 6;
                    }
                }
                cursor.close();
                return 6;
            }
            return 6;
        }
        catch(Exception e)
        {
            Log.e("getAutoScrollSpeed","Problem getting scroll speed from getAutoScrollSpeed");
            return 6;
        }
    }

    /**
     * Expands the location tokens of a stored path into device paths taken from
     * localReplacementPaths. For example, with "[SetlistHelperDirectory]" mapped to a directory D,
     * "[SetlistHelperDirectory]/song.pdf" becomes D + "/song.pdf".
     */
    public static String getReplacementFilePath(String filePath, Map<String, String> localReplacementPaths) {

        // A null path or a null map yields "" rather than the input.
        if (filePath == null)
            return "";

        if (localReplacementPaths == null)
            return "";

        String formattedPath = filePath;
        // If the "[InternalSDCard]" key has no entry, String.replace throws on the null
        // replacement, and the original path is returned unchanged.
        try {
            //Replace [] Psedo values
            if (filePath.contains("[InternalSDCard]"))
                formattedPath = filePath.replace("[InternalSDCard]", localReplacementPaths.get("[InternalSDCard]"));

        }catch (Exception ex){
            Log.e("getReplacementAudioPath","problem replacing path");
            return filePath;
        }

        try {
            if (filePath.contains("[SetlistHelperDirectory]"))
                formattedPath = filePath.replace("[SetlistHelperDirectory]",
                        localReplacementPaths.get("[SetlistHelperDirectory]"));

            // A literal "/sdcard" in the path is also rewritten to the internal storage path from
            // the map.
            if (filePath.contains("/sdcard")){
                //Replace with the predicted internal sd card path
                formattedPath = filePath.replace("/sdcard",
                        localReplacementPaths.get("[InternalSDCard]"));
            }

            // The external path may be absent from the map; the catch below then logs the failure
            // and returns what was built so far.
            String externalSDCardPath = localReplacementPaths.get("[ExternalSDCard]");

            if (filePath.contains("[ExternalSDCard]"))
                formattedPath = filePath.replace("[ExternalSDCard]", externalSDCardPath);

            return formattedPath;

        }catch (Exception ex){
            Log.e("getReplacementAudioPath","problem replacing path");
        }

        return formattedPath;
    }

    /**
     * Reverses getReplacementFilePath: a device path is turned back into token form before it is
     * stored. With "[InternalSDCard]" mapped to P, P + "/Music/a.mp3" becomes
     * "[InternalSDCard]/Music/a.mp3".
     */
    public static String setReplacementFilePath(String filePath, Map<String, String> localReplacementPaths) {
        if (filePath == null)
            return "";

        if (localReplacementPaths == null)
            return "";

        try {

            String formattedPath = filePath;

            String internalSDPath = localReplacementPaths.get("[InternalSDCard]");
            String externalSDPath = localReplacementPaths.get("[ExternalSDCard]");

            // Only one rewrite is applied, tried in order: the internal storage path, then the
            // "/mnt/sdcard/" prefix, then the external path. A missing internal entry makes
            // contains throw, and the path is returned unchanged from the catch.
            if (formattedPath.contains(internalSDPath)){
                formattedPath = filePath.replace(internalSDPath, "[InternalSDCard]");
            }else if (formattedPath.startsWith("/mnt/sdcard/")){
                formattedPath = filePath.replace("/mnt/sdcard/", "[InternalSDCard]/");
            }else if (!externalSDPath.isEmpty() && filePath.contains(externalSDPath)){
                formattedPath = filePath.replace(externalSDPath, "[ExternalSDCard]");
            }

            return formattedPath;

        }catch (Exception ex){
            Log.e("getReplacementFilePath","problem replacing path");
            return filePath;
        }
    }

    /**
     * Can be used to determine the duration of given files.
     * It can also be used to determine the duration of downloaded files
     * but the file will have to be downloaded first. If that is the case
     * the files location should be passed in as the file path
     *
     * @param filePath		(String) Pass the absolute path of the file like /mnt/sdcard/filename
     *
     * @return Length of the file (Int)
     *
     */
    public static int getAudioDurationInSeconds(String filePath) {
        // Any failure while loading leaves length at 0, so an unreadable file reports 0 seconds.
        int length = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.prepare();
            length = mp.getDuration();

            mp.release();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // MediaPlayer reports milliseconds and integer division truncates: 125900 ms gives 125
        // seconds.
        return length/1000; // Returns the duration in seconds.
    }


    public static int updateAudioLocation(ContentResolver cr, long rowID
            , String absolutePath
            , String dbxPath
            , String fileName,
            Map<String, String> localReplacementPaths) {
        ContentValues args = new ContentValues();
        //Set psedo value using local paths
        String replaceLink = setReplacementFilePath(absolutePath, localReplacementPaths);
        // The absolute path is stored in token form so the row still resolves on a device whose
        // storage paths differ.
        args.put(AUDIO_LOCATION, replaceLink);

        // An empty dbxPath leaves the stored audio revision as it was; dbxPath and fileName must
        // not be null, since isEmpty is called on them.
        if (!dbxPath.isEmpty())
            args.put(DBX_AUDIO_REV, dbxPath);

        // An empty fileName keeps the previously stored audio file name.
        if (!fileName.isEmpty())
            args.put(AUDIO_FILENAME, fileName);

        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}
        );
        return response;
    }

    public static int updateDocumentLocation(ContentResolver cr, long rowID
            , String absolutePath
            , String dbxPath
            , String fileName,
            Map<String, String> localReplacementPaths) {
        ContentValues args = new ContentValues();
        //Set psedo value using local paths
        String replaceLink = setReplacementFilePath(absolutePath, localReplacementPaths);
        // The same token conversion as for audio is applied to the document path.
        args.put(DOCUMENT_LOCATION, replaceLink);

        // An empty dbxPath keeps the stored document revision; an empty fileName below keeps the
        // stored document name.
        if (!dbxPath.isEmpty())
            args.put(DBX_DOCUMENT_REV, dbxPath);

        if (!fileName.isEmpty())
            args.put(DOCUMENT_FILENAME, fileName);

        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(rowID)}
        );
        return response;
    }

    public static String getAudioLocation(ContentResolver cr, Long songID,
                                          Map<String, String> localReplacementPaths) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {AUDIO_LOCATION };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    String audioLocation =
                            cursor.getString(cursor.getColumnIndex(AUDIO_LOCATION));
                    cursor.close();
                    // The stored token form is expanded to a device path before it is returned; a
                    // NULL location becomes "" because getReplacementFilePath returns "" for null.
                    return getReplacementFilePath(audioLocation, localReplacementPaths);
                }
            }
            cursor.close();
        }
        return "";
    }

    //METRONOME
    public static long getTempo(ContentResolver cr, Long songID) {
        // 120 is returned only when no row is found; an existing row returns whatever tempo it
        // stores.
        long defaultSongTempo = 120;
        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {TEMPO };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    long tempo =
                            cursor.getLong(cursor.getColumnIndex(TEMPO));
                    cursor.close();
                    return tempo;
                }
            }
            cursor.close();
        }
        return defaultSongTempo;
    }

    /**
     * Tempo and both time signature parts are written in a single update, so they change together.
     */
    public static boolean updateMetronome(ContentResolver cr, Long songID, Long tempo, Long timeSigTop, Long timeSigBottom) {
        ContentValues args = new ContentValues();
        args.put(TEMPO, tempo);
        args.put(TIME_SIGNATURE_BEATS, timeSigTop);
        args.put(TIME_SIGNATURE_NOTE_VALUE, timeSigBottom);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );
        return rowsUpdated > 0;
    }

    public static MetronomeValues getTimeSignature(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {TEMPO, TIME_SIGNATURE_BEATS, TIME_SIGNATURE_NOTE_VALUE};

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    // Tempo is filled in as well as the time signature, so one query serves the
                    // metronome.
                    MetronomeValues timeSignature = new MetronomeValues();
                    timeSignature.tempo = cursor.getLong(cursor.getColumnIndex(TEMPO));
                    timeSignature.beats = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_BEATS));
                    timeSignature.noteValue = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_NOTE_VALUE));

                    cursor.close();
                    return timeSignature;
                }
            }
            cursor.close();
            return new MetronomeValues();
        }
        return new MetronomeValues();
    }

    /**
     * Writes only the time signature parts and last_edit, leaving the tempo as stored.
     */
    public static long updateTimeSignature(ContentResolver cr
            , long rowID
            , long beats
            , long noteValue) {

        ContentValues args = new ContentValues();

        args.put(TIME_SIGNATURE_BEATS, beats);
        args.put(TIME_SIGNATURE_NOTE_VALUE, noteValue);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int response = cr.update(
                SongProvider.CONTENT_URI,
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.valueOf(rowID).toString()}
        );
        return response;

        }

    //Document location
    public static String getDocumentLocation(ContentResolver cr, Long songID,
                                             Map<String, String> localReplacementPaths) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
        String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {DOCUMENT_LOCATION };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    String documentLocation =
                            cursor.getString(cursor.getColumnIndex(DOCUMENT_LOCATION));
                    cursor.close();

                    // As with getAudioLocation, the stored token form is expanded to a device
                    // path.
                    return getReplacementFilePath(documentLocation, localReplacementPaths);
                }
            }
            cursor.close();
        }
        return "";
    }

    public static Long findDocument(ContentResolver cr, String fileName){
        String projection[] = new String[] {KEY_SONG_ID
                ,DOCUMENT_LOCATION};

        // The LIKE '%name%' filter only narrows the candidates; quotes are doubled for the SQL
        // literal, and SQLite LIKE ignores ASCII case.
        String selection = DOCUMENT_LOCATION +  " like '%" + fileName.replace("'", "''") + "%' and (deleted != 1 or deleted IS NULL)";

        Cursor cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  + "/")
                , projection
                , selection
                ,null
                ,null);

        Long songID = new Long(0);
        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){

                    // More than one candidate is normal here, since a LIKE match on "song.pdf"
                    // also finds "mysong.pdf".
                    if (cursor.getCount() > 1){
                        Log.i("cursor count", "Break on the cursor count");
                    }

                    do {
                        String file = cursor.getString(cursor.getColumnIndex(SongDBAdapter.DOCUMENT_LOCATION));
                        Long rowSongID = cursor.getLong(cursor.getColumnIndex(SongDBAdapter.KEY_SONG_ID));

                        // The exact test compares just the file name part of the stored location,
                        // ignoring case: "song.pdf" matches ".../Song.PDF" but not
                        // ".../mysong.pdf".
                        if (FilenameUtils.equals(FilenameUtils.getName(file), fileName, false, IOCase.INSENSITIVE)){
                            cursor.close();
                            return rowSongID;
                        }

                    } while (cursor.moveToNext());

                }
            }
        }
        // 0 means no non-deleted song has a document with that exact file name.
        return songID;
    }

    public static Long findSongWithAudio(ContentResolver cr, String fileName){
        String projection[] = new String[] {KEY_SONG_ID, AUDIO_LOCATION};

        // Same two-stage search as findDocument, applied to the audio location column.
        String selection = AUDIO_LOCATION +  " like '%" + fileName.replace("'", "''") + "%' and (deleted != 1 or deleted IS NULL)";

        Cursor cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  + "/")
                , projection
                , selection
                ,null
                ,null);

        Long songID = new Long(0);
        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){

                    if (cursor.getCount() > 1){
                        Log.i("cursor count", "Break on the cursor count");
                    }

                    do {
                        String file = cursor.getString(cursor.getColumnIndex(SongDBAdapter.AUDIO_LOCATION));
                        Long rowSongID = cursor.getLong(cursor.getColumnIndex(SongDBAdapter.KEY_SONG_ID));

                        if (FilenameUtils.equals(FilenameUtils.getName(file), fileName, false, IOCase.INSENSITIVE)){
                            cursor.close();
                            return rowSongID;
                        }

                    } while (cursor.moveToNext());

                }
            }
        }
        return songID;
    }

    /**
     * An empty name is reported as absent without touching the file system; a null name throws.
     */
    public static boolean isFileOnDevice(String fileName){
        if (fileName.length() > 0) {
            File file = new File(fileName);
            return file.exists();
        }else{
            return false;
        }
    }

    public static boolean updateAutoScrollSpeed(ContentResolver cr, Long songID, int speed) {
        ContentValues args = new ContentValues();
        args.put(AUTO_SCROLL_SPEED, speed);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );
       // True when the provider reports at least one updated row.
       return rowsUpdated > 0 ? true : false;
    }

    // *** TRANSPOSE Value ***
    public static long getTransposeValue(ContentResolver cr, Long songID) {

        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/");
         String selection = KEY_SONG_ID + "=" + songID;
        String[] projection = new String[] {TRANSPOSE };

        Cursor cursor = cr.query(uri, projection, selection, null, null);

        if (cursor != null){
            if (cursor.getCount() != 0){
                boolean success = cursor.moveToFirst();
                if (success){
                    long tranposeValue = cursor.getLong(cursor.getColumnIndex(TRANSPOSE));
                    cursor.close();
                    return tranposeValue;
                }
            }
            cursor.close();
            return 0;
        }
        // A missing row and a null cursor both give 0, meaning no transposition.
        return 0;
    }

    public static boolean updateTranspose(ContentResolver cr, Long songID, Long transposeValue) {
        ContentValues args = new ContentValues();
        args.put(TRANSPOSE, transposeValue);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        int rowsUpdated = 0;
        rowsUpdated = cr.update(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                args,
                KEY_SONG_ID + "=?",
                new String[]{Long.toString(songID)}
        );

        return rowsUpdated > 0;
    }

    public static Cursor getAllSongsItemsExCursor(SQLiteDatabase db,
                                                  String search,
                                                  String prefilteredSongIDs,
                                                  boolean showDeprecated,
                                                  String sortString,
                                                  String filterClause,
                                                  String filterListTagIds){

        // With no sort given, songs are ordered by name.
        if (sortString == null || sortString.isEmpty())
            sortString = "songs." + SONG_NAME;

        // Type 1 rows are never listed here; the rest of the conditions are appended to this where
        // clause with "and".
        String songTypeClause = " where song_type != 1 ";
        // Deprecated songs are hidden unless showDeprecated is set; deleted rows, whether flagged
        // 1 or not, are filtered as in getAllSongs.
        String deleteFilterQuery = showDeprecated? "" : " and depricated != 1";
        deleteFilterQuery += " and (deleted != 1 or deleted IS NULL)";

        // search must not be null; its quotes are doubled and it is matched as a substring of
        // either the song name or the artist name.
        if (!search.isEmpty()){
            String escapedSearch = search.replace("'", "''");
            deleteFilterQuery += " and (songs.name like '%" + escapedSearch + "%' or ARTIST.name like '%" + escapedSearch + "%')";
        }

        // The ids are inserted verbatim into NOT IN, so they must be a comma-separated list of
        // numbers such as "3,7", which getSongIdsInSetlist produces; that excludes songs 3 and 7.
        if (prefilteredSongIDs != null && !prefilteredSongIDs.isEmpty()){
            deleteFilterQuery += String.format(" and songs._id NOT IN (%s)", prefilteredSongIDs);
        }

        // filterClause is raw SQL; '~' stands in for the LIKE wildcard, so "songs.song_key like
        // '~m~'" becomes "songs.song_key like '%m%'".
        if (filterClause != null && !filterClause.isEmpty()){

            //Replace tilde ~ with %
            filterClause = filterClause.replace('~', '%');

            deleteFilterQuery += String.format(" and %s", filterClause);
        }

        String filterTagsClause = "";
        String innerFilterTagWhereClause = "";
        // "-1" means no tag filter. For "2,5" the TagSongs join is added, and a song carrying both
        // tags yields two joined rows, which DISTINCT folds back into one because no tag column is
        // selected.
        if (filterListTagIds != null && !filterListTagIds.isEmpty() && !filterListTagIds.equals("-1")){
            filterTagsClause += String.format(" and ts.tag_id IN (%s)", filterListTagIds);
            innerFilterTagWhereClause = "inner join TagSongs ts on ts.song_id=songs._id";
        }

        try {

            // The CASE term sorts rows with an empty sort value after all others; the values then
            // sort case-insensitively, descending only when the sort names last_edit. For
            // "songs.last_edit" the tail reads "ORDER BY CASE WHEN songs.last_edit= '' THEN 1 ELSE
            // 0 END, songs.last_edit COLLATE NOCASE desc". The caller owns the returned cursor,
            // and an SQL error gives null.
            Cursor cur = db.rawQuery("select DISTINCT "
                    + "songs._id,"
                    + " songs.name,"
                    + " ARTIST.name as artist_name, "
                    + " Genre.name as genre_name, "
                    + " songs.creation_date,"
                    + " songs.song_type,"
                    + " songs.tempo, "
                    + " songs.time_signature_top, songs.time_signature_bottom,"
                    + " songs.song_key,"
                    + " songs.song_length,"
                    + " songs.notes,"
                    + " songs.other,"
                    + " songs.blob, "
                    + "songs.dbx_document_rev, "
                    + "songs.dbx_audio_rev, "
                    + "songs.transpose "
                    + "from songs "

                    + innerFilterTagWhereClause

                    + " left outer join ARTIST on ARTIST._id=songs.artist_id "
                    + "left outer join Genre on Genre._id=songs.genre_id "
                    + songTypeClause
                    + deleteFilterQuery
                    + filterTagsClause
                    + " ORDER BY CASE WHEN "
                    + sortString + "= '' THEN 1 ELSE 0 END, "
                    + sortString
                    + " COLLATE NOCASE "
                    + (sortString.indexOf("last_edit") > -1 ? "desc" : "asc"), null);

            return cur;
        } catch (SQLiteException e) {
            return null;
        }
    }

    /**
     * Uses the item URI for this id; a missing row makes getString throw, which is swallowed, so
     * the result is "".
     */
    public static String getSongName(ContentResolver cr, Long songID) {

        String name = "";

        Cursor cursor = null;

        cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI + "/" + songID),
                new String[]{SONG_NAME
                }
                , null
                , null
                , null);

        if (cursor != null){
            // The result of moveToFirst is not checked; the try block around the read covers the
            // empty case.
            cursor.moveToFirst();
            try {
                name = cursor.getString(cursor.getColumnIndex(SONG_NAME));
            }catch (Exception ex){}
            cursor.close();
        }

        return name;
    }

    /**
     * Same item URI pattern as getSongName; a missing row leaves the default type 0.
     */
    public static Long getSongType(ContentResolver cr, Long songID) {
        Uri uri = Uri.parse(SongProvider.CONTENT_URI + "/" + songID);
        Long songType = (long) 0;
        Cursor cursor = cr.query(uri
                , new String[]{SONG_TYPE}
                , null
                , null
                , null);

        if (cursor != null){
                    cursor.moveToFirst();
                    try {
                        songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
                    }catch (Exception ex){}
                    cursor.close();
        }

        return songType;
    }

    /**
     * Builds an index string of the distinct first letters of the names in the cursor, upper-cased
     * and sorted. Names "beta", "Alpha" and "bravo" give "AB". The cursor is left past its last
     * row.
     */
    public static String getFirstCharOfAllSongs(Cursor cursor){
        ArrayList<String> firstChars = new ArrayList<String>();
        try{


            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                String name = cursor.getString(cursor.getColumnIndex(SongDBAdapter.SONG_NAME));

                // Empty names add nothing; a NULL name throws, and the catch returns the fixed
                // fallback string.
                if (!name.isEmpty()){
                    String firstChar = String.valueOf(name.charAt(0)).toUpperCase(Locale.getDefault());
                    if (!firstChars.contains(firstChar)){
                        firstChars.add(firstChar);
                    }
                }

                cursor.moveToNext();
            }

            // Sorts the list in place through a view of the whole list.
            Collections.sort(firstChars.subList(0, firstChars.size()));

            StringBuilder sbString = new StringBuilder();
            for(String val: firstChars) {
                sbString.append("").append(val);
            }

            return sbString.toString();
        }
        catch(Exception e){
            Log.i(SongDBAdapter.class.toString(), e.getMessage());
            return " ABCDEFGHIJKLMNOPQRTSUVWXYZ";
        }
    }

    /**
     * -1 is the sentinel for every entry of the setlist rather than one position.
     */
    public static Cursor getAllSongsInSetlistItemsCursor(SQLiteDatabase db, Long setlistID){
        return getAllSongsInSetlistItemsCursor(db, setlistID, (long) -1);
    }

    public static Cursor getAllSongsInSetlistItemsCursor(SQLiteDatabase db, Long setlistID, Long sequenceNumber){

        String setlistClause = " where setlist._id = " + setlistID;

        String deleteFilterQuery = "";


        // With a real sequence number only that single position of the setlist is returned.
        if (sequenceNumber != -1){
            deleteFilterQuery = setlistClause
                    + " and setlistsong.sequencenumber = " + sequenceNumber;
        }else{
            deleteFilterQuery = setlistClause;
        }

        try {
            // Rows come in setlist order; besides the song columns they carry setlistsong's own
            // _id, both sequence numbers and the setlist id. Artist and genre are outer joined, so
            // songs without one still appear with NULL names.
            Cursor cur = db.rawQuery("select "
                    + "setlistsong.songid, "
                    + "songs." + SONG_NAME
                    + ", ARTIST.name as artist_name"

                    + ", Genre.name as genre_name"
                    + ", songs.creation_date"
                    + ", songs.song_type"
                    + ", songs.song_key"
                    + ", songs.tempo"
                    + ", songs.time_signature_top"
                    + ", songs.time_signature_bottom"
                    + ", songs.song_length"
                    + ", songs.transpose"
                    + ", songs.notes"
                    + ", songs.other"
                    + ", songs.blob, "
                    + "dbx_document_rev, "
                    + "dbx_audio_rev, "
                    + "lyrics_scale"

                    + ", setlistsong._id,"
                    + " setlistsong.displaysequencenumber,"
                    + " setlistsong.sequencenumber,"
                    + " setlistsong.setlistid"
                    + " from songs "
                    + "inner join setlistsong on setlistsong.songid=songs._id "
                    + "inner join setlist on setlist._id=setlistsong.setlistid "
                    + "left outer join ARTIST on ARTIST._id=songs.artist_id "
                    + "left outer join Genre on Genre._id=songs.genre_id "
                    + deleteFilterQuery
                    + " order by setlistsong.sequencenumber asc", null);
            return cur;
        } catch (SQLiteException e) {
            return null;
        }
    }

    /**
     * Reads the current row, so the caller must have positioned the cursor and included
     * exclude_from_sync in its projection.
     */
    public static boolean isExcludedFromSync(Cursor cursor) throws SQLException {

        if(cursor == null){
            return false;
        }

        if (cursor.getCount() == 0){
            return false;
        }

        // If the column is missing the index is -1, and isNull then throws instead of returning
        // false.
        int index = cursor.getColumnIndex(EXCLUDE_FROM_SYNC);

        if (cursor.isNull(index))
            return false;

        long value = cursor.getInt(index);

        // Only 1 counts as excluded; any other stored number reads as false.
        if (value == 1){
            return true;
        }else{
            return false;
        }

    }

    // ---retrieves a song Item from the cursor---
    public static Song getSongItemFromCursor(Cursor cursor) throws SQLException {
        if(cursor == null) {
            throw new SQLException ("The song item cursor can't be null.");
        }

        if (cursor.getCount() == 0){
            throw new SQLException ("The song item cursor can't be empty");
        }

        // Reads the current row without moving the cursor; every column of allColumsProjection
        // must be present, since a missing one gives index -1 and the read fails.
        long songID = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID));
        String name = cursor.getString(cursor.getColumnIndex(SONG_NAME));
        long songCreationDate = cursor.getLong(cursor.getColumnIndex(SONG_CREATION_DATE));
        long songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
        long artistID = cursor.getLong(cursor.getColumnIndex(ARTIST_ID));
        long genreID = cursor.getLong(cursor.getColumnIndex(GENRE_ID));
        long tempo = cursor.getLong(cursor.getColumnIndex(TEMPO));
        long timeSigBeats = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_BEATS));

        long timeSigNoteValue = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_NOTE_VALUE));
        long songLength = cursor.getLong(cursor.getColumnIndex(SONG_LENGTH));
        String notes = cursor.getString(cursor.getColumnIndex(NOTES));
        long privateNotes = cursor.getLong(cursor.getColumnIndex(PRIVATE_NOTES));

        String lyrics = cursor.getString(cursor.getColumnIndex(LYRICS));
        String createdByUsername = cursor.getString(cursor.getColumnIndex(CREATED_BY_USERNAME));
        long deprecated = cursor.getLong(cursor.getColumnIndex(DEPRICATED));
        long deleted = cursor.getLong(cursor.getColumnIndex(DELETED));
        String songKey = cursor.getString(cursor.getColumnIndex(SONG_KEY));

        long cloudID = cursor.getLong(cursor.getColumnIndex(CLOUD_ID));

        long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));

        String other = cursor.getString(cursor.getColumnIndex(OTHER));
        long transpose = cursor.getLong(cursor.getColumnIndex(TRANSPOSE));

        String youTubeUrl = cursor.getString(cursor.getColumnIndex(YOUTUBE_URL));
        String audioLocation = cursor.getString(cursor.getColumnIndex(AUDIO_LOCATION));
        String audioFileName = cursor.getString(cursor.getColumnIndex(AUDIO_FILENAME));

        // Both location columns are turned from NULL into "" so that callers can call equals and
        // isEmpty on them, as updateLyricsFromSong and updateSongFromSongHolder do.
        if (audioLocation == null){
            audioLocation = "";
        }

        String documentLocation = cursor.getString(cursor.getColumnIndex(DOCUMENT_LOCATION));
        String documentFileName = cursor.getString(cursor.getColumnIndex(DOCUMENT_FILENAME));

        if (documentLocation == null){
            documentLocation = "";
        }

        String blobString = cursor.getString(cursor.getColumnIndex(SongDBAdapter.BLOB));
        String dbxDocumentRev = cursor.getString(cursor.getColumnIndex(SongDBAdapter.DBX_DOCUMENT_REV));
        String dbxAudioRev = cursor.getString(cursor.getColumnIndex(SongDBAdapter.DBX_AUDIO_REV));

        long lyricsScale = cursor.getLong(cursor.getColumnIndex(LYRICS_SCALE));
        Long autoScrollSpeed = cursor.getLong(cursor.getColumnIndex(AUTO_SCROLL_SPEED));

        // Dates are rebuilt from the stored epoch milliseconds; the remaining fields are applied
        // with setters below.
        Song song = new Song(new Long(songID),
                name,
                new Date(songCreationDate),
                new Long(songType),
                new Long(artistID),
                new Long(genreID),
                new Long(tempo),
                new Long(songLength),
                notes,
                new Long(privateNotes),
                lyrics,

                createdByUsername,
                deprecated,
                songKey,
                cloudID,
                new Date(lastEdit)
        );
        song.setOther(other);
        song.setTranspose(transpose);
        song.setAutoScrollSpeed(autoScrollSpeed);
        song.setaudioLocation(audioLocation);
        song.setAudioFileName(audioFileName);
        song.setDbxAudioRev(dbxAudioRev);
        song.setAutoScrollSpeed(autoScrollSpeed);
        song.setDocumentLocation(documentLocation);
        song.setDocumentFileName(documentFileName);
        song.setDbxDocumentRev(dbxDocumentRev);
        song.setYouTubeUrl(youTubeUrl);
        song.setDeleted(deleted);
        song.setBlob(blobString);
        song.setLyricsScale(lyricsScale);

        // The time signature is rebuilt as a separate object; its tempo field is not set here,
        // since the Song carries tempo itself.
        MetronomeValues setTimeSignature =  new MetronomeValues();
        setTimeSignature.beats = timeSigBeats;
        setTimeSignature.noteValue = timeSigNoteValue;
        song.setTimeSignature(setTimeSignature);

        return song;
    }

    /**
     * Returns the song view model from cursor
     * @param cursor Cursor
     * @return Song view model
     * @throws SQLException Exception
     */
    public static SongViewModel getSongViewModelFromCursor(Cursor cursor) throws SQLException{

        // Same empty-cursor rules as getSongItemFromCursor; this reads the smaller column set of
        // the list queries and does not need allColumsProjection.
        if(cursor == null){
            throw new SQLException ("The song item cursor can't be null.");
        }

        if (cursor.getCount() == 0){
            throw new SQLException ("The song item cursor can't be empty");
        }

        long id = cursor.getLong(cursor.getColumnIndex(KEY_SONG_ID));
        String name = cursor.getString(cursor.getColumnIndex(SONG_NAME));
        String key = cursor.getString(cursor.getColumnIndex(SONG_KEY));
        String notes = cursor.getString(cursor.getColumnIndex(NOTES));
        String other = cursor.getString(cursor.getColumnIndex(OTHER));


        String blobString = cursor.getString(cursor.getColumnIndex(SongDBAdapter.BLOB));
        String dbxDocumentRev = cursor.getString(cursor.getColumnIndex(SongDBAdapter.DBX_DOCUMENT_REV));
        String dbxAudioRev = cursor.getString(cursor.getColumnIndex(SongDBAdapter.DBX_AUDIO_REV));

        long createDate = cursor.getLong(cursor.getColumnIndex(SONG_CREATION_DATE));
        long songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
        long songLength = cursor.getLong(cursor.getColumnIndex(SONG_LENGTH));
        long tempo = cursor.getLong(cursor.getColumnIndex(TEMPO));
        long timeSigBeats = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_BEATS));
        long timeSigNoteValue = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_NOTE_VALUE));
        long transpose = cursor.getLong(cursor.getColumnIndex(TRANSPOSE));

        String artistName = "";
        // artist_name and genre_name exist only in the joined list queries, so they are optional
        // here: an absent column or NULL value becomes "".
        final int ARTIST_NAME_INDEX = cursor.getColumnIndex("artist_name");
        if (ARTIST_NAME_INDEX != -1) {
            artistName = cursor.getString(cursor.getColumnIndex("artist_name"));

            if (artistName == null)
                artistName = "";
        }

        String genreName = "";
        final int GENRE_NAME_INDEX = cursor.getColumnIndex("genre_name");

        if (GENRE_NAME_INDEX != -1) {
            genreName = cursor.getString(cursor.getColumnIndex("genre_name"));

            if (genreName == null)
                genreName = "";
        }

        SongViewModel song = new SongViewModel(
                id
                ,name
                ,artistName
                ,genreName
                ,new Date(createDate)
                ,songType
                ,songLength
                ,notes
                ,key
                ,tempo
                ,transpose
        );

        song.setOther(other);
        song.setBlob(blobString);
        song.setDbxDocumentRev(dbxDocumentRev);
        song.setDbxAudioRev(dbxAudioRev);

        MetronomeValues setTimeSignature =  new MetronomeValues();
        setTimeSignature.beats = timeSigBeats;
        setTimeSignature.noteValue = timeSigNoteValue;
        song.setTimeSignature(setTimeSignature);

        return song;
    }

    /**
     * Counts song rows that are not type 1, skipping deprecated ones unless showDeprecated is set.
     */
    public static int getSongCount(ContentResolver cr, boolean showDeprecated) {
        int count = 0;

        Cursor cursor = null;

        String deleteFilterQuery;
        deleteFilterQuery = showDeprecated ?  "" : " and depricated != 1";
        deleteFilterQuery += " and ";
        deleteFilterQuery += "deleted != 1";

        // For showDeprecated false this reads "song_type!= 1  and depricated != 1 and deleted !=
        // 1".
        String selection = SONG_TYPE + "!= 1 " + deleteFilterQuery;

        cursor = cr.query(
                Uri.parse(SongProvider.CONTENT_URI  + "/"),
                new String[]{KEY_SONG_ID}
                ,selection
                ,null
                ,null);

        if (cursor != null){
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Matches "{key:" or "{ key:" at the start, ignoring case, so "{Key: Am}" matches key. The
     * colon is required, so "{title:" does not match the key "t".
     */
    public static boolean stringContainsTag(String tag, String key){
        return StringUtils.startsWithIgnoreCase(tag, String.format("{%s:", key))
                || StringUtils.startsWithIgnoreCase(tag, String.format("{ %s:", key));
    }

    public static String removeChordProTagReturnString(String tag, String key){
        try {
            // Drops a trailing "}", then a leading "{key:" or "{ key:", then trims: "{key: Am}"
            // gives "Am". A tag that starts with neither prefix keeps its opening brace.
            return StringUtils.removeStart(StringUtils.removeStart(StringUtils.removeEnd(tag, "}"), String.format("{%s:", key)), String.format("{ %s:", key)).trim();
        }
        catch (Exception ex){
            Log.i(SongDBAdapter.class.getName(),String.format("Error with value: %s. Error: %s", key, ex.getMessage()));
            return "";
        }
    }

    public static Long removeChordProTagReturnLong(String tag, String key){
        try {
            // Parses the stripped value as a number, so "{tempo: 96}" gives 96; a non-numeric
            // value is logged and gives 0.
            return Long.valueOf(removeChordProTagReturnString(tag, key));
        }
        catch (Exception ex){
            Log.i(SongDBAdapter.class.getName(),String.format("Error with value: %s. Error: %s", key, ex.getMessage()));
            return Long.valueOf(0);
        }
    }

    //Rebuilds the lyrics with ChordPro metadata tags ({title:...}, {key:...}, ...) taken from the song fields
    public static String updateLyricsFromSong(ContentResolver cr, Song song){
        // Stays "" until the rebuild finishes; any failure returns the song's current lyrics
        // instead.
        String formatedSongLyrics = "";

        try {
            //Keep only the plain lyric lines, the metadata tags are rebuilt below
            StringBuilder rawSongLyrics = new StringBuilder();
            // The lyrics are split on "\n", so every line is tested on its own.
            String[] values = song.getLyrics().split("\n");

            for (int i = 0; i < values.length; i++) {

                // A leading "[" and then one space are ignored when testing a line for a tag; the
                // line kept below is the original one.
                String cleanedLookAheadValue = StringUtils.removeStart(values[i], "[");
                cleanedLookAheadValue = StringUtils.removeStart(cleanedLookAheadValue, " ");

                // Lines carrying any of the listed metadata tags are dropped because fresh
                // versions are appended after the lyrics; other lines, including
                // {scrollspeed:...}, stay as lyrics.
                if (stringContainsTag(cleanedLookAheadValue, "key")){
                }else if (stringContainsTag(cleanedLookAheadValue, "tempo")){
                }else if (stringContainsTag(cleanedLookAheadValue, "youtube")){
                }else if (stringContainsTag(cleanedLookAheadValue, "title")){
                }else if (stringContainsTag(cleanedLookAheadValue, "t")){
                }else if (stringContainsTag(cleanedLookAheadValue, "subtitle")){
                }else if (stringContainsTag(cleanedLookAheadValue, "st")){
                }else if (stringContainsTag(cleanedLookAheadValue, "genre")){
                }else if (stringContainsTag(cleanedLookAheadValue, "document")){
                }else if (stringContainsTag(cleanedLookAheadValue, "audio")){
                }else if (stringContainsTag(cleanedLookAheadValue, "tags")){
                }
                else if (stringContainsTag(cleanedLookAheadValue, "notes")){
                }else if (stringContainsTag(cleanedLookAheadValue, "other")){
                }
                else if (stringContainsTag(cleanedLookAheadValue, "transpose")){
                }else if (stringContainsTag(cleanedLookAheadValue, "extra")){
                }
                else if (stringContainsTag(cleanedLookAheadValue, "timesignature")){
                }else{
                    rawSongLyrics.append(values[i]);
                    rawSongLyrics.append("\n");
                }
            }

            // The title and artist lines go first, then the lyric lines, then the remaining tags,
            // so a stored song "Hey" by "Band" starts with "{title:Hey}" and "{subtitle:Band}".
            formatedSongLyrics =  !song.getName().equals("") ? String.format("{title:%s}\n", song.getName()) : "";

            Artist artistItem = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());

            // No subtitle line is written when the artist id does not resolve to an artist.
            formatedSongLyrics += artistItem != null ? String.format("{subtitle:%s}\n", artistItem.getName()) : "";
            formatedSongLyrics += rawSongLyrics.toString();

            formatedSongLyrics += !song.getTempo().equals("") ? String.format("{tempo:%s}\n", song.getTempo()) : "";
            formatedSongLyrics += !song.getSongKey().equals("") ? String.format("{key:%s}\n", song.getSongKey()) : "";

            Genre genreItem = GenreDBAdapter.getGenreByID(cr, song.getGenreID());
            formatedSongLyrics += genreItem != null ? String.format("{genre:%s}\n", genreItem.getName()) : "";

            formatedSongLyrics += !song.getDocumentLocation().equals("")? String.format("{document:%s}\n", song.getDocumentLocation()) : "";
            formatedSongLyrics += !song.getAudioLocation().equals("")? String.format("{audio:%s}\n", song.getAudioLocation()) : "";

            // Tags are written as one {tags:...} line of names joined by ", ", with the last
            // separator removed.
            Tag tags[] = TagSongsDBAdapter.getSongTags(cr, song.getID());

            if (tags.length > 0){
                StringBuilder sb = new StringBuilder();

                for (int z = 0; z < tags.length; z++) {
                    sb.append(tags[z].getName() + ", ");
                }
                formatedSongLyrics +=  !sb.equals("") ? String.format("{tags:%s}\n", StringUtils.trim(StringUtils.removeEnd(sb.toString(), ", "))) : "";
            }
            formatedSongLyrics += !song.getYouTubeUrl().equals("") ? String.format("{youtube:%s}\n", song.getYouTubeUrl()) : "";

            formatedSongLyrics += !song.getOther().equals("") ? String.format("{other:%s}\n", song.getOther()) : "";

            formatedSongLyrics += !song.getNotes().equals("") ?  String.format("{notes:%s}\n", song.getNotes()) : "";

            // The common 4/4 time is left out; other signatures are written as beats/note value,
            // for example "{timesignature:6/8}".
            formatedSongLyrics += (song.getTimeSignature().beats == 4 && song.getTimeSignature().noteValue == 4) ? ""
                    : String.format("{timesignature:%d/%d}\n", song.getTimeSignature().beats, song.getTimeSignature().noteValue);

            // A transpose of 0 is left out, and the blob is written as {extra:...} only when it is
            // not empty.
            formatedSongLyrics += song.getTranspose() != 0 ? String.format("{transpose:%d}\n", song.getTranspose()) : "";
            formatedSongLyrics += StringUtils.isNotEmpty(song.getBlob()) ? String.format("{extra:%s}\n", song.getBlob()) : "";

        }
        catch (Exception ex) {
            return song.getLyrics();
        }
        return formatedSongLyrics;
    }

    /**
     * Applies values parsed by processLyricsForSave to a stored song and saves it. Empty strings
     * and the SongHolder sentinels mean "not given", and the stored value is kept for those
     * fields.
     */
    public static void updateSongFromSongHolder(ContentResolver cr, Long rowID, SongHolder songHolder,  Boolean updateEditFields) {
        if (songHolder == null){
            return;
        }

        // -1 marks "no artist given", which leaves the song's artist id unchanged; a non-empty
        // name is resolved to an id through ArtistDBAdapter.
        long artistID = -1;
        if (!songHolder.artist.isEmpty()){
            artistID = ArtistDBAdapter.getArtistIdNewOrExisting(cr, songHolder.artist);
        }

        long genreID = -1;
        if (!songHolder.genre.isEmpty()){
            genreID = GenreDBAdapter.getGenreIdNewOrExisting(cr, songHolder.genre);
        }

        // A missing song makes the whole call a no-op, although any artist or genre resolved above
        // stays in place.
        Song song = SongDBAdapter.getSongFromID(cr, rowID);

        if (song != null){
            // Lyrics are always replaced, tag lines included, because the holder keeps the full
            // text.
            song.setLyrics(songHolder.lyrics);
            song.setSongKey(songHolder.songKey.isEmpty() ? song.getSongKey() : songHolder.songKey);
            song.setName(songHolder.title.isEmpty() ? song.getName() : songHolder.title);

            if (artistID != -1)
                song.setArtistID(artistID);

            song.setaudioLocation(songHolder.audioPath.isEmpty() ? song.getAudioLocation() : songHolder.audioPath);
            song.setDocumentLocation(songHolder.documentPath.isEmpty() ? song.getDocumentLocation() : songHolder.documentPath);

            //Save song tags, converting the tag names to tag ids
            songHolder.lyricTagIds = TagDBAdapter.getTagIdsFromTagNameCSV(cr, songHolder.songTags);
            TagDBAdapter.addSongTags(cr, song.getID(), songHolder.lyricTagIds.isEmpty() ? "" : songHolder.lyricTagIds);

            song.setYouTubeUrl(songHolder.youTube.isEmpty() ? song.getYouTubeUrl() : songHolder.youTube);

            if (genreID != -1)
                song.setGenreID(genreID);

            song.setNotes(songHolder.notes.isEmpty() ? song.getNotes() : songHolder.notes);
            song.setOther(songHolder.other.isEmpty() ? song.getOther() : songHolder.other);
            // -1 is the holder's "no transpose tag" sentinel, so a stored transpose survives
            // lyrics without that tag.
            song.setTranspose(songHolder.transpose == -1 ? song.getTranspose() : songHolder.transpose);

            //Tempo may not exist in the lyrics
            song.setTempo(songHolder.tempo == 120 ? song.getTempo() : songHolder.tempo);

            // 6 is the holder default for scroll speed, so the stored speed (itself 6 when unset)
            // wins unless the lyrics named another value.
            int autoscrollSpped = SongDBAdapter.getAutoScrollSpeed(cr, song.getID());
            song.setAutoScrollSpeed(songHolder.scrollSpeed != 6 ? songHolder.scrollSpeed : autoscrollSpped);

            // Lyrics are always written, and last_edit only when updateEditFields is true.
            SongDBAdapter.updateSong(cr
                    , song.getID()
                    , song
                    , true
                    , updateEditFields);
        }
    }

    /**
     * Scans lyrics line by line for ChordPro metadata tags and collects their values in a
     * SongHolder. The first matching branch wins for each line, and a tag repeated on a later line
     * overwrites the earlier value.
     */
    public static SongHolder processLyricsForSave(String songLyrics){
        SongHolder songHolder = new SongHolder();

        try {
            String[] values = songLyrics.split("\n");

            for (int i = 0; i < values.length; i++) {

                // Lines are trimmed before the checks, so indented tags are still recognised.
                String cleanedValue = values[i].trim();
                String cleanedLookAheadValue = StringUtils.removeStart(cleanedValue, "[");
                cleanedLookAheadValue = StringUtils.removeStart(cleanedLookAheadValue, " ");

                if (stringContainsTag(cleanedLookAheadValue, "key")){
                    songHolder.songKey = removeChordProTagReturnString(cleanedLookAheadValue, "key");
                }else if (stringContainsTag(cleanedLookAheadValue, "tempo")){
                    songHolder.tempo = removeChordProTagReturnLong(cleanedLookAheadValue, "tempo");
                }else if (stringContainsTag(cleanedLookAheadValue, "title") || stringContainsTag(cleanedLookAheadValue, "t") ){
                    // Both prefixes are stripped in turn. "{title: Song}" passes through the "t"
                    // call as "{title: Song" and the "title" call then gives "Song", while "{t:
                    // Song}" is already done after the first call.
                    songHolder.title = removeChordProTagReturnString(cleanedLookAheadValue, "t");
                    songHolder.title = removeChordProTagReturnString(songHolder.title, "title");
                }else if (stringContainsTag(cleanedLookAheadValue, "subtitle") || stringContainsTag(cleanedLookAheadValue, "st")){
                    //First try to process subtitle before processing st
                    songHolder.artist = removeChordProTagReturnString(cleanedLookAheadValue, "subtitle");
                    // Same two-pass stripping for the artist: "{st: Band}" becomes "{st: Band"
                    // after the subtitle call and "Band" after the st call.
                    songHolder.artist = removeChordProTagReturnString(songHolder.artist, "st");
                }else if (StringUtils.startsWithIgnoreCase(cleanedLookAheadValue,"{document")){
                    songHolder.documentPath = removeChordProTagReturnString(cleanedLookAheadValue, "document");
                }else if (StringUtils.startsWithIgnoreCase(cleanedLookAheadValue,"{audio")){
                    songHolder.audioPath = removeChordProTagReturnString(cleanedLookAheadValue, "audio");
                }else if (StringUtils.startsWithIgnoreCase(cleanedLookAheadValue,"{tags")){
                    songHolder.songTags = removeChordProTagReturnString(cleanedLookAheadValue, "tags");
                }else if (stringContainsTag(cleanedLookAheadValue, "youtube")){
                    songHolder.youTube = removeChordProTagReturnString(cleanedLookAheadValue, "youtube");
                }else if (stringContainsTag(cleanedLookAheadValue, "genre")){
                    songHolder.genre = removeChordProTagReturnString(cleanedLookAheadValue, "genre");
                }else if (stringContainsTag(cleanedLookAheadValue, "notes")){
                    songHolder.notes = removeChordProTagReturnString(cleanedLookAheadValue, "notes");
                }else if (stringContainsTag(cleanedLookAheadValue, "other")){
                    songHolder.other = removeChordProTagReturnString(cleanedLookAheadValue, "other");
                }else if (stringContainsTag(cleanedLookAheadValue, "transpose")){
                    songHolder.transpose = removeChordProTagReturnLong(cleanedLookAheadValue, "transpose");
                }else if (stringContainsTag(cleanedLookAheadValue, "timesignature")){
                    // Only the raw text such as "6/8" is kept; it is not split into beats and note
                    // value here.
                    songHolder.timesignature = removeChordProTagReturnString(cleanedLookAheadValue, "timesignature");
                }else if (stringContainsTag(cleanedLookAheadValue, "scrollspeed")){
                    songHolder.scrollSpeed = removeChordProTagReturnLong(cleanedLookAheadValue, "scrollspeed");
                }
            }

            // The full original text is kept as the lyrics, tag lines included.
            songHolder.lyrics = songLyrics;

        }catch (Exception ex){
            // Any failure, such as null lyrics, gives null, so callers must check the result.
            return null;
        }
        return songHolder;

    }

    /**
     * Joins the songid column of every adapter row into a comma-separated list such as "3,7,12",
     * in adapter order. This is the format getAllSongsItemsExCursor expects for
     * prefilteredSongIDs.
     */
    public static String getSongIdsInSetlist(Adapter adapter) {
        StringBuilder sb = new StringBuilder();

        for (int position = 0; position < adapter.getCount(); position++)
        {
            // Each adapter item must be a Cursor that includes a "songid" column, as the setlist
            // query returns.
            Cursor crs = (Cursor)adapter.getItem(position);

            long songId = crs.getLong(crs.getColumnIndex("songid"));

            if (sb.length() > 0)
                //comma delimited
                sb.append(",").append(songId);
            else
                sb.append(songId);

        }

        return sb.toString();
    }

    /**
     * Values parsed from ChordPro tag lines. Empty strings and the numeric defaults below act as
     * "not given" markers in updateSongFromSongHolder.
     */
    public static class SongHolder {
        public String songKey = "";
        public String title = "";
        public String lyrics = "";
        public String artist = "";
        public String audioPath = "";
        public String documentPath = "";
        public String songTags = "";
        /**
         * Filled by updateSongFromSongHolder with the tag ids resolved from songTags, not by the
         * parser.
         */
        public String lyricTagIds = "";
        public String youTube = "";
        public String genre = "";
        public String notes = "";
        public String other = "";
        /**
         * -1 marks "no transpose tag", since 0 is a valid transposition.
         */
        public Long transpose = (long)-1;
        public String timesignature = "";
        /**
         * 120 marks "no tempo tag" and equals getTempo's fallback for a missing row.
         */
        public Long tempo = Long.valueOf(120);
        /**
         * 6 marks "no scroll speed tag" and equals getAutoScrollSpeed's default.
         */
        public Long scrollSpeed = Long.valueOf(6);
    }
}
