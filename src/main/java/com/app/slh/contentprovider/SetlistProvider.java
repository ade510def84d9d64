/*
 * Exposes the setlist table through a content provider with a collection URI and a numeric
 * single-row URI, and deletes the matching setlistsong link rows when setlists are deleted. Every
 * write notifies observers of the request URI, and query registers that URI on its cursor so
 * observers reload after changes. Unknown URIs throw IllegalArgumentException in query, delete,
 * insert and update.
 */
package com.app.slh.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.app.slh.data.SetlistHelperDatabase;

public class SetlistProvider extends ContentProvider {
    public static final int SETLISTS = 100;
    public static final int SETLIST_ID = 110;
    private static final String AUTHORITY = "com.app.slh.contentprovider.SetlistProvider";
    private static final String SETLIST_BASE_PATH = "setlist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SETLIST_BASE_PATH);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/setlist";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/setlist";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SetlistHelperDatabase mDB;
    static {
        sURIMatcher.addURI(AUTHORITY, SETLIST_BASE_PATH, SETLISTS);
        // # matches only digits, so query, delete and update can splice the last segment into _id
        // clauses without quoting.
        sURIMatcher.addURI(AUTHORITY, SETLIST_BASE_PATH+"/#", SETLIST_ID);
    }

    @Override
    public boolean onCreate() {
        mDB = new SetlistHelperDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("setlist");

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case SETLIST_ID:
                // The builder ANDs this with the caller's selection; for example setlist/7
                // restricts the result to _id=7.
                queryBuilder.appendWhere("_id="
                        + uri.getLastPathSegment());
                break;
            case SETLISTS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
            case SETLISTS:
                // Link rows are deleted first because their subquery reads the setlist rows that
                // the next delete removes; in the reverse order the subquery would find none. The
                // same selectionArgs bind here because the selection text is reused inside the
                // subquery. An empty selection passes null to both deletes, which clears every row
                // of both tables.
                sqlDB.delete("setlistsong",
                        TextUtils.isEmpty(selection) ? null : "setlistid in (select _id from setlist where " + selection + ")",
                        selectionArgs);
                rowsDeleted = sqlDB.delete("setlist",
                        selection,
                        selectionArgs);
                break;
            case SETLIST_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // Without a selection, the setlist row and all of its setlistsong rows are
                    // removed, but only the setlist count is returned.
                    rowsDeleted = sqlDB.delete("setlist",
                            "_id=" + id,
                            null);
                    sqlDB.delete("setlistsong",
                            "setlistid=" + id,
                            null);
                } else {
                    // With a selection, the setlist row goes only if it also matches, and its
                    // links are removed only when it did. A selection that excludes setlist 7
                    // therefore leaves its songs linked.
                    rowsDeleted = sqlDB.delete("setlist",
                            selection + " and _id=" + id,
                            selectionArgs);
                    if (rowsDeleted > 0)
                        sqlDB.delete("setlistsong",
                                "setlistid=" + id,
                                null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();

        switch (uriType) {
            case SETLISTS:
                // insert returns -1 on failure, and that value ends up in the relative
                // setlist/<id> Uri returned below, which has no scheme or authority.
                long id = sqlDB.insert("setlist", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(SETLIST_BASE_PATH + "/" + id);
             default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
            case SETLISTS:
                rowsUpdated = sqlDB.update(
                        "setlist",
                        values,
                        where,
                        whereArgs);
                break;
            case SETLIST_ID:
                id = uri.getLastPathSegment();
                // An empty where updates the row by id alone; otherwise the caller's clause is
                // ANDed after the id test and whereArgs bind its placeholders.
                if (TextUtils.isEmpty(where)) {
                    rowsUpdated = sqlDB.update(
                            "setlist",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "setlist",
                            values,
                            "_id=" + id
                                    + " and "
                                    + where,
                            whereArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
