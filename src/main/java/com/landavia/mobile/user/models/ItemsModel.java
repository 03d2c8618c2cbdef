/*
 * One named item value with its id; Serializable without a declared serialVersionUID, so the
 * runtime derives one from the class shape and any field change alters it.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;

public class ItemsModel implements Serializable {
	private String itemID;
	private String itemName;
	private String itemValue;

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
}
