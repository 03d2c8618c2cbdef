/*
 * One health record: id, text, creation time and picture reference, plus the bitmap once loaded.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

/**
 * A health record of the list, filled by Gson. bt is the loaded picture, kept in memory only.
 */
public class Record {
	/**
	 * transient keeps the bitmap out of Gson's default mapping and Java serialization, so it stays
	 * null until setBt.
	 */
	private transient Bitmap bt;
	private String id;
	private String content;
	private String create_time;
	private String pic;

	public Bitmap getBt() {
		return bt;
	}

	public void setBt(Bitmap bt) {
		this.bt = bt;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getPic() {
		return pic;
	}
}
