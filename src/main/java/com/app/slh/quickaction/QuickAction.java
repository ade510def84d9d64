/*
 * The popup builds its content in code: a horizontal scroller wraps a LinearLayout track, so a
 * long row of items scrolls sideways. Each added item appends a TextView to the track and stores
 * its ActionItem, which keeps the list index equal to the position reported to the listener. A
 * click on any item notifies the listener, if one is set, and then dismisses the popup.
 */
package com.app.slh.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// A popup row of action items (icon above title), shown next to a view with showAsDropDown(anchor).
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;

	public QuickAction(Context context) {
		super(context);
		mContext = context;
		mTrack = new LinearLayout(context);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.addView(mTrack);
		setContentView(scroller);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is focusable and outside-touchable, so a touch outside it or the Back key
		// closes it.
		setBackgroundDrawable(new ColorDrawable(0xF0222222));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// pos is read before the add, so it equals this item's index in mActionItems and in the
		// track.
		final int pos = mActionItems.size();
		mActionItems.add(action);
		int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);

		TextView item = new TextView(mContext);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		item.setPadding(padding, padding, padding, padding);
		item.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				// The popup closes even when no listener is set.
				dismiss();
			}
		});
		mTrack.addView(item);
	}

	public ActionItem getActionItem(int index) {
		// An index outside 0..count-1 throws IndexOutOfBoundsException.
		return mActionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}
}
