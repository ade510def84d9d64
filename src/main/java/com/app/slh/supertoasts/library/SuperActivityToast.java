/*
 * The toast view is built in code: a rounded dark LinearLayout holds a weighted message TextView
 * and a button that is shown only for TYPE_BUTTON. Setters configure it before show. show adds the
 * view to the activity's content frame at the bottom, runs the entry animation and, unless the
 * toast is indeterminate, schedules mDismissRunnable. dismiss cancels that runnable and detaches
 * the view; the timeout, touch-to-dismiss and the button all use it.
 */
package com.app.slh.supertoasts.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.slh.R;

// A toast drawn inside the activity's content view, optionally with a button; it stays until
// dismissed when indeterminate, otherwise for DURATION ms.
public class SuperActivityToast {

	public interface OnButtonClickListener {
		void onClick(View view, Parcelable token);
	}

	public static final int TYPE_BUTTON = 2;
	public static final int ANIMATIONS_POP = 3;
	private static final int DURATION = 3500;

	private final Activity mActivity;
	private final LinearLayout mView;
	private final TextView mMessage;
	private final Button mButton;
	/**
	 * 0 gives the plain fade; only ANIMATIONS_POP changes the starting scale.
	 */
	private int mAnimations = 0;
	private boolean mIndeterminate = false;

	/**
	 * Kept in a field so dismiss can remove this same instance from the view's queue.
	 */
	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public SuperActivityToast(Activity activity, int type) {
		mActivity = activity;
		int padding = dp(12);
		mView = new LinearLayout(activity);
		mView.setGravity(Gravity.CENTER_VERTICAL);
		// Vertical padding is half the horizontal: 12 dp at the sides and 6 dp at top and bottom.
		mView.setPadding(padding, padding / 2, padding, padding / 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xE0333333);
		background.setCornerRadius(dp(4));
		mView.setBackground(background);

		mMessage = new TextView(activity);
		// A fixed id lets callers find the message through findViewById on getView.
		mMessage.setId(R.id.message);
		mMessage.setTextColor(Color.WHITE);
		// Width 0 with weight 1 makes the message take all the space the button leaves.
		mView.addView(mMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		mButton = new Button(activity);
		mButton.setVisibility(type == TYPE_BUTTON ? View.VISIBLE : View.GONE);
		mView.addView(mButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private int dp(int value) {
		// The result is truncated: 12 dp at density 2.625 is 31.5 and becomes 31 px.
		return (int) (value * mActivity.getResources().getDisplayMetrics().density);
	}

	public View getView() {
		return mView;
	}

	public void setText(String text) {
		mMessage.setText(text);
	}

	public void setButtonText(String text) {
		mButton.setText(text);
	}

	public void setButtonIconResource(int iconResource) {
		mButton.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
	}

	public void setIndeterminate(boolean indeterminate) {
		mIndeterminate = indeterminate;
	}

	public void setAnimations(int animations) {
		mAnimations = animations;
	}

	public void setTouchToDismiss(boolean touchToDismiss) {
		// Passing false removes the click listener.
		mView.setOnClickListener(touchToDismiss ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		} : null);
	}

	// The tag names the button; the token is handed back to the listener on click.
	public void setOnButtonClickListener(String tag, final Parcelable token, final OnButtonClickListener listener) {
		mButton.setTag(tag);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast is removed before the listener runs.
				dismiss();
				listener.onClick(v, token);
			}
		});
	}

	public void show() {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		params.setMargins(dp(16), 0, dp(16), dp(48));
		// Bottom gravity with full width, 16 dp side margins and a 48 dp bottom margin.
		content.addView(mView, params);

		// ANIMATIONS_POP grows the toast in while it fades in; other styles only fade in.
		float startScale = mAnimations == ANIMATIONS_POP ? 0.8f : 1f;
		mView.setAlpha(0f);
		mView.setScaleX(startScale);
		mView.setScaleY(startScale);
		// Over 250 ms the view animates to full opacity and scale from its starting values.
		mView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250);

		if (!mIndeterminate) {
			mView.postDelayed(mDismissRunnable, DURATION);
		}
	}

	public void dismiss() {
		// Removing the pending runnable keeps a manual dismiss from firing again later; detaching
		// only when a parent exists means a repeated dismiss does nothing.
		mView.removeCallbacks(mDismissRunnable);
		if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
	}
}
