/*
 * Lets the user pick a file or a folder, on local storage or in Dropbox, and returns the chosen
 * path to the hosting activity as a RESULT_OK intent. The flags from newInstance set
 * directory-only, local-only or Dropbox-only mode. mUseDropbox then switches doLoad and
 * onListItemClick between two branches: the local branch fills the list at once from currentDir,
 * and the Dropbox branch lists mDbxCurrentPath with DbListFolderTask and fills the list in its
 * callback. For Dropbox the fragment passes itself as IDropboxRefresh to DropboxClientFactory, and
 * completeDropboxRefresh leads to LoadDropbox and then doLoad. Clicks update mSelectedPath and the
 * Save button. Save returns mSelectedPath and stores its folder in shared preferences, where the
 * local branch reads its own key on the next load.
 */
package com.app.slh.fileExplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.Utilities;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FileChooserFragment extends ListFragment implements IDropboxRefresh {
    private static final String TAG = FileChooserFragment.class.getName();
    /**
     * Intent extra keys for the result that Save sends back; the revision extra is added only when
     * a Dropbox file was picked.
     */
    public static final String FILE_PATH = "filepath";
    public static final String DBX_FILE_REVISION = "dbx_file_revision";

    /**
     * Shared-preference keys for the last folder saved from, one for local paths and one for
     * Dropbox paths.
     */
    static final String LAST_USED_PATH_PREFERENCE = "last_used_path";
    static final String LAST_USED_DBX_PATH_PREFERENCE = "last_used_dbx_path";

    private Button btnSave;
    private Button btnCancel;
    private TextView myPath;
    private ArrayAdapter<?> mAdapter;
    private File currentDir;
    /**
     * The path that Save returns. Dropbox selections carry a "[DROPBOX]" prefix, e.g.
     * "[DROPBOX]/docs/a.txt", so the receiver can tell them from local paths.
     */
    private String mSelectedPath;
    private String mDbxSelectedFileRev;
    private boolean _directoryOnly = false;
    private boolean mSDCardOnly = false;
    private boolean mDropboxOnly = false;

    static final int REQUEST_LINK_TO_DBX = 1;
    /**
     * An empty string marks the Dropbox root; doLoad passes this value to the listing task and
     * treats empty as root.
     */
    private String mDbxCurrentPath = "";
    private String mDbxParentPath = "/";
    private String mDbxSelectedFileVersion = "";

    private DropboxFilesAdapter mFilesAdapter;

    private ProgressBar mLoadingSpinner;

    /**
     * Chooses the branch taken by doLoad and onListItemClick and which menu toggle is shown.
     */
    private boolean mUseDropbox = false;

    /**
     * The flags go into the arguments bundle under the same keys that onViewCreated reads, so they
     * survive re-creation of the fragment.
     */
    public static FileChooserFragment newInstance(final boolean isDirectoryOnly, final boolean SdCardOnly, final boolean useDropboxOnly) {
        FileChooserFragment frag = new FileChooserFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectoryOnly);
        args.putBoolean("sdCardOnly", SdCardOnly);
        args.putBoolean("dropboxOnly", useDropboxOnly);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browse, container, false);

        this.btnSave = (Button) view.findViewById(R.id.btnsave);
        this.btnCancel = (Button) view.findViewById(R.id.btncancel);
        this.myPath = (TextView) view.findViewById(R.id.path);

        mLoadingSpinner = (ProgressBar) view.findViewById(R.id.list_loading);

        PreferenceManager.getDefaultSharedPreferences(requireActivity());

        this.btnSave.setEnabled(false);
        // Save is disabled until a click or a directory-mode load picks a valid target.
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a toast and leaves the screen open.
                if (mSelectedPath == null || mSelectedPath.isEmpty()) {
                    Toast.makeText(v.getContext(), getString(R.string.noitemslisted), Toast.LENGTH_LONG).show();
                } else {
                    Activity activity = requireActivity();

                    Intent i = new Intent();
                    i.putExtra(FILE_PATH,  mSelectedPath);
                    if (mDbxSelectedFileRev != null && !mDbxSelectedFileRev.isEmpty()) {
                        i.putExtra(DBX_FILE_REVISION, mDbxSelectedFileRev);
                    }

                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                    // Runs inside the click callback, so the fragment is still attached even
                    // though finish() has just been requested.
                    saveLastUsedPath(mSelectedPath, mUseDropbox);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        registerForContextMenu(getListView());
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            _directoryOnly = args.getBoolean("isDirectory", false);
            mSDCardOnly = args.getBoolean("sdCardOnly", false);
            mDropboxOnly = args.getBoolean("dropboxOnly", false);
        }

        getListView().setEmptyView(v.findViewById(android.R.id.empty));
        // Dropbox-only mode skips the local listing and starts the authorization path, whose
        // completion callback triggers the first Dropbox load.
        if (mDropboxOnly) {
            mUseDropbox = true;
            DropboxClientFactory.startAuthOrUpdateAccessToken(getActivity().getApplicationContext(), this);
        } else {
            doLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Three menu cases: Dropbox-only shows an unlink item, local-only shows nothing, and
        // otherwise a toggle offers the source not in use. invalidateOptionsMenu rebuilds the menu
        // after a switch, so the toggle flips.
        if (!mDropboxOnly) {
            if (!mSDCardOnly) {
                if (!mUseDropbox) {
                    menu.add(0, R.id.menu_dropbox, 0, R.string.dropbox)
                            .setIcon(R.drawable.dropbox)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    menu.add(0, R.id.menu_sdcard, 0, R.string.sdcard)
                            .setIcon(R.drawable.folder)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
        } else {
            menu.add(0, R.id.menu_dropbox_unlink, 0, R.string.dropbox_unlink)
                    .setIcon(R.drawable.dropbox)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_dropbox) {
            mUseDropbox = true;
            DropboxClientFactory.startAuthOrUpdateAccessToken(getActivity().getApplicationContext(), this);
        } else if (id  == R.id.menu_sdcard) {
            mUseDropbox = false;
            // The adapter is cleared before reloading so the old listing is not clicked while the
            // new one is built.
            setListAdapter(null);
            getListView().invalidateViews();
            doLoad();
            getActivity().invalidateOptionsMenu();
        } else if (id  == R.id.menu_dropbox_unlink) {
            // Unlinking drops the stored token and starts authorization again; mUseDropbox stays
            // true so onResume saves the new token on return.
            mUseDropbox = true;
            MyApplication.clearAccessToken(getContext());
            DropboxClientFactory.startDropboxAuth(getContext());
        }

        return true;
    }

    /**
     * Posts the reset-and-load work with runOnUiThread, so the list and buttons are changed on the
     * main thread whatever thread calls completeDropboxRefresh. It returns true once the work is
     * posted and false only if posting itself throws.
     */
    private boolean LoadDropbox() {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSave.setEnabled(false);
                    mUseDropbox = true;
                    setListAdapter(null);
                    getListView().invalidateViews();
                    doLoad();
                    getActivity().invalidateOptionsMenu();

                    // If directory only we just display the current dir, if a file a blank dir for file selection
                    if (_directoryOnly) {
                        // In directory mode the current Dropbox folder is selected at once, e.g.
                        // "[DROPBOX]/docs". At the root this becomes "[DROPBOX]", but the listing
                        // callback in doLoad turns Save off again there.
                        mSelectedPath = String.format("[DROPBOX]%s", mDbxCurrentPath);
                        myPath.setText(mSelectedPath);
                        btnSave.setEnabled(true);
                    } else {
                        myPath.setText("");
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.dropbox_failed_to_load,Toast.LENGTH_LONG ).show();
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called when returning from the Dropbox authorization screen, so the token is stored once
        // the user comes back.
        if (mUseDropbox) {
            DropboxClientFactory.saveAccessTokenAfterAuth(getActivity().getApplicationContext(), this);
        }
    }

    /**
     * Returns null when the fragment is no longer attached, because the listing can finish after
     * the screen is left; the caller then leaves the list as it is.
     */
    private DropboxFilesAdapter createDropboxFileAdapter(List<Object> entries) {
        DropboxFilesAdapter adapter = null;
        if (getContext() != null) {
            adapter = new DropboxFilesAdapter(getContext(), R.layout.file_view, entries,  _directoryOnly);
        }

        return adapter;
    }

    @Override
    public void completeDropboxRefresh() {
        LoadDropbox();
    }

    public void doLoad() {
        if (mUseDropbox) {
            String accessToken = MyApplication.getAccessToken(getActivity());
            // Without a stored token nothing is listed and the spinner is not shown.
            if (accessToken == null) {
                return;
            } else {
                DropboxClientFactory.init(getActivity(), accessToken);
            }

            mLoadingSpinner.setVisibility(View.VISIBLE);
            // the listing may end after the screen is left, when getActivity() is null
            final Context appContext = getActivity().getApplicationContext();
            new DbListFolderTask(DropboxClientFactory.getClient(),
                    new DbListFolderTask.Callback() {
                        @Override
                        public void onDataLoaded(List<Metadata> result) {
                            // The list mixes Dropbox metadata objects with one local Item for
                            // "..", which is why adapters and click handling work on plain Object.
                            List<Object> folders =  new ArrayList<>();
                            List<Object> files =  new ArrayList<>();

                            mLoadingSpinner.setVisibility(View.GONE);

                            for (Object entry : result) {
                                if (entry instanceof FolderMetadata) {
                                    folders.add(entry);
                                } else {
                                    if (entry instanceof FileMetadata) {
                                        if (!_directoryOnly) {    // only allow file selection in file search mode..
                                            files.add(entry);
                                        }
                                    }
                                }
                            }

                            // Sort the two lists separately and then display folders first...
                            //
                            Collections.sort(folders, new DropBoxNameComparator());
                            Collections.sort(files, new DropBoxNameComparator());

                            // Display folders first and then files
                            //
                            folders.addAll(files);

                            // Add an entry that displays the parent dir name, if this isn't the root folder
                            // NOTE: we have to use Items Class as that is where our icon/path settings reside..
                            if (!mDbxCurrentPath.isEmpty()) {
                                folders.add(0, new Item("..", "Parent Directory", "", mDbxParentPath, "directory_up"));
                            } else {
                                // disable save at the root folder
                                //
                                btnSave.setEnabled(false);
                            }

                            mFilesAdapter = createDropboxFileAdapter(folders);
                            if (mFilesAdapter != null) {
                                setListAdapter(mFilesAdapter);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            mLoadingSpinner.setVisibility(View.GONE);
                            mUseDropbox = true;
                            // Any listing error drops the token, so later Dropbox loads return
                            // early at the token check until a new token is stored.
                            MyApplication.clearAccessToken(appContext);
                            Log.e(TAG, "Failed to list folder.", e);
                            Toast.makeText(appContext, String.format("An error has occurred: %s", e.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .execute(mDbxCurrentPath);
        } else {
            // Load local files
            FragmentActivity activity = getActivity();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // An empty value means nothing was saved yet, so the "[InternalSDCard]" entry from
            // SystemUtil is used.
            String strLastUsedPath = pref.getString(LAST_USED_PATH_PREFERENCE,"");

            Map<String, String> externalLocations = SystemUtil.getAllStorageLocations(activity);
            if (strLastUsedPath.isEmpty()) {
                currentDir = new File(externalLocations.get("[InternalSDCard]"));   // default to sdcard if not in shared prefs
            } else {
                currentDir = new File(strLastUsedPath);
            }

            // A saved folder that can no longer be read, such as one on removed storage, falls
            // back to the internal location.
            if (currentDir.canRead()) {
                fill(currentDir);
            } else {
                currentDir = new File(externalLocations.get("[InternalSDCard]"));
                fill(currentDir);
            }

            // Directory mode selects the starting folder at once, so Save works without any click.
            if (_directoryOnly) {
                mSelectedPath = currentDir.getAbsolutePath();
                myPath.setText(mSelectedPath);
                btnSave.setEnabled(true);
            }
        }
    }

    /**
     * Builds the local listing for one folder: directories with a count of visible readable
     * children, then files with their size in bytes. Both carry their modified date. Files appear
     * only outside directory mode, and hidden or unreadable files are skipped. The adapter is kept
     * in mAdapter, which onListItemClick reads in the local branch.
     */
    private void fill(File _f) {
        File[] dirs = _f.listFiles();

        List<Item> directories = new ArrayList<>();
        List<Item> files = new ArrayList<>();
        try {
            // If listFiles returned null for an unreadable folder, the loop throws, the catch logs
            // and toasts, and the list still gets the ".." entry below.
            for (File file : dirs) {
                Date lastModDate = new Date(file.lastModified());
                DateFormat formater = DateFormat.getDateTimeInstance();
                String date_modified = formater.format(lastModDate);
                if (file.isDirectory()) {
                    File[] fbuf = file.listFiles();
                    int buf = 0;
                    if (fbuf != null) {
                        for (File f : fbuf) {
                            if (!f.isHidden() && f.canRead()) {
                                buf++;
                            }
                        }
                    }

                    String num_item = String.valueOf(buf);
                    // A count of 0 gives "0 item"; any other count, such as 3, gives "3 items".
                    if (buf == 0)
                        num_item = num_item + " item";
                    else
                        num_item = num_item + " items";

                    directories.add(new Item(file.getName(), num_item, date_modified, file.getAbsolutePath(), "directory_icon"));
                } else {
                    if (!_directoryOnly) {
                        if (!file.isHidden() && file.canRead()) {
                            files.add(new Item(file.getName(), file.length() + " Byte", date_modified, file.getAbsolutePath(), "file_icon"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to list " + _f.getPath(), e);
            Toast.makeText(getActivity(), String.format("An error has occurred: %s", e.getMessage()), Toast.LENGTH_SHORT).show();
        }

        // Each group is sorted by Item's own ordering, and directories always come before files.
        Collections.sort(directories);
        Collections.sort(files);
        directories.addAll(files);

        // Only a path whose name is empty, such as "/", gets no ".." entry; "/storage" gets one
        // pointing to "/".
        if (!_f.getName().equalsIgnoreCase("")) {
            directories.add(0, new Item("..", "Parent Directory", "", _f.getParent(), "directory_up"));
        }

        this.mAdapter = new FileArrayAdapter(getActivity(), R.layout.file_view, directories);
        this.setListAdapter(this.mAdapter);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // Any exception while handling a click is only logged; the list and selection stay as they
        // were before the failing step.
        try {
             // We need to check whether we are using DBX (mUseDropbox) or local files (sdcard) as the navigation needs to occur
             // in slightly different ways
             if (mUseDropbox) {
                 // Dropbox rows are a mix of folder metadata, file metadata and the ".." Item, so
                 // the action depends on the runtime type.
                 Object entry = getListAdapter().getItem(position);
                 if (entry instanceof  FolderMetadata) {
                     final FolderMetadata folder = (FolderMetadata) entry;
                     // Save the parent path before we issued a load for the current folder
                     // so that we can load this parent directory if required
                     mDbxParentPath = mDbxCurrentPath;

                     // getPathLower gives the lower-cased Dropbox path, which becomes both the
                     // next listing path and the displayed selection.
                     mDbxCurrentPath = folder.getPathLower();
                     mSelectedPath = String.format("[DROPBOX]%s", mDbxCurrentPath);
                     myPath.setText(mSelectedPath);
                     // make it clear in UI what current selected dir is
                     if (_directoryOnly) {
                         btnSave.setEnabled(true);
                     } else {
                         btnSave.setEnabled(false);
                     }
                     setListAdapter(null);
                     getListView().invalidateViews();
                     doLoad();
                 } else {
                     if (entry instanceof FileMetadata) {
                         final FileMetadata file = (FileMetadata) entry;
                         // The file's revision is recorded so Save can return it with the path.
                         // Save stays enabled only in file mode.
                         btnSave.setEnabled(true);
                         mSelectedPath = String.format("[DROPBOX]%s", file.getPathLower());
                         mDbxSelectedFileRev = file.getRev();
                         myPath.setText(mSelectedPath);
                         if (!_directoryOnly) {
                            btnSave.setEnabled(true);
                         } else {
                             btnSave.setEnabled(false);
                         }

                     } else if (entry instanceof Item) {
                         // Handle parent up dir selection
                         final Item dir = (Item)entry;
                         // A parent of "/" means the root, which is stored as the empty string;
                         // Save is disabled there.
                         if (dir.getPath().equals("/")) {
                             mDbxCurrentPath = "";
                             btnSave.setEnabled(false);
                         } else {
                             mDbxCurrentPath = dir.getPath();
                             if (_directoryOnly) {
                                 btnSave.setEnabled(true);
                             } else {
                                 btnSave.setEnabled(false);
                             }
                         }

                         mSelectedPath = String.format("[DROPBOX]%s", mDbxCurrentPath);
                         // Recomputes the parent from the new current path, so the next ".." goes
                         // up one more level.
                         mDbxParentPath = Utilities.parseParentDirectory(mDbxCurrentPath);

                         setListAdapter(null);
                         getListView().invalidateViews();
                         doLoad();
                         myPath.setText(mSelectedPath);
                     }
                 }
             } else {
                 // Local rows are all Items from fill, and their image tag tells folders from
                 // files.
                 final Item item = (Item) this.mAdapter.getItem(position);
                 if (item.getImage().equalsIgnoreCase("directory_icon") || item.getImage().equalsIgnoreCase("directory_up")) {
                     currentDir = new File(item.getPath());
                     fill(currentDir);
                     // Folder selections end with "/", e.g. "/storage/emulated/0/Docs/";
                     // saveLastUsedPath normalizes this through File.
                     mSelectedPath = currentDir.getAbsolutePath() + "/";
                     myPath.setText("Location: " + currentDir.getAbsolutePath());
                     if (_directoryOnly) {
                         // In directory mode Save is refused only when the path equals "/sdcard",
                         // ignoring case, or is empty.
                         if (currentDir.getAbsolutePath().equalsIgnoreCase("/sdcard") ||
                                 currentDir.getAbsolutePath().equalsIgnoreCase("")) {
                             btnSave.setEnabled(false);
                         } else {
                             btnSave.setEnabled(true);
                         }
                     } else {
                         btnSave.setEnabled(false);
                     }


                 } else {
                     onFileClick(item);
                 }
             }
        } catch (Exception e)   {
            Log.e(this.getClass().toString(), "Error selecting list item in file explorer:", e);
        }
    }

    /**
     * Builds the file path from currentDir, the folder last filled, e.g.
     * "/storage/emulated/0/Docs" plus "a.txt" gives "/storage/emulated/0/Docs/a.txt".
     */
    private void onFileClick(Item item) {
        btnSave.setEnabled(true);
        mSelectedPath = currentDir.getAbsolutePath() + "/" +  item.getName();
        myPath.setText("File: " + currentDir.getAbsolutePath() + "/" + item.getName());
    }

    private void saveLastUsedPath(String filePath, Boolean useDropbox) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();

        File f = new File(filePath);
        // File mode stores the containing folder, e.g. "/storage/emulated/0/Docs/a.txt" becomes
        // "/storage/emulated/0/Docs". Directory mode stores the selected folder itself.
        String directoryPath = !_directoryOnly ? f.getParent() : f.getAbsolutePath();
        if (useDropbox) {
            editor.putString(LAST_USED_DBX_PATH_PREFERENCE, directoryPath);
        } else {
            editor.putString(LAST_USED_PATH_PREFERENCE, directoryPath);
        }
        // commit writes synchronously, so the value is stored before the activity goes away.
        editor.commit();
    }

    /**
     * Orders Dropbox entries by name, ignoring case, for the folder and file groups in doLoad. It
     * casts both arguments to Metadata, so it is used only on lists of metadata.
     */
    public class DropBoxNameComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            Metadata left = ((Metadata)lhs);
            Metadata right = ((Metadata)rhs);

            // Lower-casing both names puts "apple.txt" before "Banana.txt", although plain
            // comparison would put "B" first.
            return left.getName().toLowerCase().compareTo(right.getName().toLowerCase());
        }
    }
}
