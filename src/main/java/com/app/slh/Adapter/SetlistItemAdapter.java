/*
 * Binds setlist rows from a cursor to list rows whose layout depends on a chosen list size,
 * showing each setlist's name and gig date. Each row has an open icon tagged with its setlist id.
 * Tapping the icon stores that id in the shared field mSetlistID and opens a dialog of four
 * actions (edit, open, clone, remove) that start an activity or call the database helper with that
 * id. bindView also builds a quick-action menu with the same actions, whose listener reads the
 * same field. So the last icon tapped decides which setlist any action affects.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.R;
import com.app.slh.SetlistEdit;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.quickaction.ActionItem;
import com.app.slh.quickaction.QuickAction;

import java.text.DateFormat;
import java.util.Date;

public class SetlistItemAdapter extends CursorAdapter {
	/**
	 * Rebuilt on every bindView, so it always holds the menu made for the most recently bound row.
	 */
	private QuickAction mQuickActionListItem = null;
	private boolean mIsTablet = false;
	/**
	 * Id of the setlist whose actions were last requested; -1 means none yet, and the quick-action
	 * listener ignores clicks while it holds that value.
	 */
	private long mSetlistID;
	/**
	 * Chooses the light or dark icon drawables shown in the options dialog.
	 */
	private boolean _themeIsLight = true;
    /**
     * One of the Consts list sizes; newView picks the row layout from it.
     */
    private int _listSize = Consts.LIST_SIZE_SMALL;
	
	public SetlistItemAdapter(Context context, boolean isTablet, boolean _themeIsLight, int listSize) {
		// Starts with no cursor and flags 0, so no content observer is registered; rows appear
		// only once a cursor is given to the adapter.
		super(context, null, 0);
		this.mIsTablet = isTablet;
		mSetlistID = -1;
        this._themeIsLight = _themeIsLight;
        this._listSize = listSize;
	}
	
	/**
	 * Builds a QuickAction menu holding edit, open, clone and remove in that order, with one
	 * listener for all of them. The _id parameter is not read; the listener takes the setlist id
	 * from mSetlistID at click time.
	 */
	private void initQuickActionItems(final Context _context, long _id){
		//setup the actions to put on the QuickAction
		ActionItem editItem = new ActionItem(R.id.quick_action_edit,
				_context.getString(R.string.edit),
				_context.getResources().getDrawable(R.drawable.ic_menu_edit));
		ActionItem removeItem = new ActionItem(R.id.quick_action_remove,
				_context.getString(R.string.removeaction),
				_context.getResources().getDrawable(R.drawable.ic_menu_delete));
		ActionItem openItem = new ActionItem(R.id.quick_action_open,
				_context.getString(R.string.open),
				_context.getResources().getDrawable(R.drawable.ic_menu_list));

		mQuickActionListItem = new QuickAction(_context);
		mQuickActionListItem.addActionItem(editItem);
		mQuickActionListItem.addActionItem(openItem);
		ActionItem cloneItem = new ActionItem(R.id.quick_action_clone,
				_context.getString(R.string.clone),
				_context
				.getResources()
				.getDrawable(R.drawable.ic_menu_copy));
		mQuickActionListItem.addActionItem(cloneItem);
		//add action items into QuickAction
		mQuickActionListItem.addActionItem(removeItem);
		
		//Set listener for action item clicked
		mQuickActionListItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				//here we can filter which action item was clicked with pos or actionId parameter
				if(mSetlistID==-1)
					return;
				Long SetlistId = mSetlistID;
				if (actionId == R.id.quick_action_edit) {					
					// edit Setlist
					Intent i = new Intent(_context, SetlistEdit.class);
					i.putExtra("_id", SetlistId);
					// The item URI is the provider's content URI plus a slash and the id, so id 42
					// gives CONTENT_URI/42. It is passed under the setlist item MIME type key,
					// alongside the raw id under "_id".
					Uri SetlistUri = Uri.parse(SetlistProvider.CONTENT_URI + "/" + SetlistId);
					i.putExtra("vnd.android.cursor.item/setlist", SetlistUri);
					_context.startActivity(i);

				} else if (actionId == R.id.quick_action_remove) {
					// Remove and clone act through the content resolver and open no screen.
					SetlistDBAdapter.removeItem(_context.getContentResolver(), SetlistId);

				}else if(actionId == R.id.quick_action_clone){
					SetlistDBAdapter.cloneSetlist(_context.getContentResolver(), SetlistId);
				}
				else if(actionId == R.id.quick_action_open){
					// show the Setlist in SetlistSongsActivity
					Intent intent = new Intent(_context, SetlistSongsActivity.class);
					intent.putExtra("_id", SetlistId);
					_context.startActivity(intent);
				}
			}
		});

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cursor is already positioned on this row; the helper reads that row into a
		// SetlistItem.
		SetlistItem Setlist = SetlistDBAdapter.getSetlistItemFromCursor(cursor);

		String title = Setlist.getName();
		Setlist.getCreated();
		Date gigDate = Setlist.getGigDate();

		// A new holder is made on each bind and stored as the row's tag.
		ViewHolder holder = new ViewHolder();
		holder.setlistID = Setlist.getID();
		holder.line = (RelativeLayout) view.findViewById(R.id.line);		
		holder.nameView = (TextView) view.findViewById(R.id.text1);
		holder.text2View = (TextView) view.findViewById(R.id.text2);
		holder.icon1View = (ImageView) view.findViewById(R.id.text2_icon1);
		holder.icon2View = (ImageView) view.findViewById(R.id.text2_icon2);
		holder.icon3View = view.findViewById(R.id.icon_open);
		// The id is boxed into a Long as the icon's tag, and the click handler casts it back, so
		// each row's icon carries its own setlist.
		holder.icon3View.setTag(Setlist.getID());

		// Short date plus short time in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		
		holder.text2View.setText(df.format(gigDate));
		holder.text2View.setVisibility(View.VISIBLE);        		
		holder.nameView.setText(title);
		view.setTag(holder);

		// A fresh quick-action menu is built for every bound row and replaces the previous one in
		// mQuickActionListItem.
		initQuickActionItems(context, Setlist.getID());
		holder.icon3View.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
						
				// The tapped setlist is recorded before the dialog opens; the dialog handler reads
				// this field, not the tag, when an option is chosen.
				mSetlistID = (Long) v.getTag();
				// show options menu
				String[] options = new String[4];
				final Context _context = v.getContext();
				// The option order fixes the indices the handler switches on: 0 edit, 1 open, 2
				// clone, 3 remove. The icons array must follow the same order.
				options[0] = _context.getString(R.string.edit);
				options[1] = _context.getString(R.string.open);
				options[2] = _context.getString(R.string.clone);
				options[3] = _context.getString(R.string.removeaction);
				Integer[] icons = new Integer[4];
				// Each icon has a light and a dark drawable, picked by the theme flag passed to
				// the constructor.
				icons[0] = _themeIsLight?R.drawable.ic_edit:R.drawable.ic_edit_dark;
				icons[1] = _themeIsLight?R.drawable.ic_open:R.drawable.ic_open_dark;
				icons[2] = _themeIsLight?R.drawable.ic_copy:R.drawable.ic_copy_dark;
				icons[3] = _themeIsLight?R.drawable.ic_delete:R.drawable.ic_delete_dark;
	            ArrayAdapter<String> adapter = new ArrayAdapterWithIcon(_context, options, icons);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("Options");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped row in the options array, so it matches
						// the order set above.
						switch (which) {
						case 0:
							// edit Setlist
							Intent i = new Intent(_context, SetlistEdit.class);
							i.putExtra("_id", mSetlistID);
							Uri SetlistUri = Uri.parse(SetlistProvider.CONTENT_URI + "/" + mSetlistID);
							i.putExtra("vnd.android.cursor.item/setlist", SetlistUri);
							_context.startActivity(i);
							break;
						case 1:
							// view Setlist
							Intent intent = new Intent(_context, SetlistSongsActivity.class);
							intent.putExtra("_id", mSetlistID);
							_context.startActivity(intent);
							break;
						case 2:
							// clone Setlist
							SetlistDBAdapter.cloneSetlist(_context.getContentResolver(), mSetlistID);
							break;
						case 3:
							SetlistDBAdapter.removeItem(_context.getContentResolver(), mSetlistID);
							break;
						}
					
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View v;
	    // Extra large, large, medium and extra small each get their own layout; small and any
	    // other value fall through to the default setlist_item layout.
	    if (_listSize == Consts.LIST_SIZE_EXTRA_LARGE)
            v = inflater.inflate(R.layout.setlist_item_extra_large, parent, false);
        else if (_listSize == Consts.LIST_SIZE_LARGE)
            v = inflater.inflate(R.layout.setlist_item_large, parent, false);
        else if (_listSize == Consts.LIST_SIZE_MEDIUM)
            v = inflater.inflate(R.layout.setlist_item_med, parent, false);
        else if (_listSize == Consts.LIST_SIZE_EXTRA_SMALL)
            v = inflater.inflate( R.layout.setlist_item_extra_small, parent, false);
	    else
            v = inflater.inflate(R.layout.setlist_item, parent, false);
        if (v != null) {
	        bindView(v, context, cursor);
	    }
        bindView(v, context, cursor);
	    return v;
	    }
	
	/**
	 * Holds the row's view references and its setlist id; a new one is attached as the row tag in
	 * every bindView.
	 */
	static class ViewHolder {
		TextView nameView; TextView text2View; ImageView icon1View; ImageView icon2View; long setlistID; View icon3View;RelativeLayout line;
	}
	
}
