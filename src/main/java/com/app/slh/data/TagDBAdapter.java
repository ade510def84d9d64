/*
 * Stores song tags in the Tag table and links them to songs. Most methods are static and go
 * through a ContentResolver to TagProvider. A few instance methods query the SQLiteDatabase
 * directly and need open() first and close() after. Writes build ContentValues keyed by the column
 * constants and stamp LAST_EDIT_DATE with the current UTC time in milliseconds. Reads turn the
 * current cursor row into a Tag through getTagItemFromCursor. Song links are kept by
 * TagSongsDBAdapter, and each link or unlink also refreshes the tag's last edit time. Deleting is
 * permanent for tags whose cloud ID is 0 or -1 and a soft delete (DELETED = 1) otherwise, and the
 * list queries skip soft-deleted rows.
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

import com.app.slh.contentprovider.TagProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TagDBAdapter {

    /**
     * Holds the remote ID. The static removeTag treats 0 or -1 as "not in the cloud", and new
     * local tags are inserted with -1.
     */
    public static final String CLOUD_ID = "cloud_id";
    public static final String DATABASE_TABLE_TAG = "Tag";
    public static final String KEY_TAG_ID = "_id";
    public static final String TAG_NAME = "name";
    public static final String TAG_DESC = "description";
    public static final String LAST_EDIT_DATE = "last_edit";
    public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
    public static final String DELETED = "deleted";
    /**
     * Lists all seven columns. getTagIdFromName uses it as its projection.
     */
    public static String[] allColumsProjection = new String[] {
            KEY_TAG_ID,
            CLOUD_ID,
            TAG_NAME,
            TAG_DESC,
            LAST_EDIT_DATE,
            EXCLUDE_FROM_SYNC,
            DELETED
    };

    /**
     * Stays null until open() runs, so close() and the instance query and update methods depend on
     * open() having been called.
     */
    private SQLiteDatabase db;
    private final Context context;
    private SetlistHelperDatabase dbHelper;

    public TagDBAdapter(Context _context) {
        this.context = _context;
        dbHelper = new SetlistHelperDatabase(_context);
    }

    public void close() {
        db.close();
    }

    /**
     * If the writable open throws SQLiteException, this falls back to a readable handle, so later
     * writes through db may fail.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * New tags created this way always take part in sync (EXCLUDE_FROM_SYNC = 0).
     */
    public static long insertTag(ContentResolver resolver, String tagName, long cloudID){
        return insertTag(resolver, tagName, cloudID, false);
    }

    /**
     * Parses a comma list of tag IDs and links each one to the song. For example "3, 7,,9" splits
     * into "3", " 7", "", "9"; each entry is trimmed and the blank one is skipped. insertTagSong
     * reuses an existing link, so a repeated ID adds no duplicate row. A non-numeric entry throws
     * inside the loop and is caught and logged. Entries before it stay linked and entries after it
     * are not processed.
     */
    public static void addSongTags(ContentResolver resolver, Long songId, String tagIDsCSV) {

        try {
            if (tagIDsCSV.isEmpty())
                return;

            String tags[] = tagIDsCSV.split(",");
            for (int i = 0; i < tags.length; i++) {

                String tagStr = tags[i].trim();
                if (tagStr.isEmpty())
                    continue;

                Long tagId = Long.valueOf(tagStr);
                TagSongsDBAdapter.insertTagSong(resolver, tagId, songId);
                updateTagLastEdit(resolver, tagId);
            }
        }
        catch (Exception e) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", e.getMessage()));
        }
    }

    /**
     * Returns the ID of the first row whose name matches exactly, or -1 if there is no match or
     * the cursor is null. No DELETED filter is applied, so a soft-deleted tag can match.
     */
    public static long getTagIdFromName(ContentResolver resolver, String tagName) {

        long tagID = -1;
        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), allColumsProjection, TagDBAdapter.TAG_NAME + "=?", new String[]{tagName}, null);
        if (cur != null) {
            if (cur.getCount() != 0 && cur.moveToFirst()) {
                Tag t = TagDBAdapter.getTagItemFromCursor(cur);
                tagID = t.getID();
                cur.close();
            }
            else
                cur.close();
        }
        return tagID;
    }

    /**
     * Unlike addSongTags, blank entries are not skipped. With "3,,9", tag 3 is unlinked, then
     * Long.valueOf("") throws, and the exception is caught before 9 is reached.
     */
    public static void removeSongTags(ContentResolver resolver, Long songId, String tagIDsCSV) {

        try {
            if (tagIDsCSV.isEmpty())
                return;

            String tags[] = tagIDsCSV.split(",");
            for (int i = 0; i < tags.length; i++) {

                Long tagId = Long.valueOf(tags[i].trim());

                TagSongsDBAdapter.removeTagSong(resolver, tagId, songId);
                updateTagLastEdit(resolver, tagId);
            }
        }
        catch (Exception e) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", e.getMessage()));
        }
    }

    /**
     * Turns a list of tag names into a list of IDs, creating any missing tag with cloud ID -1. The
     * regex eats the comma and the whitespace after it, so "rock, pop" gives "rock" and "pop". If
     * rock has ID 12 and pop is inserted as 15, the builder holds "12, 15, " and removeEnd trims
     * it to "12, 15". If an exception occurs, the result is "" even though tags inserted earlier
     * remain.
     */
    public static String getTagIdsFromTagNameCSV(ContentResolver resolver, String tagNameCSV) {

        String rv = "";
        if (tagNameCSV.isEmpty())
            return rv;

        StringBuilder sb = new StringBuilder();
        try {
            String[] tags = tagNameCSV.split(",\\s*");
            for (String name : tags) {
                Long tagId = gettagIdByTagName(resolver, name);
                if (tagId == -1)
                    tagId = insertTag(resolver, name, -1);

                sb.append(String.format("%s, ", String.valueOf(tagId)));
            }
            // removeEnd only strips the final separator, so a single tag gives "12".
            rv = StringUtils.removeEnd(sb.toString(), ", ");
        }
        catch (Exception e) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", e.getMessage()));
        }
        return rv;
    }

    /**
     * Works the same as getTagIdFromName with a narrower projection. The projection still includes
     * every column that getTagItemFromCursor reads.
     */
    private static long gettagIdByTagName(ContentResolver resolver, String tagName) {

        long tagID = -1;
        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[]{
                        TagDBAdapter.KEY_TAG_ID,
                        TagDBAdapter.TAG_NAME,
                        TagDBAdapter.CLOUD_ID,
                        TagDBAdapter.DELETED,
                        TagDBAdapter.LAST_EDIT_DATE,
                },
                TagDBAdapter.TAG_NAME + "=?",
                new String[]{tagName},
                null);
        if (cur != null) {
            if (cur.getCount() != 0 && cur.moveToFirst()) {
                Tag t = TagDBAdapter.getTagItemFromCursor(cur);
                tagID = t.getID();
                cur.close();
            }
            else
                cur.close();
        }
        return tagID;
    }

    /**
     * Never checks for an existing tag with the same name, so callers look the name up first (see
     * gettagIdNewOrExisting and getTagIdsFromTagNameCSV).
     */
    public static long insertTag(ContentResolver resolver, String tagName, long cloudID, boolean excludeFromSync) {

        ContentValues values = new ContentValues();
        values.put(TAG_NAME, tagName);
        values.put(CLOUD_ID, cloudID);
        values.put(DELETED, 0);
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        if (excludeFromSync)
            values.put(EXCLUDE_FROM_SYNC, 1);
        else
            values.put(EXCLUDE_FROM_SYNC, 0);

        Uri rowID = resolver.insert(TagProvider.CONTENT_URI, values);
        // The provider's insert returns a Uri ending in the new row ID, and that segment is parsed
        // as the return value.
        return Long.valueOf(rowID.getLastPathSegment());
    }

    /**
     * Deletes the row permanently through the direct database handle. It does not remove song
     * links or soft delete, unlike the static removeTag(resolver, ID).
     */
    public boolean removeTag(long rowIndex) {
        return db.delete(DATABASE_TABLE_TAG, KEY_TAG_ID + "=" + rowIndex, null) > 0;
    }

    /**
     * Changes only the name. LAST_EDIT_DATE is left as it was, unlike the static
     * updateTag(resolver, Tag).
     */
    public boolean updateTag(long rowIndex, String tagName) {

        ContentValues values = new ContentValues();
        values.put(TAG_NAME, tagName);
        return db.update(DATABASE_TABLE_TAG, values, KEY_TAG_ID + "=" + rowIndex, null) > 0;
    }

    /**
     * Returns every row, including soft-deleted ones. The caller must close the cursor.
     */
    public Cursor getAllTagItemsCursor() {
        return db.query(DATABASE_TABLE_TAG, new String[] {
                KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE}, null, null, null, null, null);
    }

    /**
     * On success the cursor is already on the row and the caller must close it. When there is no
     * row, SQLException is thrown.
     */
    public Cursor setCursorToTagItem(long rowIndex) throws SQLException {

        Cursor cur = db.query(true, DATABASE_TABLE_TAG, new String[] {
                KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE},
                KEY_TAG_ID + "=" + rowIndex, null,
                null, null, null, null);
        if ((cur.getCount() == 0) || !cur.moveToFirst()) {
            throw new SQLException("No Tag items found for row: " + rowIndex);
        }
        return cur;
    }

    // Gets a single row.
    public Tag getTagItem(long rowIndex) throws SQLException {

        // The SQLException thrown for a missing row is caught below, so callers get null rather
        // than an exception whenever the row is missing or any read fails.
        Tag tagItem = null;

        try {
            Cursor cur = db.query(true, DATABASE_TABLE_TAG, new String[] {
                    KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE, DELETED},
                    KEY_TAG_ID + "=" + rowIndex, null,
                    null, null, null, null);
            if ((cur.getCount() == 0) || !cur.moveToFirst()) {
                cur.close();
                throw new SQLException("No Tag item found for row: " + rowIndex);
            }

            long id = cur.getInt(cur.getColumnIndex(KEY_TAG_ID));
            String tagName = cur.getString(cur.getColumnIndex(TAG_NAME));
            long cloudId = cur.getInt(cur.getColumnIndex(CLOUD_ID));
            long deleted = cur.getInt(cur.getColumnIndex(DELETED));
            long lastEdit = cur.getLong(cur.getColumnIndex(LAST_EDIT_DATE));

            tagItem = new Tag(id, tagName, cloudId, new Date(lastEdit), deleted);
            cur.close();
        }
        catch(Exception e)
        {
            // Don't do anything.
        }
        return tagItem;
    }

    /**
     * An empty name returns -1 without querying. Otherwise it returns the existing ID or the ID of
     * a newly inserted tag with cloud ID -1, and a soft-deleted tag with that name counts as
     * existing.
     */
    public static long gettagIdNewOrExisting(ContentResolver resolver, String tagName) {

        if (!tagName.isEmpty()) {
            Tag t = getTagItemByName(resolver, tagName);
            if (t == null)
                return insertTag(resolver, tagName, -1);
            else
                return t.getID();
        }
        return -1;
    }

    /**
     * Returns null when no row matches or the cursor is null. The cursor is closed on every path
     * where it was returned.
     */
    public static Tag getTagItemByName(ContentResolver resolver, String tagName) throws SQLException {

        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[] {
                        KEY_TAG_ID, TAG_NAME, CLOUD_ID, DELETED, LAST_EDIT_DATE},
                TAG_NAME + "=?", new String[]{tagName}, null);
        if (cur != null) {
            if (cur.getCount() != 0 && cur.moveToFirst()) {
                Tag t = getTagItemFromCursor(cur);
                cur.close();
                return t;
            }
            else
                cur.close();
        }
        return null;
    }

    /**
     * Reads the cursor's current row, so the caller must position it and include EXCLUDE_FROM_SYNC
     * in the projection, as getAllTags and getAllTagsNotInTheCloud do. It returns true only for
     * the value 1, and false for a null cursor, an empty cursor, a NULL value or any other number.
     */
    public static boolean isExcludedFromSync(Cursor cursor) throws SQLException {

        if (cursor == null)
            return false;
        if (cursor.getCount() == 0)
            return false;

        int excludeIndex = cursor.getColumnIndex(EXCLUDE_FROM_SYNC);
        if (cursor.isNull(excludeIndex))
            return false;

        return cursor.getInt(excludeIndex) == 1;
    }

    /**
     * Reads the row the cursor is on and leaves the cursor open. The caller positions the cursor,
     * projects all five columns read here and closes it afterwards.
     */
    public static Tag getTagItemFromCursor(Cursor cursor) throws SQLException {

        if (cursor == null)
            throw new SQLException("The tag item cursor can't be null.");
        if (cursor.getCount() == 0)
            throw new SQLException("The tag item cursor can't be empty");

        int idIndex = cursor.getColumnIndex(KEY_TAG_ID);
        int tagNameIndex = cursor.getColumnIndex(TAG_NAME);
        int cloudIdIndex = cursor.getColumnIndex(CLOUD_ID);
        int deletedIndex = cursor.getColumnIndex(DELETED);
        int lastEditIndex = cursor.getColumnIndex(LAST_EDIT_DATE);

        long id = cursor.getInt(idIndex);
        String tagName = cursor.getString(tagNameIndex);
        long cloudId = cursor.getInt(cloudIdIndex);
        long deleted = cursor.getInt(deletedIndex);
        long lastEdit = cursor.getLong(lastEditIndex);

        return new Tag(id, tagName, cloudId, new Date(lastEdit), deleted);
    }

    //*** Below code involves deleting ****
    public static boolean removeTag(ContentResolver resolver, long ID){

        boolean returnVal = false;

        try {
            Tag t = getTagByID(resolver, ID);
            if (t != null) {

                // First delete this tag from all song-tag references.
                TagSongsDBAdapter.removeTagSongsByTagId(resolver, ID);

                // A tag with no remote copy is deleted outright. Otherwise the row is kept, marked
                // DELETED = 1 with a fresh edit time, and getAllTags and getTagCount then leave it
                // out.
                if (t.getCloudID() == 0 || t.getCloudID() == -1) {

                    // Not in the cloud, so just remove it for good.
                    int rows = resolver.delete(Uri.parse(TagProvider.CONTENT_URI + "/" + ID), null, null);
                    if (rows > 0)
                        returnVal = true;
                }
                else {

                    // Soft delete the tag.
                    ContentValues values = new ContentValues();
                    values.put(DELETED, 1);
                    values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

                    // Update row where there is a match.
                    int rowsEffected = resolver.update(TagProvider.CONTENT_URI, values, KEY_TAG_ID + "=?", new String[]{Long.valueOf(ID).toString()});
                    if (rowsEffected > 0) {
                        returnVal = true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Don't do anything.
        }
        return returnVal;
    }
    //*** The below code is for updating
    public static long updateTagCloudId(ContentResolver resolver, long ID, long cloudId){

        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, cloudId);
        if (cloudId != -1)
            values.put(CLOUD_ID, cloudId);

        // Update row where there is a match.
        return resolver.update(TagProvider.CONTENT_URI, values,KEY_TAG_ID + "=?",  new String[]{Long.valueOf(ID).toString()});
    }

    /**
     * Overwrites the name, cloud ID and deleted flag from t and sets the edit time to now.
     * t.getID() must not be null because toString() is called on it. It returns the number of rows
     * updated.
     */
    public static long updateTag(ContentResolver resolver, Tag t){

        ContentValues values = new ContentValues();
        values.put(TAG_NAME, t.getName());
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        values.put(CLOUD_ID, t.getCloudID());
        values.put(DELETED, t.getDeleted());

        // Update row where there is a match.
        return resolver.update(TagProvider.CONTENT_URI, values,KEY_TAG_ID + "=?",  new String[]{t.getID().toString()});
    }

    /**
     * Called after each link or unlink so the tag's edit time reflects changes to its song set. It
     * returns the number of rows updated.
     */
    public static long updateTagLastEdit(ContentResolver resolver, Long tagId) {

        ContentValues values = new ContentValues();
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

        // Update row where there is a match.
        return resolver.update(TagProvider.CONTENT_URI, values,KEY_TAG_ID + "=?",  new String[]{tagId.toString()});
    }

    //** The below code is for selecting.
    public static Tag getTagByID(ContentResolver resolver, Long tagID){
        // Returns the first row with that ID or null. Soft-deleted rows are included, so removeTag
        // can still find a tag already marked deleted.
        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[]{
                KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE, DELETED},
                KEY_TAG_ID + "=" + tagID, null, null);
        if (cur != null) {
            if (cur.getCount() != 0 && cur.moveToFirst()) {
                Tag t = getTagItemFromCursor(cur);
                cur.close();
                return t;
            }
            else
                cur.close();
        }
        return null;
    }

    /**
     * Returns the first tag with that cloud ID, including soft-deleted rows, or null if there is
     * none.
     */
    public static Tag getTagByCloudID(ContentResolver resolver, Long cloudID) {

        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[] {
                        KEY_TAG_ID, TAG_NAME, CLOUD_ID, DELETED, LAST_EDIT_DATE},
                CLOUD_ID + "=" + cloudID, null, null);
        if (cur != null) {
            if (cur.getCount() != 0 && cur.moveToFirst()) {
                Tag t = getTagItemFromCursor(cur);
                cur.close();
                return t;
            }
            else
                cur.close();
        }
        return null;
    }

    /**
     * Counts rows that are not soft-deleted, and a NULL deleted value counts as live. The sort
     * order has no effect on the count, and a null cursor gives 0.
     */
    public static int getTagCount(ContentResolver resolver) {

        int returnVal = 0;
        Cursor c = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[] {
                        KEY_TAG_ID },
                "(" + DELETED + " != 1 or " + DELETED + " IS NULL)", null, "name asc");
        if (c != null) {
            returnVal = c.getCount();
            c.close();
        }
        return returnVal;
    }

    /**
     * Returns live tags sorted by name, or null instead of an empty cursor. A non-null result is
     * left open for the caller to close.
     */
    public static Cursor getAllTags(ContentResolver resolver) {

        Cursor c = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[] {
                KEY_TAG_ID, TAG_NAME, CLOUD_ID, DELETED, LAST_EDIT_DATE, EXCLUDE_FROM_SYNC},
                "(" + DELETED + " != 1 or " + DELETED + " IS NULL)", null, "name asc");
        if (c != null) {
            if (c.getCount() > 0)
                return c;
            else
                c.close();
        }
        return null;
    }

    // Returns the tags that have no cloud ID yet (empty or -1), or null if there are none.
    public static Cursor getAllTagsNotInTheCloud(ContentResolver resolver) {

        // length(NULL) is NULL, so ifnull turns it into 0 and NULL matches, as does an empty
        // string; -1 matches by the second test. A cloud ID of 0 has length 1 and does not match.
        // Soft-deleted rows are not filtered out.
        Cursor cur = resolver.query(Uri.parse(TagProvider.CONTENT_URI + "/"), new String[]{
                KEY_TAG_ID, TAG_NAME, CLOUD_ID, DELETED, LAST_EDIT_DATE, EXCLUDE_FROM_SYNC},
                " ifnull(length(" + CLOUD_ID + "), 0) = 0 or " + CLOUD_ID + " = -1", null, null);
        if (cur != null) {
            if (cur.getCount() > 0)
                return cur;
            else
                cur.close();
        }
        return null;
    }
}
