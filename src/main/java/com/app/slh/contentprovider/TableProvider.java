/*
 * Implements content-provider CRUD over one SQLite table for subclasses that supply an authority,
 * a base path and a table name. Each call first matches the URI. For a single-row URI, where and
 * whereArgs turn the trailing number into an _id condition and its argument, in the same order, so
 * the placeholder lines up. Writes notify observers of the URI they were called with. The database
 * helper is created in onCreate, so every CRUD method depends on that having run.
 */
package com.app.slh.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.app.slh.data.SetlistHelperDatabase;

// Shared CRUD of the single-table providers: <base path> for all rows, <base path>/# for one row.
public abstract class TableProvider extends ContentProvider {
    /**
     * Match codes for the two registered path forms; a subclass that adds its own paths needs
     * codes different from these.
     */
    public static final int ITEMS = 100;
    public static final int ITEM_ID = 110;
    protected final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected SetlistHelperDatabase mDB;
    private final String mTable;
    private final String mBasePath;

    protected TableProvider(String authority, String basePath, String table) {
        mTable = table;
        mBasePath = basePath;
        mURIMatcher.addURI(authority, basePath, ITEMS);
        mURIMatcher.addURI(authority, basePath + "/#", ITEM_ID);
    }

    @Override
    public boolean onCreate() {
        // The provider keeps a single helper and opens readable or writable handles from it on
        // each call.
        mDB = new SetlistHelperDatabase(getContext());
        return true;
    }

    // Adds "_id = <last segment>" to the selection for a single-row URI.
    private String where(Uri uri, String selection) {
        switch (mURIMatcher.match(uri)) {
            case ITEMS:
                return selection;
            case ITEM_ID:
                // Any caller selection is ANDed after the id condition, e.g. "name=?" becomes
                // "(_id=?) AND (name=?)".
                return DatabaseUtils.concatenateWhere("_id=?", selection);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (mURIMatcher.match(uri) != ITEM_ID)
            return selectionArgs;
        // The id argument goes first to match where: for .../artist/7 with args {"Bob"} the result
        // is {"7","Bob"}. For the all-rows URI or an unknown URI, the args pass through unchanged.
        String[] idArg = new String[]{uri.getLastPathSegment()};
        return selectionArgs == null ? idArg : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // The selection is built before the query runs, so an unknown URI throws
        // IllegalArgumentException here and the database is never touched.
        Cursor cursor = mDB.getReadableDatabase().query(mTable, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for either URI form.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the all-rows URI accepts inserts; a single-row URI is rejected.
        if (mURIMatcher.match(uri) != ITEMS)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        long id = mDB.getWritableDatabase().insert(mTable, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI is relative, just the base path and the new row id, so
        // getLastPathSegment gives the id as text. A failed insert returns -1 from
        // SQLiteDatabase.insert, which yields "<base path>/-1".
        return Uri.parse(mBasePath + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int rowsUpdated = mDB.getWritableDatabase().update(mTable, values,
                where(uri, where), whereArgs(uri, whereArgs));
        // Observers are notified even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int rowsDeleted = mDB.getWritableDatabase().delete(mTable,
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }
}
