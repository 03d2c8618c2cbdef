/*
 * Pairs a drug type code with its display name; both are plain strings stored as given and null
 * until set.
 */
package com.landavia.mobile.user.models;

public class DrugTypeModel {
	private String drugType;
	private String drugTypeName;

	public String getDrugType() {
		return drugType;
	}

	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}

	public String getDrugTypeName() {
		return drugTypeName;
	}

	public void setDrugTypeName(String drugTypeName) {
		this.drugTypeName = drugTypeName;
	}
}
