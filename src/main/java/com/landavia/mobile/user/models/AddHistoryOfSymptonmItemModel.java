/*
 * Holds one item of a symptom-history entry as an id and value pair, both plain strings stored
 * without checks.
 */
package com.landavia.mobile.user.models;

public class AddHistoryOfSymptonmItemModel {
	private String itemID;
	private String itemValue;

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
}
