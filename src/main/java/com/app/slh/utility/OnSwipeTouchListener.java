package com.app.slh.utility;

import android.view.View;

// A touch listener for swipes: its one user (LyricFragment) brings its own GestureDetector, onTouch and onSwipe* hooks.
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
}
