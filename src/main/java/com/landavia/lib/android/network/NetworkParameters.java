/*
 * A map of request parameters; the string add skips null or empty names, and the int add stores
 * decimal text.
 */
package com.landavia.lib.android.network;

import android.text.TextUtils;

import java.util.HashMap;

public final class NetworkParameters extends HashMap<String, String>{


	public void add(String name, String value){
		if(!TextUtils.isEmpty(name)){
			put(name, value);
		}
	}
	
	public void add(String name, int value){
		put(name, String.valueOf(value));
	}
}
