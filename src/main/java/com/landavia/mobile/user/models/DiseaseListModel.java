/*
 * Collects DiseaseModel entries in a list that add appends to and getList exposes directly.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.List;

public class DiseaseListModel {

	private int count = 0;
	private List<DiseaseModel> list = new ArrayList<DiseaseModel>();

	public List<DiseaseModel> getList() {
		return list;
	}

	public void add(DiseaseModel model) {
		list.add(model);
	}
}
