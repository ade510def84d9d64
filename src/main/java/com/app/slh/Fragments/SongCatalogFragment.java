/*
 * Shows the song catalog as an indexed list and runs its search, sort, filter, tag, import and
 * export actions. Every list refresh goes through one CursorLoader (SONG_LOADER), whose query URI
 * is built from five values: search text, sort column, filter clause, tag ids and the
 * show-deactivated flag. Sort, filter and tag filter are also saved in the default
 * SharedPreferences under "sortby", "filter" and "tag_filter", so they survive restarts. Fragment
 * arguments that carry "tags" turn the screen into a tag songs view, where removing a song only
 * removes its tag. Dialogs and activities started for a result either restart the loader with new
 * arguments or notify SongProvider.CONTENT_URI so the list reloads.
 */
package com.app.slh.Fragments;

import Interfaces.ITagFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.DocumentImportActivity;
import com.app.slh.LyricActivity;
import com.app.slh.LyricSearchActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.indexScroller.IndexableListView;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * List screen for the song catalog. It serves as its own loader callback, as the adapter's
 * ISongCatalog delegate (remove, add to setlist, add to tag), as the ITagFilter target of the tag
 * filter dialog, and as the IFileSelector that FileUtilities calls back after the import or export
 * source is chosen.
 */
public class SongCatalogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment, ISongCatalog, ITagFilter, FileUtilities.IFileSelector
{
    /**
     * Request code for SongEdit started from the add menu; onActivityResult reloads the list only
     * when the result is RESULT_OK.
     */
    public static final int             	ADD_NEW_SONG = 1;
    /**
     * Request code handled in onActivityResult the same way as ADD_NEW_SONG: on RESULT_OK the
     * progress view is shown and the song URI is notified.
     */
    public static final int             	UPDATE_SONG = 3;
    // Invariants
    static final int 		SONG_LOADER = 2;
    /**
     * Request code that goes through FileUtilities.promptForSelectFile into onSelect, then comes
     * back to onActivityResult with the chosen export location.
     */
    private static final int        EXPORT_SONG = 4;
    /**
     * Request code for import, routed the same way as EXPORT_SONG; its result also forwards mTags
     * to DocumentImportActivity.
     */
    private static final int 		IMPORT_SONG = 5;

    // State we need
    TextView            mEmptyText;
    /**
     * Footer row that holds the song count; it is hidden when setlist features are disabled, and
     * updateFooterItems then returns without touching it.
     */
    private LinearLayout mFooter;
    private TextView mLine1;
    private SongItemAdapter   mSongAdapter;
    /**
     * Row clicked last, rebuilt from the list cursor in onListItemClick.
     */
    private Song              mSelectedSong = null;
    private IndexableListView   mListView;
    /**
     * Progress area that setListShown shows while a load is pending and hides when results arrive.
     */
    private View                mLoader;
    /**
     * Action-bar edit text created only when the search menu item is chosen; it stays null until
     * then.
     */
    private EditText            search;
    /**
     * Read directly by onCreateLoader and not through loader arguments, so restarts with null
     * arguments still honour it.
     */
    boolean                     mShowDeactivated = false;
    private Boolean             mSyncDropbox = false;
    /**
     * Filter clause produced by FilterDialogFragment, for example "songs.name like '~abc~'"; an
     * empty string means no filter. It is mirrored in the "filter" preference.
     */
    String		        mFilter = "";
    /**
     * Comma-separated tag ids such as "3, 7" (the format showTagFilterDialog produces); an empty
     * string means no tag restriction. It either comes from the fragment arguments or from the
     * "tag_filter" preference.
     */
    String                      mTags = "";
    MyApplication               mApp;
    /**
     * True when mTags came from the saved tag filter preference rather than from arguments; it
     * decides whether the clear-filters item appears.
     */
    Boolean                     mIsSongListFilterByTags = false;
    /**
     * True when the fragment arguments carried non-empty tags. In that mode the add-from-catalog
     * item is offered, the tag filter item is hidden and clearing keeps the tags.
     */
    Boolean                     mIsTagSongsView = false;
    /**
     * Banner view found in the hosting activity's layout, not in this fragment's view; it is used
     * only when setlist features are disabled.
     */
    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the footer text as the row count plus a singular or plural word: a cursor with 1 row
     * gives "1 " plus the song string, 0 or 12 rows use the plural string, and a null cursor
     * counts as 0.
     */
    private void updateFooterItems(Cursor cursor)
    {
        // The footer is hidden in this mode (see onViewCreated), so there is nothing to update.
        if (mApp.getIsSetlistFeaturesEnabled() == false) return;

        // Loads can finish after the fragment is detached; getString on a null activity would
        // throw.
        if (getActivity() == null)
            return;

        int items = 0;
        if (cursor != null) {
            items = cursor.getCount();
        }
        mLine1.setText(String.valueOf(items) + " " + (items == 1 ? getActivity().getString(R.string.song) : getActivity().getString(R.string.songs)));
    }

