package com.app.slh.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AutoScrollWebView extends WebView {

	public interface IScrollFinish {
		void execute();
	}

	private IScrollFinish mScrollFinish;

	public AutoScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollFinish(IScrollFinish scrollFinish) {
		mScrollFinish = scrollFinish;
	}

	// Stops a fling that is still moving the page.
	public void stopAutoScroll() {
		flingScroll(0, 0);
	}

	// Measures against the scaled content height, which stays right while the page is zoomed.
	@SuppressWarnings("deprecation")
	public boolean compatCanScrollVertically(int direction) {
		if (direction < 0) {
			return getScrollY() > 0;
		}
		return getScrollY() + getHeight() < (int) Math.floor(getContentHeight() * getScale());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (t > oldt && mScrollFinish != null && !compatCanScrollVertically(1)) {
			mScrollFinish.execute();
		}
	}
}
