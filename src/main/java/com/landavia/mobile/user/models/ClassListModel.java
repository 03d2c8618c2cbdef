/*
 * Builds a two-level list: ClassListModel holds ClassModel entries, and each ClassModel holds its
 * own SelectionModel options alongside a type, a name and an ID. Callers append with the add
 * methods and read back the live lists, so changes made through either path show up in the same
 * model.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.List;

public class ClassListModel {

	private List<ClassModel> classList = new ArrayList<ClassListModel.ClassModel>();

	public void add(ClassModel classModel) {
		classList.add(classModel);
	}

	public List<ClassModel> getClassList() {
		return classList;
	}

	/**
	 * The selection list is created with the object and has no setter, so getSelectionList never
	 * returns null.
	 */
	public static class ClassModel {

		private int itemType;
		private String itemName;
		private String itemID;
		private List<SelectionModel> selectionList = new ArrayList<ClassListModel.SelectionModel>();

		public void add(SelectionModel selectionModel) {
			selectionList.add(selectionModel);
		}

		public List<SelectionModel> getSelectionList() {
			return selectionList;
		}

		public int getItemType() {
			return itemType;
		}

		public void setItemType(int itemType) {
			this.itemType = itemType;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public String getItemID() {
			return itemID;
		}

		public void setItemID(String itemID) {
			this.itemID = itemID;
		}

	}

	/**
	 * One option, holding a name string paired with a value string.
	 */
	public static class SelectionModel {

		private String selectionName;
		private String selectionValue;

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

	}
}
