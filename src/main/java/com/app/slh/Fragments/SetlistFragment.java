/*
 * Shows the user's setlists in a list fed by a CursorLoader over SetlistProvider, with a footer
 * count, an ad banner when setlist features are not enabled, and an options menu to add setlists,
 * sort them and show or hide deactivated ones. onViewCreated wires the views and starts the loader
 * with the stored sort order. onLoadFinished hands the cursor to the adapter, refreshes the footer
 * and switches from the progress area to the list or the empty text. The sort order is kept in
 * default SharedPreferences under "setlist_sortby", and mShowDeactivated is read by the loader
 * query, the footer count and the menu, so each change to it is followed by a loader restart and a
 * menu rebuild.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SetlistItemAdapter;
import com.app.slh.Consts;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SetlistEdit;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the loader callback for its own list and as a nav drawer fragment, whose menu is built
 * through createOptionsMenu rather than onCreateOptionsMenu.
 */
public class SetlistFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment {

	TextView mEmptyText;
	SetlistItemAdapter mSetlistAdapter;
	AdView mAdView;
	LinearLayout mFooter;
	MyApplication mApp;
	private ListView mListView;
	private View mLoader;
	private TextView mLine1;
	/**
	 * Set from the tapped row's cursor in onListItemClick; its id is what the songs screen
	 * receives.
	 */
	private SetlistItem mSelectedSetlist = null;
	/**
	 * When false, onCreateLoader adds a filter that drops rows with deprecated = 1. It is not
	 * written in onSaveInstanceState, so every new instance starts with deactivated setlists
	 * hidden.
	 */
	boolean mShowDeactivated = false;
	

	// Id for creating a new setlist
    public static final int ADD_NEW_SETLIST = 1;
    // Id for removing a setlist
    public static final int REMOVE_SETLIST = 2;
    // Id for editing a setlist
    public static final int UPDATE_SETLIST = 3;
    
    /**
     * Appended after each logcat line in onSendDiagnostics, because readLine strips the line ends.
     */
    public static final String LOG_LINE_SEPARATOR = System.getProperty("line.separator");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Initialize the fragment
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The views are found through the view passed in: the replaced fragment's views, with the
		// same ids, are still in the activity's hierarchy when this runs.
		mListView = view.findViewById(android.R.id.list);
		mLoader = view.findViewById(R.id.progress_area);
		mLine1 = view.findViewById(R.id.line1);
		mEmptyText = view.findViewById(android.R.id.empty);
		mFooter = view.findViewById(R.id.footer);
		

		mApp = (MyApplication) getActivity().getApplication();
		
		// If purchase isn't enable then hide the footer that has features that require the purchase
		if (!mApp.getIsSetlistFeaturesEnabled())
		  mFooter.setVisibility(View.GONE);
		
		if (!mApp.getIsSetlistFeaturesEnabled() && !mApp.getIsSetlistFeaturesEnabled())
		{	
					
			mAdView = getActivity().findViewById(R.id.adView);      
			
			// The list is placed above the ad view so the banner sits below the list rather than
			// over it.
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			mParams.addRule(RelativeLayout.ABOVE, R.id.adView);
	        mListView.setLayoutParams(mParams);
	        mAdView.setVisibility(View.VISIBLE);
			
			// Configure the test devices
	        List<String> testDeviceIds = new ArrayList<>();
	        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
	        testDeviceIds.add("633B34CD4CB2D53FD73DD2AD543FAF17");
	        // The configuration applies to every later MobileAds request, so it is set before
	        // loadAd.
	        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
	        MobileAds.setRequestConfiguration(configuration);
	
	        // Finally load the ad
	        AdRequest request = new AdRequest.Builder().build();
	        mAdView.loadAd(request);
		}
		
		mEmptyText.setText(this.getString(R.string.empty_setlist));

		// Setup the hooks to handle the menu button
		setHasOptionsMenu(true);
		// Register the list for the context menu
		registerForContextMenu(mListView);

		// The sort clause goes in under the key "sort", the same key onCreateLoader reads and both
		// restartLoader paths fill.
		Bundle args = new Bundle();
		args.putString("sort", getSortPreferenceValue(getActivity()));
		getLoaderManager().initLoader(SETLIST_LOADER, args, this);

