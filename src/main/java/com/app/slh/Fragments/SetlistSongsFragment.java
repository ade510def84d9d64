/*
 * Shows the songs of one setlist in a drag-sortable list and edits their order and membership
 * through the content provider. A CursorLoader queries the setlist-song provider URI built from
 * the setlist id given in the arguments, and onLoadFinished feeds the rows to the adapter and the
 * footer totals. Drags, additions returned from the song editor or catalog selector, and removals
 * each rewrite rows through the ContentResolver and then call notifyChange, which makes the loader
 * requery. Each row has a sequence number that counts every row, and a display number that
 * advances only after type 0 rows (songs), so a break (type 1) shares the number of the song that
 * follows it. mSelectedSong is set when a row is clicked and anchors where added songs go;
 * onActivityResult, removal and loader reset clear it.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SetlistSongItemAdapter;
import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.LyricSearchActivity;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.TimeUtil;
import com.app.slh.viewmodel.SetlistSongViewModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own loader callback, and passes itself to the adapter, which lets rows call back
 * into removeSetlistSong through ISetlistSong.
 */
public class SetlistSongsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ISetlistSong {

    /**
     * The loader id used by every initLoader call here. Because the id is reused, later calls
     * attach to the existing loader instead of starting a new one, and if that loader already
     * holds data it is delivered again to onLoadFinished.
     */
    static final int SETLIST_LOADER = 4;

    /**
     * Ids for menu items created in code; onOptionsItemSelected switches on these together with
     * the resource ids R.id.lyric_search_menu and R.id.menu_print.
     */
    private static final int ID_ADD_CATALOG = Menu.FIRST + 1;
    private static final int ID_ADD_NEW = Menu.FIRST + 2;
    private static final int ID_ADD_BREAK = Menu.FIRST + 4;
    private static final int ID_REORDER = Menu.FIRST + 5;
    private static final int ID_SEARCH = Menu.FIRST + 6;
    private static final int ID_SHARE = Menu.FIRST + 8;
    /**
     * Request codes checked in onActivityResult. ADD_NEW_SONG is used by openAddNewSongActivity
     * for both new songs and new breaks.
     */
    public static final int ADD_NEW_SONG = 1;
    public static final int UPDATE_SONG = 3;

    /**
     * Bundle key under which onSaveInstanceState stores the list's selected position.
     */
    private static final String SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY";
    private ListView mListView;
    private SetlistSongItemAdapter mSetlistSongAdapter;
    TextView mEmptyText;
    private ProgressBar mLoader;
    /**
     * Row last clicked, or set through setSelectedSong. While it is non-null, songs returned from
     * the add screens are inserted right after it instead of at the end. onActivityResult,
     * onLoaderReset and removeSetlistSong reset it to null.
     */
    private SetlistSongViewModel mSelectedSong = null;
    /**
     * Stays -1 when the fragment has no arguments; the ADD_NEW_SONG result inserts nothing in that
     * case.
     */
    private Long mSetlistID = -1L;
    Cursor songCursor;
    private TextView mTotalSongs;
    private TextView mSongLength;
    MyApplication mApp;
    View mfooter = null;
    /**
     * Footer holding the total time and song count written by updateFooterItems; it is hidden
     * without the setlist features.
     */
    LinearLayout mFooter;
    private WebView mWebView;
    SetlistDBAdapter mSetlistDBAdapter;
    SongDBAdapter mSongDBAdapter;

    public SetlistSongViewModel getSelectedSong() {
        return mSelectedSong;
    }

    public void setSelectedSong(SetlistSongViewModel mSelectedSong) {
        this.mSelectedSong = mSelectedSong;
    }

