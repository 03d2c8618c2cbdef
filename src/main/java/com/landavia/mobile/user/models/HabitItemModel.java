/*
 * One habit question, with an ID, a name, the value the user picked and the selections offered.
 * The picked value is stored apart from the selection list, so clear empties the options but keeps
 * userSelectedValue, itemID and itemName.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HabitItemModel implements Serializable {
	private String itemID;
	private String itemName;
	private String userSelectedValue;
	private List<HabitItemSelectionModel> itemSelections = new ArrayList<HabitItemSelectionModel>();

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

	public String getUserSelectedValue() {
		return userSelectedValue;
	}

	public void setUserSelectedValue(String userSelectedValue) {
		this.userSelectedValue = userSelectedValue;
	}

	public void add(HabitItemSelectionModel itemSelectionModel) {
		itemSelections.add(itemSelectionModel);
	}

	public HabitItemSelectionModel getModel(int index) {
		return itemSelections.get(index);
	}
	/**
	 * HabitsModel.clear calls this on every item in the tree, which empties only the options.
	 */
	public void clear() {
		itemSelections.clear();
	}
	public int size() {
		return itemSelections.size();
	}
}
