/*
 * Reads and writes the rows that link songs to setlists, each row carrying a setlist id, a song
 * id, a sequence number giving play order and a display sequence number shown to the user. Most
 * operations are static and go through a ContentResolver to the setlist-song provider, using path
 * suffixes such as SETLIST/maxsequencenumber for aggregate queries. A few instance methods query
 * the SQLite database directly and need open() to have been called first, with close() afterwards.
 * Inserting and renumbering walk a setlist in sequence order and rewrite both numbers, so that
 * sequence numbers run 1, 2, 3 and display numbers advance only after songs whose type is 0.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.viewmodel.SetlistSongViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Mixes two access styles: static helpers that need only a ContentResolver or Context, and
 * instance methods that use the database handle set by open().
 */
public class SetlistSongDBAdapter {

    /**
     * Table name used by the direct-database methods; the provider-based methods reach the same
     * rows through the provider's URI.
     */
    public static final String DATABASE_TABLE_SETLISTSONG = "setlistsong";

    public static final String KEY_SETLISTSONG_ID = "_id";
    public static final String SETLIST_ID = "setlistid";
    public static final String SONG_ID = "songid";
    /**
     * Position of the row in the setlist; lookups for next and previous songs assume these are
     * consecutive within a setlist.
     */
    public static final String SEQUENCE_NUMBER = "sequencenumber";
    /**
     * Number shown to the user, which advances only after a type-0 song, so rows of other types
     * share the number of the next type-0 song.
     */
    public static final String DISPLAY_SEQUENCE_NUMBER = "displaysequencenumber";

    // Database fields
    private SQLiteDatabase db;
    private final Context context;
    private SetlistHelperDatabase dbHelper;

    public SetlistSongDBAdapter(Context context) {
        this.context = context;
        dbHelper = new SetlistHelperDatabase(context);
    }

    public void close() {
        db.close();
    }

    /**
     * Prefers a writable handle but falls back to a read-only one when that fails, so later writes
     * through db can still fail on a read-only handle.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Appends after the current maxima: if the largest sequence number is 5 and the largest
     * display number is 4, the new row gets 6 and 5. Both maxima are 0 for an empty setlist, so
     * the first song gets 1 and 1.
     */
    public static void insertSetlistSongAtEndOfSetlist(ContentResolver resolver, long setlistID, long songID) {
        final Long maxSequenceNumberPlusOne = getMaxSequenceNumber(resolver, setlistID) + 1;
        // The display number is raised here whatever the new song's type, unlike the renumbering
        // code, which raises it only after type-0 songs.
        final Long maxDisplaySequenceNumberPlusOne = getMaxDisplaySequenceNumber(resolver, setlistID) + 1;
        SetlistSong newSetlistSong = new SetlistSong(setlistID, songID, maxSequenceNumberPlusOne, maxDisplaySequenceNumberPlusOne);

        ContentValues newSetlistSongValues = new ContentValues();
        newSetlistSongValues.put(SONG_ID, newSetlistSong.getSongID());
        newSetlistSongValues.put(SETLIST_ID, newSetlistSong.getSetlistID());
        newSetlistSongValues.put(SEQUENCE_NUMBER, newSetlistSong.getSequenceNum());
        newSetlistSongValues.put(DISPLAY_SEQUENCE_NUMBER, newSetlistSong.getDisplaySequenceNum());

        Uri uri = resolver.insert(SetlistSongProvider.CONTENT_URI, newSetlistSongValues);
        if (uri != null) {
            String lastItem = uri.getLastPathSegment();
        }
    }

    /**
     * Inserts the row with the numbers already set on setlistSong and returns the new row id,
     * which the provider reports as the last segment of the returned URI.
     */
    public static long insertSetlistSong(ContentResolver resolver, SetlistSong setlistSong)  {
        final long id;
        getMaxSequenceNumber(resolver, setlistSong.getSetlistID());

        ContentValues initialValues = new ContentValues();
        initialValues.put(SONG_ID, setlistSong.getSongID());
        initialValues.put(SETLIST_ID, setlistSong.getSetlistID());
        initialValues.put(SEQUENCE_NUMBER, setlistSong.getSequenceNum());
        initialValues.put(DISPLAY_SEQUENCE_NUMBER, setlistSong.getDisplaySequenceNum());

        Uri uri = resolver.insert(SetlistSongProvider.CONTENT_URI, initialValues);
        //noinspection deprecation
        id = new Long(uri.getLastPathSegment());

        return id;
    }

