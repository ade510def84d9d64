/*
 * Shows a two-button alert from the given activity whose buy button starts PurchaseActivity, while
 * cancel only dismisses it.
 */
package com.app.slh.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.slh.PurchaseActivity;
import com.app.slh.R;

public class UserInterfaceUtil {

	// Tells the user that a feature needs a purchase and offers to open the purchase screen.
	public static void createPurchaseAlert(final Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(message);
		// The activity is final so the anonymous listener can capture it; the dialog is shown at
		// once and nothing is returned to the caller.
		builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, PurchaseActivity.class));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}
}
