/*
 * Runs the screen for adding or editing one song: it works out the song id, type, setlist and tags
 * from saved state or the launching intent, fills the form from the song database, and lets the
 * user attach audio, document or image files through the system picker, the Dropbox-only chooser
 * or the general file chooser. Saving writes the artist, genre and song rows through the database
 * adapters. If a stored audio or document location carries the "[DROPBOX" marker, the screen first
 * refreshes Dropbox access and downloads those files, then finishes. The form views' tags carry
 * side data: the audio and document views hold Dropbox revisions, and the notes and other fields
 * hold the chosen audio and document file names.
 */
package com.app.slh;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.OrValidator;
import com.andreabaccega.widget.FormEditText;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.DropboxFileDownloader;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.fileExplorer.IDropboxRefresh;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.MetronomeValues;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is its own Dropbox downloader delegate, Dropbox refresh callback and file-source
 * selector, so those flows report back into this same instance.
 */
public class SongEdit extends FragmentActivity implements DropboxFileDownloader.IDropboxDownloader, IDropboxRefresh, FileUtilities.IFileSelector {
    /**
     * Request code checked in onRequestPermissionsResult; a grant opens the photo picker with the
     * SELECT_PHOTO request code.
     */
    public static final int CAMERA_PERMISSION_RESULT = 102;

    /**
     * Callback that receives the storage path of the document the user tapped in
     * DocumentPickerDialogFragment.
     */
    public interface DocumentPickerDialogListener {
        void userSelectedAValue(String path);
    }

    /**
     * Dialog that lists documents from the external MediaStore files collection and hands the
     * tapped file's path to mListener before dismissing itself.
     */
    public static class DocumentPickerDialogFragment extends DialogFragment implements Button.OnClickListener {
        /**
         * May stay null; the item click then only dismisses the dialog.
         */
        public DocumentPickerDialogListener mListener;

        public void setDocumentPickerDialogListener(DocumentPickerDialogListener listener) {
            mListener = listener;
        }

        public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
        Context mContext;

        /**
         * Creates the fragment with no arguments; the listener has to be set separately before the
         * user taps a row.
         */
        public static DocumentPickerDialogFragment newInstance() {
            DocumentPickerDialogFragment f = new DocumentPickerDialogFragment();
            return f;
        }

        /**
         * Builds the list each time the view is created: it queries MediaStore for the five
         * document MIME types, binds the cursor to the list and wires the tap handler.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_audio_picker, container, false);

            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Files.FileColumns.TITLE};

            // The "external" volume of the generic files table, so documents in any folder of
            // shared storage are candidates, not only media.
            Uri collection = MediaStore.Files.getContentUri("external");

            // One MIME type per extension: pdf, doc, docx, ppt and pptx. Their order and count
            // must match the five "=?" placeholders in the selection below.
            String[] mimeTypes = new String[5];
            mimeTypes[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            mimeTypes[1] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
            mimeTypes[2] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
            mimeTypes[3] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt");
            mimeTypes[4] = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx");

            // A null projection returns every column, which is what lets the adapter and the click
            // handler read both DATA and MIME_TYPE by name.
            Cursor cursor = getActivity().getContentResolver().query(collection, null, MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
                            " or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=? "
                            + " or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=? "
                            + " or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=? "
                            + " or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                    , mimeTypes,
                    MediaStore.Files.FileColumns.TITLE + " COLLATE LOCALIZED ASC");

            // The adapter takes over the cursor, so the rows shown are exactly the query result at
            // dialog creation.
            DocumentAdapter adapter = new DocumentAdapter(getActivity(), cursor);

            ListView listView = view.findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        // The item at a position in a CursorAdapter list is the cursor moved to
                        // that row, so the DATA column read here is the tapped file's path.
                        @Override
                        public void onItemClick(AdapterView<?> av, View v,
                                                int index, long arg3) {

                            // Any failure reading the row is printed and the dialog stays open.
                            try {
                                Cursor cursor = (Cursor) av.getItemAtPosition(index);
                                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                                if (mListener != null) {
                                    mListener.userSelectedAValue(filePath);
                                }

                                // Dismissed only after the listener has run, so the listener sees
                                // the value while the dialog is still attached.
                                DocumentPickerDialogFragment.this.dismiss();

                            } catch (Exception e) {
                                String errorMessage = "Nay, cannot get the selected index";
                                System.out.println(errorMessage);
                            }

                        }
                    });

            // When the fragment is shown as a dialog, its title comes from the dialog's context
            // string; when it is embedded, getDialog() returns null and no title is set.
            Dialog dialog = getDialog();
            if (dialog != null) {
                mContext = dialog.getContext();
                if (mContext != null) {
                    String text = mContext.getString(R.string.select_audio);
                    dialog.setTitle(text);
                }
            }

            return view;
        }

        /**
         * Required by Button.OnClickListener; clicks reach the list through the item listener
         * instead.
         */
        @Override
        public void onClick(View view) {
            // empty.. satisfy the OnClickListener contract
        }


        /**
         * Each row shows the file path on the first line and its MIME type on the second, and the
         * view's tag keeps the path.
         */
        class DocumentAdapter extends CursorAdapter {
            public DocumentAdapter(Context context, Cursor cursor) {
                super(context, cursor, 0);
                this.mContext = context;
            }