    /**
     * Inserts the selected songs right after the first setlist entry whose song id equals
     * orderAfterSongId, then renumbers the whole setlist and returns the inserted rows so they can
     * be removed on undo. When orderAfterSongId is -1 nothing is changed and an empty list comes
     * back.
     */
    public static List<SetlistSong> insertSongs(Long setlistId, ArrayList<String> songIds, Long orderAfterSongId, ContentResolver resolver) {
        Cursor cursor = null;
        List<SetlistSong> songsInSetlist = new ArrayList<>();
        List<SetlistSong> songsToBeDeleted = new ArrayList<>();
        if (orderAfterSongId != -1) {
            // The cursor comes back already on its first row, which is why the loop below reads
            // before it advances.
            cursor = getSetlistSongItemsCursor(resolver, setlistId);
            int sequenceNumber = 1;  //we know there is at least one
            int displaySequenceNumber = 1;
            // Trace with A (type 0), B (type 1), C (type 0) and X (type 0) inserted after B: A
            // gets 1/1, B gets 2/2, X gets 3/2, C gets 4/3.
            do {
                SetlistSong ss = getSetlistSongItemFromCursor(cursor);
                Song song = SongDBAdapter.getSongFromID(resolver, ss.getSongID());
                // Entries whose song no longer exists are left out of songsInSetlist, so they are
                // not renumbered and take no number.
                if (song != null){
                    songsInSetlist.add(new SetlistSong(ss.getID(), setlistId, ss.getSongID(), sequenceNumber, displaySequenceNumber));
                    sequenceNumber++;

                    if (song.getSongType() == 0) {
                        displaySequenceNumber++;
                    }

                    // Matching is on song id, so if that song occurs more than once the selection
                    // is inserted after every occurrence.
                    if (orderAfterSongId.equals(ss.getSongID())) {
                        //insert all selected songs into the songs in setlist list
                        for (int i = 0; i < songIds.size(); i++) {
                            // Song ids arrive as strings and are trimmed first; a non-numeric id
                            // throws NumberFormatException part way through, after earlier songs
                            // were already inserted.
                            long songId = Long.parseLong(songIds.get(i).trim());
                            // The numbers written here are provisional; the update loop below
                            // writes the final values for every row in songsInSetlist.
                            long insertedId = insertSetlistSong(resolver, new SetlistSong(setlistId, songId, sequenceNumber, displaySequenceNumber));
                            sequenceNumber++;
                            // sequenceNumber was already raised, so sequenceNumber - 1 is the
                            // number just given to the inserted row.
                            SetlistSong songBeingAdded = new SetlistSong(insertedId, setlistId, songId, sequenceNumber - 1, displaySequenceNumber);
                            songsInSetlist.add(songBeingAdded); // add to the local songs array so it gets renumbered too
                            songsToBeDeleted.add(songBeingAdded); // add to deleted array in case of undo
                            long insertedSongType = SongDBAdapter.getSongType(resolver, songId);
                            if (insertedSongType == 0) {
                                displaySequenceNumber++;
                            }
                        }
                    }
                }
            } while (Objects.requireNonNull(cursor).moveToNext());

            cursor.close();

            // now update all of the sequence numbers & display sequence numbers
            for (SetlistSong song : songsInSetlist) {
                // One provider update per row, existing and inserted alike, because every entry
                // after the insertion point has moved.
                updateSong(resolver, song.getID(), song.getSetlistID(), song.getSongID(), song.getSequenceNum(), song.getDisplaySequenceNum());
            }

            // now update the last update time of the setlist
            SetlistDBAdapter.updateSetlistLastUpdated(resolver, setlistId);
        }
        return songsToBeDeleted;
    }

    /**
     * Needs open() first; returns true when a row with that id was deleted.
     */
    public boolean removeSetlistSong(long rowId) {
        return db.delete(DATABASE_TABLE_SETLISTSONG, KEY_SETLISTSONG_ID + '=' + rowId, null) > 0;
    }