    @SuppressWarnings("unused")
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int from) {
                }
            };

    /**
     * Handles a finished drag, where from and to are list positions. Both rows are read before
     * anything is written, so the target's stored sequence number is the slot to move into. Moving
     * toward the top and moving toward the bottom need different renumbering walks. Afterwards
     * notifyChange makes the loader requery and show the new order, and the setlist's last-updated
     * value is set as on every other edit path.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {

                    // A drop on the starting position changes nothing in the database; the adapter
                    // is only told to redraw so the dragged row is shown normally again.
                    if (from == to) {
                        mSetlistSongAdapter.notifyDataSetChanged();
                        return;
                    }

                    DragSortListView dslv = (DragSortListView) getListView();
                    // Each item is a cursor placed on that row; it is turned into a view model
                    // straight away, before the next lookup.
                    SetlistSongViewModel draggingSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) dslv.getItemAtPosition(from));
                    SetlistSongViewModel replacingSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) dslv.getItemAtPosition(to));
                    ContentResolver cr = getActivity().getContentResolver();

                    // Example: dragging the row at position 5 onto position 2 gives from > to, so
                    // moveSetlistSongUp runs with the sequence number of the row at position 2.
                    if (from > to) {
                        moveSetlistSongUp(draggingSong.getSetlistSongID(), replacingSong.getSequenceNumber());
                    } else {
                        moveSetlistSongDown(draggingSong.getSetlistSongID(), replacingSong.getSequenceNumber());
                    }

                    cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
                    SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setlist_song_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // newInstance stores the id under "setlistid"; without arguments mSetlistID keeps -1.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            mSetlistID = bundle.getLong("setlistid");
        }

        // The layout's list must be a DragSortListView, or this cast fails; the drop listener is
        // what persists reordering.
        DragSortListView dslv = (DragSortListView) getListView();
        dslv.setDropListener(onDrop);

        mSongLength = getActivity().findViewById(R.id.line1);
        mTotalSongs = getActivity().findViewById(R.id.line2);
        mListView = getActivity().findViewById(android.R.id.list);
        mLoader = getActivity().findViewById(R.id.progressbar_loading);
        mEmptyText = getActivity().findViewById(android.R.id.empty);
        mFooter =  getActivity().findViewById(R.id.footer);

        // Called before any of the feature-flag checks below read the application's flags.
        mApp = (MyApplication) getActivity().getApplication();
        mApp.updatePurchaseInfo();

        if (!mApp.getIsSetlistFeaturesEnabled()) {
            mFooter.setVisibility(LinearLayout.GONE);
        }

        // Without the setlist features a banner ad is shown below the list
        if(!mApp.getIsSetlistFeaturesEnabled() && !mApp.getIsSetlistFeaturesEnabled()){

            // The list gets new RelativeLayout parameters that place it above the banner, so the
            // ad does not cover the last rows. The listed test device ids are set on the global
            // Mobile Ads request configuration before the banner request is built.
            AdView adView = getActivity().findViewById(R.id.adView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.adView);

            mListView.setLayoutParams(params);
            adView.setVisibility(RelativeLayout.VISIBLE);

            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("63F6C0735769D680AAE6955A5EC522B7");
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        mEmptyText.setText(getString(R.string.nosetlistsongs));

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // Built in normal mode (reorder flag false). The fragment is passed for two of the
        // adapter's parameters, and the same kind of adapter is rebuilt when reorder mode starts
        // and ends.
        mSetlistSongAdapter = new SetlistSongItemAdapter(getActivity(), this, this, false, mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(), SystemUtil.isTablet(getActivity()), mApp.getTheListSize());

        setListAdapter(mSetlistSongAdapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keeping the screen on defaults to true, but it applies only when the lyrics features are
        // enabled.
        boolean keepScreenOn = prefs.getBoolean("setlist_songs_display", true);

        if (mApp.getIsLyricsFeaturesEnabled() && keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Shows the progress bar until the first load; initLoader then leads to onCreateLoader
        // and, once the query returns, onLoadFinished.
        setListShown(false, true);
        this.getLoaderManager().initLoader(SETLIST_LOADER, null, this);
    }

    public SetlistSongsFragment() {
        super();
    }

    /**
     * With shown false, the list and the empty text are hidden, the progress bar is shown and the
     * song count is cleared; the second argument is ignored. With shown true, the progress bar is
     * hidden and the second argument picks what is visible: true shows the empty text, false shows
     * the list. onLoadFinished passes whether the cursor is empty, while editing paths pass
     * (false, true) to show progress until the reload.
     */
    public void setListShown(boolean shown, boolean loaderNeedAnimation) {
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown ? View.GONE : View.VISIBLE);

        if (!shown) {
            mTotalSongs.setText("");
        } else {
            mListView.setVisibility(loaderNeedAnimation ? View.GONE : View.VISIBLE);
            mEmptyText.setVisibility(loaderNeedAnimation ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean documentDisplay = prefs.getBoolean("document_display", true);
        boolean useExternalViewer = prefs.getBoolean("use_external_pdf_viewer", false);

        Cursor currentSongCursor = (Cursor) l.getItemAtPosition(position);
        // Saving the clicked row here also makes it the insertion anchor for a later add result.
        mSelectedSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(currentSongCursor);

        ContentResolver cr = getActivity().getContentResolver();
        String documentLocation = SongDBAdapter.getDocumentLocation(cr, mSelectedSong.getID(), mApp.getAllStorageLocations());
        String docPath = DropboxUtil.getDropboxPath(getActivity(), documentLocation);
        String lyrics = mSelectedSong.getLyrics();
        boolean isImage = StringUtils.endsWith(docPath.toLowerCase(), "jpg") ||
                StringUtils.endsWith(docPath.toLowerCase(), "jpeg") ||
                StringUtils.endsWith(docPath.toLowerCase(), "png");
        boolean isPDF = StringUtils.endsWith(docPath.toLowerCase(), "pdf");

        if (docPath.isEmpty() || !lyrics.isEmpty() || !documentDisplay || (isPDF && !useExternalViewer) || (isImage && !useExternalViewer)) {
            Intent intent = new Intent(getActivity(), LyricActivity.class);
            intent.putExtra("songid", mSelectedSong.getID());
            intent.putExtra("setlistsongid", mSelectedSong.getSetlistSongID());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } else {
            LyricFragment.openDocument(getActivity(), docPath);
        }
    }

    private void updateFooterItems() {
        // Totals come from separate SetlistDBAdapter queries rather than from the loaded cursor,
        // and are only shown with the setlist features enabled.
        if (mApp.getIsSetlistFeaturesEnabled()) {
            String numSongs = SetlistDBAdapter.getTotalNumberOfSongs(this.getActivity(), this.mSetlistID);
            mTotalSongs.setText(numSongs);

            Long total = SetlistDBAdapter.getTotalSetlistTimeInSeconds(getActivity(), this.mSetlistID);
            mSongLength.setText(getString(R.string.totaltime) + " " + setTotalSetlistTimeString(total));
        }
    }

    /**
     * Splits a second count into hours, minutes and seconds using integer division; longValue
     * drops any fraction. Example: 3725 gives 3725 / 3600 = 1 hour, remainder 125, which is 2
     * minutes and 5 seconds, so {1, 2, 5}.
     */
    public static int[] splitToComponentTimes(BigDecimal biggy) {
        long longVal = biggy.longValue();
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        return new int[]{hours, mins, secs};
    }

    /**
     * Formats the total as h:mm:ss when there is at least an hour, otherwise as mm:ss. Examples:
     * 3725 becomes "1:02:05" and 185 becomes "03:05". Zero or a negative value gives "0".
     */
    private String setTotalSetlistTimeString(long time) {
        String totaltime = "0";
        if(time>0){
            int[] ia = splitToComponentTimes(new BigDecimal(time));
            if(ia[0]>0) {
                totaltime = ia[0] + ":" + String.format("%02d", ia[1]) + ":" + String.format("%02d", ia[2]) ;
            } else {
                totaltime = String.format("%02d", ia[1])  + ":" + String.format("%02d", ia[2]);
            }
        }
        return totaltime;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ContentResolver cr = getActivity().getContentResolver();
        switch (requestCode) {
            case ADD_NEW_SONG: {
                if (resultCode == Activity.RESULT_OK) {
                    // The editor returns the new song's id under "songid". With a selected row,
                    // insertSongs places the song after it and renumbers the whole list; without
                    // one, the song is appended.
                    long songId = intent.getExtras().getLong("songid", -1L);
                    if (mSetlistID != -1 && songId != -1) {
                        if (mSelectedSong != null) {
                            ArrayList<String> songids = new ArrayList<>();
                            // Wrapped as a list of strings so the single id can go through the
                            // same insertSongs path as the catalog selector's comma-separated ids.
                            songids.add(Long.valueOf(songId).toString());
                            insertSongs(songids, mSelectedSong.getID(), cr);
                        } else {
                            SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, mSetlistID, songId);
                        }
                    }

                    // Shows the progress bar until the notifyChange at the end of this method
                    // brings the reload.
                    setListShown(false, true);
                    SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
                }
            }
            break;

            case UPDATE_SONG: {
                if (resultCode == Activity.RESULT_OK) {
                    setListShown(false, true);
                }
            }
            break;

            case SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT: {
                if (resultCode == Activity.RESULT_OK) {
                    // The selector returns ids as one comma-separated string; an empty string
                    // means nothing was chosen and nothing is written. Example: "12, 7" splits
                    // into "12" and " 7", which are trimmed before parsing.
                    String songids = intent.getExtras().getString("songids");
                    if (songids.length() != 0) {
                        ArrayList<String> items = new ArrayList<>();
                        items.addAll(Arrays.asList(songids.split(",")));

                        if (mSelectedSong != null) {
                            insertSongs(items, mSelectedSong.getID(), cr);
                        } else {
                            // Appends after the current maximums, raising both numbers by one for
                            // each new row whatever its type. Example: with a maximum sequence of
                            // 8 and a maximum display number of 6, two songs are written as (9, 7)
                            // and (10, 8).
                            Long max = SetlistSongDBAdapter.getMaxSequenceNumber(cr, mSetlistID);
                            Long maxDisplayVal = SetlistSongDBAdapter.getMaxDisplaySequenceNumber(cr, mSetlistID);
                            int posOffset = 1;
                            for (int i = 0; i < items.size(); i++) {
                                long songId = Long.parseLong(items.get(i).trim());
                                SetlistSongDBAdapter.insertSetlistSong(cr, new SetlistSong(mSetlistID, songId, max + posOffset, maxDisplayVal + posOffset));
                                posOffset++;
                            }
                        }
                        setListShown(false, true);
                        SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
                    }
                }
            }
            break;
        }
        mSelectedSong = null;

        cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
    }

    /**
     * Renumbers the whole list while inserting the new songs after the row whose song id equals
     * id. It walks the adapter rows in order, giving each row the next sequence number and the
     * current display number, which rises only after type 0 rows. The match is by song id, so
     * every row holding that song gets the new songs after it. Example: rows A (song), B (break),
     * C (song) with A selected and song X added give A (1,1), X (2,2), B (3,3), C (4,3). With id
     * equal to -1, nothing is written.
     */
    private void insertSongs(ArrayList<String> songids, Long id, ContentResolver cr) {
        List<SetlistSong> changedList = new ArrayList<>();

        if (id != -1) {
            // The adapter still holds the rows from the last load, so the rows inserted inside
            // this loop are not among the rows it walks.
            ListAdapter la = this.getListView().getAdapter();
            int len = la.getCount();
            int posOffset = 1;
            int setlistSongDisplayVal = 1;
            for (int i = 0; i < len; i++) {
                SetlistSongViewModel sItem = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) la.getItem(i));
                int thisPosOffset = posOffset++;
                changedList.add(new SetlistSong(sItem.getSetlistSongID(), mSetlistID, sItem.getID(), thisPosOffset, setlistSongDisplayVal));

                if (sItem.getSongType() == 0L) {
                    setlistSongDisplayVal++;
                }

                // New songs go directly after the selected song
                if (id.equals(sItem.getID())) {
                    for (int j = 0; j < songids.size(); j++) {
                        long songId = Long.parseLong(songids.get(j).trim());
                        long nextOffset = posOffset++;
                        long displayOffSet = setlistSongDisplayVal;
                        Long setlistSongId = SetlistSongDBAdapter.insertSetlistSong(cr, new SetlistSong(mSetlistID, songId, nextOffset, displayOffSet));
                        changedList.add(new SetlistSong(setlistSongId, mSetlistID, songId, nextOffset, displayOffSet));

                        // Whether a new row moves the display number on depends on its own song
                        // type, read from the database because it is not among the loaded rows.
                        Long songType = SongDBAdapter.getSongType(cr, songId);
                        if (songType == 0L) {
                            setlistSongDisplayVal++;
                        }
                    }
                }
            }

            // Numbers are written only after every insert, so each stored row, including the new
            // ones, ends up with the values worked out in the walk.
            for (SetlistSong song : changedList) {
                SetlistSongDBAdapter.updateSong(cr, song.getID(), song.getSetlistID(), song.getSongID(), song.getSequenceNum(), song.getDisplaySequenceNum());
            }
        }
    }

    /**
     * Prints the setlist by building HTML from the database and loading it into an off-screen
     * WebView. Printing waits for onPageFinished, because the print adapter is taken from the
     * rendered page. Display preferences pick which song fields appear, and the index shown is the
     * display sequence number, so breaks do not take a number.
     */
    private void createWebPrintJob() {
        WebView webView = new WebView(requireActivity());

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView itself load any navigation.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Once the page is rendered, the view is handed to the print overload and the field
            // reference that kept it alive is dropped.
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        boolean showArtist = prefs.getBoolean("show_artist_pref", true);
        boolean showGenre = prefs.getBoolean("show_genre_pref", false);
        boolean showKey = prefs.getBoolean("show_key_pref", true);
        boolean showTempo = prefs.getBoolean("show_tempo_pref", true);
        boolean showNotes = prefs.getBoolean("show_notes_pref", false);
        boolean showLength = prefs.getBoolean("show_song_length_pref", false);
        boolean showOther = prefs.getBoolean("show_other_pref", false);
        boolean showIndex = prefs.getBoolean("show_setlist_song_number", true);


        ContentResolver cr = this.getContext().getContentResolver();
        SetlistItem setlist = SetlistDBAdapter.getSetlistFromId(cr, mSetlistID);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);

        // Each row costs separate queries for its song and, when enabled, its artist and genre.
        Cursor setlistSongCursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(cr, mSetlistID);
        StringBuilder sb = new StringBuilder();
        if (setlistSongCursor != null) {
            if (setlistSongCursor.moveToFirst()) {
                do {
                    SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSongItemFromCursor(setlistSongCursor);
                    if (setlistSong != null) {
                        Song song = SongDBAdapter.getSongFromID(cr, setlistSong.getSongID());
                        if (song != null) {
                            // Type 0 rows become one line with the enabled fields; any other type,
                            // such as a break, becomes a bold heading with blank lines around it.
                            if (song.getSongType() == 0L) {
                                String indexStr = "";
                                if (showIndex) {
                                    indexStr = String.format("%d: ", setlistSong.getDisplaySequenceNum());
                                }
                                String artist = "";
                                if (showArtist) {
                                    Artist a = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());
                                    if (a != null) {
                                        artist = " - " + a.getName();
                                    }
                                }
                                String genre = "";
                                if (showGenre) {
                                    Genre g = GenreDBAdapter.getGenreByID(cr, song.getGenreID());
                                    if (g != null) {
                                        genre = " - " + g.getName();
                                    }
                                }
                                String key = "";
                                if (showKey) {
                                    if (song.getSongKey() != null) {
                                        key = " - " + song.getSongKey();
                                    }
                                }
                                String tempo = "";
                                if (showTempo) {
                                    if (song.getTempo() != null) {
                                        tempo = " - " + song.getTempo();
                                    }
                                }
                                String songLength = "";
                                if (showLength) {
                                    if (song.getSongLength() > 0) {
                                        songLength = " - " + TimeUtil.convertTimeToString(song.getSongLength());
                                    }
                                }
                                String notes = "";
                                if (showNotes) {
                                    if (song.getNotes() != null && song.getNotes().length() > 0) {
                                        // Notes and other text go on their own line, indented with
                                        // four non-breaking spaces.
                                        notes = String.format("<br/>&nbsp;&nbsp;&nbsp;&nbsp;%s", song.getNotes());
                                    }
                                }
                                String other = "";
                                if (showOther) {
                                    if (song.getOther() != null && song.getOther().length() > 0) {
                                        other = String.format("<br/>&nbsp;&nbsp;&nbsp;&nbsp;%s", song.getOther());
                                    }
                                }
                                // Order of parts: optional index, name, then artist, genre, tempo,
                                // key and length, each starting with " - " when present, followed
                                // by the notes and other lines.
                                sb.append(String.format("%s%s %s%s%s%s%s%s%s<br/>", indexStr, song.getName(), artist, genre, tempo, key, songLength, notes, other));
                            } else {
                                String notes = "";
                                if (showNotes) {
                                    if (song.getNotes() != null && song.getNotes().length() > 0) {
                                        notes = String.format("<br/>&nbsp;&nbsp;&nbsp;&nbsp;%s", song.getNotes());
                                    }
                                }
                                String other = "";
                                if (showOther) {
                                    if (song.getOther() != null && song.getOther().length() > 0) {
                                        other = String.format("<br/>&nbsp;&nbsp;&nbsp;&nbsp;%s", song.getOther());
                                    }
                                }
                                sb.append(String.format("<br/><b>%s</b>%s%s<br/><br/>", song.getName(), notes, other));
                            }
                        }

                    }
                } while (setlistSongCursor.moveToNext());
            }
            setlistSongCursor.close();
        }

        // The page has the setlist name as a heading, then the gig location and the gig date
        // formatted as full date and short time, then the song lines.
        webView.loadDataWithBaseURL(null, String.format("<html><body><h2>%s</h2><h4>%s %s</h4><div>%s<div></body></html>", setlist.getName(), setlist.getGigLocation() + "<br/>", df.format(setlist.getGigDate()), sb.toString()), "text/HTML", "UTF-8", null);
        // Keep a reference so the WebView is not collected before the page has loaded
        mWebView = webView;
    }

    private void createWebPrintJob(WebView webView) {
        // Starts a system print job with default attributes, named after the app name followed by
        // " Document".
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        PrintAttributes printAttrs = new PrintAttributes.Builder().build();
        printManager.print(jobName, printAdapter, printAttrs);
    }

    private void createShareIntent() {
        // Shares the setlist as plain text through a chooser. The subject joins name, location and
        // formatted gig date. Each type 0 row becomes "n: name - artist - genre - key", where n is
        // the display sequence number, and any other type contributes just its name; lines end in
        // CRLF. Unlike printing, the display preferences are not read here. The cursor is closed
        // in finally even if building a line throws.
        ContentResolver cr = this.getActivity().getContentResolver();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        SetlistItem setlist = SetlistDBAdapter.getSetlistFromId(cr, mSetlistID);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s %s", setlist.getName(), setlist.getGigLocation(), df.format(setlist.getGigDate())));
        Cursor setlistSongCursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(cr, mSetlistID);
        StringBuilder sb = new StringBuilder();
        if (setlistSongCursor != null) {
            try {
                if (setlistSongCursor.moveToFirst()) {
                    do {
                        SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSongItemFromCursor(setlistSongCursor);
                        if (setlistSong != null) {
                            Song song = SongDBAdapter.getSongFromID(cr, setlistSong.getSongID());
                            if (song != null) {
                                if (song.getSongType() == 0L) {
                                    Artist a = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());
                                    String artist = a != null ? " - " + a.getName() : "";
                                    Genre g = GenreDBAdapter.getGenreByID(cr, song.getGenreID());
                                    String genre = g != null ? " - " + g.getName() : "";
                                    String key = "";
                                    if (song.getSongKey() != null) {
                                        key = " - " + song.getSongKey();
                                    }
                                    sb.append(String.format("%d: %s %s%s%s\r\n", setlistSong.getDisplaySequenceNum(), song.getName(), artist, genre, key));
                                } else {
                                    sb.append(String.format("%s\r\n", song.getName()));
                                }
                            }
                        }
                    } while (setlistSongCursor.moveToNext());
                }
            } finally {
                setlistSongCursor.close();
            }
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int theTheme = mApp.getTheTheme();
        boolean isThemeLight = theTheme == Consts.THEME_LIGHT;

        SubMenu add;
        add = menu.addSubMenu(getString(R.string.add));
        add.add(0, ID_ADD_NEW, 0, R.string.add_new);
        add.add(0, R.id.lyric_search_menu, 0, R.string.lyricsearch);
        add.add(0, ID_ADD_CATALOG, 0, R.string.add_catalog);
        add.add(0, ID_ADD_BREAK, 0, R.string.add_break);
        MenuItem reorder;
        reorder = menu.add(0, ID_REORDER, 0, R.string.reorder);
        int iconId = isThemeLight ? R.drawable.ic_reorder : R.drawable.ic_reorder_dark;
        reorder.setIcon(iconId);
        reorder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SubMenu overflow = menu.addSubMenu("Overflow");
        overflow.add(0, ID_SHARE, 0, R.string.share);
        overflow.add(0, R.id.menu_print, 0, R.string.print);

        MenuItem addItem = add.getItem();
        MenuItem overflowItem = overflow.getItem();

        iconId = isThemeLight ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark;
        addItem.setIcon(iconId);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        iconId = isThemeLight ? R.drawable.ic_overflow : R.drawable.ic_overflow_dark;
        overflowItem.setIcon(iconId);
        overflowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_ADD_NEW:
                // Song type 0 opens the editor for a regular song; ID_ADD_BREAK passes 1 for a
                // break. Both come back as ADD_NEW_SONG.
                openAddNewSongActivity(this, 0L, mSetlistID);
                break;
            case R.id.lyric_search_menu:
                Intent intent = new Intent(getActivity(), LyricSearchActivity.class);
                intent.putExtra("setlistId", mSetlistID);
                // Request code 0 matches no case in onActivityResult, but that method still clears
                // the selection and makes the list reload.
                startActivityForResult(intent, 0);
                return true;
            case ID_ADD_CATALOG:
                ListAdapter la = this.getListView().getAdapter();
                // Passes the song ids currently loaded in the list along with the request code
                // whose result onActivityResult turns into inserts.
                SongCatalogSelectorActivity.openAddSongFromCatalogActivity(this, SongDBAdapter.getSongIdsInSetlist(la), false, SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT);
                break;
            case ID_ADD_BREAK:
                openAddNewSongActivity(this, 1L, mSetlistID);
                break;
            case android.R.id.home:
                // Goes back to MainActivity and finishes this host activity.
                Intent mainActIntent = new Intent(getActivity(), MainActivity.class);
                startActivity(mainActIntent);
                getActivity().finish();
                break;
            case ID_SHARE:
                createShareIntent();
                break;
            case R.id.menu_print:
                createWebPrintJob();
                break;
            case ID_REORDER:
                ((SetlistSongsActivity) getActivity()).startSupportActionMode(new ActionModeReorder());
                final SharedPreferences settingsActivity = getActivity().getPreferences(Context.MODE_PRIVATE);
                String reorderhelp = settingsActivity.getString("reorderhelp", "no");
                if (reorderhelp == "no") {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.reorderhelper)).setTitle(getString(R.string.help)).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = settingsActivity.edit();
                            editor.putString("reorderhelp", "yes");
                            editor.commit();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Swaps in an adapter built with the reorder flag on while the action mode lasts, and one with
     * it off when it ends. Each swap calls initLoader with the existing id so the current cursor
     * is delivered again to the new adapter through onLoadFinished. onPrepareActionMode returns
     * false because the menu never changes, and item clicks are consumed without action.
     */
    private final class ActionModeReorder implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean showReorder = true;
            mSetlistSongAdapter = new SetlistSongItemAdapter(getActivity(), SetlistSongsFragment.this, SetlistSongsFragment.this, showReorder, mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(), SystemUtil.isTablet(getActivity()), mApp.getTheListSize());
            setListAdapter(mSetlistSongAdapter);
            SetlistSongsFragment.this.getLoaderManager().initLoader(SETLIST_LOADER, null, SetlistSongsFragment.this);
            mode.setTitle(R.string.reorder);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            boolean showReorder = false;
            mSetlistSongAdapter = new SetlistSongItemAdapter(getActivity(), SetlistSongsFragment.this, SetlistSongsFragment.this, showReorder, mApp.getIsLyricsFeaturesEnabled(), mApp.getTheTheme(), SystemUtil.isTablet(getActivity()), mApp.getTheListSize());
            setListAdapter(mSetlistSongAdapter);
            SetlistSongsFragment.this.getLoaderManager().initLoader(SETLIST_LOADER, null, SetlistSongsFragment.this);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_INDEX_KEY, getListView().getSelectedItemPosition());
        outState.putSerializable("_id", mSetlistID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches to the existing loader each time the fragment resumes.
        this.getLoaderManager().initLoader(SETLIST_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens SongEdit for a new song or break, preset to this setlist; the result returns through
     * this fragment's onActivityResult as ADD_NEW_SONG.
     */
    public static void openAddNewSongActivity(SetlistSongsFragment fragment, long songType, long setlistId) {
        Intent intent = new Intent(fragment.getActivity(), SongEdit.class);
        intent.putExtra("song_type", songType);
        intent.putExtra("setlistid", setlistId);
        fragment.startActivityForResult(intent, SetlistSongsFragment.ADD_NEW_SONG);
    }

    /**
     * Renumbers every row while moving the dragged row up to seqNum, the target's stored sequence
     * number. Rows are numbered in list order; at the target row, one sequence slot and (for a
     * dragged song of type 0) one display number are kept for the dragged row, which is given
     * seqNum when it is reached. Example: A1, B2, C3, D4, all songs, with D dropped on B: A gets
     * (1,1), B matches so (2,2) is kept, B gets (3,3), C gets (4,4), and D gets (2,2).
     */
    private void moveSetlistSongUp(long setlistSongId, long seqNum) {
        ListAdapter la = this.getListView().getAdapter();
        int len = la.getCount();
        long sequenceNum = 1;
        long displaySequenceNum = 1;
        long setlistSongDisplayNum = 0;
        ContentResolver cr = getActivity().getContentResolver();

        for (int i = 0; i < len; i++) {
            SetlistSongViewModel sItem = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) la.getItem(i));

            // The dragged song takes this slot; the rest move down by one
            if (sItem.getSequenceNumber() == seqNum) {
                setlistSongDisplayNum = displaySequenceNum;
                sequenceNum++;
                SetlistSong draggingSong = SetlistSongDBAdapter.getSetlistSong(cr, setlistSongId);
                Long songType = SongDBAdapter.getSongType(cr, draggingSong.getSongID());
                if (songType == 0L)
                    displaySequenceNum++;
            }

            // A row whose setlist-song record can no longer be read is skipped and not written.
            SetlistSong currentSetlistSong = SetlistSongDBAdapter.getSetlistSong(cr, sItem.getSetlistSongID());
            if (currentSetlistSong == null) {
                continue;
            }

            if (sItem.getSetlistSongID() == setlistSongId) {
                SetlistSongDBAdapter.updateSong(cr, currentSetlistSong.getID(), currentSetlistSong.getSetlistID(), currentSetlistSong.getSongID(), seqNum, setlistSongDisplayNum);

            } else {
                SetlistSongDBAdapter.updateSong(cr, currentSetlistSong.getID(), currentSetlistSong.getSetlistID(), currentSetlistSong.getSongID(), sequenceNum++, displaySequenceNum);

                if (sItem.getSongType() == 0L) {
                    displaySequenceNum++;
                }
            }
        }
    }

    /**
     * Renumbers every row while moving the dragged row down. The walk skips the dragged row and
     * numbers the others in order; right after writing the row whose stored sequence equals
     * seqNum, it writes the dragged row with the next numbers. Example: A1, B2, C3, D4 with A
     * dropped on C: B gets (1,1), C gets (2,2), then A (3,3), then D (4,4). The display number
     * again rises only after type 0 songs.
     */
    private void moveSetlistSongDown(long setlistSongId, long seqNum) {
        ListAdapter la = this.getListView().getAdapter();
        ContentResolver cr = getActivity().getContentResolver();
        int len = la.getCount();
        long currentSeqNum = 1;
        long displaySeqNumVal = 1;

        for (int i = 0; i < len; i++) {
            SetlistSongViewModel sItem = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) la.getItem(i));
            SetlistSong currentSong = SetlistSongDBAdapter.getSetlistSong(cr, sItem.getSetlistSongID());
            if (currentSong == null) {
                continue;
            }

            if (sItem.getSetlistSongID() != setlistSongId) {
                SetlistSongDBAdapter.updateSong(cr, currentSong.getID(), currentSong.getSetlistID(), currentSong.getSongID(), currentSeqNum++, displaySeqNumVal);
                if (sItem.getSongType() == 0L) {
                    displaySeqNumVal++;
                }

                // The dragged song is placed right after the song it was dropped on
                if (sItem.getSequenceNumber() == seqNum) {
                    SetlistSong draggingSong = SetlistSongDBAdapter.getSetlistSong(cr, setlistSongId);
                    Song song = SongDBAdapter.getSongFromID(cr, draggingSong.getSongID());
                    SetlistSongDBAdapter.updateSong(cr, draggingSong.getID(), draggingSong.getSetlistID(), draggingSong.getSongID(), currentSeqNum++, displaySeqNumVal);
                    if (song.getSongType() == 0L) {
                        displaySeqNumVal++;
                    }
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "name",
                "creation_date", "last_edit",
                "make_public", "created_by_user",
                "gig_location", "gig_date",};

        String selection = null;
        Uri baseUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + "SETLIST" + "/"
                + mSetlistID);
        return new CursorLoader(getActivity(), baseUri, projection, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            mSetlistSongAdapter.swapCursor(cursor);
            updateFooterItems();
            setListShown(true, cursor.getCount() == 0);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.format("Error loading cursor: %s", e.getMessage()));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mSetlistSongAdapter.swapCursor(null);
        mSelectedSong = null;
    }

    /**
     * Stores the id under "setlistid", the key onViewCreated reads to build the loader URI.
     */
    public static SetlistSongsFragment newInstance(long setlistId) {
        SetlistSongsFragment frag = new SetlistSongsFragment();

        Bundle args = new Bundle();
        args.putLong("setlistid", setlistId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public boolean removeSetlistSong(SetlistSongViewModel songItem) {
        boolean removed = false;

        ContentResolver cr = this.getActivity().getContentResolver();
        Long songType = SongDBAdapter.getSongType(cr, songItem.getID());
        removed = SetlistSongDBAdapter.removeSetlistSong(cr, songItem.getSetlistSongID());
        // Breaks exist only inside a setlist, so the song itself is deleted too
        if (songType == 1L) {
            SongDBAdapter.removeSong(cr, songItem.getID());
        }
        if (removed) {
            mSelectedSong = null;
            setListShown(false, true);
            cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
            SetlistSongDBAdapter.renumberSetlist(cr, mSetlistID);
            SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
        }

        return removed;
    }
}
