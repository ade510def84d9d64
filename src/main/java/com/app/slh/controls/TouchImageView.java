/*
 * Keeps one image matrix in step with a zoom factor and a translation. Every change, whether from
 * a pinch, a one-finger drag, setZoom, a new image or a new size, updates those fields and then
 * calls fitMatrix to rebuild the matrix. fitMatrix scales the drawable to fit the view, multiplies
 * by the zoom, centres the image the first time after an image or size change, and clamps the
 * offset so no edge gap opens that the image could cover.
 */
package com.app.slh.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// An ImageView fitted to its bounds that zooms with a pinch (1x to MAX_ZOOM) and pans with one finger.
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 5f;

	private final Matrix mMatrix = new Matrix();
	/**
	 * A multiplier on the fit-to-view scale, held between 1 and MAX_ZOOM by zoomAround.
	 */
	private float mZoom = 1f;
	private float mTransX, mTransY, mLastX, mLastY;
	/**
	 * False until fitMatrix has centred the current image at the current size; it is reset
	 * whenever either of them changes.
	 */
	private boolean mPlaced = false;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAround(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public float getCurrentZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// Zooms about the view centre, so the point in the middle of the view stays put.
		zoomAround(zoom, getWidth() / 2f, getHeight() / 2f);
	}

	private void zoomAround(float zoom, float focusX, float focusY) {
		// The zoom is clamped to 1..5 first. The point under the focus then stays fixed: with
		// mTransX 0, focus 100 and a zoom from 1 to 2, the factor is 2 and mTransX becomes 100 -
		// 100*2 = -100, so the pixel that was at 100 is still drawn at 100.
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		float factor = newZoom / mZoom;
		mTransX = focusX - (focusX - mTransX) * factor;
		mTransY = focusY - (focusY - mTransY) * factor;
		mZoom = newZoom;
		fitMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image is centred again rather than keeping the old pan offset.
		mPlaced = false;
		fitMatrix();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		mPlaced = false;
		fitMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPlaced = false;
		fitMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, including the ones used for panning, so it can
		// start a pinch at any time.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning is skipped while a pinch is in progress or while more than one finger is
				// down. The last position still updates, so the next one-finger move doesn't jump.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mTransX += event.getX() - mLastX;
					mTransY += event.getY() - mLastY;
					fitMatrix();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		// The event is always consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private void fitMatrix() {
		Drawable d = getDrawable();
		// the super constructor may set a drawable before the fields exist
		if (mMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// Example: a 2000x1000 drawable in a 1000x1000 view fits at min(0.5, 1) = 0.5, and at zoom
		// 2 it is drawn 2000x1000.
		float scale = mZoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		float w = d.getIntrinsicWidth() * scale, h = d.getIntrinsicHeight() * scale;
		if (!mPlaced) {
			mTransX = (getWidth() - w) / 2;
			mTransY = (getHeight() - h) / 2;
			mPlaced = true;
		}
		// Clamping runs after every change, so a drag or zoom can never push the image past its
		// edges.
		mTransX = keepInView(mTransX, getWidth(), w);
		mTransY = keepInView(mTransY, getHeight(), h);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	private static float keepInView(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2;
		}
		// Content larger than the view is clamped to [viewSize - contentSize, 0]: for a view of
		// 1000 and content of 2000, the offset runs from -1000 to 0. Smaller content is always
		// centred, and any pan is ignored.
		return Math.max(viewSize - contentSize, Math.min(0, trans));
	}
}
