/*
 * Pairs a data string and a date string with a selection flag that can be toggled after
 * construction.
 */
package com.landavia.mobile.user.models;

public class BoolDate {

	private String data;
	private String date;
	private boolean isChoose;

	public BoolDate() {

	}

	public BoolDate(String data, String date, boolean isChoose) {
		this.data = data;
		this.date = date;
		this.isChoose = isChoose;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public boolean isChoose() {
		return isChoose;
	}

	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}

	@Override
	public String toString() {
		// Builds a JSON-like fragment with a trailing comma and inserts the strings unquoted, e.g.
		// data 5, date 2 and true give {"data":5, "date":2, "isChoose":true},.
		return "{\"data\":" + data + ", " + "\"date\":" + date + ", " + "\"isChoose\":" + isChoose + "},";
	}

}
