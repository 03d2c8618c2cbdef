/*
 * Read-only article entry: link, title and creation time, all kept as strings with no parsing.
 */
package com.landavia.mobile.user.models;

/**
 * An article of the list, filled by Gson; crtime in epoch seconds.
 */
public class HealthMessage {
	private String url;
	private String title;
	private String crtime;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getCrtime() {
		return crtime;
	}
}
