package com.app.slh.Fragments;

import Interfaces.ITagFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SongCatalogSelectorAdapter;
import com.app.slh.Consts;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.utility.UserInterfaceUtil;

import java.util.ArrayList;

/*
 * Lets the user pick songs from the catalog and returns the selected song ids to the calling activity.
 */

public class SongCatalogSelectFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ITagFilter {
    private ProgressBar mLoader;
    TextView mEmptyText;
    // Listview for showing the data.
    private ListView mListView;
    // The adapter for holding the fetched data from database
    private SongCatalogSelectorAdapter mSongAdapter;
    private String mExcludedSongIDs; // Song ids already in the list, excluded from the catalog list
    private EditText search;
    static final int SONG_LOADER = 2;                       // This loader's id is 2. To make this unique amongst other loaders
    MyApplication mApp;
    boolean mShowAll = false;                                               // Show all songs or not
    String mFilter  = "";                                                   // Name of current filter applied to list.
    String mTags = "";                                                      // Name of tag the list is filtered against.
    private Boolean mIsTagSongsView;                                        // Taken from the intent; hides the show all option and the stored tag filter.
    ArrayList<Long> mSelectedItems;

    private SongCatalogFragment.FilterDialogListener mFilterDialogListener = new SongCatalogFragment.FilterDialogListener() {
        @Override
        public void userSelectedAValue(String name) {
            // Set the filter
            Bundle args = new Bundle();
            args.putString("search", "");
            args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
            args.putString("filter", name);
            if (!mShowAll)
                args.putString("excluded", mExcludedSongIDs);
            if (!mTags.equals(""))
                args.putString("tags",mTags);

            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("filter", name);
            editor.commit();

            mFilter = name; // Set member variable.

            // Show spinning circle
            setListShown(false, true);

            LoaderManager.getInstance(SongCatalogSelectFragment.this).restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);
            getActivity().invalidateOptionsMenu();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectedItems = new ArrayList<Long>();
        if (savedInstanceState != null)
            mSelectedItems = (ArrayList<Long>) savedInstanceState.getSerializable("selected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View v = inflater.inflate(R.layout.song_catalog_selector, container, false);

            mListView = (ListView) v.findViewById(android.R.id.list);
            mLoader = (ProgressBar) v.findViewById(R.id.progressbar_loading);
            mEmptyText = (TextView) v.findViewById(android.R.id.empty);

            mSongAdapter = new SongCatalogSelectorAdapter(getActivity());
            setListAdapter(mSongAdapter);
            return v;
        } catch (Exception ex){
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mApp = (MyApplication)getActivity().getApplication();
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // The calling activity passes the song ids to exclude and whether this is the tag songs view.
        Bundle extras = getActivity().getIntent().getExtras();
        mExcludedSongIDs = (extras != null) ? extras.getString("songsinlist"): "";
        mIsTagSongsView = extras != null ? extras.getBoolean("isTagSongsView") : false;

        mEmptyText.setText(getString(R.string.nosongcatalogsongs));

        mListView.setVisibility(View.GONE);

        // See if theres a filter stored in the preferences.
        mFilter = SongCatalogFragment.getFilterPreferenceValue(getActivity());
        if (!mIsTagSongsView)
            mTags = SongCatalogFragment.getTagFilterPreferenceValue(getActivity());

        SharedPreferences mPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (!mIsTagSongsView)
            mShowAll = mPreferences.getBoolean("showAllSongs", false); // Get the current state

        // Prepare the loader. Either re-connect with an existing one, or start a new one of first time preparing the loader.
        // First time we load the loader, this will call onCreateLoader.
        Bundle args = new Bundle();
        args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
        args.putString("filter", mFilter);
        if (!mShowAll)
            args.putString("excluded", mExcludedSongIDs);

        if (!mTags.equals(""))
            args.putString("tags",mTags);

        // Create or get
        LoaderManager.getInstance(this).initLoader(SONG_LOADER, args, this);

        // Deal with save and cancel buttons.
        Button btnAdd = ((Button)getView().findViewById(R.id.btnadd));
        Button btnCancel = ((Button)getView().findViewById(R.id.btncancel));

        // Show the loading spinner.
        setListShown(false, true);

        btnAdd.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (getSavedItems().length() != 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("songids",mSelectedItems.toString().replace("[", "").replace("]", ""));

                    getActivity().setResult(Activity.RESULT_OK,returnIntent);
                    getActivity().finish();
                } else {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.noitemslisted), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                getActivity().finish();
            }
        });

        // Set the filter dialog listener that gives us the name they clicked on.
        SongCatalogFragment.FilterDialogFragment fragment = (SongCatalogFragment.FilterDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("filter_dialog");
        if (fragment != null)
            fragment.setFilterDialogListener(mFilterDialogListener);

        if (savedInstanceState != null) {

            mFilter = savedInstanceState.getString("filter");

        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int pos, long id) {
        CheckedTextView t = (CheckedTextView) v;
        Boolean found = false;

        ArrayList<Long> temp = new ArrayList<Long>();
        for (Long item :
                mSelectedItems) {
            if (item.equals(id)){
                found = true;
            }
            else{
                temp.add(item);
            }
        }

        // If we arent finding the new item in our current list, then add it. Otherwise
        // we already found it and just didnt add it...which removes it from our selected items
        if (found.equals(false))
            temp.add(id);
        
        mSelectedItems = temp;
    }

    private String getSavedItems() {
        ListView listView = ((ListView)getView().findViewById(android.R.id.list));
        long[] tracksids = listView.getCheckedItemIds();

        String templist = "";
        for (int i = 0; i < tracksids.length; i++) {
            Long val = tracksids[i];
            if (templist.length() > 0)
                templist += "," + val;
            else
                templist += val;
        }

        return templist;

    }

    // Shows a spinner while loading and then swaps it with the list, or with the empty text when the list is empty.
    public void setListShown(boolean shown, boolean animate){
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown ? View.GONE : View.VISIBLE);

        if (shown) {
            mListView.setVisibility(animate ? View.GONE : View.VISIBLE);
            mEmptyText.setVisibility(animate ? View.VISIBLE : View.GONE);
        }
    }

    /*
        Options menu for search, sort and filter
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
        Boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;

        menu.add(Menu.NONE, R.id.menu_search, 1, getString(R.string.search))
                .setIcon(isLightTheme ? R.drawable.ic_search : R.drawable.ic_search_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SubMenu overflowMenu = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, 2, "Overflow");

        // If this is not the tag songs view then show the option to show all songs
        if (!mIsTagSongsView) {
            MenuItem all = overflowMenu.add(Menu.NONE, R.id.menu_show_all, 0, getString(R.string.show_all));
            all.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            all.setCheckable(true);
            all.setChecked(mShowAll);
        }

        overflowMenu.add(Menu.NONE, R.id.menu_sort, 0, getString(R.string.sort)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        overflowMenu.add(Menu.NONE, R.id.menu_tag_filter, 0, getString(R.string.tag_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        overflowMenu.add(Menu.NONE, R.id.menu_filter, 0, getString(R.string.filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        if (!mFilter.isEmpty() || !mTags.isEmpty())
            overflowMenu.add(Menu.NONE, R.id.menu_clear_filter, 0, getString(R.string.clear_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem overflowMenuItem = overflowMenu.getItem();
        overflowMenuItem.setIcon(isLightTheme ? R.drawable.ic_overflow : R.drawable.ic_overflow_dark);
        overflowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        MyApplication theApp = (MyApplication) getActivity().getApplication();
        switch (item.getItemId()) {
            case R.id.menu_clear_filter:
            {
                // Clear filter and show all songs
                Bundle args = new Bundle();
                args.putString("search", "");
                args.putString("sort",SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args.putString("filter","");
                if (!mShowAll)
                    args.putString("excluded", mExcludedSongIDs);
                setListShown(false, true);

                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("filter", "");
                editor.putString("tag_filter", "");
                editor.apply();

                LoaderManager.getInstance(this).restartLoader(SONG_LOADER, args, this);

                // Set member variables.
                mFilter = "";
                mTags = "";

                getActivity().invalidateOptionsMenu();
                break;
            }
            case R.id.menu_filter:
            {
                if (theApp.getIsSetlistFeaturesEnabled()) {
                    showFilterDialog();
                }else {
                    String win = getActivity().getString(R.string.purchase);
                    String songPurchase = getActivity().getString(R.string.filter);
                    String alert = String.format(getActivity().getString(R.string.purchase_alert_message), songPurchase);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), win, alert);
                }

                break;
            }
            case R.id.menu_search:
            {
                    if (theApp.getIsSetlistFeaturesEnabled()) {
                        item.setActionView(R.layout.collapsible_edittext);

                        search = (EditText) item.getActionView();
                        search.addTextChangedListener(filterTextWatcher);
                        search.requestFocus();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    } else {
                        String win = getActivity().getString(R.string.purchase);
                        String songPurchase = getActivity().getString(R.string.search);
                        String alert = String.format(getActivity().getString(R.string.purchase_alert_message), songPurchase);
                        UserInterfaceUtil.createPurchaseAlert(getActivity(), win, alert);
                    }

                break;
            }
            case R.id.menu_show_all:
            {
                // Toggle between showing all songs and showing songs without the exclusion list
                Bundle args = new Bundle();
                args.putString("sort",SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args.putString("filter",mFilter);

                if (!mShowAll && !mIsTagSongsView)
                    mShowAll = true;
                else {
                    args.putString("excluded", mExcludedSongIDs);
                    mShowAll = false;
                }


                // Save that the current state is show all songs
                SharedPreferences mPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("showAllSongs", mShowAll);
                editor.apply();

                mFilter = SongCatalogFragment.getFilterPreferenceValue(getActivity());
                mTags = SongCatalogFragment.getTagFilterPreferenceValue(getActivity());
                args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));  // Re-get sort preferene
                args.putString("filter",mFilter); // re get filter preferene

                if (!mTags.equals(""))
                    args.putString("tags",mTags);

                LoaderManager.getInstance(this).restartLoader(SONG_LOADER, args, this);

                getActivity().invalidateOptionsMenu();
                break;
            }
            case R.id.menu_sort:
            {
                if (theApp.getIsSetlistFeaturesEnabled()) {
                    // Show dialog
                    showSortDialog();
                } else {
                    String win = getActivity().getString(R.string.purchase);
                    String songPurchase = getActivity().getString(R.string.sort);
                    String alert = String.format(getActivity().getString(R.string.purchase_alert_message), songPurchase);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), win, alert);
                }
                break;
            }
            case R.id.menu_tag_filter:
                // Show the tag filter dialog if user has access to the feature
                if (mApp.getIsSetlistFeaturesEnabled()) {
                    SongCatalogFragment.showTagFilterDialog(getActivity(), mTags, this);
                } else {
                    String win = getActivity().getString(R.string.purchase);
                    String songPurchase = getActivity().getString(R.string.filter);
                    String alert = String.format(getActivity().getString(R.string.purchase_alert_message), songPurchase);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), win, alert);
                }

                break;
        }

        return false;
    }

    /*
        Structure for the edittext filter box to filter when we filter the list with the search button
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        // Keep the current sort value, just need to reapply it.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // User entered more characters we need to update the filter text
            String sort = SongCatalogFragment.getSortPreferenceValue(getActivity());
            Bundle args = new Bundle();
            args.putString("search", s.toString());
            if (!mShowAll)
                args.putString("excluded", mExcludedSongIDs);
            args.putString("sort", sort);
            args.putString("filter",mFilter); // Carry the current filter over while guring out search
            if (!mTags.equals(""))
                args.putString("tags",mTags);

            LoaderManager.getInstance(SongCatalogSelectFragment.this).restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    /*
     * Show the filter dialog
     * */
    void showFilterDialog() {
        // Create and show the dialog.
        SongCatalogFragment.FilterDialogFragment newFragment = SongCatalogFragment.FilterDialogFragment.newInstance();
        newFragment.setFilterDialogListener(mFilterDialogListener);

        newFragment.show(getActivity().getSupportFragmentManager(), "filter_dialog");
    }


    void showSortDialog() {
        // Displays a dialog and reloads the list with the sort the user picked
        AlertDialog.Builder sortDialog = new AlertDialog.Builder(getActivity());
        sortDialog.setIcon(R.drawable.icon);
        sortDialog.setTitle(getActivity().getString(R.string.sort_title));
        sortDialog.setSingleChoiceItems(SongCatalogFragment.getSortDailogValues(getActivity()), SongCatalogFragment.getSelectedSortValue(getActivity()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reload the list with the chosen sort
                Bundle args = new Bundle();
                args.putString("sort", SongCatalogFragment.ProcessSortDialogResult(getActivity(), which));
                if (!mShowAll)
                    args.putString("excluded", mExcludedSongIDs);
                args.putString("filter",mFilter);
                if (!mTags.equals(""))
                    args.putString("tags",mTags);

                LoaderManager.getInstance(SongCatalogSelectFragment.this).restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);

                // Dismiss dialog
                dialog.dismiss();
            }
        });

        sortDialog.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filter", mFilter);
        outState.putSerializable("selected", mSelectedItems);

        super.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /* LOADER CALLBACKS */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "name", "creation_date",
                "song_type", "artist_id", "genre_id", "tempo",
                "song_length", "notes", "private_notes", "lyrics",
                "created_by_username", "depricated", "song_key"};

        // The excluded song ids are passed as the selection argument, so songs already in the list can be left out.

        String search = "";
        String sort = "";
        String filter = "";
        String tag_filter = "";
        String excluded_song_ids  ="";

        if (args != null) {
            excluded_song_ids = args.getString("excluded");

            if (args.getString("search") != null)
                search = args.getString("search");

            if (args.getString("sort") != null)
                sort = args.getString("sort");

            if (args.getString("filter") != null)
                filter = args.getString("filter");

            if (args.getString("tags") != null)
                tag_filter = args.getString("tags");

        }

        String query = String.format("?search=%s&sort=%s&filter=%s&tags=%s", Uri.encode(search), sort, Uri.encode(filter), tag_filter);
        String uri = SongProvider.CONTENT_URI + "/EX" + query;

        Uri newsongUri = Uri.parse(uri);
        return new CursorLoader(getActivity(), newsongUri, projection, null, new String[] { excluded_song_ids }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        try {
            if (data != null) {
                // Check first is in place because this may be called while null due to opening songs hitting the loader manager
                if (mSongAdapter != null)
                    mSongAdapter.swapCursor(data);

                setListShown(true, data.getCount() == 0);
                mListView.setFastScrollEnabled(true);
                mListView.setScrollingCacheEnabled(true);
            }
        } catch(Exception ex){
            Log.e(this.getClass().getName(), "Problem loading cursor in song catalog selector ");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        if (mSongAdapter != null)
            mSongAdapter.swapCursor(null);
    }

    @Override
    public boolean filterTags(String tags) {
        // Set the filter
        mTags = tags.trim();

        Bundle args = new Bundle();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        args.putString("sort", shared.getString("sortby", String.format("songs.%s", "name")));
        args.putString("filter",mFilter);
        args.putString("tags",mTags);
        if (!mShowAll)
            args.putString("excluded", mExcludedSongIDs);

        SongCatalogFragment.setTagFilterPreferenceValue(getActivity(), mTags);

        // Show spinning circle
        setListShown(false, true);
        LoaderManager.getInstance(this).restartLoader(SONG_LOADER, args, this);
        getActivity().invalidateOptionsMenu();

        return false;
    }
}