    /**
     * Inflates the list layout with footer and caches the views that setListShown and
     * updateFooterItems switch between; it must run before onViewCreated uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The saved filter is restored here, but onViewCreated later reads the preference value
        // for the first load and then assigns the saved value to mFilter again.
        if (savedInstanceState != null) {
            mFilter         = savedInstanceState.getString("filter");
            getActivity().invalidateOptionsMenu();
        }

        View view = 				inflater.inflate(R.layout.listview_indexed_with_footer, container, false);
        mListView =                 (IndexableListView) view.findViewById(android.R.id.list);
        mLoader =                   view.findViewById(R.id.progress_area);
        mFooter = 					(LinearLayout) view.findViewById(R.id.footer);
        mEmptyText = 				(TextView) view.findViewById(android.R.id.empty);
        mLine1 = 					(TextView) view.findViewById(R.id.line1);
        return view;
    }

    /**
     * Decides the view mode, sets up ads or the footer, starts the first song load and attaches
     * the adapter. mApp must be set before any loader callback, because updateFooterItems reads
     * it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = this.getArguments();
        // Arguments mean an embedded tag songs view: only a non-empty "tags" string switches that
        // mode on, and mTags may stay null when the key is missing.
        if (args != null) {
            mTags = args.getString("tags");
            if (mTags != null && !mTags.isEmpty()) {
                mIsTagSongsView = true;
            }
        } else {
            // Without arguments, the catalog reuses the tag filter the user last saved; an empty
            // preference leaves the list unfiltered by tags.
            mTags = SongCatalogFragment.getTagFilterPreferenceValue(getActivity());
            if (!mTags.isEmpty()) {
                mIsSongListFilterByTags = true;
            }
        }

        mApp = (MyApplication) getActivity().getApplication();

        if (!mApp.getIsSetlistFeaturesEnabled()) {
            mFooter.setVisibility(View.GONE);
        }

        // Free mode: the list is laid out above the activity's ad view, the banner is made visible
        // and an ad request is loaded.
        if (!mApp.getIsSetlistFeaturesEnabled()) {
            mAdView  =      (AdView) getActivity().findViewById(R.id.adView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, R.id.adView);
            mListView.setLayoutParams(params);
            mAdView.setVisibility(View.VISIBLE);

            // Registers the listed devices as test devices in the global MobileAds request
            // configuration before the first ad request is built.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("633B34CD4CB2D53FD73DD2AD543FAF17");
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mEmptyText.setText(getString(R.string.empty_songCatalog));
        // Shows the progress area until onLoadFinished delivers the first cursor.
        setListShown(false, true);

        // The first load uses the saved filter preference, and tags default to "" so
        // onCreateLoader always receives a non-null tags value.
        mFilter         = SongCatalogFragment.getFilterPreferenceValue(getActivity());
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("sort", 	SongCatalogFragment.getSortPreferenceValue(getActivity()));
        loaderArgs.putString("filter", 	mFilter);
        loaderArgs.putString("tags", 	"");
        if (!mTags.equals("")) {
            loaderArgs.putString("tags", mTags);
        }

        // initLoader reuses an existing loader with this id (for example after a configuration
        // change) and then ignores loaderArgs; otherwise it creates one through onCreateLoader.
        getLoaderManager().initLoader(SONG_LOADER, loaderArgs, this);
        // The adapter is created after the loader starts, which is why onLoadFinished checks
        // mSongAdapter for null before swapping the cursor.
        mSongAdapter = new SongItemAdapter(getActivity(), this,  mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(), mApp.getTheListSize(), SystemUtil.isTablet(getActivity()));
        mSongAdapter.setSongCatalogDelegate(this);

        // Fast scroll stays off while the adapter is empty; onLoadFinished switches it on once
        // data is bound.
        mListView.setFastScrollEnabled(false);

        setListAdapter(mSongAdapter);

        if (savedInstanceState != null) {
            mFilter         = savedInstanceState.getString("filter");
        }

        setHasOptionsMenu(true);
    }

    /**
     * Switches between the progress area and the results. With shown false, list and empty text
     * are hidden, progress is shown and the footer count is cleared. With shown true, animate acts
     * as an is-empty flag (onLoadFinished passes count == 0): 0 rows shows only the empty text,
     * and 5 rows shows only the list.
     */
    public void setListShown(boolean shown, boolean animate) {

        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown ? View.GONE: View.VISIBLE);

