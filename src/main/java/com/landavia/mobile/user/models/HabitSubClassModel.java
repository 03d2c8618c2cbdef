/*
 * Middle level of the habit tree: a subclass that groups HabitItemModel entries, which are
 * reachable by index or as the whole live list.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HabitSubClassModel implements Serializable {
	private String subClassID;
	private String subClassName;
	private List<HabitItemModel> items = new ArrayList<HabitItemModel>();

	public void setSubClassID(String subClassID) {
		this.subClassID = subClassID;
	}

	public String getSubClassName() {
		return subClassName;
	}

	public void setSubClassName(String subClassName) {
		this.subClassName = subClassName;
	}

	public void add(HabitItemModel itemModel) {
		items.add(itemModel);
	}

	public HabitItemModel getModel(int index) {
		return items.get(index);
	}
	/**
	 * Returns the backing list, so a caller that adds or removes items here also changes what size
	 * and getModel return.
	 */
	public List<HabitItemModel> getList() {
		return items;
	}
	public int size() {
		return items.size();
	}
}
