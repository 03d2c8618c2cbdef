/*
 * Carries the latest reading of one measure type: an integer type, the value and time as strings,
 * a friendlier time text, an ID, and an integer percentage and level.
 */
package com.landavia.mobile.user.models;

public class LastMeasureDataModel {
	private int measure_type;
	/**
	 * measure_value is a string, so callers have to parse it before doing any arithmetic.
	 */
	private String measure_value;
	private String time;
	private int percentage;
	private int level;
	private String id;
	private String friendlyTime;
	
	public String getFriendlyTime() {
		return friendlyTime;
	}

	public void setFriendlyTime(String friendlyTime) {
		this.friendlyTime = friendlyTime;
	}

	/**
	 * percentage, level and id can be set but not read back through this class.
	 */
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getMeasure_value() {
		return measure_value;
	}

	public void setMeasure_value(String measure_value) {
		this.measure_value = measure_value;
	}

	public int getMeasure_type() {
		return measure_type;
	}

	public void setMeasure_type(int measure_type) {
		this.measure_type = measure_type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
