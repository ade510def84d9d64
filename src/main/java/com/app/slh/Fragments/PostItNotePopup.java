/*
 * Shows a note's text in a popup anchored to a parent view, and lets the user drag that popup
 * around. Each drag offset is written back into the shared PopupDetails, so a later show() on the
 * same details opens it at the dragged spot. The popup is shown as soon as it is constructed.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.app.slh.PopupDetails;
import com.app.slh.R;

public class PostItNotePopup  {

    Activity mMainActivity;
    View mParentView;
    PopupWindow mPopupWindow;
    PopupDetails mPopupDetails;

    public PostItNotePopup(Activity mainActivity, View parentView, PopupDetails popupDetails) {

        mMainActivity = mainActivity;
        mParentView = parentView;
        LayoutInflater layoutInflater = (LayoutInflater) mMainActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup's size comes only from the WRAP_CONTENT values
        // given to PopupWindow.
        View customView = layoutInflater.inflate(R.layout.popup, null);
        mPopupWindow = new PopupWindow(customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupDetails = popupDetails;
        TextView t = (TextView)customView.findViewById(R.id.popuptext);
        t.setText(mPopupDetails.notes);

        customView.setOnTouchListener(new View.OnTouchListener() {
            // The touch point inside the popup at ACTION_DOWN, kept across the events of one drag.
            int orgX, orgY;
            int offsetX, offsetY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Subtracting the grab point from the finger's screen position gives the
                        // popup's new origin: grabbed at x=20 with the finger now at raw x=300,
                        // offsetX becomes 280.
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        // A width and height of -1 keep the current size, and true forces the
                        // window to move even if it thinks nothing changed.
                        mPopupWindow.update(offsetX, offsetY, -1,-1,true);
                        mPopupDetails.offsetX = offsetX;
                        mPopupDetails.offsetY = offsetY;
                        break;
                }
                // Returning true consumes every touch, so the MOVE events keep arriving after
                // DOWN.
                return true;
            }

        });
        show();

    }

    public void show() {
        // Uses the offsets saved by the last drag, with TOP|START gravity relative to the parent
        // view.
        PopupWindowCompat.showAsDropDown(mPopupWindow,mParentView,mPopupDetails.offsetX,mPopupDetails.offsetY,Gravity.TOP | Gravity.START);
    }
    public void dismissAndSaveVisibility() {
        mPopupWindow.dismiss();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

}
