/*
 * Top level of the habit tree: a class with an ID and a name that owns an ordered list of
 * HabitSubClassModel, read by index through getModel and size.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialization succeeds only if every nested model in subClasses is Serializable too, which
 * HabitSubClassModel is.
 */
public class HabitClassModel implements Serializable {
	private String classID;
	private String className;
	private List<HabitSubClassModel> subClasses = new ArrayList<HabitSubClassModel>();

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void add(HabitSubClassModel subClassModel) {
		this.subClasses.add(subClassModel);
	}

	public HabitSubClassModel getModel(int index) {
		// Throws IndexOutOfBoundsException for any index outside 0..size()-1.
		return subClasses.get(index);
	}

	public int size() {
		return subClasses.size();
	}
}
