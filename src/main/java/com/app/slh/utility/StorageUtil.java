package com.app.slh.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {

	// Root of a removable sd card, or "" when the device has none.
	public static String getExternalSDCard(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
				String path = dirs[i].getAbsolutePath();
				int androidDir = path.indexOf("/Android/");
				return androidDir > 0 ? path.substring(0, androidDir) : path;
			}
		}
		return "";
	}
}
