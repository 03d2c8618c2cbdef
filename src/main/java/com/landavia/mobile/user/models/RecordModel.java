/*
 * Serializable record made of an ID and a list of ItemsModel entries.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordModel implements Serializable {
	private String recordID;	
	private List<ItemsModel> items = new ArrayList<ItemsModel>();
	public String getRecordID() {
		return recordID;
	}
	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}
	/**
	 * Returns the field itself, created empty with the object, so callers add items to it
	 * directly.
	 */
	public List<ItemsModel> getItems() {
		return items;
	}
}
