/*
 * Groups the records of one disease history class under its id and name.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One history class with its records. getRecords returns the list itself, never null.
 */
public class DiseaseModel implements Serializable {
	private String classID;
	private String className;
	/**
	 * Starts as an empty ArrayList; setRecords swaps in the caller's list reference without
	 * copying it, and serializing needs each RecordModel to be Serializable too.
	 */
	private List<RecordModel> records = new ArrayList<RecordModel>();

	public String getClassID() {
		return classID;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public List<RecordModel> getRecords() {
		return records;
	}

	public void setRecords(List<RecordModel> records) {
		this.records = records;
	}
}
