/*
 * Keeps string values in one private SharedPreferences file through a shared instance with a
 * single editor. putValue commits each write as soon as it is made. getString returns an empty
 * string when a key has never been stored.
 */
package com.garreno.sharecomponent;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareValueStorage {
	
	private SharedPreferences.Editor editer;
	private SharedPreferences sharedPreferences;
	private static ShareValueStorage mInstance = null;

	/**
	 * Public, so calling it directly gives a separate instance that still uses the same file.
	 */
	public ShareValueStorage(Context context) {
		sharedPreferences = context.getSharedPreferences("com.garreno.sharecomponent.valuestorage",
				Context.MODE_PRIVATE);
		editer = sharedPreferences.edit();
	}
	
	public static synchronized ShareValueStorage getInstance(Context context) {
		// The first caller's context opens the file; contexts from later calls are ignored.
		if(mInstance == null) {
			mInstance = new ShareValueStorage(context);
		}
		return mInstance;
	}
	

	public void putValue(String key, String value) {
		editer.putString(key, value);
		editer.commit();
	}

	public String getString(String key) {
		return sharedPreferences.getString(key, "");
	}
}
