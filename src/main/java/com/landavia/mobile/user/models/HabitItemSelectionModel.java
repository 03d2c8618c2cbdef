/*
 * One offered choice for a habit item, holding a name string, a value string and an integer type.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;

/**
 * Serializable so that it can travel inside a serialized HabitClassModel tree.
 */
public class HabitItemSelectionModel implements Serializable {
	private String selectionName;
	private String selectionValue;
	private int selectionType;

	
	public String getSelectionValue() {
		return selectionValue;
	}

	public void setSelectionValue(String selectionValue) {
		this.selectionValue = selectionValue;
	}

	public String getSelectionName() {
		return selectionName;
	}

	public void setSelectionName(String selectionName) {
		this.selectionName = selectionName;
	}

	public int getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(int selectionType) {
		this.selectionType = selectionType;
	}

}
