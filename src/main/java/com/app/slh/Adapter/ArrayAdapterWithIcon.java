/*
 * Shows each string in the platform's select-dialog row layout with an icon drawn to the left of
 * its text. The icon for a row is the drawable resource id at the same position in a parallel
 * list.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

	/**
	 * Drawable resource ids, one per item at the same index; getView reads this list by position,
	 * so it must be at least as long as the items.
	 */
	private List<Integer> images;

	public ArrayAdapterWithIcon(Context context, List<String> items,
			List<Integer> images) {
		super(context, android.R.layout.select_dialog_item, items);
		this.images = images;
	}

	public ArrayAdapterWithIcon(Context context, String[] items,
			Integer[] images) {
		super(context, android.R.layout.select_dialog_item, items);
		this.images = Arrays.asList(images);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0,
				0, 0);
		// 12dp is converted to pixels for the current screen; at density 2.0 this gives 24 px
		// between icon and text.
		textView.setCompoundDrawablePadding(
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
		return view;
	}
	
	
}
