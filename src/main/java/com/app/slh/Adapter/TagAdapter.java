/*
 * Binds tag cursor rows to list items, each showing the tag name in a theme-dependent colour
 * together with an options icon. newView inflates one of five layouts by list size and binds it.
 * bindView reads the row into a Tag, fills a new ViewHolder and attaches a click listener that
 * opens an edit/remove dialog. The chosen action goes to the ITagList delegate, which must be set
 * through setTagListDelegate before the dialog is used.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.Fragments.ITagList;
import com.app.slh.R;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Tag;

public class TagAdapter extends CursorAdapter {
	
	// holder for views
	static class ViewHolder {
	    TextView nameView;
	    TextView subTitleView;
	    View iconView;
	}
	
	// tag list delegate
	private ITagList mTagListDelegate;
	
	private LayoutInflater mInflater;
	private Context mContext;

	private Long mSelectedTagId;
	private int mListSize = Consts.LIST_SIZE_SMALL;
	private boolean mThemeIsLight = true;

	/**
	 * Set to the ID of the tag that was bound or tapped last.
	 */
	private Long mTagId = -1L;
	
	/**
	 * autoRequery is passed straight to CursorAdapter; any theme other than THEME_DARK keeps the
	 * light text colour and icons.
	 */
	public TagAdapter(Context context, Cursor c, boolean autoRequery, int theme, int listSize) {
        super(context, c, autoRequery);
        mContext = context;
        mCursor = c;
        mListSize = listSize;
        if(theme == Consts.THEME_DARK){
			mThemeIsLight = false;
		}
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Converts the cursor's current row into a Tag; its name is the only text shown, because
		// the subtitle is hidden below.
		Tag tagItem = TagDBAdapter.getTagItemFromCursor(cursor);
		String name = tagItem.getName();
		mTagId = tagItem.getID();
		
		// Holder pattern
		ViewHolder holder = new ViewHolder();
		// A new holder is built and stored as the tag on every bind, instead of the existing tag
		// being reused.
		holder.nameView = (TextView) view.findViewById(R.id.text1);
		holder.subTitleView = (TextView) view.findViewById(R.id.text2);
        holder.iconView = view.findViewById(R.id.icon_open);
        holder.subTitleView.setVisibility(View.GONE);
		view.setTag(holder);
		
		holder.nameView.setText(name);
		
		if (mThemeIsLight) {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.gray));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.lightgray));
		}
		
		// Create the onClick listener for the options icon
		holder.iconView.setTag(tagItem);
		// The tag is read back from the icon's view tag when clicked, so the dialog acts on the
		// tag this row was last bound to.
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Tag tag = (Tag) view.getTag();
				mTagId = tag.getID();
				final Context _context = view.getContext();
				String[] list = { _context.getString(R.string.edit),
						_context.getString(R.string.removeaction)
						};
				Integer[] icons = {
						mThemeIsLight ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
						mThemeIsLight ? R.drawable.ic_delete : R.drawable.ic_delete_dark,
						};
				final ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(_context, list, icons);

				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Options");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in list: 0 edit, 1 remove; both
						// pass the tag's ID to the delegate.
						switch (which) {
						case 0:
							mTagListDelegate.editTag(tag.getID());
							break;
						case 1:
							mTagListDelegate.removeTag(tag.getID());
							break;
						}
					}
				});
				builder.create().show();
			}
		});
	}

    
	/**
	 * Inflates a layout chosen by mListSize; any value other than the four named sizes uses
	 * setlist_item.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;

	    mInflater = LayoutInflater.from(context);

	    if(mListSize == Consts.LIST_SIZE_LARGE){
	    	view = mInflater.inflate(R.layout.setlist_item_large, parent, false);
	    }
	    else if(mListSize == Consts.LIST_SIZE_MEDIUM){
	    	view = mInflater.inflate(R.layout.setlist_item_med, parent, false);
	    }
	    else if(mListSize == Consts.LIST_SIZE_EXTRA_LARGE){
	    	view = mInflater.inflate(R.layout.setlist_item_extra_large, parent, false);
	    }
	    else if(mListSize == Consts.LIST_SIZE_EXTRA_SMALL){
	    	view = mInflater.inflate(R.layout.setlist_item_extra_small, parent, false);
	    }
	    else{
	    	view = mInflater.inflate(R.layout.setlist_item, parent, false);
	    }

	    if (null != view) {
			bindView(view, context, cursor);
		}

	    bindView(view, context, cursor);
	    return view;
	}

	/**
	 * @param mTagListDelegate the mTagListDelegate to set
	 */
	public void setTagListDelegate(ITagList mTagListDelegate) {
		this.mTagListDelegate = mTagListDelegate;
	}
	
}
