/*
 * Reads and writes artist rows in two ways. Instance methods query the database directly through a
 * handle that open must set before use and close releases. Static methods go through
 * ArtistProvider's content URI, so the provider's observers are notified. getArtistItemFromCursor
 * turns the cursor's current row into an Artist. Lookups by name, id or cloud id share one
 * selection helper, and the cloud-sync helpers find rows without a cloud id and later record one.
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

import com.app.slh.contentprovider.ArtistProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;

import java.util.Date;

public class ArtistDBAdapter {

    public static final String CLOUD_ID = "cloud_id";
    public static final String DATABASE_TABLE_ARTIST = "ARTIST";
    public static final String KEY_ARTIST_ID = "_id";
    public static final String ARTIST_NAME = "name";
    public static final String LAST_EDIT_DATE = "last_edit";
    public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
    /**
     * Used by every query here, so getArtistItemFromCursor and isExcludedFromSync always find
     * their columns.
     */
    public static String[] allColumsProjection = new String[] {
            KEY_ARTIST_ID,
            CLOUD_ID,
            ARTIST_NAME,
            LAST_EDIT_DATE,
            EXCLUDE_FROM_SYNC
    };

    /**
     * Null until open is called; close and the instance queries use it.
     */
    private SQLiteDatabase db;
    private final Context context;
    private SetlistHelperDatabase dbHelper;

    public ArtistDBAdapter(Context _context) {
        this.context = _context;
        dbHelper = new SetlistHelperDatabase(_context);
    }

    public void close() {
        db.close();
    }

    public void open() throws SQLiteException {
        try {
            // If a writable handle can't be opened, it falls back to a read-only one; an exception
            // from that fallback propagates to the caller.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public Cursor getAllArtistItemsCursor() {
        return db.query(DATABASE_TABLE_ARTIST, allColumsProjection, null, null, null, null, ARTIST_NAME + " asc");
    }

    // Gets a single row, or null.
    public Artist getArtistItem(long rowIndex) {

        Artist artistItem = null;
        // A bound _id argument selects at most one row; the row is read only if the cursor can
        // move to it.
        Cursor cur = db.query(true, DATABASE_TABLE_ARTIST, allColumsProjection,
                KEY_ARTIST_ID + "=?", new String[]{String.valueOf(rowIndex)},
                null, null, null, null);
        if (cur.getCount() != 0 && cur.moveToFirst())
            artistItem = getArtistItemFromCursor(cur);
        cur.close();
        return artistItem;
    }

    public static long insertArtist(ContentResolver resolver, String artistName, long cloudID) {
        return insertArtist(resolver, artistName, cloudID, false);
    }

    public static long insertArtist(ContentResolver resolver, String artistName, long cloudID, boolean excludeFromSync) {

        ContentValues values = new ContentValues();
        values.put(ARTIST_NAME, artistName);
        values.put(CLOUD_ID, cloudID);
        // The edit time is stored as epoch milliseconds, which getArtistItemFromCursor turns back
        // into a Date.
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        values.put(EXCLUDE_FROM_SYNC, excludeFromSync ? 1 : 0);

        Uri rowID = resolver.insert(ArtistProvider.CONTENT_URI, values);
        // The provider returns the base path plus the new row id, so the last segment parses to
        // the id; a failed insert yields -1 this way.
        return Long.valueOf(rowID.getLastPathSegment());
    }

    public static long getArtistIdNewOrExisting(ContentResolver resolver, String artistName) {

        // An empty name returns -1 without touching the table. The name must not be null.
        if (!artistName.isEmpty()) {
            Artist a = getArtistItemBySelection(resolver, ARTIST_NAME + "=?", artistName);
            if (a == null)
                return insertArtist(resolver, artistName, -1);
            else
                return a.getID();
        }
        return -1;
    }

    public static Artist getArtistByID(ContentResolver resolver, Long artistID) {
        // -1 means no artist, which is the value getArtistIdNewOrExisting returns for an empty
        // name.
        if (artistID == null || artistID == -1)
            return null;
        return getArtistItemBySelection(resolver, KEY_ARTIST_ID + "=?", artistID.toString());
    }

    public static Artist getArtistByCloudID(ContentResolver resolver, long cloudID) {
        return getArtistItemBySelection(resolver, CLOUD_ID + "=?", String.valueOf(cloudID));
    }

    private static Artist getArtistItemBySelection(ContentResolver resolver, String selection, String arg) {

        // Uri path segments drop the empty one after the trailing slash, so this still matches the
        // all-rows URI and the selection alone picks the row. If several rows match, only the
        // first is returned.
        Cursor cur = resolver.query(Uri.parse(ArtistProvider.CONTENT_URI + "/"), allColumsProjection,
                selection, new String[]{arg}, null);
        if (cur != null) {
            Artist a = null;
            if (cur.getCount() != 0 && cur.moveToFirst())
                a = getArtistItemFromCursor(cur);
            cur.close();
            return a;
        }
        return null;
    }

    // Returns the artists that have no cloud ID yet (empty or -1), or null if there are none.
    public static Cursor getAllArtistsNotInTheCloud(ContentResolver resolver) {

        // Matches a null or empty cloud_id, since ifnull of length gives 0 for both, and the -1
        // placeholder. The caller owns the returned cursor and must close it.
        Cursor cur = resolver.query(Uri.parse(ArtistProvider.CONTENT_URI + "/"), allColumsProjection,
                " ifnull(length(" + CLOUD_ID + "), 0) = 0 or " + CLOUD_ID + " = -1", null, null);
        if (cur != null) {
            if (cur.getCount() > 0)
                return cur;
            else
                cur.close();
        }
        return null;
    }

    public static long updateArtistCloudId(ContentResolver resolver, Long ID, long cloudId) {

        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, cloudId);
        // Goes through the all-rows URI with an _id selection and returns the number of rows
        // changed, which is 0 if the id no longer exists.
        return resolver.update(ArtistProvider.CONTENT_URI, values, KEY_ARTIST_ID + "=?", new String[]{ID.toString()});
    }

    public static boolean isExcludedFromSync(Cursor cursor) throws SQLException {

        if (cursor == null)
            return false;
        if (cursor.getCount() == 0)
            return false;

        // Reads the cursor's current row. Only the value 1 counts as excluded; a null or empty
        // cursor counts as not excluded.
        int excludeIndex = cursor.getColumnIndex(EXCLUDE_FROM_SYNC);
        if (cursor.isNull(excludeIndex))
            return false;

        return cursor.getInt(excludeIndex) == 1;
    }

    public static Artist getArtistItemFromCursor(Cursor cursor) throws SQLException {

        if (cursor == null)
            throw new SQLException("The artist item cursor can't be null.");
        if (cursor.getCount() == 0)
            throw new SQLException("The artist item cursor can't be empty");

        // Reads whatever row the cursor is on, so the caller must have moved it to a row first.
        // The exclude flag is not passed to Artist.
        long id = cursor.getLong(cursor.getColumnIndex(KEY_ARTIST_ID));
        String artistName = cursor.getString(cursor.getColumnIndex(ARTIST_NAME));
        long cloudId = cursor.getLong(cursor.getColumnIndex(CLOUD_ID));
        long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));

        return new Artist(id, artistName, cloudId, new Date(lastEdit));
    }
}