        if (!shown) {
            mLine1.setText("");
        } else {
            mListView.setVisibility(shown ? (!animate ? View.VISIBLE : View.GONE) : View.GONE);
            mEmptyText.setVisibility(shown && animate ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Opens a tapped song either in LyricActivity or directly as its document, depending on its
     * lyrics, its document file and two display preferences ("document_display" defaults to true,
     * "use_external_pdf_viewer" to false).
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isDocumentPreferred = prefs.getBoolean("document_display", true);
        boolean isExternalPdfViewer = prefs.getBoolean("use_external_pdf_viewer", false);

        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        // Maps the current cursor row to a Song; a row that cannot be mapped is ignored.
        mSelectedSong = SongDBAdapter.getSongViewModelFromCursor(cursor);
        if (mSelectedSong == null) {
            return;
        }

        ContentResolver cr = getActivity().getContentResolver();
        // Resolves the stored document location across all known storage locations, then converts
        // it to the path DropboxUtil uses for that location.
        String songLocation = SongDBAdapter.getDocumentLocation(cr, mSelectedSong.getID(), mApp.getAllStorageLocations());
        String filePath = DropboxUtil.getDropboxPath(getActivity(), songLocation);
        boolean isFileAnImage = FileUtilities.isFileAnImage(getContext(), filePath);
        boolean isFileAPDF = FileUtilities.isFileAPDF(getContext(), filePath);

        // Because && binds tighter than ||, a PDF or image goes to LyricActivity unless the
        // external viewer preference is on. Example: empty lyrics, a PDF path, document preferred
        // and no external viewer gives LyricActivity; with the external viewer on, the document
        // opens directly.
        String lyrics = StringUtils.defaultString(SongDBAdapter.getSongLyrics(cr, mSelectedSong.getID()));

        // Open the document directly only when the song has no lyrics and the viewer preferences allow it
        if (filePath.isEmpty() || !lyrics.isEmpty() || !isDocumentPreferred || isFileAPDF && isExternalPdfViewer == false || isFileAnImage && isExternalPdfViewer == false) {
            Intent intent = new Intent(getActivity(), LyricActivity.class);
            intent.putExtra("songid", mSelectedSong.getID());
            // The extra is a Long object, so it is stored as a long extra with value -1.
            intent.putExtra("setlistsongid", Long.valueOf(-1));
            intent.putExtra("setlistsongid", Long.valueOf(-1));
            // Tags are passed on only when this screen is restricted by tags.
            if (!mTags.equals("")) {
                intent.putExtra("tags", mTags);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Reached only when a document path exists, lyrics are empty, documents are preferred,
            // and a PDF or image is allowed to use the external viewer.
            LyricFragment.openDocument(getActivity(), filePath);
        }

    }

    /**
     * Handles results from the activities this fragment starts. Every branch, including cancelled
     * results and unknown codes such as the lyric search's 0, ends by calling
     * mApp.updatePurchaseInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case ADD_NEW_SONG:
                if (resultCode == Activity.RESULT_OK)
                {
                    ContentResolver cr = getActivity().getContentResolver();
                    // The progress area is shown first; the notification on
                    // SongProvider.CONTENT_URI is what makes the list reload, and onLoadFinished
                    // then hides the progress again.
                    setListShown(false, true);
                    cr.notifyChange(SongProvider.CONTENT_URI, null);
                }
                mApp.updatePurchaseInfo();
                break;

            case UPDATE_SONG:
                if (resultCode == Activity.RESULT_OK)
                {
                    ContentResolver cr = getActivity().getContentResolver();
                    setListShown(false, true);
                    cr.notifyChange(SongProvider.CONTENT_URI, null);
                }
                mApp.updatePurchaseInfo();
                break;

            // 1001 is the request code menu_addtag passes to SongCatalogSelectorActivity. Its
            // "songids" extra is a comma list such as "12, 15": the tokens "12" and " 15" are
            // trimmed, and each song gets the current mTags. A null or empty list leaves the data
            // and the list as they were.
            case SongCatalogSelectorActivity.ADD_SONG_TO_TAG_RESULT:
                if (resultCode == Activity.RESULT_OK)
                {
                    ContentResolver cr = getActivity().getContentResolver();
                    Bundle bundle = data.getExtras();
                    String list = bundle.getString("songids");
                    if (list != null && list.length() != 0) {
                        String delims = ",";
                        String[] tokens = list.split(delims);
                        ArrayList<String> result = new ArrayList<String>();
                        result.addAll(Arrays.asList(tokens));
                        for (int i=0; i<result.size(); i++) {
                            TagDBAdapter.addSongTags(cr, Long.valueOf(result.get(i).trim()), mTags);
                        }
                        setListShown(false, true);
                        cr.notifyChange(SongProvider.CONTENT_URI, null);
                    }
                }
                mApp.updatePurchaseInfo();
                break;
            // The chosen location comes from the "filepath" extra when the result has extras,
            // otherwise from the result URI's string form. An empty path starts nothing, and a
            // non-empty one is handed to DocumentImportActivity with actiontype 112.
            case EXPORT_SONG:
                if (resultCode == Activity.RESULT_OK)
                {
                    String filePath;
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        filePath =extra.getString("filepath");
                    } else {
                        filePath = data.getData().toString();
                    }
                    if (filePath.length() != 0)
                    {
                        Intent intent = new Intent(getActivity(), DocumentImportActivity.class);
                        intent.putExtra("actiontype", 112);
                        intent.putExtra("filepath", filePath);
                        startActivity(intent);
                    }
                }
                mApp.updatePurchaseInfo();
                break;
            // Same path extraction as export; it uses actiontype 113 and also passes mTags to the
            // import activity.
            case IMPORT_SONG:
                if (resultCode == Activity.RESULT_OK)
                {
                    String filePath;
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        filePath =extra.getString("filepath");
                    } else {
                        filePath = data.getData().toString();
                    }
                    if (filePath.length() != 0)
                    {
                        Intent intent = new Intent(getActivity(), DocumentImportActivity.class);
                        intent.putExtra("actiontype", 113);
                        intent.putExtra("filepath", filePath);
                        intent.putExtra("tags", mTags);
                        startActivity(intent);
                    }
                }
                mApp.updatePurchaseInfo();
                break;
            default:
                mApp.updatePurchaseInfo();
        }
    }

    /**
     * Builds the action bar for this screen; isWhiteActionBar picks the icon variants. The menu
     * depends on mIsTagSongsView, mFilter, mIsSongListFilterByTags, mShowDeactivated and the tag
     * count, so callers invalidate the options menu whenever one of these changes.
     */
    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isWhiteActionBar)
    {
        SubMenu addMenuItem = menu.addSubMenu(getString(R.string.add));
        addMenuItem.add(0, R.id.addsong, 0, getString(R.string.addsong));
        // Adding songs from the catalog only makes sense when the screen is scoped to tags.
        if (mIsTagSongsView) {
            addMenuItem.add(0, R.id.menu_addtag, 0, R.string.add_catalog);
        }
        addMenuItem.add(0, R.id.lyric_search_menu, 0, R.string.lyricsearch);

        MenuItem addMenuSubItem = addMenuItem.getItem();
        addMenuSubItem.setIcon(isWhiteActionBar ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark);
        addMenuSubItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu moreMenuItem = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, 2, "Overflow");
        moreMenuItem.add(0, android.R.id.home, 0, R.string.home);

        MenuItem searchMenuItem = menu.add(0, R.id.menu_search, 0, getString(R.string.search));
        searchMenuItem.setIcon(isWhiteActionBar ? R.drawable.ic_search : R.drawable.ic_search_dark)

                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Collapsing the search restarts the loader with null arguments; onCreateLoader then uses
        // an empty search with the saved sort, mFilter, mTags and mShowDeactivated.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;  // Return true to expand the action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getLoaderManager().restartLoader(SONG_LOADER, null, SongCatalogFragment.this);
                return true;  // Return true to collapse the action view
            }
        });

        moreMenuItem.add(0, R.id.menu_sort, 0, getString(R.string.sort)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        moreMenuItem.add(0, R.id.menu_filter, 0, getString(R.string.filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Counts tags through the content resolver each time the menu is built; with zero tags the
        // tag filter entry is not offered.
        int tags = TagDBAdapter.getTagCount(getActivity().getContentResolver());;
        if (!mIsTagSongsView && tags > 0) {
            moreMenuItem.add(0, R.id.menu_tag_filter, 0, getString(R.string.tag_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        // Clear appears when a text filter or a saved tag filter is active. In the tag songs view
        // its singular title is used, since the view's own tags are kept.
        boolean isFilterRequested = !mFilter.isEmpty();
        if (isFilterRequested || mIsSongListFilterByTags) {
            int titleId = mIsTagSongsView ? R.string.clear_filter : R.string.clear_filters;
            moreMenuItem.add(0, R.id.menu_clear_filter, 0, getString(titleId)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        moreMenuItem.add(0, R.id.menu_update_dropbox, 0, getString(R.string.update_dropbox_files)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        moreMenuItem.add(0, R.id.menu_import, 0, getString(R.string.importsongs)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        moreMenuItem.add(0, R.id.menu_export, 0, getString(R.string.exportsongs)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem moreMenubItem = moreMenuItem.getItem();
        moreMenubItem.setIcon(isWhiteActionBar ? R.drawable.ic_overflow: R.drawable.ic_overflow_dark);
        moreMenubItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Exactly one of show or hide is added, depending on the current flag.
        if (mShowDeactivated == false) {
            moreMenuItem.add(0, R.id.show_deactivated, 0, R.string.show_deactivated);
        } else {
            moreMenuItem.add(0, R.id.hide_deactivated, 0, R.string.hide_deactivated);
        }

    }

    /**
     * Dispatches menu actions. Only the add song and lyric search items return true; every other
     * case breaks and falls through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.addsong:
            {
                Intent intent = new Intent(getActivity(), SongEdit.class);
                if (!mTags.equals("")) {
                    intent.putExtra("tags", mTags);
                }
                startActivityForResult(intent, ADD_NEW_SONG);
                return true;
            }
            case R.id.menu_tag_filter:
            {
                // When setlist features are disabled, tag filter, sort, filter and search all show
                // a purchase alert naming the blocked feature and do nothing else.
                if (!mApp.getIsSetlistFeaturesEnabled()) {
                    String title = getActivity().getString(R.string.purchase);
                    String filter = getActivity().getString(R.string.filter);
                    String message =  String.format(getActivity().getString(R.string.purchase_alert_message), filter);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                    break;
                }

                showTagFilterDialog(getActivity(), mTags, this);

                break;
            }
            case R.id.menu_sort:
            {
                if (!mApp.getIsSetlistFeaturesEnabled()) {
                    String title = getActivity().getString(R.string.purchase);
                    String sort = getActivity().getString(R.string.sort);
                    String message =  String.format(getActivity().getString(R.string.purchase_alert_message), sort);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                    break;
                }
                showSortDialog();
                break;
            }
            case R.id.menu_filter:
            {
                if (!mApp.getIsSetlistFeaturesEnabled()) {
                    String title = getActivity().getString(R.string.purchase);
                    String filter = getActivity().getString(R.string.filter);
                    String message =  String.format(getActivity().getString(R.string.purchase_alert_message), filter);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                    break;
                }
                showFilterDialog();
                break;
            }
            // Resets search and filter. The tags key carries the view's own tags in the tag songs
            // view; when absent, onCreateLoader treats tags as empty. The preference write uses
            // commit, so it is stored before the loader restarts.
            case R.id.menu_clear_filter:
            {
                Bundle args = new Bundle();
                args.putString("search", "");
                args.putString("sort", 	SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args.putString("filter", "");
                if (mIsTagSongsView) {
                    args.putString("tags", mTags);
                }
                setListShown(false, true);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("filter", "");
                // In the tag songs view mTags defines the screen, so only the saved tag filter
                // outside that view is cleared.
                if (!mIsTagSongsView) {
                    editor.putString("tag_filter", "");
                    mTags = "";
                    mIsSongListFilterByTags = false;
                }
                editor.commit();
                getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
                mFilter         = "";
                getActivity().invalidateOptionsMenu();

                break;
            }

            // Collects the _id of every row currently bound to the adapter into a comma list such
            // as "4,9,12". It hands that list to the catalog selector, which is assumed to use it
            // for songs already present, and the result returns under request code 1001.
            case R.id.menu_addtag:
            {
                String ids = new String();
                ListView view = getListView();
                Adapter adapter = view.getAdapter();

                for (int i = 0; i < adapter.getCount(); i++)
                {
                    Cursor c = ((Cursor) adapter.getItem(i));
                    long id = c.getLong(c.getColumnIndex("_id"));
                    // Prevent adding an extra comma.
                    if(ids.length() > 0) {
                        ids += "," + id;
                    } else {
                        ids += id;
                    }
                }
                if (mIsTagSongsView) {
                    SongCatalogSelectorActivity.openAddSongFromCatalogActivity(this, ids, true, SongCatalogSelectorActivity.ADD_SONG_TO_TAG_RESULT);
                }
                break;
            }
            case R.id.lyric_search_menu:
            {
                // Request code 0 is not handled specially; its result only reaches the default
                // branch of onActivityResult.
                Intent intent = new Intent(getActivity(), LyricSearchActivity.class);
                if (!mTags.equals("")) {
                    intent.putExtra("tags", mTags);
                }
                startActivityForResult(intent, 0);
                return true;
            }

            case R.id.menu_update_dropbox:
            {
                Intent intent = new Intent(getActivity(), DocumentImportActivity.class);
                // actiontype 111 starts DocumentImportActivity without a file path; the values 112
                // and 113 are used for export and import in onActivityResult.
                intent.putExtra("actiontype", 111);
                startActivity(intent);
                break;
            }

            case R.id.menu_import:
            {
                // FileUtilities asks for the source and answers through onSelect with the same
                // request code.
                FileUtilities.promptForSelectFile(getContext(), IMPORT_SONG, this);
                break;
            }

            case R.id.menu_export:
            {
                FileUtilities.promptForSelectFile(getContext(), EXPORT_SONG, this);
                break;
            }

            // Restarting with null arguments reloads with an empty search and the saved sort, mFilter
            // and mTags; mShowDeactivated is read by onCreateLoader, and the menu is rebuilt to swap
            // the show and hide items.
            case R.id.show_deactivated:
                mShowDeactivated = true;
                setListShown(false, true);
                getLoaderManager().restartLoader(SONG_LOADER, null, SongCatalogFragment.this);
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.hide_deactivated:
                mShowDeactivated = false;
                getActivity().invalidateOptionsMenu();
                setListShown(false, true);
                getLoaderManager().restartLoader(SONG_LOADER, null, SongCatalogFragment.this);
                break;


            // Replaces the item with an inline edit text. Each keystroke goes to
            // filterTextWatcher, and the soft keyboard is forced open. As the last case, it
            // reaches the shared return false.
            case R.id.menu_search:
            {
                if (!mApp.getIsSetlistFeaturesEnabled()) {
                    String title = getActivity().getString(R.string.purchase);
                    String search = getActivity().getString(R.string.search);
                    String message =  String.format(getActivity().getString(R.string.purchase_alert_message), search);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                    break;
                }

                // Show the text edit in the action bar
                item.setActionView(R.layout.collapsible_edittext);
                search = (EditText) item.getActionView();
                search.addTextChangedListener(filterTextWatcher);
                search.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        return false;		// Fragment should not consume these
    }

    /**
     * Only the filter is saved; the view mode and tags are rebuilt from the arguments or
     * preferences in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filter", mFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Called through the adapter's delegate. Outside the tag songs view it deletes the song itself,
     * also when mTags came from the saved tag filter; in that view it only removes the song's tags.
     * The method always returns false.
     */
    @Override
    public boolean removeSong(Long id) {
        // Remove song or catalog song
        if (!mIsTagSongsView) {
            // Remove song
            SongDBAdapter.removeSong(getActivity().getContentResolver(), id);
        } else {
            // remove from catalog (tags)
            TagDBAdapter.removeSongTags(getActivity().getContentResolver(), id, mTags);
        }

        // The list is not edited in place; the URI notification triggers a full reload.
        setListShown(false, true);
        ContentResolver cr = getActivity().getContentResolver();
        cr.notifyChange(SongProvider.CONTENT_URI, null);
        return false;
    }

    /**
     * Copies c row by row from its current position into an in-memory cursor, one row per setlist
     * holding 0 and the setlist name.
     */
    public Cursor getCursorFromList(Cursor c) {
        String[] columns = new String[] { "IsChecked", "Name"
        };

        MatrixCursor matrixCursor = new MatrixCursor(columns);
        while (c.moveToNext())
        {
            SetlistItem setlistItem = SetlistDBAdapter.getSetlistItemFromCursor(c);
            matrixCursor.newRow().
                    add("_id", 0).
                    add("name", setlistItem.getName());
        }

        return matrixCursor;
    }

    /**
     * Reads the name of every remaining row of c, as a setlist or as a tag, into an array. An
     * empty cursor gives an empty array, any Exception while reading gives null, and other
     * Throwables close c and are rethrown. The normal path closes c before returning.
     */
    private String[] getNameArray(Cursor c, Boolean isSetlist) {
        List<String> items = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                if (isSetlist) {
                    SetlistItem item =  SetlistDBAdapter.getSetlistItemFromCursor(c);
                    items.add(item.getName());
                } else {
                    items.add(TagDBAdapter.getTagItemFromCursor(c).getName());
                }
            }
        }
        catch (Exception e) {
           return null;
        }
        catch (Throwable t) {
            c.close();
            throw t;
        }
        c.close();

        return items.toArray(new String[items.size()]);
    }

    /**
     * Shows a multi-choice dialog of all setlists and, on OK, appends the song to the end of each
     * chosen one. It returns false right after showing the dialog, and without a dialog when there
     * are no setlists or the query returns null.
     */
    @Override
    public boolean addSongToSetlist(Long song_id) {

        Cursor setlistCursor = SetlistDBAdapter.getAllSetlists(requireActivity().getContentResolver());
        if (setlistCursor == null || setlistCursor.getCount() == 0) {
            return false;
        }
        final String[] listItemArr = getNameArray(setlistCursor, true);
        final boolean[] checkedItemArr = new boolean[listItemArr.length];
        Arrays.fill(checkedItemArr,false);

        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Select one or more Setlists");

        // Used as a set of checked setlist names. Names are the keys, so two setlists with the
        // same name count as one choice and are resolved to a single id.
        final Map<String, String> chooseDataMap = new HashMap<>();
        builder.setMultiChoiceItems(listItemArr,checkedItemArr,new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                String currentItem = listItemArr[which];
                //If check field and except add to map
                if(isChecked){
                    if(chooseDataMap.get(currentItem)==null){
                        chooseDataMap.put(currentItem, currentItem);
                    }
                }
                //If unchecked field remove from map
                else{
                    if(chooseDataMap.get(currentItem)!=null){
                        chooseDataMap.remove(currentItem);
                    }
                }
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each key is removed as soon as it is handled, and the iterator is then
                // recreated. Removing from the map under a live iterator would throw
                // ConcurrentModificationException, so the loop drains the map one fresh iterator
                // at a time.
                Iterator<String> iterator=chooseDataMap.keySet().iterator();
                while (iterator.hasNext()){
                    String keyName=iterator.next();
                    chooseDataMap.remove(keyName);
                    ContentResolver cr = getActivity().getContentResolver();
                    Long newId = SetlistDBAdapter.getSetlistIdFromName(cr,keyName);
                    // -1 means the name matched no setlist; that entry is skipped. Found setlists
                    // also get their last-updated stamp refreshed.
                    if (newId != -1){
                        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, newId, song_id);
                        SetlistDBAdapter.updateSetlistLastUpdated(cr, newId);
                    }
                    iterator=chooseDataMap.keySet().iterator();
                }
            }
        });

        AlertDialog setlistAlert=builder.show();

        return false;
    }

    /**
     * Tag counterpart of addSongToSetlist. Checked tag names are resolved to ids on OK, and each
     * id string is stored for the song through addSongTags. It returns false once the dialog is
     * shown.
     */
    @Override
    public boolean addSongToTag(Long songId) {
        Cursor cursor = TagDBAdapter.getAllTags(getActivity().getContentResolver());
        String[] listItemArr = getNameArray(cursor, false);
        // listItemArr is null only when getNameArray caught an exception while reading the tag
        // cursor.
        if (listItemArr == null) {
            Toast.makeText(getActivity(), "There are no tags created. Open the main menu and select tags. Tap the plus button to create a tag.", Toast.LENGTH_LONG).show();
            return false;
        }
        final boolean[] checkedItemArr = new boolean[listItemArr.length];
        Arrays.fill(checkedItemArr,false);

        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Select one or more Tags");

        final Map<String, String> chooseDataMap = new HashMap<>();
        builder.setMultiChoiceItems(listItemArr,checkedItemArr,new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                String currentItem = listItemArr[which];
                //If check field and except add to map
                if(isChecked){
                    if(chooseDataMap.get(currentItem)==null){
                        chooseDataMap.put(currentItem, currentItem);
                    }
                }
                //If unchecked field remove from map
                else{
                    if(chooseDataMap.get(currentItem)!=null){
                        chooseDataMap.remove(currentItem);
                    }
                }
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Iterator<String> iterator=chooseDataMap.keySet().iterator();
                while (iterator.hasNext()){
                    String keyName=iterator.next();
                    chooseDataMap.remove(keyName);
                    ContentResolver cr = getActivity().getContentResolver();
                    Long newId = TagDBAdapter.getTagIdFromName(cr,keyName);
                    if (newId != -1){
                        TagDBAdapter.addSongTags(cr, songId, newId.toString());
                    }
                    iterator=chooseDataMap.keySet().iterator();
                }
            }
        });

        AlertDialog tagAlert=builder.show();
        return false;
    }

    //Search stuff below here
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String sort = "", filter = "", tags="";
        String search = "";

        final String [] PROJECTION = new String[] {
                "_id",
                "name",
                "creation_date",
                "song_type",
                "artist_id",
                "genre_id",
                "tempo",
                "song_length",
                "notes",
                "private_notes",
                "lyrics",
                "created_by_username",
                "depricated",
                "transpose",
                "song_key",
        };

        if(args != null) {
            if (args.getString("search") != null) {
                search = args.getString("search");
            }
            if (args.getString("sort") != null) {
                sort = args.getString("sort");
            } else {
                sort = "name.name";
            }
            if (args.getString("filter") != null) {
                filter = args.getString("filter");
            } else {
                filter = "";
            }
            if (args.getString("tags") != null) {
                tags = args.getString("tags");
            }
        } else {
            sort = SongCatalogFragment.getSortPreferenceValue(getActivity());
            filter = mFilter;
            tags = mTags;
        }
        return getSongsCursorLoader(PROJECTION, search, sort, filter, tags, mShowDeactivated);
    }

    /**
     * Encodes the query as URI parameters under SongProvider.CONTENT_URI + "/EX"; the search and filter
     * values are URI-encoded and the provider reads them back from this query string. Example: search
     * "love", sort "songs.name", no filter, tags "3, 7", hidden deactivated gives
     * "?search=love&sort=songs.name&filter=&tags=3, 7&showdeactivated=0". Selection and sort order
     * stay null because everything travels in the URI.
     */
    public CursorLoader getSongsCursorLoader(String[] PROJECTION, String search, String sort, String filter, String tags, Boolean showDeactivated) {
        String query = String.format("?search=%s&sort=%s&filter=%s&tags=%s&showdeactivated=%s", Uri.encode(search), sort, Uri.encode(filter), tags, Long.toString(showDeactivated ? 1 : 0));
        Uri myUri = Uri.parse(SongProvider.CONTENT_URI + "/EX" + query);
        return new CursorLoader(getActivity(), myUri, PROJECTION, null, null, null);
    }

    /**
     * A null cursor leaves the progress area showing. Otherwise the footer count is updated, the
     * cursor is bound and the list or empty text is shown. swapCursor, unlike changeCursor, does
     * not close the previous cursor; the loader owns and closes it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {

        if (data != null) {
            updateFooterItems(data);

            if (mSongAdapter != null)
            {
                mSongAdapter.swapCursor(data);
                mListView.setFastScrollEnabled(true); // must set these after adapter is loaded
                mListView.setScrollingCacheEnabled(true);
            }
            setListShown(true, (data.getCount() == 0));
        }
    }

    /**
     * Unbinds the cursor the loader is about to close, so the adapter never reads a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mSongAdapter != null)
        {
            mSongAdapter.swapCursor(null);
        }
    }

    /**
     * Restarts the song loader on every text change, using the typed text as search together with
     * the saved sort, the current mFilter and any mTags. The progress area is shown until the new
     * result arrives.
     */
    private TextWatcher filterTextWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            Bundle args = new Bundle();
            args.putString("search", s.toString());
            args.putString("sort", 	SongCatalogFragment.getSortPreferenceValue(getActivity()));
            args.putString("filter", mFilter);
            args.putString("tags", "");
            if (!mTags.equals("")) {
                args.putString("tags", mTags);
            }
            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
        }

    };

    /**
     * Maps an index of getSortDailogValues to a column expression, saves it as "sortby" and
     * returns it. Example: index 1 is the artist label, giving "ARTIST.name". Matching is done on
     * the localized label, so the index must follow the same array order. An unmatched label keeps
     * "songs.name".
     */
    public static String ProcessSortDialogResult(Context context, int which)
    {
        String sort             = String.format("%s.%s", "songs", "name");
        String value            = getSortDailogValues(context)[which].toString();

        if(value.equals(context.getString(R.string.insert_title))) {
            sort = String.format("%s.%s", "songs", "name");
        } else if(value.equals(context.getString(R.string.artist))) {
            sort = String.format("%s.%s", "ARTIST", "name");
        } else if(value.equals(context.getString(R.string.genre))) {
            sort = String.format("%s.%s", "Genre", "name");
        } else if(value.equals(context.getString(R.string.tempo))) {
            sort = String.format("%s.%s", "songs", "tempo");
        } else if(value.equals(context.getString(R.string.key))) {
            sort = String.format("%s.%s", "songs", "song_key");
        } else if(value.equals(context.getString(R.string.song_length))) {
            sort = String.format("%s.%s", "songs", "song_length");
        } else if(value.equals(context.getString(R.string.other))) {
            sort = String.format("%s.%s", "songs", "other");
        } else if(value.equals(context.getString(R.string.notes))) {
            sort = String.format("%s.%s", "songs", "notes");
        } else if(value.equals(context.getString(R.string.lastedit))) {
            sort = String.format("%s.%s", "songs", "last_edit");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Every call writes the preference, including the calls getSelectedSortValue makes only to
        // compare values.
        editor.putString("sortby", sort);
        editor.apply();

        return sort;
    }

    /**
     * Same label-to-column mapping as sorting, but over the shorter filter list (no song length or
     * last edit) and without saving anything. Example: index 3 is the tempo label, giving
     * "songs.tempo".
     */
    public static String ProcessFilterDialogResult(Context context, int which)
    {
        String filter           = String.format("%s.%s", "songs", "name");
        String value            = getFilterDailogValues(context)[which].toString();

        if(value.equals(context.getString(R.string.insert_title))) {
            filter = String.format("%s.%s", "songs", "name");
        } else if(value.equals(context.getString(R.string.artist))) {
            filter = String.format("%s.%s", "ARTIST", "name");
        } else if(value.equals(context.getString(R.string.genre))) {
            filter = String.format("%s.%s", "Genre", "name");
        } else if(value.equals(context.getString(R.string.tempo))) {
            filter = String.format("%s.%s", "songs", "tempo");
        } else if(value.equals(context.getString(R.string.key))) {
            filter = String.format("%s.%s", "songs", "song_key");
        } else if(value.equals(context.getString(R.string.other))) {
            filter = String.format("%s.%s", "songs", "other");
        } else if(value.equals(context.getString(R.string.notes))) {
            filter = String.format("%s.%s", "songs", "notes");
        }

        return filter;
    }

    /**
     * Receives the clause built by FilterDialogFragment. It resets the search to empty, keeps the
     * saved sort and current tags, saves the clause as the "filter" preference and in mFilter,
     * reloads, and rebuilds the menu so the clear-filters item appears.
     */
    SongCatalogFragment.FilterDialogListener mFilterDialogListener = new SongCatalogFragment.FilterDialogListener() {
        public void userSelectedAValue(String filter) {
            Bundle args = new Bundle();
            args.putString("search", "");
            args.putString("sort", 	SongCatalogFragment.getSortPreferenceValue(getActivity()));
            args.putString("filter", filter);
            args.putString("tags", "");
            if (!mTags.equals("")) {
                args.putString("tags", mTags);
            }

            SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("filter", filter);
            editor.apply();
            mFilter         = filter;

            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * Dialog with a field spinner, an equals or not-equal operator and a value box. Save turns
     * them into a clause such as "ARTIST.name like '~abc~'" and passes it to mListener.
     * showFilterDialog sets the listener; with none set, Save only dismisses.
     */
    public static class FilterDialogFragment extends DialogFragment implements View.OnClickListener {
        Button                      mSaveButton;
        Button                      mCancelButton;
        private Spinner             mSongItems;
        private Spinner             mOperators;
        private EditText            mFilterValue;
        Context                     mContext;

        /**
         * Not saved with the fragment state, so it is null unless set again after the dialog is
         * created.
         */
        public SongCatalogFragment.FilterDialogListener  mListener;

        public void setFilterDialogListener(SongCatalogFragment.FilterDialogListener listener) {
            this.mListener = listener;
        }

        public FilterDialogFragment() {
        }

        static FilterDialogFragment newInstance() {
            FilterDialogFragment frag = new FilterDialogFragment();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_filter, container, false);

            // getDialog is null when the fragment is shown as an embedded view rather than as a
            // dialog; the view is then returned with no listeners or adapters.
            Dialog dialog = getDialog();
            if (dialog == null) {
                return v;
            }

            mContext = dialog.getContext();
            if (mContext == null) {
                return v;
            }

            dialog.setTitle(mContext.getString(R.string.filter));

            mSaveButton = (Button) v.findViewById(R.id.save);
            mSaveButton.setOnClickListener(this);

            mCancelButton = (Button) v.findViewById(R.id.cancel);
            mCancelButton.setOnClickListener(this);

            mSongItems = (Spinner)v.findViewById(R.id.song_item);
            mOperators = (Spinner)v.findViewById(R.id.operator);
            mFilterValue = (EditText) v.findViewById(R.id.filter_value);

            // Tempo values are compared without quotes in onClick, so the field is cleared and
            // limited to numeric input when tempo is picked.
            mSongItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item    = (String) parent.getItemAtPosition(position);
                    if(item.equals(mContext.getString(R.string.tempo))) {
                        mFilterValue.setText("");
                        mFilterValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        mFilterValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            // Spinner positions line up with getFilterDailogValues, which lets onClick pass the
            // selected position straight to ProcessFilterDialogResult.
            CharSequence[] items    = getFilterDailogValues(mContext);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item, items);
            mSongItems.setAdapter(adapter);

            List<String> operators=new ArrayList<String>();
            operators.add(mContext.getString(R.string.equals));
            operators.add(mContext.getString(R.string.not_equal_to));

            ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, operators);
            mOperators.setAdapter(operatorAdapter);

            return v;
        }

        /**
         * Builds column, operator and value into one clause. Example: Artist, equals, "O'Neil"
         * gives "ARTIST.name like '~O''Neil~'". Tempo, equals, "120" gives "songs.tempo like 120".
         * Notes, not equal, "x" gives "songs.notes != 'x'".
         */
        public void onClick(View v) {
            if(v == mSaveButton) {
                int selectedItem    = mSongItems.getSelectedItemPosition();
                String value        = SongCatalogFragment.ProcessFilterDialogResult(mContext, selectedItem);
                boolean isEqual = mOperators.getSelectedItem().toString().equals(mContext.getString(R.string.equals));
                String operator = isEqual ? " like " : " != ";
                String filterValue = mFilterValue.getText().toString();
                // single quotes are doubled so the value stays inside the SQL string literal
                if (isEqual) {
                    // Tempo is the only equals case left unquoted and without the tilde wrapping.
                    if (!getFilterDailogValues(mContext)[selectedItem].equals(mContext.getString(R.string.tempo))) {
                        filterValue = "'~" + filterValue.replace("'", "''") + "~'";
                    }
                } else {
                    filterValue = String.format("'%s'", filterValue.replace("'", "''"));
                }


                if(mListener != null) {
                    mListener.userSelectedAValue(String.format("%s%s%s", value, operator, filterValue));
                }

                this.dismiss();
            }
            if(v == mCancelButton) {
                this.dismiss();
            }
        }
    }

    /**
     * Callback that receives the finished filter clause from FilterDialogFragment.
     */
    public interface FilterDialogListener {
        void userSelectedAValue(String selectedValue);
    }

    /**
     * Sort choices, in the order ProcessSortDialogResult and getSelectedSortValue index them.
     * Reordering or inserting labels changes which column each index selects.
     */
    public static CharSequence[] getSortDailogValues(Context context) {
        CharSequence[] values = new CharSequence[] {
                context.getString(R.string.insert_title),
                context.getString(R.string.artist),
                context.getString(R.string.genre),
                context.getString(R.string.tempo),
                context.getString(R.string.key),
                context.getString(R.string.song_length),
                context.getString(R.string.notes),
                context.getString(R.string.other),
                context.getString(R.string.lastedit)
        };

        return values;
    }


    /**
     * Filter choices, used both as the spinner contents and as the index table for
     * ProcessFilterDialogResult, so both must keep the same order.
     */
    public static CharSequence[] getFilterDailogValues(Context context) {
        CharSequence[] values = new CharSequence[] {
                context.getString(R.string.insert_title),
                context.getString(R.string.artist),
                context.getString(R.string.genre),
                context.getString(R.string.tempo),
                context.getString(R.string.key),
                context.getString(R.string.notes),
                context.getString(R.string.other)
        };

        return values;
    }


    /**
     * Finds which sort choice matches the saved "sortby" value, so the sort dialog can pre-check
     * it. With no match it returns 0. Each comparison writes the candidate to the preference, and
     * the loop stops at the first match, so the stored value ends equal to what it already held.
     */
    public static int getSelectedSortValue(Activity activity)
    {
        CharSequence[] values    = SongCatalogFragment.getSortDailogValues(activity);
        int selectedIndex       = 0;

        SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(activity);
        String sort         	= prefs.getString("sortby", String.format("%s.%s", "songs", "name"));

        for(int i = 0; i < values.length; i++)
        {
            String compare	= ProcessSortDialogResult(activity, i);
            if(sort.equals(compare))
            {
                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }

    /**
     * Wires the fragment's listener into a new filter dialog and shows it with the activity's
     * support fragment manager.
     */
    void showFilterDialog()
    {
        SongCatalogFragment.FilterDialogFragment filterDialog = SongCatalogFragment.FilterDialogFragment.newInstance();
        filterDialog.setFilterDialogListener(mFilterDialogListener);
        filterDialog.show(getActivity().getSupportFragmentManager(), "filter_dialog");
    }

    /**
     * Shows every tag in a multi-choice list, pre-checking those whose ids appear in selectedTags.
     * On OK it passes the checked ids, in the order they were checked, to tagFilterDelegate as a
     * list such as "3, 9". Example: tag 3 pre-checked and tag 9 then checked gives "3, 9";
     * unchecking all gives "", which filterTags treats as no tag filter. Cancel changes nothing.
     */
    public static void showTagFilterDialog(final Context context, String selectedTags, ITagFilter tagFilterDelegate) {
        Cursor c = TagDBAdapter.getAllTags(context.getContentResolver());
        if (c == null)
            return;
        // items, itemIds and checkedItemArr are parallel arrays indexed by cursor position, which
        // is also the "which" index the dialog reports.
        final String[] items = new String[c.getCount()];
        final Long[] itemIds = new Long[c.getCount()];
        final boolean[] checkedItemArr = new boolean[c.getCount()];
        final ArrayList<Integer> selectedItems=new ArrayList<>();

        c.moveToFirst();
        int index = 0;
        while (c.isAfterLast() == false) {
            String name = c.getString(c.getColumnIndex("name"));
            Long id = c.getLong(c.getColumnIndex("_id"));
            items[index] = name;
            itemIds[index] = id;
            Boolean isInFilter = isTagInFilter(context, id, selectedTags);
            checkedItemArr[index] = isInFilter;
            if (isInFilter) {
                selectedItems.add(index);
            }
            index++;
            c.moveToNext();
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.filter_by_tags));

        builder.setMultiChoiceItems(items,checkedItemArr,new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // remove is given an Integer object so the list drops the matching value;
                        // remove(int) would drop by position instead.
                        if (isChecked) {
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            selectedItems.remove(Integer.valueOf(which));
                        }

                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                                String tags = "";
                                for (int i=0; i<selectedItems.size(); i++) {
                                    Integer checkedIndex = selectedItems.get(i);
                                    if (i != selectedItems.size() - 1) {
                                        tags += String.format("%d, ", itemIds[checkedIndex]);
                                    } else {
                                        tags += String.valueOf(itemIds[checkedIndex]);
                                    }

                                }

                                tagFilterDelegate.filterTags(tags);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Applies a tag id list from the tag filter dialog: it trims the list, saves it as
     * "tag_filter", sets mIsSongListFilterByTags from whether the list is empty, reloads with the
     * saved sort and current filter, and rebuilds the menu. The reload carries no search text.
     */
    @Override
    public boolean filterTags(String selectedTags) {
        mTags = selectedTags.trim();
        Bundle args = new Bundle();
        args.putString("sort",      PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sortby", String.format("%s.%s", "songs", "name")));
        args.putString("filter",    mFilter);
        args.putString("tags",      mTags);

        setTagFilterPreferenceValue(getActivity(), mTags);
        if (!selectedTags.isEmpty()) {
            mIsSongListFilterByTags = true;
        } else {
            mIsSongListFilterByTags = false;
        }

        setListShown(false, true);
        getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
        getActivity().invalidateOptionsMenu();

        return false;
    }

    /**
     * Splits the filter on commas and compares each trimmed token as a Long. Example: "3, 7" with
     * tag 7 gives the tokens "3" and " 7", and "7" matches. An empty filter splits to one empty
     * token, which is skipped, so it gives false. A non-numeric token makes Long.valueOf throw
     * NumberFormatException.
     */
    private static boolean isTagInFilter(Context context, Long tag_id, String tag_filter) {
        String delims = ",";
        String[] tokens = tag_filter.split(delims);

        for (int i=0; i<tokens.length; i++) {
            String item = tokens[i];
            if (!item.isEmpty() && tag_id.equals(Long.valueOf(item.trim()))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Single-choice sort dialog, pre-checked with the saved choice. Choosing an entry saves it
     * through ProcessSortDialogResult and reloads with the current filter and tags; search text is
     * not carried over.
     */
    void showSortDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getActivity().getString(R.string.sort_title));
        builder.setSingleChoiceItems(getSortDailogValues(getActivity()), getSelectedSortValue(getActivity()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                Bundle args = new Bundle();
                args.putString("sort", 	ProcessSortDialogResult(getActivity(), which));
                args.putString("filter", 	mFilter);
                if (!mTags.equals("")) {
                    args.putString("tags", mTags);
                }
                setListShown(false, true);
                getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Saved filter clause, or "" when none has been set.
     */
    public static String getFilterPreferenceValue(Activity activity)
    {
        return PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getString("filter", "");
    }

    /**
     * Saved tag id list in the same comma format as mTags, or "" when none has been set.
     */
    public static String getTagFilterPreferenceValue(Context activity)
    {
        return PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getString("tag_filter", "");
    }

    /**
     * commit writes synchronously, so the value is stored before the loader restarts in
     * filterTags.
     */
    public static void setTagFilterPreferenceValue(Context context, String tags)
    {
        SharedPreferences	prefs	= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tag_filter", tags);
        editor.commit();
    }

    /**
     * Saved sort column expression, defaulting to "songs.name".
     */
    public static String getSortPreferenceValue(Activity activity)
    {
        return PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getString("sortby", String.format("%s.%s", "songs", "name"));
    }

    /**
     * FileUtilities callback after the user picks where to import from or export to. Source 1
     * opens the system directory picker from FileUtilities.selectDirectory, source 0 opens
     * FileChooserActivity limited to Dropbox, and any other value opens it on local storage.
     * requestCode is passed through, so the result returns to the IMPORT_SONG or EXPORT_SONG
     * branch of onActivityResult.
     */
    @Override
    public void onSelect(int source, int requestCode) {
        if (source == FileUtilities.SOURCE_SYSTEM_PICKER) {
            Intent intent = FileUtilities.selectDirectory(this.getContext());
            startActivityForResult(intent, requestCode);
        } else if (source == FileUtilities.SOURCE_DROPBOX) {
            Intent intent = new Intent(this.getContext(), FileChooserActivity.class);
            intent.putExtra("isDirectory", true);
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", true);
            startActivityForResult(intent, requestCode);
        } else {
            // local file system directory selection
            Intent intent = new Intent(this.getContext(), FileChooserActivity.class);
            intent.putExtra("isDirectory", true);
            intent.putExtra("sdCardOnly", false);
            intent.putExtra("dropBoxOnly", false);
            startActivityForResult(intent, requestCode);
        }
    }
}
