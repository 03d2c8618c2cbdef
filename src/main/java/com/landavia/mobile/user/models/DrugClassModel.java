/*
 * Describes one drug subclass by id, name and info text, all plain strings stored and returned as
 * given, with no validation or defaults, so unset fields read as null.
 */
package com.landavia.mobile.user.models;

public class DrugClassModel {
	private String subClassID;
	private String subClassName;
	private String subClassInfo;

	public String getSubClassID() {
		return subClassID;
	}

	public void setSubClassID(String subClassID) {
		this.subClassID = subClassID;
	}

	public String getSubClassName() {
		return subClassName;
	}

	public void setSubClassName(String subClassName) {
		this.subClassName = subClassName;
	}

	public String getSubClassInfo() {
		return subClassInfo;
	}

	public void setSubClassInfo(String subClassInfo) {
		this.subClassInfo = subClassInfo;
	}
}
