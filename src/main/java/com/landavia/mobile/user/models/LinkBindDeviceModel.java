/*
 * Describes one device for binding: an integer ID, name, type, bind state, two image URL strings,
 * a device number and an in-memory Bitmap.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

public class LinkBindDeviceModel{
	/**
	 * bt can be set but not read back through this class.
	 */
	private Bitmap bt;
	private int id;
	private String deviceName;
	private String deviceType;
	private String bindState;
	private String imageUrl;
	private String deviceImageUrl;
	private String deviceNumber;

	public String getDeviceNumber() {
		return deviceNumber;
	}
	public String getDeviceImageUrl() {
		return deviceImageUrl;
	}
	public int getId() {
		return id;
	}
	public void setId(int id){
		this.id = id;
	}
	public void setBt(Bitmap bt) {
		this.bt = bt;
	}

	public String getDeviceName() {
		return deviceName;
	}
	
	
	public String getBindState() {
		return bindState;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	@Override
	public String toString() {
		// Only name, type, bind state and imageUrl appear; id, deviceNumber and deviceImageUrl are
		// left out of the text.
		return "LinkBindDeviceModel [deviceName=" + deviceName + ", deviceType=" + deviceType + ", bindState=" + bindState + ", imageUrl=" + imageUrl + "]";
	}
	

}
