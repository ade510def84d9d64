/*
 * Supplies a fixed palette of twenty hex colors to a list or grid, drawing each entry as a square
 * plain View filled with its color and reusing recycled views.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class ColorPickerAdapter extends BaseAdapter {

	private static final String[] COLORS = { "#000000", "#FFFFFF", "#808080", "#C0C0C0", "#FF0000", "#800000",
			"#FFA500", "#FFD700", "#FFFF00", "#808000", "#00FF00", "#008000", "#00FFFF", "#008080",
			"#0000FF", "#000080", "#FF00FF", "#800080", "#FFC0CB", "#A52A2A" };

	private Context mContext;
	private int mSize;

	public ColorPickerAdapter(Context context) {
		mContext = context;
		// Square side of 48 density-independent pixels in physical pixels, e.g. density 2.0 gives
		// 96; the cast drops any fraction.
		mSize = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return COLORS.length;
	}

	@Override
	public String getItem(int position) {
		return COLORS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = new View(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
		}
		// Runs for recycled views too, so a reused square always shows the color of its new
		// position.
		view.setBackgroundColor(Color.parseColor(COLORS[position]));
		return view;
	}
}
