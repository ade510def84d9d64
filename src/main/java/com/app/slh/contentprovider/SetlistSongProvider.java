/*
 * Serves the setlistsong link rows through a content provider, along with read-only views keyed by
 * a setlist id: the songs of a setlist, and the largest sequence or display sequence number in it.
 * query picks the source for each URI. It delegates single rows to SetlistSongDBAdapter and
 * setlist contents to SongDBAdapter, and runs raw aggregate SQL for the two maxima. Writes notify
 * observers of the request URI, which query registers on each cursor it returns.
 * getSetlistContentValues builds link-row values under the column names this provider queries.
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
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;

public class SetlistSongProvider extends ContentProvider{

    // All setlist song items
    public static final int SETLISTSONG = 109;
    // An ID for a setlist
    public static final int SETLIST_ID = 110;
    // An ID for a setlist song item
    public static final int SETLISTSONG_ID = 111;
    //Max Sequence Number
    public static final int MAX_SEQUENCE_NUM = 112;
    //Max Display Sequence Number
    public static final int MAX_DISPALY_SEQUENCE_NUM = 113;
    private static final String AUTHORITY = "com.app.slh.contentprovider.SetlistSongProvider";
    private static final String SETLIST_SONG_BASE_PATH = "setlistsong";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SETLIST_SONG_BASE_PATH);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/setlistsongs/SETLIST/";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/setlistsongs";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The patterns differ in segment count or fixed words, so SETLIST/# and the two max
        // patterns never match the same path. # accepts only digits, which the Long.valueOf calls
        // in query rely on.
        sURIMatcher.addURI(AUTHORITY, SETLIST_SONG_BASE_PATH + "/", SETLISTSONG);
        sURIMatcher.addURI(AUTHORITY, SETLIST_SONG_BASE_PATH + "/SETLIST/#", SETLIST_ID);
        sURIMatcher.addURI(AUTHORITY, SETLIST_SONG_BASE_PATH + "/SETLIST/maxsequencenumber/#", MAX_SEQUENCE_NUM);
        sURIMatcher.addURI(AUTHORITY, SETLIST_SONG_BASE_PATH + "/SETLIST/maxdisplaysequencenumber/#", MAX_DISPALY_SEQUENCE_NUM);
        sURIMatcher.addURI(AUTHORITY, SETLIST_SONG_BASE_PATH + "/#", SETLISTSONG_ID);
    }

    private SetlistHelperDatabase mDB;

    @Override
    public boolean onCreate()
    {
        mDB = new SetlistHelperDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Long setlistId = Long.valueOf(-1);
        Cursor cursor = null;
        switch (sURIMatcher.match(uri)) {
            case SETLISTSONG_ID:
                // Delegates the single-row read to SetlistSongDBAdapter; projection, selection and
                // sortOrder are not applied in this branch or in the three that follow.
                long id = Long.valueOf(uri.getLastPathSegment());
                cursor = SetlistSongDBAdapter.getSetlistSongItem(mDB.getReadableDatabase(), id);
                break;
            case MAX_SEQUENCE_NUM:
                setlistId = Long.valueOf(uri.getLastPathSegment());
                // The aggregate yields one row whose maxsequencenum column is NULL when the
                // setlist has no links; sequence numbers 1, 2 and 5 give 5.
                String sqlString = "select Max(sequencenumber) maxsequencenum from setlistsong where setlistid = " + setlistId;
                cursor = mDB.getReadableDatabase().rawQuery(sqlString, null);
                break;
            case MAX_DISPALY_SEQUENCE_NUM:
                setlistId = Long.valueOf(uri.getLastPathSegment());
                // Counts only links to songs with song_type 0, joined through songid, and reuses
                // the maxsequencenum alias so both maxima are read from one column name.
                String sqlString2 = "select Max(displaysequencenumber) maxsequencenum from setlistsong inner join songs on songs._id = songid where song_type = 0 and setlistid = " + setlistId;
                cursor = mDB.getReadableDatabase().rawQuery(sqlString2, null);
                break;
            case SETLIST_ID:
                setlistId = Long.valueOf(uri.getLastPathSegment());
                // Returns the songs of the given setlist as built by SongDBAdapter.
                cursor = SongDBAdapter.getAllSongsInSetlistItemsCursor(mDB.getReadableDatabase(), setlistId);
                break;
            case SETLISTSONG:
            default:
                // The collection URI and any unmatched URI query setlistsong directly with the
                // caller's arguments, so unknown URIs do not throw here.
                queryBuilder.setTables("setlistsong");
                cursor = queryBuilder.query(mDB.getReadableDatabase(),
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        // The notification URI is set only when a branch produced a cursor.
        if(cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case SETLISTSONG_ID:
                String setlistSongId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("setlistsong",
                            "_id=" + setlistSongId,
                            null);
                }
                break;
            case SETLIST_ID:
                String setlistId = uri.getLastPathSegment();
                // A caller's selection is ANDed in front of the setlist filter, and selectionArgs
                // bind its placeholders. For example, setlistsong/SETLIST/3 with no selection
                // removes every link of setlist 3.
                rowsDeleted = sqlDB.delete("setlistsong",
                        TextUtils.isEmpty(selection) ? "setlistid=" + setlistId : selection + " and setlistid=" + setlistId,
                        selectionArgs);
                break;
            case SETLISTSONG:
            default:
                // The collection URI and unmatched URIs delete by the caller's selection, so a
                // null selection removes every link row.
                rowsDeleted = sqlDB.delete("setlistsong",
                        selection,
                        selectionArgs);

                break;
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
            case SETLISTSONG:
                // insert returns -1 on failure; the returned Uri is the relative setlistsong/<id>,
                // with no scheme or authority.
                long id = sqlDB.insert("setlistsong", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(SETLIST_SONG_BASE_PATH + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereStatement,
                      String[] whereArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        // Only single link rows can be updated; every other URI, including the collection, throws.
        switch (uriType) {
            case SETLISTSONG_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(whereStatement)) {
                    rowsUpdated = sqlDB.update("setlistsong",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("setlistsong",
                            values,
                            "_id=" + id
                                    + " and "
                                    + whereStatement,
                            whereArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * The parameter order differs from the column order written: the display sequence number comes
     * first, then the sequence number, setlist id and song id.
     */
    public static ContentValues getSetlistContentValues(long displaySequenceNumber, long sequenceNumber, long setlistId, long songId) {
        ContentValues contentVal = new ContentValues();
        contentVal.put("sequencenumber", sequenceNumber);
        contentVal.put("displaysequencenumber", displaySequenceNumber);
        contentVal.put("setlistid", setlistId);
        contentVal.put("songid", songId);
        return contentVal;
    }
}
