/*
 * Describes one drug record with integer codes for id, usage route, drug type and record type,
 * plus picture, title and content strings; every field except bt is read-only here.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

public class DrugRecordModel {
	/**
	 * transient excludes the in-memory Bitmap from Java serialization, so only the pic string is
	 * kept when the object is serialized.
	 */
	private transient Bitmap bt;
	private int id;
	private String drugName;
	private int inOut;
	private int drugType;
	private int type;
	private String pic;
	private String title;
	private String content;
	
	public Bitmap getBt() {
		return bt;
	}
	public void setBt(Bitmap bt) {
		this.bt = bt;
	}
	public int getId() {
		return id;
	}
	public String getDrugName() {
		return drugName;
	}
	public int getInOut() {
		return inOut;
	}
	public int getDrugType() {
		return drugType;
	}
	public int getType() {
		return type;
	}
	public String getPic() {
		return pic;
	}
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	@Override
	public String toString() {
		return "DrugRecordModel [id=" + id + ", drugName=" + drugName + ", inOut=" + inOut + ", drugType=" + drugType + ", type=" + type + ", pic=" + pic + ", title=" + title + ", content=" + content + "]";
	}



	
}
