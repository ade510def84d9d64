/*
 * Serves the songs table through TableProvider's generic URIs and adds a songs/EX URI that is
 * answered by SongDBAdapter instead of a plain table query. A URI that doesn't match songs/EX
 * falls through to the generic query. For a matching URI, the options come from its query
 * parameters and the first selection argument.
 */
package com.app.slh.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import com.app.slh.data.SongDBAdapter;

public class SongProvider extends TableProvider {
    // The song catalog: songs with artist and genre names, see SongDBAdapter.getAllSongsItemsExCursor
    public static final int SONGS_EX = 120;
    private static final String AUTHORITY = "com.app.slh.contentprovider.SongProvider";
    private static final String SONGS_BASE_PATH = "songs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + SONGS_BASE_PATH);

    public SongProvider() {
        super(AUTHORITY, SONGS_BASE_PATH, "songs");
        // The EX path is added to the matcher that the base constructor has already filled, so
        // songs, songs/# and songs/EX all resolve. Because "EX" is not a number, it never matches
        // songs/#.
        mURIMatcher.addURI(AUTHORITY, SONGS_BASE_PATH + "/EX", SONGS_EX);
    }

    // songs/EX?search=&sort=&filter=&tags=&showdeactivated= ; selectionArgs[0] holds the excluded song ids.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        if (mURIMatcher.match(uri) != SONGS_EX)
            return super.query(uri, projection, selection, selectionArgs, sortOrder);

        String search = uri.getQueryParameter("search");
        // The selection string is ignored on this path, and null or empty selectionArgs give a
        // null exclusion list.
        String excludedIds = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : null;
        // A missing search parameter becomes an empty string. Deactivated songs are shown only
        // when showdeactivated is exactly "1", so "true" or a missing value hides them. Sort,
        // filter and tags are passed on as given and may be null.
        Cursor cursor = SongDBAdapter.getAllSongsItemsExCursor(mDB.getReadableDatabase(),
                search == null ? "" : search,
                excludedIds,
                "1".equals(uri.getQueryParameter("showdeactivated")),
                uri.getQueryParameter("sort"),
                uri.getQueryParameter("filter"),
                uri.getQueryParameter("tags"));
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI); // any change to songs reloads the catalog
        }
        return cursor;
    }
}
