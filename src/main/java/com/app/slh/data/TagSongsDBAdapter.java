/*
 * Manages the TagSongs link rows, each pairing a tag ID with a song ID. The static methods all go
 * through a ContentResolver to TagSongsProvider, while the instance fields and open/close mirror
 * TagDBAdapter and are not used by them. insertTagSong checks for an existing pair first, so one
 * pair yields one row. getSongTags turns a song's links into Tag objects through
 * TagDBAdapter.getTagByID. Lookups return -1, null or an empty array when nothing matches instead
 * of throwing.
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

import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.model.Tag;
import com.app.slh.model.TagSong;

public class TagSongsDBAdapter {

	public static final String KEY_TAGSONGS_ID = "_id";
	public static final String TAGSONGS_SONG_ID = "song_id";
	public static final String TAGSONGS_TAG_ID = "tag_id";
	public static final String DATABASE_TABLE_TAGSONGS = "TagSongs";

	private SetlistHelperDatabase dbHelper;
	private SQLiteDatabase db;

	private final Context context;

	public TagSongsDBAdapter(Context _context) {
		this.context = _context;
		dbHelper = new SetlistHelperDatabase(context);
	}

	public void close()
    {
    	db.close();
    }

	public void open() throws SQLiteException {
        try {
        	db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
        	db = dbHelper.getReadableDatabase();
        }
    }

	/**
	 * Linking tag 3 to song 10 twice returns the same row ID both times, because the second call
	 * finds the first link.
	 */
	public static long insertTagSong(ContentResolver resolver, long tag_id, long song_id) {

		long id = TagSongsDBAdapter.findTagSong(resolver, tag_id, song_id);
		if (id > -1)
			return id;

		ContentValues values = new ContentValues();
		values.put(TAGSONGS_SONG_ID, song_id);
		values.put(TAGSONGS_TAG_ID, tag_id);

		// Query on ContentProvider insert method.
		Uri rowID = resolver.insert(TagSongsProvider.CONTENT_URI, values);
		return Long.valueOf(rowID.getLastPathSegment());
	}

	/**
	 * Returns the link row's ID, or -1 when the pair is absent or the cursor is null.
	 */
	public static long findTagSong(ContentResolver resolver, Long tagId, Long songId) {

		//* Get tag songs *//
		Cursor cur = resolver.query(Uri.parse(TagSongsProvider.CONTENT_URI + "/"), new String[] {
			KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
			"tag_id=? and song_id=?",
			new String[] { tagId.toString(), songId.toString() },
			null);
		if (cur != null) {
			if (cur.getCount() != 0 && cur.moveToFirst()) {

				int cursorIndex = cur.getColumnIndex(KEY_TAGSONGS_ID);
				long id = cur.getLong(cursorIndex);
				cur.close();

				return id;
			}
			else
				cur.close();
		}
		return -1;
	}

	/**
	 * The array length equals the number of link rows for the song. A slot stays null when its
	 * tag_id is -1 or getTagByID finds no tag, so callers must null-check entries. A song with no
	 * links gives an empty array.
	 */
	public static Tag[] getSongTags(ContentResolver resolver, Long songId) {

		int count;
		int currX = 0;

		//* Get tag songs *//
		Cursor cur = resolver.query(Uri.parse(TagSongsProvider.CONTENT_URI + "/"), new String[] {
				KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
				TAGSONGS_SONG_ID + "=?",
				new String[] { songId.toString() },
				null);
		if (cur != null) {
			if (cur.getCount() != 0 && cur.moveToFirst()) {
				count = cur.getCount();
				Tag[] tags = new Tag[count];
				cur.moveToFirst();

				// Loop through each item and look up its tag.
				while (!cur.isAfterLast()) {

					int cursorIndex = cur.getColumnIndex(TAGSONGS_TAG_ID);
					long tagId = cur.getLong(cursorIndex);
					// Skip rows without a valid tag id.
					if (tagId != -1)
						tags[currX] = TagDBAdapter.getTagByID(resolver, tagId);
					currX++;

					// Move on to the next row.
					cur.moveToNext();
				}
				cur.close();
				return tags;
			}
			else {
				cur.close();
				return new Tag[0];
			}
		}

		return new Tag[0];
	}

    /**
     * Returns the cursor already on its first row and left open for the caller to close, or null
     * when the tag has no songs.
     */
    public static Cursor getTagSongsCursor(ContentResolver resolver, Long tagId) {

		//* Get tag songs *//
		Cursor cur = resolver.query(Uri.parse(TagSongsProvider.CONTENT_URI + "/"), new String[] {
				KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
				TAGSONGS_TAG_ID + "=?",
				new String[] { tagId.toString() },
				null);
		if (cur != null) {
			if (cur.getCount() != 0 && cur.moveToFirst())
				return cur;
			else
				cur.close();
		}
		return null;
	}

	/**
	 * Reads the row the cursor is on without moving or closing it. A null or empty cursor throws
	 * SQLException.
	 */
	public static TagSong getTagSongFromCursor(Cursor cursor) throws SQLException {

		if (cursor == null)
			throw new SQLException("The tag song cursor can't be null.");
		if (cursor.getCount() == 0)
			throw new SQLException("The tag song cursor can't be empty");

		int idIndex = cursor.getColumnIndex(KEY_TAGSONGS_ID);
		int tagIdIndex = cursor.getColumnIndex(TAGSONGS_TAG_ID);
		int songIdIndex = cursor.getColumnIndex(TAGSONGS_SONG_ID);

		long id = cursor.getInt(idIndex);
		long tagId = cursor.getInt(tagIdIndex);
		long songId = cursor.getInt(songIdIndex);

		TagSong ts = new TagSong(id, tagId, songId);
		return ts;
	}

	/**
	 * Removes the single pair if it exists and does nothing otherwise.
	 */
	public static void removeTagSong(ContentResolver resolver, Long tagId, Long songId) {

		String[] ids = {tagId.toString(), songId.toString()};
		resolver.delete(TagSongsProvider.CONTENT_URI, "tag_id=? and song_id=?", ids);
	}

	/**
	 * Removes every song link for the tag. TagDBAdapter.removeTag calls it before deleting or
	 * soft-deleting the tag itself.
	 */
	public static void removeTagSongsByTagId(ContentResolver resolver, Long tagId) {

		String[] ids = {tagId.toString()};
		resolver.delete(TagSongsProvider.CONTENT_URI, "tag_id=?", ids);
	}
}
