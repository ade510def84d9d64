/*
 * Static Android helpers for device and storage checks and progress dialogs. The screen check
 * sorts the device into phone or tablet by physical display size. The storage check reports the
 * external storage state through a toast and a boolean. The location lookup builds a labelled map
 * of directories, and the dismiss helper returns null so a caller can clear its dialog reference
 * in one assignment.
 */
package com.app.slh.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.app.slh.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SystemUtil {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	/**
	 * Takes the diagonal in inches from pixels over dpi on each axis. For example, 1080 by 1920
	 * pixels at 420 dpi gives about 2.57 and 4.57 inches, a diagonal near 5.24, so "phone".
	 * Anything up to 6.0 inches is a phone, and any exception also falls back to phone.
	 */
	private static String fetchDeviceClass(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double x = 0, y = 0;

		try {
			x = Math.pow((double) dm.widthPixels / dm.xdpi, 2);
			y = Math.pow((double) dm.heightPixels / dm.ydpi, 2);
			double screenInches = Math.sqrt(x + y);
			return screenInches <= 6.0 ? "phone" : "tablet";
		} catch (Exception e) {
			return "phone";
		}
	}

	public static boolean isTablet(Context context) {
		String deviceClass = SystemUtil.fetchDeviceClass(context);

		// compareTo returning zero means an exact, case-sensitive match with the tablet label.
		return deviceClass.compareTo("tablet") == 0;
	}

	/*
	 * instant message in case the internal SdCard is not usable
	 */
	public static Boolean comprobarSDCard(Context mContext) {
		// Starts true, so mounted, read-only and any state not listed below all count as usable.
		// Only the five error branches set it to false, each after showing a long toast.
		boolean ret = true;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// fully usable, nothing to report
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			String error = "";
			error += "Warning, the SDCard it's only in read mode.";
			error += "\n";
			error += "this does not result in malfunction of the read aplication";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
		} else if (state.equals(Environment.MEDIA_NOFS)) {
			String error = "";
			error += "Error, the SDCard can be used, it has not a corret format or is not formated.";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			ret = false;
		} else if (state.equals(Environment.MEDIA_REMOVED)) {
			String error = "";
			error += "Error, the SDCard is not found, to use the reader you need insert a SDCard on the device.";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			ret = false;
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			String error = "";
			error += "Error, the SDCard is not mounted beacuse is using connected by USB. Plug out and try again.";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			ret = false;
		} else if (state.equals(Environment.MEDIA_UNMOUNTABLE)) {
			String error = "";
			error += "Error, the SDCard cant be mounted.";
			error += "\n";
			error += "The may be happend when the SDCard is corrupted or crashed.";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			ret = false;
		} else if (state.equals(Environment.MEDIA_UNMOUNTED)) {
			String error = "";
			error += "Error, the SDCArd is on the device but is not mounted.";
			error += "Mount it before use the app.";
			Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			ret = false;
		}

		return ret;
	}

	public static Map<String, String> getAllStorageLocations(Context context) {
		Map<String, String> map = new HashMap<String, String>();

		try {
			String setlistHelperStorage = MyApplication
					.getSetlistHelperDirectory(context);

			ArrayList<String> storageDirectories = new ArrayList<String>();

			// The list holds only this one directory, so the loop below writes the same path under
			// both the app-directory key and the internal-card key.
			storageDirectories.add(setlistHelperStorage);

			for (int i = 0; i < storageDirectories.size(); i++) {
				map.put("[SetlistHelperDirectory]",
						storageDirectories.get(i));
				map.put("[InternalSDCard]", storageDirectories.get(i));
			}
			// finally adding the external storage
			map.put("[ExternalSDCard]",
					StorageUtil.getExternalSDCard(context));
		} catch (Exception ex) {
			// On failure the map is returned with whatever entries were put before the exception,
			// possibly none.
			Log.e("getAllStorageLocations",
					"Error in get all storage locations");
		}

		return map;

	}

	/**
	 * message is a string resource id. The dialog is indeterminate and cannot be cancelled by the
	 * user, so it stays up until it is dismissed in code.
	 */
	public static ProgressDialog progressDialog(Activity activity, int message) {
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setMessage(activity.getString(message));
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
		pDialog.show();
		return pDialog;
	}

	public static ProgressDialog dismissProgressDialog(ProgressDialog pDialog) {
		if (pDialog != null)
			pDialog.dismiss();
		return null;
	}
}
