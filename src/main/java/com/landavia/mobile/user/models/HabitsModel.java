/*
 * Root of the habit tree, holding the HabitClassModel entries.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.List;

public class HabitsModel {

	private List<HabitClassModel> classes = new ArrayList<HabitClassModel>();

	public void add(HabitClassModel classModel) {
		this.classes.add(classModel);
	}
	/**
	 * Walks class, then subclass, then item, and clears each item's selection options; the
	 * classes, subclasses and items themselves stay, so the sizes at the upper levels are
	 * unchanged after the call.
	 */
	public void clear() {
		for (int i = 0; i < classes.size(); i++) {
			HabitClassModel classModel = getModel(i);
			for (int j = 0; j < classModel.size(); j++) {
				HabitSubClassModel subClassModel = classModel.getModel(j);
				for (int k = 0; k < subClassModel.size(); k++) {
					subClassModel.getModel(k).clear();
				}
			}
		}
	}
	public HabitClassModel getModel(int index) {
		return classes.get(index);
	}

}