    /**
     * Deletes through the provider by appending the row id to the content URI.
     */
    public static boolean removeSetlistSong(ContentResolver resolver, long rowId) {
        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + rowId);
        return resolver.delete(uri, null, null) > 0;
    }

    /**
     * Overwrites all four columns of the row, so callers must pass the current setlist and song
     * ids even when only the numbers change; returns true when a row was updated.
     */
    public static boolean updateSong(ContentResolver resolver, long rowId, long setlistID, long songID, long sequenceNum, long displaySequenceNum) {
        ContentValues args = new ContentValues();

        args.put(SETLIST_ID, setlistID);
        args.put(SONG_ID, songID);
        args.put(SEQUENCE_NUMBER, sequenceNum);
        args.put(DISPLAY_SEQUENCE_NUMBER, displaySequenceNum);

        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + rowId);
        return resolver.update(uri, args, null, null) > 0;
    }

    // gets the setlist song following the given sequence number
    public static SetlistSong getNextSetlistSong(ContentResolver resolver, Long currentSequenceNum, Long setlistID) {
        Cursor cursor;
        SetlistSong nextSetlistSong = null;
        Long sequenceNumToCheck = currentSequenceNum + 1;
        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        cursor = resolver.query( uri, new String[] { SETLIST_ID, KEY_SETLISTSONG_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, SEQUENCE_NUMBER + "=? and " + SETLIST_ID + "=?",
                new String [] { sequenceNumToCheck.toString(), setlistID.toString()}, null);
        if (cursor != null) {
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                nextSetlistSong = getSetlistSongItemFromCursor(cursor);
            }
            cursor.close();
        }

        return nextSetlistSong;
    }

    // gets the setlist song preceding the given sequence number
    public static SetlistSong getPrevSetlistSong(ContentResolver resolver, Long currentSequenceNum, Long setlistID) {
        Cursor cursor;
        SetlistSong prevSetlistSong = null;
        Long sequenceNumToCheck = currentSequenceNum - 1;
        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        cursor = resolver.query( uri, new String[] { SETLIST_ID, KEY_SETLISTSONG_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, SEQUENCE_NUMBER + "=? and " + SETLIST_ID + "=?",
                new String [] { sequenceNumToCheck.toString(), setlistID.toString()}, null);
        if (cursor != null) {
            if ( (cursor.getCount() != 0) && cursor.moveToFirst()) {
                prevSetlistSong = getSetlistSongItemFromCursor(cursor);
            }
            cursor.close();
        }

        return prevSetlistSong;
    }

    /**
     * Moves one row from sequenceID to sequenceID + 1 in the given setlist, e.g. 3 becomes 4,
     * without shifting the others; returns true if any row matched.
     */
    public static boolean incrementSequenceNumber(SQLiteDatabase db, long setlistID, long sequenceID) {
        ContentValues args;
        args = new ContentValues();
        args.put(SEQUENCE_NUMBER, sequenceID + 1);
        return db.update(DATABASE_TABLE_SETLISTSONG, args, SETLIST_ID + "=" + setlistID + " and " + SEQUENCE_NUMBER + "=" + sequenceID, null) > 0;
    }

    // get the cursor containing all songs for the setlist
    public static Cursor getSetlistSongItemsCursor(ContentResolver resolver, Long setlistID) {
        Cursor cursor;

        final String sSortOrder = SEQUENCE_NUMBER + " asc";
        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        cursor = resolver.query(uri, new String[] { SETLIST_ID, KEY_SETLISTSONG_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, SETLIST_ID + "=?",
                new String [] {setlistID.toString()}, sSortOrder);
        if (cursor != null) {
            if ( (cursor.getCount() != 0) && cursor.moveToFirst()) {
                return cursor;
            } else {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Finds the row at an exact sequence number in a setlist, or null when none is there.
     */
    public static SetlistSong getSetlistSong(ContentResolver resolver, Long sequenceNum, Long setlistID) {
        Cursor cursor;
        SetlistSong setlistSong = null;

        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        cursor = resolver.query(uri, new String[] { SETLIST_ID, KEY_SETLISTSONG_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, SEQUENCE_NUMBER + "=? and " + SETLIST_ID + "=?",
                new String [] {sequenceNum.toString(), setlistID.toString()}, null);
        if (cursor != null) {
            if ( (cursor.getCount() != 0) && cursor.moveToFirst()) {
                setlistSong = getSetlistSongItemFromCursor(cursor);
            }
            cursor.close();
        }

        return setlistSong;
    }

    // gets a setlist song by its row id
    public static SetlistSong getSetlistSong(ContentResolver resolver, Long setlistSongID) throws SQLException {
        try {

            Cursor cursor;
            if (resolver == null) {
                throw new SQLException("The content resolver can't be null.");
            }
            Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + setlistSongID);
            cursor = resolver.query(uri, null, null, null, null);

            SetlistSong setlistSong = null;
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                setlistSong = getSetlistSongItemFromCursor(cursor);
            }
            cursor.close();

            return setlistSong;
        } catch (SQLiteException ex) {
            return null;
        }
    }

    //gets a setlistsong cursor
    public static Cursor getSetlistSongItem(SQLiteDatabase database, long rowID) throws SQLException {
        final String[] SELECT_SETLISTSONG_ID = new String[] {KEY_SETLISTSONG_ID, SETLIST_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER};
        Cursor mCursor = database.query(true, DATABASE_TABLE_SETLISTSONG, SELECT_SETLISTSONG_ID, KEY_SETLISTSONG_ID + "=" + rowID, null,
                null, null, null, null);
        return mCursor;
    }

    // get the actual setlist song
    public static SetlistSong getSetlistSongItemFromCursor(Cursor cursor) throws SQLException {
        SetlistSong setlistSong = null;
        if (cursor.getCount() != 0) {
            // The row id is read with getInt and then widened to long.
            long rowID = cursor.getInt(cursor.getColumnIndex(KEY_SETLISTSONG_ID));
            long setlistID = cursor.getLong(cursor.getColumnIndex(SETLIST_ID));
            long songID = cursor.getLong(cursor.getColumnIndex(SONG_ID));
            long sequenceNum = cursor.getLong(cursor.getColumnIndex(SEQUENCE_NUMBER));
            long displaySequenceNum = cursor.getLong(cursor.getColumnIndex(DISPLAY_SEQUENCE_NUMBER));
            setlistSong = new SetlistSong(rowID, setlistID, songID, sequenceNum, displaySequenceNum);
        } else {
            throw new SQLException("No items found in the Setlist song cursor");
        }
        return setlistSong;
    }

    /**
     * Needs a cursor joining setlist-song rows with song columns such as name, song_key and
     * song_type; reads only the current row.
     */
    public static SetlistSongViewModel getSetlistSongViewModelFromCursor(Cursor cursor) {
        long setlistSongID = cursor.getLong(cursor.getColumnIndex(KEY_SETLISTSONG_ID));
        long songID = cursor.getLong(cursor.getColumnIndex(SONG_ID));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String songKey = cursor.getString(cursor.getColumnIndex("song_key"));
        String notes = cursor.getString(cursor.getColumnIndex("notes"));
        String other = cursor.getString(cursor.getColumnIndex("other"));
        long sequenceNum = cursor.getLong(cursor.getColumnIndex(SEQUENCE_NUMBER));
        long displaySequenceNum = cursor.getLong(cursor.getColumnIndex(DISPLAY_SEQUENCE_NUMBER));
        // creation_date is read as a long and turned into a Date, so it holds milliseconds since
        // the epoch.
        long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
        long songType = cursor.getLong(cursor.getColumnIndex("song_type"));
        long songLength = cursor.getLong(cursor.getColumnIndex("song_length"));
        long tempo = cursor.getLong(cursor.getColumnIndex("tempo"));
        long transpose = cursor.getLong(cursor.getColumnIndex("transpose"));

        // artist and genre columns are optional in the cursor
        String artistName = "";
        // getColumnIndex returns -1 for a column the cursor lacks, so a missing or NULL artist or
        // genre leaves an empty string.
        if (cursor.getColumnIndex("artist_name") != -1) {
            String value = cursor.getString(cursor.getColumnIndex("artist_name"));
            if (value != null) {
                artistName = value;
            }
        }
        String genreName = "";
        if (cursor.getColumnIndex("genre_name") != -1) {
            String value = cursor.getString(cursor.getColumnIndex("genre_name"));
            if (value != null) {
                genreName = value;
            }
        }

        SetlistSongViewModel songViewModel = new SetlistSongViewModel(setlistSongID, songID, name, artistName, genreName, new Date(creationDate),
                songType, songLength, sequenceNum, displaySequenceNum, notes, songKey, tempo, transpose);
        songViewModel.setOther(other);
        return songViewModel;
    }

    //gets a list of all setlists containing a certain song
    public Cursor getSetlistsContainingSong(long songId) throws SQLException {
        Cursor cursor;

        try {
            String query = "select sl.name from setlist sl  inner join setlistsong sls on sls.setlistID = sl._id  where sls.songid = " + songId + " and (sl.deleted != 1 or sl.deleted IS NULL)";
            cursor = db.rawQuery(query,null);
            return cursor;
        } catch (SQLiteException sqlException) {
           return null;
        }
    }

    /**
     * Needs open() first; returns the first row linking the setlist to the song, or null when
     * there is none or the query fails.
     */
    public SetlistSong getSetlistSongItem(long setlistID, long songID) throws SQLException {
        SetlistSong setlistSong = null;

        try {
            String whereClause = SETLIST_ID + "=" + setlistID + " and " + SONG_ID + "=" + songID;

            Cursor cursor = db.query(true, DATABASE_TABLE_SETLISTSONG, new String[]{KEY_SETLISTSONG_ID, SETLIST_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER}, whereClause, null, null, null, null, null);
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                long rowId = cursor.getInt(cursor.getColumnIndex(KEY_SETLISTSONG_ID));
                setlistID = cursor.getLong(cursor.getColumnIndex(SETLIST_ID));
                songID = cursor.getLong(cursor.getColumnIndex(SONG_ID));
                long sequenceNum = cursor.getLong(cursor.getColumnIndex(SEQUENCE_NUMBER));
                long displaySequenceNum = cursor.getLong(cursor.getColumnIndex(DISPLAY_SEQUENCE_NUMBER));
                cursor.close();
                setlistSong = new SetlistSong(rowId, setlistID, songID, sequenceNum, displaySequenceNum);
            } else {
                return null;
            }
        } catch (SQLiteException ex) {
            return null;
        }

        return setlistSong;
    }

    /**
     * Asks the provider for the largest sequence number in the setlist and returns 0 when no row
     * comes back, so the next number is always at least 1.
     */
    public static Long getMaxSequenceNumber(ContentResolver resolver, Long setlistID) throws SQLException {
        Cursor cursor;
        try {
            if (resolver == null) {
                // SQLException is the parent of SQLiteException, so this is not caught below and
                // reaches the caller.
                throw new SQLException("The content resolver can't be null.");
            }
            Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/maxsequencenumber/" + setlistID);
            cursor = resolver.query(uri, null, null, null, null);

            Long maxSN = 0L;
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                maxSN = cursor.getLong(0);
            }
            cursor.close();
            return maxSN;
        } catch (SQLiteException ex) {
            return (long) 0;
        }
    }

    /**
     * Same as getMaxSequenceNumber but for display numbers, and without the null resolver check.
     */
    public static Long getMaxDisplaySequenceNumber(ContentResolver resolver, Long setlistID) throws SQLException {
        Cursor cursor;
        try {
            Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/maxdisplaysequencenumber/" + setlistID);
            cursor = resolver.query(uri, null, null, null, null);

            Long maxDSN = 0L;
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                maxDSN = cursor.getLong(0);
            }
            cursor.close();
            return maxDSN;
        } catch (SQLiteException ex) {
            return (long) 0;
        }
    }

    // gets a count of how many songs are in the setlist
    public static long getSetlistSongCount(Context context, Long setlistId) {
        Cursor cursor;
        try {
            Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
            cursor = context.getContentResolver().query(uri, new String[]{SETLIST_ID}, SETLIST_ID + "=?",
                    new String[]{setlistId.toString()}, null);

            if (cursor != null) {
                long count = cursor.getCount();
                cursor.close();
                return count;
            } else {
                return 0L;
            }
        } catch (SQLiteException ex) {
            Log.i(SongDBAdapter.class.toString(), ex.getMessage());
            return 0L;
        }
    }

    // gets a count of how many songs are in the setlist
    public static long getSetlistSongCount(Context context, Long setlistId, boolean allSongs) {
        Cursor cursor = null;
        long count = 0L;
        SQLiteDatabase db = null;

        try {
            SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(context);
            db = dbHelper.getReadableDatabase();

            String query = "select count(*) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId;
            if (!allSongs) {
                query += " and s.song_type = 0";
            }

            cursor = db.rawQuery(query, null);

            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                count = cursor.getLong(cursor.getColumnIndex("songcount"));
            } else {
                // count(*) normally yields one row, so this only fires if none comes back; being
                // SQLException and not SQLiteException, it passes the catch and reaches the caller
                // after finally closes the database.
                throw new SQLException("No song count found");
            }

            cursor.close();
        } catch (SQLiteException ex) {
            Log.i(SongDBAdapter.class.toString(), ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return count;
    }

    /**
     * Adds up the lengths of the songs before currentSequenceNum, walking backwards, and stops at
     * the first song whose length is -1. With songs 4, 3, 2, 1 of lengths 200, 180, -1, 150 and
     * current 5, the total is 380.
     */
    public static long getTotalSetTime(ContentResolver resolver, Long setlistID, Long currentSequenceNum) {
        int totalRunTime = 0;

        final String sort = SEQUENCE_NUMBER + " desc";
        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        Cursor cursor = resolver.query(uri, new String[] {SONG_ID}, SETLIST_ID + "=? and " + SEQUENCE_NUMBER + " < ?",
                new String [] {setlistID.toString(), currentSequenceNum.toString()}, sort);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long songID = cursor.getLong(cursor.getColumnIndex(SONG_ID));

                long songLength = SongDBAdapter.getSongLengthFromSongID(resolver, songID);
                if (songLength != -1) {
                    totalRunTime += songLength;
                } else {
                    break;
                }
            }
            cursor.close();
        }

        return totalRunTime;
    }

    // get cursor that contains all the songs of the setlist
    public static Cursor getSetlistSongs(ContentResolver resolver, Long setlistID) {
        Cursor cursor;

        String[] setlistColumns = new String[] {"_id", "name", "creation_date", "last_edit",
                "make_public", "created_by_user", "gig_location", "gig_date"};

        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/" + setlistID);
        cursor = resolver.query(uri, setlistColumns, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            } else {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns how many setlist rows, across all setlists, refer to the song; 0 means it is in none
     * or the query gave no cursor.
     */
    public static long isSongInASetlist(ContentResolver contentResolver, Long songId) {
        Cursor cursor;

        Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
        cursor = contentResolver.query(uri, new String[] {SONG_ID}, SONG_ID + "=?", new String[] {songId.toString()},
                SONG_ID + " desc");
        if (cursor != null) {
            long rowCount = cursor.getCount();
            cursor.close();
            return rowCount;
        }

        return 0;
    }

    // renumber all the songs of a setlist
    public static void renumberSetlist(ContentResolver contentResolver, Long setlistID) {
        Cursor result = getSetlistSongs(contentResolver, setlistID);
        if (result == null){
            return;
        }

        long sequenceNumber = 1;
        long displaySequenceNumber = 1;

        while (result.moveToNext()) {
            SetlistSongViewModel songViewModel = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(result);
            // Re-reads the row by id to get its setlist and song ids for the full update; rows
            // that cannot be read are skipped and take no number.
            SetlistSong setlistSong = getSetlistSong(contentResolver, songViewModel.getSetlistSongID());
            if (setlistSong != null) {
                SetlistSongDBAdapter.updateSong(contentResolver, setlistSong.getID(), setlistSong.getSetlistID(), setlistSong.getSongID(), sequenceNumber, displaySequenceNumber);

                if (songViewModel.getSongType() == 0) {
                    displaySequenceNumber++;
                }
                sequenceNumber++;
            }
        }
        result.close();
    }

    /**
     * Builds the setlist's song ids in sequence order as a comma-separated string such as 12,7,30,
     * or an empty string when the setlist has no rows.
     */
    public static String getSongIdsInSetlist(ContentResolver resolver, Long setlistId) {
        Cursor cursor = getSetlistSongItemsCursor(resolver, setlistId);

        StringBuilder songIdString = new StringBuilder();
        if (cursor != null) {
            // The cursor starts on its first row, so each pass reads the current row and then
            // advances, covering getCount() rows.
            for (int i = 0; i < cursor.getCount(); i++) {
                long id = cursor.getLong(cursor.getColumnIndex(SONG_ID));
                if (songIdString.length() > 0) {
                    songIdString.append(",");
                    songIdString.append(id);
                } else {
                    songIdString.append(id);
                }

                cursor.moveToNext();
            }

            return songIdString.toString();
        }

        return "";
    }
}
