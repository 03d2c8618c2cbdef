/*
 * Wraps one SharedPreferences file through a single shared editor: add only stages strings until
 * commit writes them, clear erases and commits everything, and read returns the stored string or
 * an empty one when the name is absent.
 */
package com.landavia.lib.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DataSaveToXml {
	private SharedPreferences prefer;
    private SharedPreferences.Editor editor;
    
    public DataSaveToXml(Context ct) {
		prefer = ct.getSharedPreferences("com_landavia_mobile_doctor", Context.MODE_APPEND);
		editor = prefer.edit();
	}
    
    public void add(String name, String str) {
		editor.putString(name, str);
	}
    
    public void commit() {
		editor.commit();
	}
    
    public void clear() {
		editor.clear();
		editor.commit();
	}

    public String read(String name) {
		return prefer.getString(name, "");
	}
}
