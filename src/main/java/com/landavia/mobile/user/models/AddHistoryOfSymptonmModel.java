/*
 * Holds a class ID and a growable list of item models, where the ID can only be set and the list
 * is only read back.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.List;

public class AddHistoryOfSymptonmModel{
	private String classID;
	private List<AddHistoryOfSymptonmItemModel> items = new ArrayList<AddHistoryOfSymptonmItemModel>();
	public void setClassID(String classID) {
		this.classID = classID;
	}
	/**
	 * Returns the backing list itself, so callers add items through this reference.
	 */
	public List<AddHistoryOfSymptonmItemModel> getItems() {
		return items;
	}
	
}