		mSetlistAdapter = new SetlistItemAdapter(getActivity(), SystemUtil.isTablet(getActivity()), mApp.getTheTheme() == Consts.THEME_LIGHT, mApp.getTheListSize());
		setListAdapter(mSetlistAdapter);
		// The progress area is shown until the first onLoadFinished call switches to the list.
		setListShown(false, true);
	}
		
	  /**
     * Control whether the list is being displayed. While it is not displayed a progress indicator is shown instead.
     *
     * @param shown
     *        If true, the list view is shown; if false, the progress indicator.
     * @param animate
     *        If true, the empty text is shown instead of the list.
     */
    public void setListShown(boolean shown, boolean animate) {
        // With shown false, the list and empty text are hidden, the progress area is shown and the
        // footer text is cleared. With shown true, the progress area is hidden and animate picks
        // one view: onLoadFinished passes count == 0, so a 0-row cursor shows only the empty text
        // and a 5-row cursor shows only the list.
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (!shown)
        {
          mLine1.setText("");
        }
        else
        {            
          mListView.setVisibility(animate ? View.GONE : View.VISIBLE);
          mEmptyText.setVisibility(animate ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Update the footer values for setlists
     */
    private void updateFooterItems()
    {
        // If setlists arenot enabled then bail out
      if (!mApp.getIsSetlistFeaturesEnabled())
        return;
      
      // Don't do anything if the fragment is in the background
      if (getActivity() == null)
        return;
      
      // Get the number of setlists
      int aSetlistCount = SetlistDBAdapter.getSetlistCount(getActivity().getContentResolver(), mShowDeactivated);
      
      // Set the footer
      mLine1.setText(String.valueOf(aSetlistCount) + " " + 
                      ((aSetlistCount == 1) ? getActivity().getString(R.string.setlist) : getActivity().getString(R.string.setlists)));
    }
	
	/**
	 * The three labels are string resources with ":" removed, in the order date, location, name. A
	 * label's position here is the dialog item index that ProcessSortDialogResult turns back into
	 * a sort clause.
	 */
	public static CharSequence[] getSortDailogValues(Context theContext)
	{
      CharSequence[] aResult = {StringUtils.remove(theContext.getString(R.string.gigdate), ":"), StringUtils.remove(theContext.getString(R.string.giglocation), ":"), StringUtils.remove(theContext.getString(R.string.setlistname), ":")};
      return aResult;
	} 
	
    /**
     * Get the stored sort order.
     * 
     * @param theActivity
     * @return
     */
    public static String getSortPreferenceValue(Activity theActivity)
    {
      // When nothing has been stored yet, "gig_date desc" is returned. The value becomes the ORDER
      // BY clause of the loader query as is.
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(theActivity);
      String aSetting = settings.getString("setlist_sortby", "gig_date desc");
          
      return aSetting;
    }
    
    /**
     * Shows the sort dialog
     */
    void showSortDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getActivity().getString(R.string.sort_title));
        // The checked item comes from the stored preference, so the dialog opens with the current
        // order selected.
        builder.setSingleChoiceItems(getSortDailogValues(getActivity()), getSelectedSortValue(getActivity()), new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface theDialog, int theItemId)
            {
              Bundle args = new Bundle();
              // ProcessSortDialogResult also saves the choice, so later getSortPreferenceValue
              // calls and loader restarts use the new order.
              args.putString("sort", ProcessSortDialogResult(getActivity(), theItemId));
            
              // Set the footer message to show that we are loading the data
              setListShown(false, true);
            
              // Reload the list with the new sort order
              getLoaderManager().restartLoader(SETLIST_LOADER, args, SetlistFragment.this);
            
                // Close the dialog
                theDialog.dismiss();
            }
        });
        
        AlertDialog alert = builder.create();
        
        alert.show();
    }
    
    /**
     * This gets the index of the selected sort setting
     * @param theActivity
     * @return
     */
    public static int getSelectedSortValue(Activity theActivity)
    {
      // Index 0, the gig date label, is returned when the stored clause matches no label.
      int aRetVal = 0;
      
      CharSequence[] aSettingsEnums = getSortDailogValues(theActivity);
      
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(theActivity);
      String aSetting = settings.getString("setlist_sortby", "gig_date desc");
      
      for (int i = 0; i < aSettingsEnums.length; i++)
      {
        // Each probe calls ProcessSortDialogResult, which also writes the preference. The
        // comparison uses aSetting read before the loop, so the writes don't change the result.
        // For stored "gig_location asc", i = 0 writes and compares "gig_date desc", then i = 1
        // matches and the loop stops with that value saved.
        if (aSetting.equals(ProcessSortDialogResult(theActivity, i)))
        {
          aRetVal = i;
          break;
        }
      }
      
      return aRetVal;
    }
    
    public static String ProcessSortDialogResult(Context theContext, int theResult)
    {
      String aSortBy = "gig_date desc"; 
      
      // theResult must be 0 to 2. The label is matched by its text against the same colon-stripped
      // resources, so any label that matches none of them keeps the "gig_date desc" default.
      String aSelection = getSortDailogValues(theContext)[theResult].toString();

      if (aSelection.equals(StringUtils.remove(theContext.getString(R.string.setlistname), ":")))
      {
        aSortBy = "name asc";
      }
      else if (aSelection.equals(StringUtils.remove(theContext.getString(R.string.gigdate), ":")))
      {
        aSortBy = "gig_date desc";
      }
      else if (aSelection.equals(StringUtils.remove(theContext.getString(R.string.giglocation), ":")))
      {
        aSortBy = "gig_location asc";
      }
          
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(theContext).edit();
      editor.putString("setlist_sortby", aSortBy);
      // commit writes synchronously, so the new value is stored before the caller restarts the
      // loader.
      editor.commit();    
      
      return aSortBy;
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Find out what item was clicked
		mSelectedSetlist = SetlistDBAdapter.getSetlistItemFromCursor((Cursor) l.getItemAtPosition(position));
		// Only a row that SetlistDBAdapter could turn into a SetlistItem opens the songs screen,
		// and that screen receives the setlist id under "_id".
		if (mSelectedSetlist != null) 
		{
			Intent editViewIntent = new Intent(this.getActivity(), SetlistSongsActivity.class);
            editViewIntent.putExtra("_id", mSelectedSetlist.getID());            
			editViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getActivity().startActivity(editViewIntent);
		}
	}
	
	/**
	 * Runs when SetlistEdit, started with ADD_NEW_SETLIST, returns, whatever the result code.
	 * Purchase info is refreshed, and the change notice on SetlistProvider.CONTENT_URI makes
	 * loaders whose cursors watch that URI reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    mApp.updatePurchaseInfo();
		
	    this.getActivity().getContentResolver().notifyChange(SetlistProvider.CONTENT_URI, null);
	}

	@Override
	public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean theIsLightTheme) 
	{

		// Add menu entries
	    // Add setlist
		MenuItem addSetlistMenu = menu.add(Menu.NONE, R.id.addsetlist, Menu.NONE, R.string.add);
		// The light theme takes the inverse icon and the other themes take the dark one. The same
		// rule is used for the overflow icon.
		addSetlistMenu.setIcon( (theIsLightTheme) ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark);
		addSetlistMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    // Create the overflow menu
	    SubMenu overflowSubmenu = menu.addSubMenu("Overflow");	    
		
		// Sort
		MenuItem sortMenu = overflowSubmenu.add(Menu.NONE, R.id.menu_sort, 0, getString(R.string.sort));
		sortMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		// Only one of the two toggle items is added, chosen by the current flag.
		// onOptionsItemSelected flips the flag and invalidates the menu, so the next build offers
		// the opposite action.
		if (!mShowDeactivated)
		  overflowSubmenu.add(1, R.id.show_deactivated, 2, R.string.show_deactivated);
        else
          overflowSubmenu.add(1, R.id.hide_deactivated, 2, R.string.hide_deactivated);
		
		MenuItem overflowMenu = overflowSubmenu.getItem();
        overflowMenu.setIcon( (theIsLightTheme) ? R.drawable.ic_overflow : R.drawable.ic_overflow_dark);
        overflowMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only the add item returns true. The other handled items do their work and still return
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Determine which menu item was tapped
		switch (item.getItemId()) {
		case R.id.addsetlist:
			
			Intent addIntent = new Intent(getActivity(), SetlistEdit.class);
			startActivityForResult(addIntent, ADD_NEW_SETLIST);
			return true;
		// The flag is set before restartLoader because onCreateLoader reads it when it builds the
		// filter, and the stored sort is passed again so the order stays the same.
		case R.id.show_deactivated:
          mShowDeactivated = true;
          Bundle args = new Bundle();
          args.putString("sort", getSortPreferenceValue(getActivity()));
          getLoaderManager().restartLoader(SETLIST_LOADER, args, this);
          getActivity().invalidateOptionsMenu();
          return false;
        // The menu is invalidated before the restart here. Both steps only read the flag that was
        // already set, so their order does not change the result.
        case R.id.hide_deactivated:
          mShowDeactivated = false;
          getActivity().invalidateOptionsMenu();
          
          Bundle hideArgs = new Bundle();
          hideArgs.putString("sort", getSortPreferenceValue(getActivity()));
          getLoaderManager().restartLoader(SETLIST_LOADER, hideArgs, this);
          return false;  
        case R.id.menu_send_logs:
          onSendDiagnostics();
          return false;
		case R.id.menu_sort:
          // Without setlist features, a purchase prompt naming the sort feature is shown instead
          // of the sort dialog.
          if (!mApp.getIsSetlistFeaturesEnabled())
          {
            String aTitle = getActivity().getString(R.string.purchase);
            String aSort = getActivity().getString(R.string.sort);
            String aMessage = String.format(getActivity().getString(R.string.purchase_alert_message), aSort);
            UserInterfaceUtil.createPurchaseAlert(getActivity(), aTitle, aMessage);
            return false;
          }
          
          showSortDialog();
          return false;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle("Selected To Do Item");
		// The context menu on list rows offers one item, identified by REMOVE_SETLIST.
		menu.add(0, REMOVE_SETLIST, 0, R.string.remove);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != REMOVE_SETLIST)
			return super.onContextItemSelected(item);
		// The row's id is the setlist's _id, as the adapter's cursor gives it
		SetlistDBAdapter.removeItem(getActivity().getContentResolver(), ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Loader stuff here
	 */

	
	static final int SETLIST_LOADER = 1;
	
	/**
	 * A missing "sort" value falls back to date descending.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		
		String aSortBy = "gig_date desc";
		if (args.getString("sort") != null)
		{
			aSortBy = args.getString("sort");
		}
		String[] allColumsProjection = SetlistDBAdapter.allColumsProjection;		
		
		// Filter out the deprecated and deleted stuff
        String aSearch = "";
        
        // The IS NULL branches keep rows whose flag columns are NULL, because in SQL NULL != 1 is
        // not true. With mShowDeactivated false the selection is "(deprecated != 1 or deprecated
        // IS NULL) and (deleted != 1 or deleted IS NULL)". With it true, only the deleted clause
        // remains.
        if (!mShowDeactivated)
          aSearch = "(deprecated != 1 or deprecated IS NULL)";
        
        // " and " is added only when the first clause is present, so the deleted clause never
        // starts with a dangling conjunction.
        if (!aSearch.isEmpty())
          aSearch = aSearch.concat(" and ");
        
        aSearch = aSearch.concat("(deleted != 1 or deleted IS NULL)");
        
	    // Putting together the query
		CursorLoader aCursorLoader;
		Context theContext = getActivity();
		// No selection arguments are passed, because the selection is built only from fixed text.
		aCursorLoader = new CursorLoader(theContext,
				SetlistProvider.CONTENT_URI, allColumsProjection, aSearch, null, aSortBy);
		return aCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Any exception thrown by these steps is logged and not rethrown.
		try
		{
		  // Hand the new cursor to the adapter
		  mSetlistAdapter.swapCursor(data);

		  // Update the footer
		  updateFooterItems();

		  // Show the list
		  setListShown(true, data.getCount() == 0);
		}
		catch(Exception e)
        {
          Log.e(this.getClass().getName(), "Crash while loading setlist fragment.");
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clearing the adapter's cursor on reset stops the list from reading a cursor the loader
		// is about to close.
		mSetlistAdapter.swapCursor(null);
	}
	
	/**
	 * Runs logcat with -d, which dumps the current buffer and exits, then reads the process output
	 * to its end into one string. Only the last 10000 characters are kept, so a 25000-character
	 * log is cut to the part from index 15000 on. That text is sent as the body of an ACTION_SEND
	 * intent through a chooser.
	 */
	protected void onSendDiagnostics()
    {
       // Any failure while running logcat, reading it or starting the chooser is printed, and then
       // no intent is sent.
       try 
       {
          Log.e(this.getClass().toString(), "onSendDiagnostics");      
          ArrayList<String> aCommand = new ArrayList<String>();
          aCommand.add("logcat");
          aCommand.add("-d");
          aCommand.add("com.app.slh");
          Process process = Runtime.getRuntime().exec(aCommand.toArray(new String[0]));
    
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      
          String line;
          StringBuilder log = new StringBuilder();
      
          while ((line = bufferedReader.readLine()) != null) 
          {
            log.append(line);
            log.append(LOG_LINE_SEPARATOR);
          }
    
          String aOutput =  "";
            
            aOutput += "";
            
            // Keep only the last 10000 characters of the log
            aOutput +=  (log.length() > 10000) ? log.substring(log.length() - 10000) : log.toString();
            
            Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, "Setlist Helper Logs");
        email.putExtra(Intent.EXTRA_TEXT, aOutput);
        startActivity(Intent.createChooser(email, "support@mail.example"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      // attachToRoot is false because the fragment manager attaches the returned view to the
      // container itself.
      View aRetVal = inflater.inflate(R.layout.listview_with_footer, container, false);
      
      return aRetVal;
    }
}
