package com.app.slh.utility;

import android.content.Context;
import android.content.SharedPreferences;

// Kept only to read the username that versions before 3.80 stored; reads go to the wrapped preferences.
public class ObscuredSharedPreferences {

	protected SharedPreferences delegate;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		this.delegate = delegate;
	}

	public String getString(String key, String defValue) {
		return delegate.getString(key, defValue);
	}
}
