/*
 * Reads and writes setlist rows through the SetlistProvider content URI, converting between
 * SetlistItem objects and ContentValues or Cursor rows. The lookups by id, cloud id and name all
 * query with allColumsProjection, build an item from the first row with getSetlistItemFromCursor,
 * close the cursor and return null when nothing matched. Removal depends on cloud state: a row
 * never uploaded is deleted outright, while an uploaded one is only flagged deleted with a fresh
 * last-edit time. The two summary methods skip the provider and run raw SQL on a
 * SetlistHelperDatabase opened and closed within the call, joining songs to setlistsong. Apart
 * from the empty constructor, open and close, every method is static.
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

import com.app.slh.R;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;

import java.util.Date;

public class SetlistDBAdapter
{
	//Setlist
	public static final String DATABASE_TABLE_SETLIST = "setlist";
	public static final String KEY_SETLIST_ID = "_id";
	public static final String SETLIST_NAME = "name";
	public static final String SETLIST_CREATION_DATE = "creation_date";
	public static final String SETLIST_LAST_EDIT_DATE = "last_edit";
	public static final String SETLIST_MAKE_PUBLIC = "make_public";
	public static final String SETLIST_CREATED_BY_USER = "created_by_user";
	public static final String SETLIST_CLOUD_ID = "cloud_id";
	public static final String SETLIST_GIG_LOCATION = "gig_location";
	public static final String SETLIST_GIG_DATE = "gig_date";
	public static final String SETLIST_GIG_START_TIME = "gig_start_time";
	public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
	public static final String DEPRECATED = "deprecated";
	public static final String DELETED = "deleted";


	/**
	 * Shared projection for the lookup queries; getSetlistItemFromCursor finds each column by
	 * name, so order here does not matter, but every column it reads must be listed.
	 */
	public static String[] allColumsProjection = new String[] {	
		SetlistDBAdapter.KEY_SETLIST_ID, 
	    SetlistDBAdapter.SETLIST_NAME, 
	    SetlistDBAdapter.SETLIST_CREATION_DATE,
	    SetlistDBAdapter.SETLIST_CLOUD_ID,
	    SetlistDBAdapter.SETLIST_LAST_EDIT_DATE,
	    SetlistDBAdapter.SETLIST_MAKE_PUBLIC,
	    SetlistDBAdapter.SETLIST_CREATED_BY_USER,
	    SetlistDBAdapter.SETLIST_GIG_LOCATION,
	    SetlistDBAdapter.SETLIST_GIG_DATE,
	    SetlistDBAdapter.DEPRECATED,
	    SetlistDBAdapter.EXCLUDE_FROM_SYNC,
	    SetlistDBAdapter.DELETED
	   };


	/**
	 * The constructor, open and close have empty bodies; all data access goes through the static
	 * methods, so no instance needs opening first.
	 */
	public SetlistDBAdapter(Context context){}
	
	public void open() throws SQLiteException{}
	public void close(){}
	
	/**
	 * Delegates with excludeFromCloud false, so the new row gets EXCLUDE_FROM_SYNC 0.
	 */
	public static long insertSetlist(ContentResolver contentResolver, SetlistItem setlistItem)
	{
		return insertSetlist(contentResolver, setlistItem, false);
	}
	
	/**
	 * Returns true when at least one row was deleted or flagged. A missing setlist gives a null
	 * item, which falls into the flagging branch, where the _id selection matches nothing and
	 * false is returned.
	 */
	public static boolean removeItem(ContentResolver contentResolver, long rowId) 
	{
		SetlistItem setlistItem = getSetlistFromId(contentResolver, rowId);
		//If the setlist has never been uploaded to the cloud we can delete it from the local db
		if(setlistItem != null && (setlistItem.getCloudID() == 0 || setlistItem.getCloudID() == -1))
		{
			int dbCount = contentResolver.delete(Uri.parse(SetlistProvider.CONTENT_URI + "/" + rowId), null, null);
	    	return dbCount > 0;
		}
		else //otherwise we just mark it as deleted
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put(DELETED, 1);
			contentValues.put(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());

			// Soft delete keeps the row so its cloud id survives; the updated last-edit time lets
			// the change be seen as newer than the stored copy.
			int dbCount = contentResolver.update(SetlistProvider.CONTENT_URI, contentValues, KEY_SETLIST_ID + "=?", new String[] { Long.valueOf(rowId).toString() });
	    	return dbCount > 0;
    	}
	}
	
	/**
	 * Copies a setlist under a new name, e.g. "Gig" becomes "Gig clone", then copies its song
	 * rows. insertSetlist writes no cloud id and stamps new creation and edit times, so the copy
	 * starts out as never uploaded.
	 */
	public static void cloneSetlist(ContentResolver contentResolver, long setlistID)
	{
		SetlistItem setlistItem = getSetlistFromId(contentResolver, setlistID);
		
		if(setlistItem == null)
			return;
		
		setlistItem.setName(setlistItem.getName() + " clone");
		long clonedSetlistID = insertSetlist(contentResolver, setlistItem);
		
		// getID still returns the source setlist's id because only the name was changed, so this
		// reads the original's songs.
		Cursor setlistSongCursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(contentResolver, setlistItem.getID());
		
		if(setlistSongCursor != null)
		{
			if (setlistSongCursor.moveToFirst())
			{
				do 
				{
					// Process the found songs
					SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSongItemFromCursor(setlistSongCursor);
					
					//Add the item to the cloned setlist
					setlistSong = new SetlistSong(clonedSetlistID, setlistSong.getSongID(), setlistSong.getSequenceNum(), setlistSong.getDisplaySequenceNum());
					// Each copied row keeps the source's song id and both sequence numbers, so the
					// clone has the same order.
					SetlistSongDBAdapter.insertSetlistSong(contentResolver, setlistSong);

				} while (setlistSongCursor.moveToNext());
			} 

			//Close the cursor after use
			setlistSongCursor.close();
		}
	}
		
	/**
	 * Creation and last-edit dates are both set to the current UTC time in milliseconds; the
	 * item's own dates other than gig date are ignored. getGigDate must be non-null. The new id is
	 * parsed from the last path segment of the returned URI, e.g. ".../setlist/42" gives 42.
	 */
	public static long insertSetlist(ContentResolver contentResolver, SetlistItem setlistItem, boolean excludeFromCloud)
	{
		ContentValues values = new ContentValues();
		values.put(SETLIST_NAME, setlistItem.getName());
		values.put(SETLIST_CREATION_DATE, DateConverter.getCurrentUTCDate().getTime());
		values.put(SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
		values.put(SETLIST_MAKE_PUBLIC, setlistItem.getMakePublic());
		values.put(SETLIST_CREATED_BY_USER, setlistItem.getCreatedByUserName());
		values.put(SETLIST_GIG_LOCATION, setlistItem.getGigLocation());
		values.put(SETLIST_GIG_DATE, setlistItem.getGigDate().getTime());
		values.put(DEPRECATED, setlistItem.getDeprecated());
		values.put(DELETED, setlistItem.getDeleted());
		
		if(!excludeFromCloud)
		{
			values.put(EXCLUDE_FROM_SYNC, 0);
		}
		else
			values.put(EXCLUDE_FROM_SYNC, 1);

		//Insert setlist into db and return the setlist Database id
		Uri setlistUri = contentResolver.insert(SetlistProvider.CONTENT_URI, values);
		String sid = setlistUri.getLastPathSegment();
	    
		// Throws NumberFormatException if the last segment is not numeric.
		long setlistID = new Long(sid);
		return setlistID; 
	}
	
	/**
	 * Builds values for updating an existing row: it omits creation date, cloud id and the sync
	 * flag, so an update with them leaves those columns as they are. Both Date arguments must be
	 * non-null.
	 */
	public static ContentValues getSetlistContentValues(String name, Date lastUpdated, long makePublice, String createdByUserName, String gigLocation, Date gigDate, long deprecated, long deleted)
	{
		ContentValues setlistContentValues = new ContentValues();
		setlistContentValues.put(SETLIST_NAME, name);
		setlistContentValues.put(SETLIST_MAKE_PUBLIC, makePublice);
		setlistContentValues.put(SETLIST_CREATED_BY_USER, createdByUserName);
		setlistContentValues.put(SETLIST_GIG_LOCATION, gigLocation);
		setlistContentValues.put(DEPRECATED, deprecated);
		setlistContentValues.put(DELETED, deleted);
		setlistContentValues.put(SETLIST_LAST_EDIT_DATE, lastUpdated.getTime());
		setlistContentValues.put(SETLIST_GIG_DATE, gigDate.getTime());
		
		return setlistContentValues;
	}

	/** Update the last edit date of the setlist */
	public static boolean updateSetlistLastUpdated(ContentResolver contentResolver, long setlistId) 
	{
		ContentValues args = new ContentValues();
		args.put(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
		
		int dbCount = contentResolver.update(Uri.parse(SetlistProvider.CONTENT_URI + "/"), args, KEY_SETLIST_ID + "=?", new String[] { Long.toString(setlistId) });
		return dbCount > 0;
	}
	
	public static SetlistItem getSetlistFromCloudID(ContentResolver contentResolver, Long cloudID)
	{
		// The cloud id is placed straight into the selection; a null value produces
		// "cloud_id=null", which SQL never treats as true, so nothing is found. Only the first
		// matching row is returned.
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, SETLIST_CLOUD_ID + "=" + cloudID ,null, null);
		SetlistItem setlistItem = null;
		
		if(cursor != null)
		{
		    if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				setlistItem = getSetlistItemFromCursor(cursor);
			}
		    
		    cursor.close();
		}
		
		return setlistItem;
	}
	
	/** Return a setlist item from the database */
	public static SetlistItem getSetlistFromId(ContentResolver contentResolver, Long setlistId) 
	{
		// setlistId must be non-null since toString is called on it.
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, KEY_SETLIST_ID + "=?", new String[]{setlistId.toString()}, null);
		SetlistItem setlistItem = null;
		
		if(cursor != null)
		{
		    if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				setlistItem = getSetlistItemFromCursor(cursor);
			}
		    
		    cursor.close();
		}
 
		return setlistItem;
	}
	
	/** Return a setlist id from the database, or -1 if not found */
	public static long getSetlistIdFromName(ContentResolver contentResolver, String setlistName) 
	{
		// Unlike getSetlistFromName, this also matches rows flagged deleted. With duplicate names
		// the first row returned wins; no match gives -1.
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, "name=?", new String[]{ setlistName}, null);
		SetlistItem setlistItem = null;
		
		if(cursor != null)
		{
		    if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				setlistItem = getSetlistItemFromCursor(cursor);
			}
		    
		    cursor.close();
		}

		return setlistItem == null ? -1 : setlistItem.getID();
	}
	
	/** Return a setlist item from the database */
	public static SetlistItem getSetlistFromName(ContentResolver contentResolver, String setlistName) 
	{
		try
		{
			// Doubling single quotes keeps the name inside the SQL literal, e.g. Bob's becomes
			// 'Bob''s'. A NULL deleted column counts as not deleted. Any exception is logged and
			// turned into a null result.
			Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, "name= '" + setlistName.replaceAll("'", "''") + "' and (deleted != 1 or deleted IS NULL)", null, null);
			SetlistItem setlistItem = null;
			
			if(cursor != null)
			{
			    if(cursor.getCount() > 0 && cursor.moveToFirst())
				{
					setlistItem = getSetlistItemFromCursor(cursor);
					cursor.close();
				}
			    else
			    	cursor.close();
			}
	 
			return setlistItem;
		}
		catch(Exception ex)
		{
			Log.e("getSetlistFromName api", setlistName);
			return null;
		}
	}
	
	/** Method for searching for the setlist name in the setlist db based on the setlist id */
	public static String getSetlistName(ContentResolver contentResolver, Long id) 
	{
		// Queries the single-item URI. The result of moveToFirst is not checked; on an empty
		// cursor getString throws, the catch swallows it and "" is returned.
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/" + id), new String[]{SETLIST_NAME}, null, null, null);
		String name = "";
		
		if(cursor != null)
		{
			cursor.moveToFirst();
			
			try
			{	
				name = cursor.getString(cursor.getColumnIndex(SETLIST_NAME));
			}
			catch(Exception exception){}
		    
		    cursor.close();
		}
		
		return name;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position it first. Only a stored 1 counts
	 * as excluded; a null cursor, empty cursor or NULL value all give false.
	 */
	public static boolean isExcludedFromSync(Cursor cursor) throws SQLException 
	{
		if(cursor == null)
			return false;
		
		if(cursor.getCount() == 0)
			return false;
	
		int columnIndex = cursor.getColumnIndex(SetlistDBAdapter.EXCLUDE_FROM_SYNC);
		
		if(cursor.isNull(columnIndex))
			return false;
			
		return cursor.getInt(columnIndex) == 1;	
	} 
	
	/** Take a setlist cursor from the DB and create a setlist item */
	public static SetlistItem getSetlistItemFromCursor(Cursor cursor) throws SQLException
	{ 
		if (cursor == null) 
			throw new SQLException("The setlist item cursor can't be null."); 
	
		if(cursor.getCount() == 0) 
			throw new SQLException("The setlist item cursor can't be empty"); 

		// The id and cloud id are read as int and widened to long.
		long id = cursor.getInt(cursor.getColumnIndex(KEY_SETLIST_ID));
		long cloudID = cursor.getInt(cursor.getColumnIndex(SETLIST_CLOUD_ID));
		String name = cursor.getString(cursor.getColumnIndex(SETLIST_NAME));
		long creation = cursor.getLong(cursor.getColumnIndex(SETLIST_CREATION_DATE));
		long lastEdit = cursor.getLong(cursor.getColumnIndex(SETLIST_LAST_EDIT_DATE));
		int makePublic = cursor.getInt(cursor.getColumnIndex(SETLIST_MAKE_PUBLIC));
		String createdByUserName = cursor.getString(cursor.getColumnIndex(SETLIST_CREATED_BY_USER));
		String gigLocation = cursor.getString(cursor.getColumnIndex(SETLIST_GIG_LOCATION));
		long gigDate = cursor.getLong(cursor.getColumnIndex(SETLIST_GIG_DATE));
		long deprecated = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.DEPRECATED));
		long deleted = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.DELETED));
		
		// Stored timestamps are milliseconds, so each is wrapped directly in a Date.
		SetlistItem rtnValue = new SetlistItem(id, name, new Date(creation), makePublic, createdByUserName, new Date(lastEdit), gigLocation, new Date(gigDate), cloudID);
		rtnValue.setDeprecated(deprecated);
		rtnValue.setDeleted(deleted);
		
		return rtnValue; 
	} 
	
	/**
	 * Sums song_length over the songs joined to the setlist. SUM over no rows yields a single NULL
	 * row, which getLong reads as 0. The database is closed in finally on every path; an
	 * SQLiteException is logged and 0 returned.
	 */
	public static long getTotalSetlistTimeInSeconds(Context context, Long setlistId)
	{
		SQLiteDatabase slhDB = null;
		Cursor cursor = null;
		
		try
		{
            SetlistHelperDatabase setlistHelperDB = new SetlistHelperDatabase(context);
            slhDB = setlistHelperDB.getReadableDatabase();
			// The id is concatenated into the SQL; a null id becomes "= null" and matches nothing.
			cursor = slhDB.rawQuery("select sum(s.song_length) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId, null);

			if(cursor.getCount() == 0 || !cursor.moveToFirst())
				throw new SQLException("No song count found");
				
			long totalSeconds = cursor.getLong(cursor.getColumnIndex("songcount"));
			cursor.close();
			return totalSeconds;
		}
		catch(SQLiteException e)
		{
			Log.i(SongDBAdapter.class.toString(), e.getMessage());
		}
		finally
		{
			if(slhDB != null)
				slhDB.close();
		}
		
		return 0;
	}
	
	/**
	 * Counts song_type 0 rows as songs and song_type 1 rows as breaks, then formats both with
	 * singular or plural strings, e.g. 1 and 3 give "1 song, 3 breaks" with the resource texts. An
	 * SQLiteException yields "".
	 */
	public static String getTotalNumberOfSongs(Context context, Long setlistId)
	{
		SQLiteDatabase slhDB = null;
		Cursor cursor = null;
		
		try
		{
            SetlistHelperDatabase setlistHelperDB = new SetlistHelperDatabase(context);
            slhDB = setlistHelperDB.getReadableDatabase();
			cursor = slhDB.rawQuery("select count(*) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId + " and s.song_type = 0", null);

			if(cursor.getCount() == 0 || !cursor.moveToFirst())
				throw new SQLException("No song count found");
				
			long songCount = cursor.getLong(cursor.getColumnIndex("songcount"));
			cursor.close();
			
			// The first cursor is closed before the variable is reused for the break count.
			cursor = slhDB.rawQuery("select count(*) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId + " and s.song_type = 1", null);

			if(cursor.getCount() == 0 || !cursor.moveToFirst())
				throw new SQLException("No song count found");
			
			long breakCount = cursor.getLong(cursor.getColumnIndex("songcount"));
			cursor.close();
			
			return String.format("%1$d %2$s, %3$d %4$s", songCount, context.getString(songCount == 1 ? R.string.song : R.string.songs), breakCount, context.getString(breakCount == 1 ? R.string.songbreak : R.string.breaks));
		}
		catch(SQLiteException e)
		{
			Log.i(SongDBAdapter.class.toString(), e.getMessage());
		}
		finally
		{
			if(slhDB != null)
				slhDB.close();
		}
		
		return "";
	}

	
	/**
	 * A setlist counts as not in the cloud when cloud_id is NULL or empty (ifnull turns the NULL
	 * length into 0) or equals -1; rows flagged deleted are included. An empty result is closed
	 * and null returned; a non-null cursor must be closed by the caller.
	 */
	public static Cursor getAllSetlistsNotInTheCloud(ContentResolver contentResolver) 
	{
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, " (ifnull(length(cloud_id), 0) = 0 or cloud_id = -1)" ,null, null);
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0) 
				return cursor;
			
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Excludes rows flagged deleted and sorts by gig date, newest first. Returns null rather than
	 * an empty cursor; the caller closes a returned cursor.
	 */
	public static Cursor getAllSetlists(ContentResolver contentResolver)
	{
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), allColumsProjection, "(deleted != 1 or deleted IS NULL)", null, SetlistDBAdapter.SETLIST_GIG_DATE + " desc");
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0) 
				return cursor;
			
			cursor.close();
		}
		
		return null;
	}

	/**
	 * Writes the given cloud id as is, including -1, which removeItem and
	 * getAllSetlistsNotInTheCloud read as not uploaded. Returns the number of rows updated.
	 */
	public static int updateSetlistCloudId(ContentResolver contentResolver, long setlistId, long cloudId)
	{
		ContentValues args = new ContentValues();
		args.put(SETLIST_CLOUD_ID, cloudId);
		
		//Update the item if it has a cloud ID
		if(cloudId != -1)
			args.put(SETLIST_CLOUD_ID, cloudId);
		
		return contentResolver.update(SetlistProvider.CONTENT_URI, args, KEY_SETLIST_ID + "=?", new String[] { Long.valueOf(setlistId).toString() });
	}
	
	/**
	 * Deleted rows are always left out; deprecated rows are left out only when showDeprecated is
	 * false. Only _id is fetched because just the row count is used.
	 */
	public static int getSetlistCount(ContentResolver contentResolver, boolean showDeprecated)
	{
		String whereClause =" (deleted != 1 or deleted IS NULL)";
		
		if(!showDeprecated)
			whereClause += " and (deprecated != 1 or deprecated IS NULL)";
		
		int count = 0;
		Cursor cursor = contentResolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"), new String[]{KEY_SETLIST_ID}, whereClause,null, null);
		
		if(cursor != null)
		{
			count =  cursor.getCount();
			cursor.close();
		}
		
		return count;
	}
}
