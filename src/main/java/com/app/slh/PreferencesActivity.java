/*
 * Settings screen that loads the preference XML and adds behaviour for three entries: choosing the
 * documents directory, backing up the database and importing a backup. Each choice goes out as an
 * activity request and comes back in onActivityResult, keyed by the request codes below. Local
 * paths are handled at once through SetlistHelperDatabase. For paths marked as Dropbox, the paths
 * are stored in fields, mDropboxFunction records which job is pending, and the Dropbox auth flow
 * is started. When auth completes, completeDropboxRefresh builds a client and runs the download or
 * upload, and a finished download returns through onFinishDownloading to import the file.
 */
package com.app.slh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.DropboxFileDownloader;
import com.app.slh.fileExplorer.DropboxFileUploader;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.fileExplorer.IDropboxRefresh;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends AppCompatPreferenceActivity implements 
   DropboxFileDownloader.IDropboxDownloader, IDropboxRefresh, FileUtilities.IFileSelector {

    /**
     * Request codes shared by startActivityForResult, onSelect and
     * FileUtilities.promptForSelectFile; they must stay distinct because onActivityResult and
     * completeDropboxRefresh branch on them.
     */
    public static final int IMPORT_BACKUP_DATABASE = 12346;
    public static final int BACKUP_DATABASE = 12345;
    public static final int UPDATE_DOCUMENTS_DIR = 1234;

   MyApplication mApp;

   /**
    * State carried across the asynchronous Dropbox auth: files to download for an import, the
    * local files and target folder for a backup, and which of the two jobs is pending (0 means
    * none).
    */
   ArrayList<DbxFile> mDropboxFiles = new ArrayList<DbxFile>();
   ArrayList<String> mDropboxBackupFiles = new ArrayList<String>();
   String mDropboxRemoteDirectory = "";
   int mDropboxFunction = 0;

   @SuppressWarnings("deprecation")
   @Override
   public void onCreate( Bundle savedInstanceState ) {

   	mApp = (MyApplication)getApplication();

      // The theme is applied before super.onCreate so the preference views pick up the chosen
      // style.
      mApp.initTheme(this);

      super.onCreate( savedInstanceState );

      addPreferencesFromResource( R.xml.preferences );
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
      
      final PreferenceScreen screen = (PreferenceScreen) findPreference("slh_preferences");
	   
	   final Boolean legacyPinchZoom = sharedPrefs.getBoolean("use_legacy_pinch_zoom", false);
	   
	   // With legacy pinch zoom off, the word-wrap zoom option is removed from the display
	   // category, so it appears only when legacy pinch zoom is on.
	   if (!legacyPinchZoom) {
	   	PreferenceCategory displaySettings = (PreferenceCategory) findPreference("display_settings");
	   	Preference applicableSettings = findPreference( "zoom_with_word_wrap" );
	   	displaySettings.removePreference( applicableSettings );
	   }

      // The default is MyApplication.getSetlistHelperDirectory plus /SetlistHelper/, so on Android
      // 10 and later it lies inside app-private storage; the summary shows the saved value
      // whenever one exists.
      String defaultDirectory = MyApplication.getSetlistHelperDirectory(getApplicationContext()) + "/SetlistHelper/";
      String documentsDirectory = sharedPrefs.getString("documents_directory", defaultDirectory);
      Preference documentsDirectoryPref = findPreference("documents_directory");

      documentsDirectoryPref.setSummary(documentsDirectory);
      documentsDirectoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
			     // Launches the intent declared on the preference in XML; the chosen path comes
			     // back under UPDATE_DOCUMENTS_DIR.
			     startActivityForResult(preference.getIntent(), UPDATE_DOCUMENTS_DIR);
            return true;
         }
      });

      Preference backupPreference = findPreference("backup_directory");
       backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         public boolean onPreferenceClick(Preference preference) {
            // Asks which storage to use; the answer arrives in onSelect with BACKUP_DATABASE as
            // the requestCode.
            FileUtilities.promptForSelectFile(PreferencesActivity.this, BACKUP_DATABASE, PreferencesActivity.this);
            return true;
         }
       });

       Preference importBackup = findPreference("import_backup");
	   importBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		   public boolean onPreferenceClick(Preference preference) {
			   FileUtilities.promptForSelectFile(PreferencesActivity.this, IMPORT_BACKUP_DATABASE, PreferencesActivity.this);
			   return true;
		   }
	   });

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed picker changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		switch (requestCode) {

		case UPDATE_DOCUMENTS_DIR: {
			final Bundle extras = data.getExtras();
			// The chooser returns the folder in the "filepath" extra; it is committed and then
			// copied into the summary, because the summary is not updated automatically.
			String documentsDirectory = extras.getString("filepath");
			
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putString("documents_directory", documentsDirectory);
			edit.commit();
			Preference documentsDirectoryPref = findPreference("documents_directory");
			documentsDirectoryPref.setSummary(documentsDirectory);

			break;
		}

		case IMPORT_BACKUP_DATABASE: {
			// FileChooserActivity returns a "filepath" extra; a system picker with no extras
			// returns a URI, which is used as a string.
			String filename = "";
			final Bundle extras = data.getExtras();
			if (extras != null) {
				filename = extras.getString("filepath");
			} else {
				filename = data.getData().toString();
			}
			// Reset on every import so a previous import's file is not downloaded again.
			this.mDropboxFiles = new ArrayList<>();

			// Dropbox results are recognised by the "[DROPBOX" marker in the path; at most one
			// file is ever queued.
			if (filename.contains("[DROPBOX")) {
				mDropboxFiles.add(new DbxFile(filename, "", -1, -1));
			}

			if (mDropboxFiles.size() > 0) {
				mDropboxFunction = IMPORT_BACKUP_DATABASE;
				// The download waits until auth finishes; completeDropboxRefresh reads
				// mDropboxFunction to know that the pending job is an import.
				DropboxClientFactory.startAuthOrUpdateAccessToken(getApplicationContext(), this);
			} else {
				SetlistHelperDatabase.importDatabase(this, filename);
			}
			break;
		}

        case BACKUP_DATABASE: {
            String filename = "";
            final Bundle extras = data.getExtras();
            if (extras != null) {
                filename = extras.getString("filepath");
            } else {
                filename = data.getData().toString();
            }

            if (filename.contains("[DROPBOX")) {
                mDropboxFunction = BACKUP_DATABASE;
                // Removing the "[DROPBOX]" marker leaves the remote folder; for example,
                // "[DROPBOX]/Backups" becomes "/Backups".
                mDropboxRemoteDirectory = StringUtils.remove(filename, "[DROPBOX]");
                this.mDropboxBackupFiles = new ArrayList<>();
                // Only the local database file is uploaded.
                this.mDropboxBackupFiles.add(getDatabasePath(SetlistHelperDatabase.DATABASE_NAME).getPath());
                DropboxClientFactory.startAuthOrUpdateAccessToken(getApplicationContext(), this);
            } else {
                // Local backups are written straight to the chosen folder.
                SetlistHelperDatabase.backupDatabase(this, filename);
            }

            break;
        }
		}
	}	

    @Override
    public void onResume() {
        super.onResume();
        // The next part must be inserted in each Activity that uses the Android SDK to
        // authenticate users via an access token.
        DropboxClientFactory.saveAccessTokenAfterAuth(getApplicationContext(), this);
    }
   
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean useLightIcons = this.mApp.getTheTheme() == Consts.THEME_LIGHT;
		menu.add( Menu.NONE, R.id.menu_ok, Menu.NONE, R.string.save).setIcon( useLightIcons ? R.drawable.ic_accept :
			R.drawable.ic_accept_dark ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		return super.onCreateOptionsMenu(menu);
	}
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final int id = item.getItemId();
		
		if (id == R.id.menu_ok) {		
			// Save returns to MainActivity and closes this screen.
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivityForResult(i, 0);		
			finish();
		}
		
		// Every item, Save or not, is reported as handled, so the superclass handler never runs.
		return true;
	}

   @Override
   public void onFinishDownloading(Boolean success, String filePath) {

       // The downloader calls this only after a successful download. The path passed in is ignored;
       // the local copy's path is rebuilt from the first queued Dropbox file, and that file is imported.
       if (this.mDropboxFiles.size() > 0) {
           filePath = DropboxUtil.getDropboxPath( this, this.mDropboxFiles.get( 0 ).getFilePath() );
           SetlistHelperDatabase.importDatabase( this, filePath );
       }
   }

	@Override
	public void onSelect(int selection, int requestCode) {

	    // 1 = device storage, 0 = Dropbox, anything else = combined chooser
	    if (selection == FileUtilities.SOURCE_SYSTEM_PICKER) {

            // On device storage, an import picks a single file while a backup picks a folder to
            // write into.
            Intent intent = null;
            if (requestCode == IMPORT_BACKUP_DATABASE) {
                intent =  FileUtilities.selectAnyFile(this);
            }
            else {
                intent =  FileUtilities.selectDirectory(this);
            }

            startActivityForResult(intent, requestCode);
        }
        else if (selection == FileUtilities.SOURCE_DROPBOX) {
            Intent intent = new Intent( this, FileChooserActivity.class );
            // Dropbox-only chooser, in directory mode for backups and file mode for imports.
            intent.putExtra("isDirectory", requestCode != IMPORT_BACKUP_DATABASE);
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", true);
            startActivityForResult( intent, requestCode );
        }
        else {
            Intent intent = new Intent(this, FileChooserActivity.class);
            // Same mode rule as the Dropbox-only branch, but this chooser shows both storage
            // sources.
            intent.putExtra("isDirectory", requestCode == IMPORT_BACKUP_DATABASE ? false : true );
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", false);
            startActivityForResult( intent, requestCode );
        }
    }

    @Override
    public void completeDropboxRefresh() {
        // The client is rebuilt from the access token saved after auth, so this must run only once
        // that token is stored; if mDropboxFunction is still 0, no task starts.
        DropboxClientFactory.init( this, MyApplication.getAccessToken( getApplicationContext() ) );
        DbxClientV2 dropboxClient = DropboxClientFactory.getClient();

        if (mDropboxFunction == IMPORT_BACKUP_DATABASE) {
            // Run the task to download files
            DropboxFileDownloader task = new DropboxFileDownloader( this, dropboxClient, mDropboxFiles );
            // Setting the delegate routes the result to onFinishDownloading, which performs the
            // import.
            task.delegate = this;
            task.execute();
        }
        else if (mDropboxFunction == BACKUP_DATABASE) {
            // The uploader gets no delegate, so no callback here reports the result.
            DropboxFileUploader task = new DropboxFileUploader( this, dropboxClient, mDropboxBackupFiles, mDropboxRemoteDirectory);
            task.execute();
        }
    }
}
