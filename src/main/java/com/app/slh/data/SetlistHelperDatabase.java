/*
 * Owns the SQLite schema for set lists, songs, artists, genres, tags and purchase records. It
 * builds the full schema for a new install and brings older files forward column by column in
 * onUpgrade. onCreate runs the table scripts and seeds Genre from a string array resource, while
 * deleteAllItems clears data through the content providers rather than through the helper. Backup
 * and import work on the raw database file: backup copies it to a plain directory or a document
 * tree under a time-stamped name, and import overwrites the live file with a chosen copy. Failures
 * in these file steps show as toasts instead of propagating.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.ArtistProvider;
import com.app.slh.contentprovider.GenreProvider;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.utility.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SetlistHelperDatabase extends SQLiteOpenHelper {

	/**
	 * The same name is passed to SQLiteOpenHelper, resolved through context.getDatabasePath in
	 * backup and import, and used as the suffix of every backup file name.
	 */
	public static final String DATABASE_NAME = "setList.db";
    /**
     * Kept for the Genres resource in onCreate and the app directory in createFile.
     */
    Context mContext;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each new version
	 * needs a matching case there, and the create scripts must already hold the new columns,
	 * because a fresh install runs only onCreate.
	 */
	public static final int DATABASE_VERSION = 14;
	
	/**
	 * SQLite gives columns typed long NUMERIC affinity, since the name matches none of the other
	 * type rules; whole numbers are still stored as integers.
	 */
	private static final String DATABASE_CREATE_SETLIST = 
        "create table setlist (_id integer primary key autoincrement, "
        + "cloud_id long, name text not null, creation_date long, last_edit long, make_public long, created_by_user text not null, gig_location text not null, exclude_from_sync long, deprecated long, deleted long, gig_date long); "; 

	/**
	 * Holds the latest full song layout, so every column added in onUpgrade must also appear here.
	 * Names are matched exactly: this table spells depricated, while setlist uses deprecated.
	 */
	private static final String DATABASE_CREATE_SONGS = 
	        "create table songs (_id integer primary key autoincrement, " +
	        "cloud_id long, name text not null, creation_date long, song_type long, artist_id long, genre_id long, tempo long, " +
	        "time_signature_top long, time_signature_bottom long, song_length long, transpose long, " +
            "notes text, other text, audio_location text, audio_name text, dbx_audio_rev text, document_location text, " +
            "document_name text, dbx_document_rev text, youtube_url text, private_notes " +
            "long, lyrics text, created_by_username text, song_key text, blob text, last_edit long, depricated long, " +
            "deleted long, webview_scale long, lyrics_scale long, exclude_from_sync long, auto_scroll_speed long);"; 
	
	/**
	 * Links songs to set lists by id, with two sequence numbers per entry for ordering.
	 */
	private static final String DATABASE_CREATE_SETLISTSONGS = 
		 "create table setlistsong (_id integer primary key autoincrement, " + 
	     "songid long not null, setlistid long not null, " + 
		 "displaysequencenumber long not null, sequencenumber long not null);"; 

	private static final String DATABASE_CREATE_ARTIST = 
		 "create table ARTIST (_id integer primary key autoincrement, " + 
	     "cloud_id long, last_edit long, exclude_from_sync long, name text not null );";

	private static final String DATABASE_CREATE_GENRE = 
			 "create table Genre (_id integer primary key autoincrement, " + 
		     "cloud_id long, last_edit long, name text not null );";
	
	private static final String DATABASE_CREATE_TAG = 
			 "create table Tag (_id integer primary key autoincrement, " + 
		     "cloud_id long, last_edit long, exclude_from_sync long, deleted long, description text, name text not null );";

	private static final String DATABASE_CREATE_TAGSONGS = 
			"create table TagSongs (_id integer primary key autoincrement, " + 
			"tag_id long, song_id long);";

	/**
	 * Unlike the other tables, _id here is a text key the caller must supply; nothing generates
	 * it.
	 */
	private static final String DATABASE_CREATE_PURCHASED =
	          "CREATE TABLE "+ "purchased" +
	                  "("+"_id TEXT PRIMARY KEY"+", state INTEGER, productId TEXT"+
	                  ", purchaseTime TEXT)";

	public SetlistHelperDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
		// Keeps committed data in setList.db itself rather than in a separate log file, which
		// matters because backup and import copy that single file.
		setWriteAheadLoggingEnabled(false);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// On a new file the version read here is 0, since the helper stores the new version only
		// after onCreate returns.
		Integer dbVersion = database.getVersion();
		createFile("opendatabase", String.format("Database version is: %s", dbVersion));
		database.execSQL(DATABASE_CREATE_SETLIST);
		database.execSQL(DATABASE_CREATE_SONGS);
		database.execSQL(DATABASE_CREATE_SETLISTSONGS);
		database.execSQL(DATABASE_CREATE_ARTIST);
		database.execSQL(DATABASE_CREATE_GENRE);
		database.execSQL(DATABASE_CREATE_PURCHASED);
		database.execSQL(DATABASE_CREATE_TAG);
		database.execSQL(DATABASE_CREATE_TAGSONGS);

		// Seeds one Genre row per string in the array, bound as a parameter so quotes in a name
		// need no escaping; an empty array leaves Genre empty.
		String [] genres = mContext.getResources().getStringArray(R.array.Genres);
		for (int i = 0; i < genres.length; i++) {
			database.execSQL("insert into Genre (name) values ( ? )", new Object[] { genres[i] });
		}
	}

	public static void deleteAllItems(ContentResolver contentResolver) {
        // Each URI is the provider's CONTENT_URI plus a slash, with no selection or arguments,
        // which by ContentProvider convention asks for every row.
        contentResolver.delete(Uri.parse(SongProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(SetlistProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(SetlistSongProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(ArtistProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(GenreProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(TagProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(TagSongsProvider.CONTENT_URI + "/"), null, null);
	}

    public void createFile(String fileName, String data) {
        String path = MyApplication.getSetlistHelperDirectory(mContext);
        File dir = new File(path);
        // mkdirs returns false when the directory already exists; the result is ignored and the
        // file is created either way.
        dir.mkdirs();

        String fName = String.format("%s.txt", fileName);
        File file = new File(dir, fName);
        try {
            file.createNewFile();
            // Opening without append truncates the file, so each call replaces earlier contents of
            // the same name.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, "UTF-8");
            out.append(data);
            out.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Cases fall through on purpose: the switch starts at the first version the file lacks and
		// runs every later step. For example, oldVersion 12 enters case 13, adds lyrics_scale,
		// then runs case 14 and breaks. A stored version of 14 or more reaches default and changes
		// nothing.
		switch(oldVersion+1){
			case 2:
				database.execSQL("ALTER TABLE songs ADD COLUMN webview_scale long");
				database.execSQL("ALTER TABLE songs ADD COLUMN auto_scroll_speed long");
			case 3:
				upgradeToVersion3(database);
			case 4:
				upgradeToVersion4(database);
			case 5:
				upgradeToVersion5(database);
			case 6:
				upgradeToVersion6(database);
			case 7:
	        	upgradeToVersion7(database);
			case 8:
				upgradeToVersion8(database);
			case 9:
				upgradeToVersion9(database);
			// Cases 10 and 11 share one step, so a file at version 9 or 10 gets Tag.deleted once,
			// and a file at 11 moves on to case 12.
			case 10:
			case 11:
				upgradeToVersion10(database);
			case 12:
				upgradeToVersion12(database);
			case 13:
				upgradeToVersion13(database);
			case 14:
				upgradeToVersion14(database);
				break;
			default:
				break;
		}
	}
	


	/**
	 * Tag is not touched here because it only comes into being in version 9, already with
	 * exclude_from_sync.
	 */
	private void upgradeToVersion3(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN exclude_from_sync long");
		database.execSQL("ALTER TABLE setlist ADD COLUMN exclude_from_sync long");
		database.execSQL("ALTER TABLE ARTIST ADD COLUMN exclude_from_sync long");
	}
	
	private void upgradeToVersion4(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN other text");
		database.execSQL("ALTER TABLE songs ADD COLUMN transpose long");
		database.execSQL("ALTER TABLE setlist ADD COLUMN deprecated long");
	}
	
	private void upgradeToVersion5(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN audio_location text");
	}

	private void upgradeToVersion6(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN youtube_url text");
	}

	private void upgradeToVersion7(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN document_location text");
	}
	
	private void upgradeToVersion8(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN time_signature_top long");
		database.execSQL("ALTER TABLE songs ADD COLUMN time_signature_bottom long");
	}
	
	private void upgradeToVersion9(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN deleted long");
		database.execSQL("ALTER TABLE setlist ADD COLUMN deleted long");
		database.execSQL("ALTER TABLE songs ADD COLUMN blob text");
		// Tag is created without deleted; the version 10 step adds that column right after in the
		// fall-through.
		database.execSQL("create table Tag (_id integer primary key autoincrement, " + 
			     "cloud_id long, last_edit long, exclude_from_sync long, description text, name text not null );");
		database.execSQL("create table TagSongs (_id integer primary key autoincrement, " + 
			     "tag_id long, song_id long);");
	}
	
	private void upgradeToVersion10(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE Tag ADD COLUMN deleted long");
	}
	
	private void upgradeToVersion12(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN dbx_document_rev text");
		database.execSQL("ALTER TABLE songs ADD COLUMN dbx_audio_rev text");
	}
	
	private void upgradeToVersion13(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN lyrics_scale text");
	}
	
	private void upgradeToVersion14(SQLiteDatabase database)
	{
		database.execSQL("ALTER TABLE songs ADD COLUMN document_name text");
		database.execSQL("ALTER TABLE songs ADD COLUMN audio_name text");
	}

	/**
	 * Constructing and closing a helper does not itself open the file; the copy is then done by
	 * the overload that takes the arguments in the other order.
	 */
	public static void importDatabase(Context context, String inFileName) {

		try {
			SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(context);
			dbHelper.close();

			importDatabase(inFileName, context);

		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}
	
	public static String getDatabasePath() {
		// Doubled slashes collapse when the path is resolved, and the result does not depend on
		// any context.
		return Environment.getDataDirectory().getPath() + "//data//com.app.slh//databases//" + DATABASE_NAME;
	}
	
	public static void backupDatabase(Context context, String outFileName) {

		try {
            // Chooses between treating outFileName as a directory path and parsing it as a
            // document tree URI.
            boolean bExternalDrive = UriHelpers.isPathUri(outFileName);

			File sd = Environment.getDataDirectory();
			// The pattern uses the default time zone, and Z is a literal letter. Colons become
			// dashes because some storage rejects them in names, so 21:07 yields a name ending
			// T21-07ZsetList.db.
			String currentDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(new Date());
			currentDate = currentDate.replace(':', '-');

			String backupFileName;
			backupFileName = currentDate + DATABASE_NAME;

			File currentDB = context.getDatabasePath(DATABASE_NAME);
			FileInputStream src = new FileInputStream(currentDB);
			FileChannel srcChannel = src.getChannel();
			FileOutputStream dst;
			if (!bExternalDrive ) {
				File outDB = new File(outFileName, backupFileName);
				dst = new FileOutputStream(outDB);
				FileChannel dstChannel = dst.getChannel();
				// Copies size bytes starting at position 0, the whole file in one channel
				// transfer.
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

				src.close();
				dst.close();
			} else {
                String mimeType = UriHelpers.getMimeType(context, Uri.fromFile(currentDB));
                // create the backup file inside the chosen document tree
                DocumentFile documentTree = DocumentFile.fromTreeUri(context, Uri.parse(outFileName));
                // The new document takes the MIME type worked out from the database file's own
                // URI.
                DocumentFile newFile = documentTree.createFile(mimeType, backupFileName);
                OutputStream os = context.getContentResolver().openOutputStream(newFile.getUri());
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of file, ending the loop; each pass writes only the
                    // bytes actually read.
                    while ((len = src.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}

    public static void importDatabase(String inFileName, Context context) {

        try {
            boolean bExternalDrive = UriHelpers.isPathUri(inFileName);

            String applicationDirectory = MyApplication.getSetlistHelperDirectory(context);

            File sdImportDirectory = new File(applicationDirectory);
            File sd = Environment.getDataDirectory();

            // If the app directory is not writable, nothing is copied and no message is shown.
            if (sdImportDirectory.canWrite()) {
                File currentDB = context.getDatabasePath(DATABASE_NAME);
                File inFile;
                if (!bExternalDrive) {
                    inFile = new File(inFileName);
                } else {
                    // A URI input is first turned into a File by the helper so both branches share
                    // the channel copy.
                    inFile = FileUtilities.uriToFile(context, Uri.parse(inFileName));
                }

                FileInputStream src = new FileInputStream(inFile);
                FileChannel srcChannel = src.getChannel();
                // Opening this stream truncates the live database at once, so the transfer below
                // replaces its whole contents.
                FileOutputStream dst = new FileOutputStream(currentDB);

                FileChannel dstChannel = dst.getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

                srcChannel.close();
                dstChannel.close();
            }
        } catch (FileNotFoundException ute) {
            Toast.makeText(context, ute.toString(), Toast.LENGTH_LONG).show();
            Log.e("tag", ute.getMessage());
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("tag", e.getMessage());
        }
    }
}
