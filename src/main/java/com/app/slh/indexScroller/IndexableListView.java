/*
 * Section labels come from the adapter's SectionIndexer, unwrapped first when the list wraps it
 * for headers or footers, and the bar only exists while the fast scroll flag is on and the list
 * has rows. draw and onTouchEvent both split the full view height into equal bands, one per
 * section, so a label and the touch area that selects it always line up. mIndexing carries the
 * gesture state from the press through the drags until release or cancel.
 */
package com.app.slh.indexScroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

// A ListView whose fast scroll is an alphabet bar along the right edge, drawn from the adapter's
// SectionIndexer sections; touching or dragging on the bar jumps to the section.
public class IndexableListView extends ListView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBarWidth;
	private boolean mIndexEnabled = false;
	private boolean mIndexing = false;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bar is 24 dp wide in pixels; the label column is centred in it and touches land in
		// it.
		mBarWidth = 24 * context.getResources().getDisplayMetrics().density;
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
	}

	/**
	 * super is not called, so the platform's own fast scroller is not switched on; only the flag
	 * is stored, and invalidate redraws so the bar appears or disappears at once.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexEnabled = enabled;
		invalidate();
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		// null means there is no bar: no indexer, the flag is off, or the list is empty.
		return indexer == null || !mIndexEnabled || getCount() == 0 ? null : indexer.getSections();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] sections = getSections();
		if (sections == null || sections.length == 0) {
			return;
		}
		// Example: a height of 1300 px with 26 sections gives 50 px bands; ascent is negative, so
		// (50 - ascent) / 2 puts each baseline just below the band's middle and the text looks
		// centred.
		float sectionHeight = (float) getHeight() / sections.length;
		float x = getWidth() - mBarWidth / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), x, sectionHeight * i + (sectionHeight - mPaint.ascent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Object[] sections = getSections();
		if (sections == null || sections.length == 0) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press that starts inside the bar turns on index mode; any other press is
				// left to normal list scrolling for the whole gesture.
				mIndexing = ev.getX() >= getWidth() - mBarWidth;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The release ends index mode and is consumed, so the list does not also treat it
				// as a tap on a row.
				if (mIndexing) {
					mIndexing = false;
					return true;
				}
				break;
		}
		if (!mIndexing) {
			return super.onTouchEvent(ev);
		}
		// Example: y = 640 with 26 sections and a height of 1300 gives 16640 / 1300 = 12. The
		// clamp keeps drags above or below the view inside the valid section range.
		int section = (int) (ev.getY() * sections.length / getHeight());
		section = Math.max(0, Math.min(sections.length - 1, section));
		setSelection(getIndexer().getPositionForSection(section));
		return true;
	}
}
