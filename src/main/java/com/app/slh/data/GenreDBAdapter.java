/*
 * Reads and writes genre rows in two ways. Instance methods query the database directly after open
 * has set the handle, and close releases it. Static methods go through GenreProvider's content
 * URI, so the provider's observers are notified. A single selection helper serves lookups by name,
 * id and cloud id. getGenreItemFromCursor builds a Genre from the cursor's current row, and the
 * cloud-sync helpers find rows still missing a cloud id and then store one.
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

import com.app.slh.contentprovider.GenreProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Genre;

import java.util.Date;

public class GenreDBAdapter {

    public static final String CLOUD_ID = "cloud_id";
    public static final String DATABASE_TABLE_GENRE = "Genre";
    public static final String KEY_GENRE_ID = "_id";
    public static final String GENRE_NAME = "name";
    public static final String LAST_EDIT_DATE = "last_edit";
    /**
     * Every query here uses this projection, so getGenreItemFromCursor always finds its columns.
     */
    public static String[] allColumsProjection = new String[] {
            KEY_GENRE_ID,
            CLOUD_ID,
            GENRE_NAME,
            LAST_EDIT_DATE
    };

    /**
     * Null until open is called; close and the instance queries use it.
     */
    private SQLiteDatabase db;
    private final Context context;
    private SetlistHelperDatabase dbHelper;

    public GenreDBAdapter(Context _context) {
        this.context = _context;
        dbHelper = new SetlistHelperDatabase(_context);
    }

    public void close() {
        db.close();
    }

    public void open() throws SQLiteException {
        try {
            // If a writable handle can't be opened, it falls back to a read-only one, whose own
            // exception is not caught.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public Cursor getAllGenreItemsCursor() {
        return db.query(DATABASE_TABLE_GENRE, allColumsProjection, null, null, null, null, GENRE_NAME + " asc");
    }

    // Gets a single row, or null.
    public Genre getGenreItem(long rowIndex) {

        Genre genreItem = null;
        // A bound _id argument selects at most one row.
        Cursor cur = db.query(true, DATABASE_TABLE_GENRE, allColumsProjection,
                KEY_GENRE_ID + "=?", new String[]{String.valueOf(rowIndex)},
                null, null, null, null);
        if (cur.getCount() != 0 && cur.moveToFirst())
            genreItem = getGenreItemFromCursor(cur);
        cur.close();
        return genreItem;
    }

    public static long insertGenre(ContentResolver resolver, String genreName, long cloudID) {

        ContentValues values = new ContentValues();
        values.put(GENRE_NAME, genreName);
        values.put(CLOUD_ID, cloudID);
        // The edit time is stored as epoch milliseconds and read back by getGenreItemFromCursor.
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        Uri rowID = resolver.insert(GenreProvider.CONTENT_URI, values);
        // The provider answers with "genre/<new id>", so the last segment parses to the row id, or
        // -1 if the insert failed.
        return Long.valueOf(rowID.getLastPathSegment());
    }

    public static long getGenreIdNewOrExisting(ContentResolver resolver, String genreName) {

        // An empty name returns -1 without a query. The name must not be null.
        if (!genreName.isEmpty()) {
            Genre g = getGenreItemByName(resolver, genreName);
            // An unknown name is inserted with cloud id -1, marking it for
            // getAllGenresNotInTheCloud.
            if (g == null)
                return insertGenre(resolver, genreName, -1);
            else
                return g.getID();
        }
        return -1;
    }

    public static Genre getGenreItemByName(ContentResolver resolver, String genreName) throws SQLException {
        return getGenreItemBySelection(resolver, GENRE_NAME + "=?", genreName);
    }

    public static Genre getGenreByID(ContentResolver resolver, Long genreID) {
        // -1 stands for no genre, which matches the value getGenreIdNewOrExisting returns for an
        // empty name.
        if (genreID == null || genreID == -1)
            return null;
        return getGenreItemBySelection(resolver, KEY_GENRE_ID + "=?", genreID.toString());
    }

    public static Genre getGenreByCloudID(ContentResolver resolver, long cloudID) {
        return getGenreItemBySelection(resolver, CLOUD_ID + "=?", String.valueOf(cloudID));
    }

    private static Genre getGenreItemBySelection(ContentResolver resolver, String selection, String arg) {

        // The trailing slash adds no path segment, so this resolves to the all-rows URI and the
        // selection picks the row. If several rows match, the first is used.
        Cursor cur = resolver.query(Uri.parse(GenreProvider.CONTENT_URI + "/"), allColumsProjection,
                selection, new String[]{arg}, null);
        if (cur != null) {
            Genre g = null;
            if (cur.getCount() != 0 && cur.moveToFirst())
                g = getGenreItemFromCursor(cur);
            cur.close();
            return g;
        }
        return null;
    }

    // Returns the genres that have no cloud ID yet (empty or -1), or null if there are none.
    public static Cursor getAllGenresNotInTheCloud(ContentResolver resolver) {

        // A null or empty cloud_id gives ifnull(length(...), 0) = 0, and -1 is the placeholder
        // from inserts, so both count as not in the cloud. The caller must close the returned
        // cursor.
        Cursor cur = resolver.query(Uri.parse(GenreProvider.CONTENT_URI + "/"), allColumsProjection,
                " ifnull(length(" + CLOUD_ID + "), 0) = 0 or " + CLOUD_ID + " = -1", null, null);
        if (cur != null) {
            if (cur.getCount() > 0)
                return cur;
            else
                cur.close();
        }
        return null;
    }

    public static long updateGenreCloudId(ContentResolver resolver, Long ID, long cloudId) {

        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, cloudId);
        // Returns the count of updated rows, which is 0 when no row has that _id.
        return resolver.update(GenreProvider.CONTENT_URI, values, KEY_GENRE_ID + "=?", new String[]{ID.toString()});
    }

    public static Genre getGenreItemFromCursor(Cursor cursor) throws SQLException {

        if (cursor == null)
            throw new SQLException("The genre item cursor can't be null.");
        if (cursor.getCount() == 0)
            throw new SQLException("The genre item cursor can't be empty");

        // Reads the cursor's current row, so the caller must have positioned the cursor first.
        long id = cursor.getLong(cursor.getColumnIndex(KEY_GENRE_ID));
        String genreName = cursor.getString(cursor.getColumnIndex(GENRE_NAME));
        long cloudId = cursor.getLong(cursor.getColumnIndex(CLOUD_ID));
        long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));

        return new Genre(id, genreName, cloudId, new Date(lastEdit));
    }
}