            /**
             * getColumnIndex on a missing column gives -1, and reading it can throw
             * IllegalArgumentException; that case is logged and the row is left as it was
             * inflated.
             */
            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                try {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    String tag = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                    if (view != null) {
                        TextView textViewTitle = view.findViewById(R.id.text1);
                        TextView textViewArtist = view.findViewById(R.id.text2);
                        textViewTitle.setText(filePath);
                        textViewArtist.setText(mimeType);
                        view.setTag(tag);
                    }
                } catch (IllegalArgumentException iae) {
                    Log.e(this.getClass().getName(), "Crash in bindview of AudioAdapter bindview", null);
                }

            }

            /**
             * Binds right after inflating, so the new row already shows the current cursor row's
             * data.
             */
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.list_item_2, parent, false);
                bindView(v, context, cursor);

                return v;
            }

        }
    }

    /**
     * Despite the name, this does not show AudioPickerDialogFragment: it asks FileUtilities to
     * offer file sources, and the user's choice comes back through onSelect with AUDIO_PATH.
     */
    void showAudioPickerDialog() {
        int requestCode = AUDIO_PATH;
        FileUtilities.promptForSelectFile(this, requestCode, this);
    }

    /**
     * Receives the tapped track's file path, artist and title.
     */
    public interface AudioPickerDialogListener {
        void userSelectedAValue(String filePath, String artist, String title);
    }

    /**
     * Dialog that lists music tracks from MediaStore, sorted by title, and passes the tapped
     * track's path, artist and title to mListener.
     */
    public static class AudioPickerDialogFragment extends DialogFragment implements Button.OnClickListener {
        public AudioPickerDialogListener mListener;

        public void setAudioPickerDialogListener(AudioPickerDialogListener listener) {
            mListener = listener;
        }

        public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
        Context mContext;

        public static AudioPickerDialogFragment newInstance() {
            AudioPickerDialogFragment f = new AudioPickerDialogFragment();
            return f;
        }

        /**
         * Queries only rows flagged as music (IS_MUSIC != 0) on external storage and binds them to
         * the list.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_audio_picker, container, false);

            // Column order matters: the click handler reads positions 1, 2 and 3 as path, artist
            // and title, so reordering this array changes what the listener receives.
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.TITLE};

            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0", null,
                    MediaStore.Audio.AudioColumns.TITLE + " COLLATE LOCALIZED ASC");

            // The adapter owns the cursor for the dialog's lifetime.
            AudioAdapter adapter = new AudioAdapter(getActivity(), cursor);

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> av, View v,
                                                int index, long arg3) {

                            try {
                                // Reads by column position instead of by name, which relies on the
                                // projection order above.
                                Cursor cursor = (Cursor) av.getItemAtPosition(index);
                                String filePath = cursor.getString(1);
                                String artist = cursor.getString(2);
                                String title = cursor.getString(3);

                                if (mListener != null) {
                                    mListener.userSelectedAValue(filePath, artist, title);
                                }

                                AudioPickerDialogFragment.this.dismiss();

                            } catch (Exception e) {
                                String errorMessage = "Nay, cannot get the selected index";
                                System.out.println(errorMessage);
                            }

                        }
                    });


            // The dialog title is set only when the fragment is shown as a dialog.
            Dialog dialog = getDialog();
            if (dialog != null) {
                mContext = dialog.getContext();
                if (mContext != null) {
                    String text = mContext.getString(R.string.select_audio);
                    dialog.setTitle(text);
                }
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            // empty.. satisfy the OnClickListener contract
        }


        /**
         * Each row shows the track title on the first line and the artist on the second, with the
         * file path kept as the view's tag.
         */
        class AudioAdapter extends CursorAdapter {
            public AudioAdapter(Context context, Cursor cursor) {
                super(context, cursor, 0);
                this.mContext = context;
            }

            /**
             * A missing column makes the read throw IllegalArgumentException, which is logged and
             * leaves the row unbound.
             */
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                try {
                    String fileTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    String fileArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                    String tag = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (view != null) {
                        TextView textViewTitle = view.findViewById(R.id.text1);
                        TextView textViewArtist = view.findViewById(R.id.text2);
                        textViewTitle.setText(fileTitle);
                        textViewArtist.setText(fileArtist);
                        view.setTag(tag);
                    }
                } catch (IllegalArgumentException iae) {
                    Log.e(this.getClass().getName(), "Crash in bindview of AudioAdapter bindview", null);
                }
            }

            /**
             * Inflates a two-line row and fills it immediately from the current cursor position.
             */
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.list_item_2, parent, false);
                bindView(v, context, cursor);

                return v;
            }

        }


    }

    /**
     * Request codes passed to onSelect and startActivityForResult; onActivityResult switches on
     * them, so each must stay distinct.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int DOCUMENT_PATH = 1;
    private static final int AUDIO_PATH = 2;

    /**
     * Song type 1 hides most of the form in onCreate; any other value shows every section.
     */
    private Long mSongType = 0L;
    private FormEditText mSongNameText;
    private EditText mNotes;
    private EditText mYouTubeUrl;
    private EditText mOther;
    private AutoCompleteTextView mArtist;
    private AutoCompleteTextView mGenre;
    private EditText mSongLengthMin;
    private EditText mSongLengthSecond;
    private EditText mTempo;
    private EditText mTimeSignatureBeats;
    private EditText mTimeSignatureNoteValue;
    private CheckBox mDepreciated;
    private Spinner mKey;
    private ArtistDBAdapter mArtistDbHelper;
    private GenreDBAdapter mGenreDbHelper;
    private SongDBAdapter mDbHelper;
    /**
     * -1 means a new song; saveState replaces it with the inserted row's id so the result intent
     * and the Dropbox files refer to the saved song.
     */
    private Long mSongID = -1L;
    /**
     * Read from saved state or the intent "setlistid" extra, with -1 when neither supplies it.
     */
    private Long mSetlistID = -1L;
    /**
     * Tag text from the intent, added to the song only when a new song is inserted.
     */
    private String mTags = "";
    private TextView mAudio;
    private TextView mDocument;
    /**
     * Dropbox files queued by the save button; a non-empty list also tells onResume that an
     * authorization round trip is in progress.
     */
    ArrayList<DbxFile> mDropboxFiles;
    /**
     * Chooses the light or dark drawables for the browse buttons.
     */
    private Boolean mThemeIsLight = true;
    ImageButton mBrowseAudio;
    ImageButton mBrowseDocuments;
    ImageButton mBrowseImages;
    private MyApplication mApp;

    /**
     * Writes the picked audio path into the audio field, where saveState later reads it.
     */
    private AudioPickerDialogListener mAudioPickerDialogListener = new AudioPickerDialogListener() {
        @Override
        public void userSelectedAValue(String filePath, String artist, String title) {
            TextView tv = SongEdit.this.findViewById(R.id.audio_name);
            tv.setText(filePath);
        }
    };

    /**
     * Writes the picked document path into the document field read by saveState.
     */
    private DocumentPickerDialogListener mDocumentPickerDialogListener = new DocumentPickerDialogListener() {
        @Override
        public void userSelectedAValue(String filePath) {
            TextView tv = SongEdit.this.findViewById(R.id.doc_name);
            tv.setText(filePath);
        }
    };

    /**
     * Order matters: the database adapters are opened before the autocomplete lists are filled,
     * and the key spinner gets its adapter before populateFields looks up the saved key's
     * position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set up before super.onCreate and setContentView, so the inflated layout
        // uses it.
        mApp = ((MyApplication) getApplication());
        mApp.initTheme(this);

        int theme = mApp.getTheTheme();
        if (theme == Consts.THEME_DARK) {
            mThemeIsLight = false;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_edit);
        setTitle(R.string.editsong);

        // Opens the three database adapters that later steps query; each close path goes through
        // closeDBConnections.
        openDBConnections();

        mSongNameText = findViewById(R.id.edit_songname);
        mNotes = findViewById(R.id.notes);
        mSongLengthMin = findViewById(R.id.edit_minute);
        mSongLengthSecond = findViewById(R.id.edit_second);
        mTempo = findViewById(R.id.edit_tempo);
        mTimeSignatureBeats = findViewById(R.id.edit_time_signature_top);
        mTimeSignatureNoteValue = findViewById(R.id.edit_time_signature_bottom);
        mArtist = findViewById(R.id.autocomplete_artist);
        mGenre = findViewById(R.id.autocomplete_genre);
        mKey = findViewById(R.id.edit_key);
        mDepreciated = findViewById(R.id.depreciated);
        mOther = findViewById(R.id.edit_other);
        mYouTubeUrl = findViewById(R.id.edit_youtubeurl);

        LinearLayout editAudio = (LinearLayout) findViewById(R.id.audio_edit_area);
        mBrowseAudio = findViewById(R.id.button_audio_browse);
        mBrowseDocuments = findViewById(R.id.button_document_browse);
        mBrowseImages = findViewById(R.id.button_image_browse);
        mAudio = findViewById(R.id.audio_name);
        mDocument = findViewById(R.id.doc_name);

        // Fills the artist and genre suggestions from every stored row, so they need the open
        // adapters.
        populateArtistAutoComplete();
        populateGenreAutoComplete();
        // Must run before populateFields, which selects the saved key by its position in this
        // adapter.
        populateKeySpinner();

        Button confirmButton = (Button) findViewById(R.id.btnsave);
        Button cancelButton = (Button) findViewById(R.id.btncancel);

        // Saved state wins over the intent; with no saved state the id stays null here and the
        // intent supplies it, defaulting to -1 (new song) and type 0.
        mSongID = (savedInstanceState == null) ? null : (Long) savedInstanceState
                .getSerializable("_id");
        if (savedInstanceState != null)
            mSongType = (Long) savedInstanceState.getSerializable("song_type");

        // A missing intent leaves the screen in new-song mode with id -1.
        if (mSongID == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mSongID = Long.valueOf(-1L);
                mSongID = extras.getLong("_id", mSongID);
                mSongType = Long.valueOf(0L);
                mSongType = extras.getLong("song_type", mSongType);
            } else {
                mSongID = -1L;
            }
        }

        // Type 1 hides the artist, genre, audio, document, tempo, time signature, key, other,
        // YouTube and deprecated sections; for example a song opened with song_type 1 shows only
        // name, length and notes.
        int visibilityLevel = ((mSongType == 1) ? View.GONE : View.VISIBLE);
        View layout = findViewById(R.id.artist_layout);
        layout.setVisibility(visibilityLevel);
        layout = findViewById(R.id.genre_area);
        layout.setVisibility(visibilityLevel);
        findViewById(R.id.genre_area).setVisibility(visibilityLevel);
        findViewById(R.id.audio_area).setVisibility(visibilityLevel);
        findViewById(R.id.doc_area).setVisibility(visibilityLevel);
        findViewById(R.id.tempo_area).setVisibility(visibilityLevel);
        findViewById(R.id.time_signature_area).setVisibility(visibilityLevel);
        findViewById(R.id.key_area).setVisibility(visibilityLevel);
        layout = findViewById(R.id.other_layout);
        layout.setVisibility(visibilityLevel);
        layout = findViewById(R.id.youtube_area);
        layout.setVisibility(visibilityLevel);
        layout = findViewById(R.id.depreciated_area);
        layout.setVisibility(visibilityLevel);

        // onSaveInstanceState stores only "_id" and "song_type", so after a recreation these two
        // lookups return null and fall back to the intent extras.
        mSetlistID = (savedInstanceState == null) ? null : (Long) savedInstanceState
                .getSerializable("setlistid");

        mTags = (savedInstanceState == null) ? null : (String) savedInstanceState
                .getSerializable("tags");

        // A missing "setlistid" extra yields -1.
        if (mSetlistID == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mSetlistID = Long.valueOf(-1L);
                mSetlistID = extras.getLong("setlistid", mSetlistID);
            } else {
                mSetlistID = -1L;
            }
        }

        // getString gives null when the intent has no "tags" extra; saveState checks for that
        // before adding tags.
        if (mTags == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTags = extras.getString("tags");
            } else {
                mTags = "";
            }
        }

        // Runs after the id is known: -1 fills tempo and time signature defaults, and any other id
        // loads the stored song.
        populateFields();

        mBrowseAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAudioPickerDialog();
            }
        });
        // The document and image buttons swap their background for the active theme; the audio
        // button keeps its layout background.
        final int drawable = (mThemeIsLight) ? R.drawable.document_light : R.drawable.document_dark;
        mBrowseDocuments.setBackgroundResource(drawable);
        mBrowseDocuments.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtilities.promptForSelectFile(SongEdit.this, DOCUMENT_PATH, SongEdit.this);
            }
        });

        final int imageDrawable = (mThemeIsLight) ? R.drawable.picture_light : R.drawable.picture_dark;
        mBrowseImages.setBackgroundResource(imageDrawable);
        mBrowseImages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtilities.promptForSelectFile(SongEdit.this, SELECT_PHOTO, SongEdit.this);
            }
        });


        // Tapping anywhere in the audio area opens the same source choice as the audio browse
        // button.
        editAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAudioPickerDialog();
            }
        });


        // Saving happens only if the song name passes validation; the screen then either finishes
        // at once or waits for Dropbox downloads.
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The validator flags an empty name with the given message, and testValidity shows
                // the error on the field.
                mSongNameText.addValidator(new OrValidator("Song Name cannot be empty", new EmptyValidator(null)));
                if (mSongNameText.testValidity()) {

                    // Writes artist, genre, song and tags to the database and returns the song
                    // with its final locations and revisions.
                    Song song = saveState(true);
                    mDropboxFiles = new ArrayList<>();
                    String audioLocation = song.getAudioLocation();
                    String audioRevision = song.getDbxAudioRev();
                    String docLocation = song.getDocumentLocation();
                    String docRevision = song.getDbxDocumentRev();

                    // Locations containing the "[DROPBOX" marker are queued with their revision,
                    // the saved song id and the file kind, so the downloader can fetch them.
                    if (audioLocation.contains("[DROPBOX")) {
                        mDropboxFiles.add(new DbxFile(audioLocation, audioRevision, mSongID, DbxFile.AUDIO_FILE));
                    }
                    if (docLocation.contains("[DROPBOX")) {
                        mDropboxFiles.add(new DbxFile(docLocation, docRevision, mSongID, DbxFile.DOCUMENT_FILE));
                    }
                    // With queued files the activity stays open; it finishes in
                    // onFinishDownloading after the download instead of here.
                    if (mDropboxFiles.size() > 0) {
                        DropboxClientFactory.startAuthOrUpdateAccessToken(getApplicationContext(), SongEdit.this);
                    } else {
                        // The caller receives the saved song's id under "songid" together with
                        // RESULT_OK.
                        Intent i = new Intent();
                        i.putExtra("songid", mSongID);
                        setResult(RESULT_OK, i);
                        closeDBConnections();
                        SongEdit.this.finish();
                    }
                }
            }
        });

        // Cancel discards the form without writing anything and finishes with no result set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDBConnections();
                SongEdit.this.finish();
            }
        });
    }

    /**
     * Key choices come from the string array resource; populateFields matches the stored key text
     * against these entries.
     */
    private void populateKeySpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.keys, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mKey.setAdapter(adapter);
    }


    /**
     * Walks every genre row and adds its name as a suggestion; the cursor is closed once the
     * adapter is filled, because the adapter keeps only the strings.
     */
    private void populateGenreAutoComplete() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_listitem);
        Cursor genreCursor = mGenreDbHelper.getAllGenreItemsCursor();
        // moveToFirst returns false on an empty table, which leaves the adapter empty without
        // entering the loop.
        if (genreCursor.moveToFirst()) {
            do {
                Genre genreItem = mGenreDbHelper.getGenreItemFromCursor(genreCursor);
                adapter.add(genreItem.getName());
            } while (genreCursor.moveToNext());
        }
        mGenre.setAdapter(adapter);
        genreCursor.close();
    }

    /**
     * Same pattern as the genre list: every artist name becomes a suggestion and the cursor is
     * closed afterwards.
     */
    private void populateArtistAutoComplete() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_listitem);
        Cursor artistCursor = mArtistDbHelper.getAllArtistItemsCursor();
        if (artistCursor.moveToFirst()) {
            do {
                Artist artistItem = mArtistDbHelper.getArtistItemFromCursor(artistCursor);
                adapter.add(artistItem.getName());
            } while (artistCursor.moveToNext());
        }
        mArtist.setAdapter(adapter);
        artistCursor.close();
    }

    /**
     * Each adapter is opened at once, so the populate methods and saveArtist/saveGenre can use
     * them until closeDBConnections.
     */
    private void openDBConnections() {
        mArtistDbHelper = new ArtistDBAdapter(this);
        mArtistDbHelper.open();
        mGenreDbHelper = new GenreDBAdapter(this);
        mGenreDbHelper.open();
        mDbHelper = new SongDBAdapter(this);
        mDbHelper.open();
    }

    /**
     * Closes all three adapters; it runs before each finish and again in onDestroy.
     */
    private void closeDBConnections() {
        mArtistDbHelper.close();
        mGenreDbHelper.close();
        mDbHelper.close();
    }

    /**
     * Loads the stored song into the form, or fills defaults for a new one. Exceptions thrown
     * while filling are caught here and leave the remaining fields unfilled.
     */
    private void populateFields() {
        if (mSongID != null) {
            try {
                // For an existing song the artist and genre text is looked up by id, with -1
                // meaning none, and left blank when the row is missing.
                if (mSongID != -1) {
                    Song song = SongDBAdapter.getSongFromID(getContentResolver(), mSongID);
                    Date songDate = song.getLastEdit();
                    long artistID = song.getArtistID();
                    if (artistID != -1) {
                        Artist artistItem = mArtistDbHelper.getArtistItem(artistID);
                        if (artistItem != null) {
                            mArtist.setText(artistItem.getName());
                        }
                    }

                    long genreID = song.getGenreID();
                    if (genreID != -1) {
                        Genre genreItem = mGenreDbHelper.getGenreItem(genreID);
                        if (genreItem != null) {
                            mGenre.setText(genreItem.getName());
                        }
                    }

                    String name = song.getName();

                    mSongNameText.setText(name);
                    // The name field's tag holds the song id.
                    mSongNameText.setTag(mSongID);
                    mNotes.setText(song.getNotes());
                    mOther.setText(song.getOther());
                    mYouTubeUrl.setText(song.getYouTubeUrl());
                    // The audio and document fields show the stored location, and their tags carry
                    // the Dropbox revisions that saveState writes back.
                    mAudio.setText(song.getAudioLocation());
                    mAudio.setTag(song.getDbxAudioRev());
                    // The notes and other fields' tags hold the audio and document file names,
                    // matching where onActivityResult and saveState put them.
                    mNotes.setTag(song.getAudioFileName());
                    mDocument.setText(song.getDocumentLocation());
                    mDocument.setTag(song.getDbxDocumentRev());
                    mOther.setTag(song.getDocumentFileName());

                    // The stored path is mapped through the device's storage locations and the
                    // Dropbox path helper, and a toast warns when no file exists there; the field
                    // still shows the stored value.
                    if (song.getAudioLocation().length() > 0) {
                        String fixed = SongDBAdapter.getReplacementFilePath(song.getAudioLocation(), mApp.getAllStorageLocations());
                        String path = DropboxUtil.getDropboxPath(this, fixed);
                        File f = new File(path);
                        if (!f.exists()) {
                            Toast.makeText(this, String.format(this.getString(R.string.noaudiolocation), fixed), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Documents are checked through FileUtilities.doesFileExist instead of
                    // File.exists, and a missing one only gives a warning.
                    if (song.getDocumentLocation().length() > 0) {
                        String fixed = SongDBAdapter.getReplacementFilePath(song.getDocumentLocation(), mApp.getAllStorageLocations());
                        String path = DropboxUtil.getDropboxPath(this, fixed);
                        Boolean exists = FileUtilities.doesFileExist(this, path);
                        if (!exists) {
                            Toast.makeText(this, String.format(this.getString(R.string.nodocumentlocation), fixed), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Length is stored in seconds and split for display: 225 gives 3 minutes and
                    // 45 seconds. A length of 0 leaves both fields empty.
                    long songLength = song.getSongLength();
                    if (songLength > 0) {
                        long songMinute = songLength / 60;
                        long songSecond = songLength % 60;
                        mSongLengthMin.setText((Long.valueOf(songMinute)).toString());
                        mSongLengthSecond.setText((Long.valueOf(songSecond)).toString());
                    }

                    // Tempo, beats and note value are written as text; a null in any of them
                    // throws and ends filling early.
                    MetronomeValues mv = song.getTimeSignature();
                    mTempo.setText((song.getTempo()).toString());
                    mTimeSignatureBeats.setText((mv.beats).toString());
                    mTimeSignatureNoteValue.setText((mv.noteValue).toString());

                    mDepreciated.setChecked(song.getDeprecated() == 0 ? false : true);
                    SpinnerAdapter keyAdapter = mKey.getAdapter();
                    // Selects the spinner entry whose text equals the stored key.
                    int pos = ((ArrayAdapter) keyAdapter).getPosition(song.getSongKey());
                    mKey.setSelection(pos);
                } else {
                    // A new song starts at tempo 120 in 4/4 time.
                    mTempo.setText((Long.valueOf(120L)).toString());
                    mTimeSignatureBeats.setText((Long.valueOf(4L)).toString());
                    mTimeSignatureNoteValue.setText((Long.valueOf(4L)).toString());
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Only the id and type survive recreation; the other form fields rely on the views' own state
     * saving.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("_id", mSongID);
        outState.putSerializable("song_type", mSongType);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs when returning from the Dropbox authorization started by the save button; the queued
     * file list is the signal that a token may need saving.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Handle changes in token authentication
        if (mDropboxFiles != null && !mDropboxFiles.isEmpty()) {
            DropboxClientFactory.saveAccessTokenAfterAuth(getApplicationContext(), this);
        }
    }

    /**
     * Closes the database adapters when the activity is torn down, including when the system
     * destroys it without a button press.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDBConnections();
    }

    /**
     * When permission is granted, the photo picker opens with SELECT_PHOTO so its result is
     * handled like any other image choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_RESULT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent gallery = FileUtilities.selectPhotoFromCameraRoll(SongEdit.this);
                startActivityForResult(gallery, SELECT_PHOTO);
            }
        }
    }

    /**
     * Routes a picker result by request code into the audio or document field. Cancelled or failed
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Returning here also protects the getData and getExtras calls below from a cancelled
        // picker's null intent.
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri selectedFile = imageReturnedIntent.getData();
        String filename;
        String savedUriPath;
        String dropboxFilePath;
        String dropboxRevision;

        // The system pickers return a content URI in getData, while the file chooser returns
        // "filepath" and "dbx_file_revision" extras.
        switch (requestCode) {
            case SELECT_PHOTO:
                // Below Android Q, a gallery image's path is read from the MediaStore DATA column
                // and shown as the document with an empty revision. On Q and later, or without a
                // URI, control falls through to the document handling.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && selectedFile != null) {
                    selectedFile = imageReturnedIntent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedFile, filePathColumn, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String picturePath = cursor.getString(columnIndex);
                            TextView tv = SongEdit.this.findViewById(R.id.doc_name);
                            tv.setText(picturePath);
                            tv.setTag("");
                        }
                        cursor.close();
                    }
                    break;
                }
                // Otherwise the image is handled like a document
            case DOCUMENT_PATH:
                // On Q and later the picked file is copied into the app's own directory; the
                // document field shows the copy's path and the other field's tag keeps the
                // original display name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && selectedFile != null) {
                    selectedFile = imageReturnedIntent.getData();
                    filename = UriHelpers.getFileName(this, selectedFile);
                    savedUriPath = FileUtilities.copyFileToSetlistHelperDirectory(this, selectedFile);
                    mOther.setTag(filename);
                    mDocument.setText(savedUriPath);
                } else {
                    // Results from the file chooser carry the path and Dropbox revision as extras;
                    // an empty path leaves the field unchanged.
                    Bundle extras = imageReturnedIntent.getExtras();
                    dropboxFilePath = extras.getString("filepath");
                    dropboxRevision = extras.getString("dbx_file_revision");
                    if (dropboxFilePath.length() != 0) {
                        TextView tv = SongEdit.this.findViewById(R.id.doc_name);
                        tv.setText(dropboxFilePath);
                        tv.setTag(dropboxRevision);
                    }
                }

                break;
            // Same two routes as documents: a copied file on Q and later, or the chooser's path
            // and revision, with the file name kept on the notes field's tag.
            case AUDIO_PATH:
                if (resultCode == RESULT_OK) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && selectedFile != null) {
                        selectedFile = imageReturnedIntent.getData();
                        filename = UriHelpers.getFileName(this, selectedFile);
                        savedUriPath = FileUtilities.copyFileToSetlistHelperDirectory(this, selectedFile);
                        mNotes.setTag(filename);
                        mAudio.setText(savedUriPath);
                    } else {
                        Bundle extras = imageReturnedIntent.getExtras();
                        dropboxFilePath = extras.getString("filepath");
                        dropboxRevision = extras.getString("dbx_file_revision");
                        if (dropboxFilePath.length() != 0) {
                            mAudio.setText(dropboxFilePath);
                            mAudio.setTag(dropboxRevision);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Collects the form into a Song and, when saveToDB is true, writes it: a new song is inserted
     * and gets tags, while an existing one is reloaded, overwritten field by field and updated.
     */
    private Song saveState(Boolean saveToDB) {
        String songName = mSongNameText.getText().toString();
        String notes = mNotes.getText().toString();
        String other = mOther.getText().toString();
        String youTubeUrl = mYouTubeUrl.getText().toString();
        String songLengthMinuteString = mSongLengthMin.getText().toString();
        String songLengthSecondString = mSongLengthSecond.getText().toString();
        String tempoString = mTempo.getText().toString();
        String timeSignatureTopString = mTimeSignatureBeats.getText().toString();
        String timeSignatureBottomString = mTimeSignatureNoteValue.getText().toString();
        String audioLocation = mAudio.getText().toString();
        String audioRevision = "";
        String audioFilename = "";
        // A null tag means no revision; the empty string is stored instead.
        if (mAudio.getTag() != null) {
            audioRevision = mAudio.getTag().toString();
        }
        // The file name is kept only when there is a location, so a cleared audio field also
        // clears the stored name.
        if (!audioLocation.isEmpty() && mNotes.getTag() != null) {
            audioFilename = mNotes.getTag().toString();
        }

        // Locations are stored in the form SongDBAdapter.setReplacementFilePath makes with the
        // storage location list; populateFields passes the stored value through
        // getReplacementFilePath with that same list when reading.
        audioLocation = SongDBAdapter.setReplacementFilePath(audioLocation, mApp.getAllStorageLocations());
        String documentLocation = mDocument.getText().toString();
        String documentRevision = "";
        if (mDocument.getTag() != null) {
            documentRevision = mDocument.getTag().toString();
        }
        String documentFilename = "";
        if (!documentLocation.isEmpty() && mOther.getTag() != null) {
            documentFilename = mOther.getTag().toString();
        }
        documentLocation = SongDBAdapter.setReplacementFilePath(documentLocation, mApp.getAllStorageLocations());
        // Empty length fields count as 0; non-empty text that is not a whole number makes
        // Long.valueOf throw.
        long songLengthMinutes = 0;
        long songLengthSeconds = 0;
        if (songLengthMinuteString != null && songLengthMinuteString.length() != 0) {
            songLengthMinutes = Long.valueOf(songLengthMinuteString).longValue();
        }
        if (songLengthSecondString != null && songLengthSecondString.length() != 0) {
            songLengthSeconds = Long.valueOf(songLengthSecondString).longValue();
        }
        // For example, 3 minutes and 45 seconds become 3 * 60 + 45 = 225 seconds.
        long songLengthTotal = songLengthMinutes * 60 + songLengthSeconds;

        // Beats and note value are set only from non-empty fields; otherwise MetronomeValues keeps
        // its own defaults.
        MetronomeValues values = new MetronomeValues();
        long tempo = 0;
        if (tempoString != null && tempoString.length() != 0) {
            tempo = Long.valueOf(tempoString);
        }

        if (timeSignatureTopString != null && timeSignatureTopString.length() != 0) {
            values.beats = Long.valueOf(timeSignatureTopString);
        }

        if (timeSignatureBottomString != null && timeSignatureBottomString.length() != 0) {
            values.noteValue = Long.valueOf(timeSignatureBottomString);
        }

        long artistID = -1;
        long genreID = -1;

        // Artist and genre rows are created or looked up only when saving; otherwise both ids stay
        // -1.
        if (saveToDB == true) {
            artistID = saveArtist();
            genreID = saveGenre();
        }

        String key = (String) mKey.getSelectedItem();
        // The checkbox is stored as 1 when checked and 0 when not.
        Long deprecated = (long) (mDepreciated.isChecked() == true ? 1 : 0);

        ContentResolver cr = this.getContentResolver();
        Date nowDate = DateConverter.getCurrentUTCDate();

        Song thisSong;
        // A new song is built from scratch with id -1, the current UTC time and the form values.
        if (mSongID == -1L) {
            //User is adding a new song
            thisSong = new Song(-1L, songName, mSongType, artistID, genreID, tempo, songLengthTotal, notes, 0L, "", "sample_user", deprecated, key, -1L, nowDate);
            thisSong.setOther(other);
            thisSong.setYouTubeUrl(youTubeUrl);
            thisSong.setaudioLocation(audioLocation);
            thisSong.setDbxAudioRev(audioRevision);
            if (!audioLocation.isEmpty()) {
                thisSong.setAudioFileName(audioFilename);
            } else {
                thisSong.setAudioFileName("");
            }
            thisSong.setDocumentLocation(documentLocation);
            thisSong.setDbxDocumentRev(documentRevision);

            if (!documentFilename.isEmpty()) {
                thisSong.setDocumentFileName(documentFilename);
            } else {
                thisSong.setDocumentFileName("");
            }
            thisSong.setTimeSignature(values);

            if (saveToDB == true) {
                // The returned row id replaces -1, so a second save in the same session updates
                // the row instead of inserting it again.
                mSongID = SongDBAdapter.insertSong(cr, thisSong);

                //Populate song tags
                if (mTags != null && !mTags.isEmpty()) {
                    // Tags are added only for newly inserted songs; editing a song leaves its tags
                    // alone.
                    TagDBAdapter.addSongTags(cr, mSongID, mTags);
                }
            }
        } else {
            //User is editing an existing song
            thisSong = SongDBAdapter.getSongFromID(getContentResolver(), mSongID);
            // Starting from the stored song keeps any fields this form does not show, then every
            // form value overwrites its field.
            thisSong.setName(songName);
            thisSong.setArtistID(artistID);
            thisSong.setGenreID(genreID);
            thisSong.setTempo(tempo);
            thisSong.setSongLength(songLengthTotal);
            thisSong.setNotes(notes);
            thisSong.setDeprecated(deprecated);
            thisSong.setSongKey(key);
            thisSong.setOther(other);
            thisSong.setYouTubeUrl(youTubeUrl);
            thisSong.setaudioLocation(audioLocation);
            thisSong.setDbxAudioRev(audioRevision);
            if (!audioLocation.isEmpty()) {
                thisSong.setAudioFileName(audioFilename);
            } else {
                thisSong.setAudioFileName("");
            }
            thisSong.setDocumentLocation(documentLocation);
            thisSong.setDbxDocumentRev(documentRevision);
            if (!documentFilename.isEmpty()) {
                thisSong.setDocumentFileName(documentFilename);
            } else {
                thisSong.setDocumentFileName("");
            }
            thisSong.setTimeSignature(values);
            // Lyrics are recomputed from the updated song before the update is written.
            thisSong.setLyrics(SongDBAdapter.updateLyricsFromSong(getContentResolver(), thisSong));

            // The two true arguments are passed to updateSong unchanged.
            if (saveToDB == true) {
                SongDBAdapter.updateSong(cr, mSongID,
                        thisSong, true, true);
            }
        }

        return thisSong;
    }

    /**
     * Returns -1 for an empty artist field; otherwise the adapter returns the id of the artist
     * with that name, adding the artist if needed.
     */
    private long saveArtist() {
        long artistID = -1;
        String artistName = mArtist.getText().toString();
        if (!artistName.equals("")) {
            artistID = ArtistDBAdapter.getArtistIdNewOrExisting(getContentResolver(), artistName);
        }

        return artistID;
    }

    /**
     * Looks the genre up by exact name and inserts it when absent. An empty name, or an
     * SQLException while saving, gives -1.
     */
    private long saveGenre() {
        long genreID = -1;
        String genreName = mGenre.getText().toString();
        if (!genreName.equals("")) {
            try {
                Genre genreItem = GenreDBAdapter.getGenreItemByName(getContentResolver(), genreName);
                // A null lookup means the name is new, so a row is inserted; -1L is passed as the
                // insert's third argument.
                if (genreItem == null) {
                    genreID = GenreDBAdapter.insertGenre(getContentResolver(), genreName, -1L);
                } else {
                    genreID = genreItem.getID();
                }
            } catch (SQLException sqlex) {
                // The failure is logged and the song is saved with no genre.
                Log.e(this.getClass().toString(), String.format("Problem saving genre: %s", sqlex.getMessage()));
            }
        }
        return genreID;
    }

    /**
     * Called with the source the user picked for a request code; it starts the matching picker,
     * and the same request code routes the result in onActivityResult.
     */
    @Override
    public void onSelect(int source, int requestCode) {

        // For the system picker, the request code chooses the intent: photo, audio, or document
        // for DOCUMENT_PATH and any other code.
        if (source == FileUtilities.SOURCE_SYSTEM_PICKER) {
            // Local file system
            Intent intent = null;
            switch (requestCode) {
                case SELECT_PHOTO:
                    intent = FileUtilities.selectPhotoFromCameraRoll(this);
                    break;
                case AUDIO_PATH:
                    intent = FileUtilities.selectAudio(this);
                    break;
                case DOCUMENT_PATH:
                default:
                    intent = FileUtilities.selectDocument(this);
                    break;
            }
            // The system picker's result comes back with a content URI in getData.
            startActivityForResult(intent, requestCode);
        } else if (source == FileUtilities.SOURCE_DROPBOX) {
            // Dropbox
            Intent intent = new Intent(this, FileChooserActivity.class);
            intent.putExtra("isDirectory", false);
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", true);
            startActivityForResult(intent, requestCode);

        } else if (requestCode == SELECT_PHOTO) {
            // For any other source, a photo request opens the gallery filtered to image types.
            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*"); // set to always use this filter
            startActivityForResult(gallery, SELECT_PHOTO);
        } else {
            // Every remaining request opens the file chooser for files across all sources, not
            // only Dropbox.
            Intent intent = new Intent(this, FileChooserActivity.class);
            intent.putExtra("isDirectory", false);
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", false);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Runs as the refresh callback passed to DropboxClientFactory: it builds a client from the
     * stored access token and starts downloading the files queued by the save button.
     */
    @Override
    public void completeDropboxRefresh() {
        DropboxClientFactory.init(this, MyApplication.getAccessToken(getApplicationContext()));
        DbxClientV2 client = DropboxClientFactory.getClient();
        // The downloader gets the same list the save button filled, and this activity as delegate
        // receives onFinishDownloading.
        DropboxFileDownloader downloader = new DropboxFileDownloader(this, client, mDropboxFiles);
        downloader.delegate = this;
        downloader.execute();
    }

    /**
     * Sets the saved song id as the result and finishes the activity whatever the success flag and
     * revision are.
     */
    @Override
    public void onFinishDownloading(Boolean success, String revision) {
        Intent i = new Intent();
        i.putExtra("songid", mSongID);
        setResult(RESULT_OK, i);
        closeDBConnections();
        SongEdit.this.finish();
    }


}
