/*
 * Lists the tags from TagProvider that are not marked deleted, lets the user add, rename or remove
 * them, and opens a tag's songs on click. A CursorLoader with id TAG_LOADER feeds a TagAdapter,
 * which gets this fragment as its ITagList delegate. Adding and editing go through the nested
 * TagDialogFragment, whose save button hands the tag to mTagDialogListener to insert or update
 * before the loader is asked again. When setlist features are off, the count footer is hidden and
 * a banner ad is loaded below the list. setListShown switches between the list, the empty text and
 * the progress area.
 */
package com.app.slh.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.andreabaccega.widget.FormEditText;
import com.app.slh.Adapter.TagAdapter;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.TagSongsActivity;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class TagListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment, ITagList {

    /**
     * Loader id shared by the first load and by reloads after a dialog save; initLoader with the
     * same id reuses the existing loader instead of making a new one.
     */
    static final int TAG_LOADER = 3;
    private TagAdapter mTagAdapter;
    private LinearLayout mFooter;
    private TextView mLine1 ;
    private View mLoader;
    private ListView mListView;
    private TextView mEmptyText;
    private MyApplication mApp;
    private AdView mAdView;
    /**
     * Set on each list click from the clicked row's cursor.
     */
    private Tag mSelectedTag = null;

    TagDialogListener mTagDialogListener;

    public TagListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.listview_with_footer, container, false);
        mListView = (ListView) root.findViewById(android.R.id.list);

        mListView.setFastScrollEnabled(true);
        mListView.setScrollingCacheEnabled(true);
        //get all the views
        mLoader = root.findViewById(R.id.progress_area);
        mFooter = (LinearLayout) root.findViewById(R.id.footer);
        mEmptyText = (TextView) root.findViewById(android.R.id.empty);
        mLine1 = (TextView) root.findViewById(R.id.line1);

        return root;
    }

    @Override
    public void onViewCreated (View view,
                               Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        mApp = (MyApplication) getActivity().getApplication();

        // The footer only shows a count, so it is hidden when setlist features are off;
        // updateFooterItems also returns early in that case.
        if (!mApp.getIsSetlistFeaturesEnabled()) {
            mFooter.setVisibility(View.GONE);
        }

        if (!mApp.getIsSetlistFeaturesEnabled()) {

            // Look up the AdView as a resource and load a request.
            mAdView = (AdView) getActivity().findViewById(R.id.adView);

            // The AdView belongs to the activity layout, and the list is laid out above it so the
            // banner does not cover rows.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT );

            params.addRule( RelativeLayout.ABOVE, R.id.adView );
            mListView.setLayoutParams( params );
            mAdView.setVisibility(View.VISIBLE);
            // Registers the listed ids as test devices on the global MobileAds configuration
            // before the request is built, so this load uses that configuration.
            List<String> testDeviceIds = new ArrayList<String>();
            testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDeviceIds.add("633B34CD4CB2D53FD73DD2AD543FAF17");
            RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mEmptyText.setText(getString(R.string.empty_taglist));
        // The adapter starts with no cursor, and onLoadFinished swaps one in.
        mTagAdapter = new TagAdapter(getActivity(), null, true , mApp.getTheTheme(), mApp.getTheListSize());
        mTagAdapter.setTagListDelegate(this);
        setListAdapter(mTagAdapter);

        // An id of -1 marks a tag the dialog built for creation, so it is inserted; any other id
        // is an existing tag and is updated. The progress area then shows until the loader
        // delivers a cursor.
        mTagDialogListener = new TagDialogListener() {
            @Override
            public void okButtonSelected(final Tag tagItem) {

                if (tagItem.getID() == -1) {
                    TagDBAdapter.insertTag(getActivity().getContentResolver(), tagItem.getName(), -1L);
                } else {
                    TagDBAdapter.updateTag(getActivity().getContentResolver(), tagItem);
                }

                setListShown(false, true);
                LoaderManager.getInstance(getActivity()).initLoader(TAG_LOADER, null, TagListFragment.this);
            }
        };
        // A dialog restored with this fragment, as after a rotation, is given the listener again
        TagDialogFragment restored = (TagDialogFragment) getChildFragmentManager().findFragmentByTag("tag_dialog");
        if (restored != null) restored.setTagDialogListener(mTagDialogListener);

        // Progress shows until the first cursor arrives; the empty args bundle has no sort key, so
        // the default order applies.
        setListShown(false, true);

        Bundle args = new Bundle();
        LoaderManager.getInstance(getActivity()).initLoader(TAG_LOADER, args, this);
        getActivity().invalidateOptionsMenu();

        setHasOptionsMenu(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled here; it opens the dialog with no tag, which the dialog
        // treats as a new one.
        switch (item.getItemId()) {
            case R.id.menu_addtag:
                // add new item
                showTagDialog(null);
                return true;
        }

        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The row's cursor is turned into a Tag, and only its id goes to TagSongsActivity as
        // tagId.
        mSelectedTag = TagDBAdapter.getTagItemFromCursor((Cursor) l.getItemAtPosition(position));
        Intent intent = new Intent(this.getActivity(), TagSongsActivity.class);
        intent.putExtra("tagId", mSelectedTag.getID());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * With shown false, the list and empty text are hidden, progress is visible and the footer
     * text is cleared. With shown true, the second flag chooses: true shows only the empty text,
     * false only the list. onLoadFinished passes count == 0 as that flag, so an empty result shows
     * the empty message.
     */
    public void setListShown(boolean shown, boolean animate) {
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown? View.GONE : View.VISIBLE);
        if(!shown){
            mLine1.setText("");
        } else {
            mListView.setVisibility(animate ? View.GONE : View.VISIBLE);
            mEmptyText.setVisibility(animate ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Rows whose deleted is NULL are kept explicitly, because deleted != 1 is not true for
        // NULL in SQL and would drop them.
        String sortOrder = "name asc" ;
        String selection = "(deleted != 1 or deleted IS NULL)";

        // A sort key in args overrides the default; neither caller here passes one.
        if (args != null)
            if (args.getString("sort") != null)
            sortOrder = args.getString("sort");

        CursorLoader curLoader = new CursorLoader(getActivity(), TagProvider.CONTENT_URI,
                TagDBAdapter.allColumsProjection,
                selection,
                null,
                sortOrder); //Default sort order by name asc.
        return curLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The footer is updated before the swap, and visibility then follows the row count.
        if (data != null) {

            updateFooterItems(data);

            if (mTagAdapter != null) {
                // swapCursor hands back the previous cursor without closing it, leaving the loader
                // to manage it.
                mTagAdapter.swapCursor(data);
            }

            setListShown(true, data.getCount() == 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
        // Add new Tag button
        MenuItem itemAdd;
        itemAdd = menu.add(0, R.id.menu_addtag, 0, getString(R.string.create_tag))
                .setIcon(isLightTheme ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark);
        itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    private void updateFooterItems(Cursor data) {

        // Returns early when the footer is hidden or the fragment is detached, since getActivity
        // supplies the strings. For example, three rows give "3 " followed by the tags string.
        if (!mApp.getIsSetlistFeaturesEnabled()
                || getActivity() == null)
            return;

        int count = 0;

        if (data != null) {
            count = data.getCount();

        }
        mLine1.setText(String.valueOf(count) + " " +
                (count == 1 ? getActivity().getString(R.string.tag) :
                        getActivity().getString(R.string.tags)));
    }

    /**
     * Null opens a create dialog and a Tag opens an edit dialog for its id; the listener is
     * attached before show so that saving reaches okButtonSelected.
     */
    void showTagDialog(Tag tagItem) {
        // Create and show the dialog.
        TagDialogFragment tagDialogFragment = TagDialogFragment.newInstance(tagItem);
        tagDialogFragment.setTagDialogListener(mTagDialogListener);
        tagDialogFragment.show(getChildFragmentManager(), "tag_dialog");

    }

    /**
     * After a successful removal, the progress area shows and SongProvider's URI is notified, so
     * views observing songs refresh.
     */
    public boolean removeTag(Long id) {

        if (TagDBAdapter.removeTag(getActivity().getContentResolver(), id)) {
            setListShown(false, true);
            getActivity().getContentResolver().notifyChange(SongProvider.CONTENT_URI, null);
        }

        return false;
    }

    /**
     * Reloads the tag by id from the resolver rather than from adapter data, so the dialog starts
     * from the stored name.
     */
    public void editTag(Long id) {
        Tag tag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), id);
        if (tag != null) {
            // Create and show the dialog.
            TagDialogFragment tagDialogFragment = TagDialogFragment.newInstance(tag);
            tagDialogFragment.setTagDialogListener(mTagDialogListener);
            tagDialogFragment.show(getChildFragmentManager(), "tag_dialog");
        } else {
            Log.e(this.getClass().toString(), "Tag returned null while editing. It should not");
        }
    }

    /**
     * Called by the dialog's save button with its Tag, which holds the new name and the id that
     * decides between insert and update.
     */
    public interface TagDialogListener {
        void okButtonSelected(Tag tag);
    }

    /**
     * Only the id travels in the arguments; the Tag is reloaded or created in onCreateView, so the
     * name shown comes from the stored row.
     */
    public static class TagDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {

        Tag mTag;
        Button mSaveButton, mCancelButton;
        FormEditText mTextTagName;
        Context mContext;

        /**
         * Set only by setTagDialogListener; onClick calls it on save, so it must be set before the
         * dialog is used.
         */
        public TagDialogListener mListener;

        public void setTagDialogListener(TagDialogListener listener) {
            mListener = listener;
        }

        /**
         * Create a new instance of TagDialogFragment, providing the tag id
         * (or -1 for a new tag) as an argument.
         */
        static TagDialogFragment newInstance(Tag tagItem) {
            TagDialogFragment f = new TagDialogFragment();

            // Supply the tag id as an argument.
            Bundle args = new Bundle();
            if (tagItem != null) {

                args.putLong("tagId", tagItem.getID());
            } else {
                args.putLong("tagId", -1L);
            }

            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_tag, container, false);

            mSaveButton = v.findViewById(R.id.save);
            mSaveButton.setOnClickListener(this);

            mCancelButton = v.findViewById(R.id.cancel);
            mCancelButton.setOnClickListener(this);

            mTextTagName = v.findViewById(R.id.tag_name);
            Long id;

            // A missing argument reads as -1, the same as a new tag.
            id = getArguments().getLong("tagId", -1);

            if (id != -1) {

                mTag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), id);
            } else {

                // New tags carry id -1, an empty name and the current UTC date; the -1 id later
                // makes the listener insert rather than update.
                mTag = new Tag(-1L, "", -1L, DateConverter.getCurrentUTCDate(), 0L);
            }

            mTextTagName.addTextChangedListener(this);

            Dialog dialog = this.getDialog();

            // A non-empty name means editing, so the field is prefilled and keeps the edit title.
            // An empty name, as for a new tag, switches to the create title and disables save
            // until text is typed.
            if (mTag != null) {
                dialog.setTitle(R.string.edit_name);

                if (!mTag.getName().isEmpty()) {
                    mTextTagName.setText(mTag.getName());
                } else {
                    dialog.setTitle(R.string.create_tag);
                    mSaveButton.setEnabled(false);
                }
            }

            // getDialog returns null when the fragment is not shown as a dialog, so mContext is
            // set only when there is one.
            if (dialog != null) {
                mContext = dialog.getContext();
            }

            return v;
        }

        @Override
        public void onClick(View v) {
            if (v == mSaveButton) {


                // FormEditText's validators must pass before anything is saved; on failure the
                // dialog stays open.
                if(!mTextTagName.testValidity()) {
                    return;
                }

                String txtName;
                txtName = mTextTagName.getText().toString();

                // The name is written into the same Tag object, which keeps its id, so the
                // listener can tell an insert from an update.
                mTag.setName(txtName);
                mListener.okButtonSelected(mTag);
                dismiss();
            }

            if (v == mCancelButton) {
                dismiss();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Save is enabled exactly when the field holds text, so the button cannot submit an
            // empty name.
            if (mTextTagName.getText().toString().isEmpty()) {
                mSaveButton.setEnabled(false);
            } else {
                mSaveButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }





}
