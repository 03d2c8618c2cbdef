/*
 * Stores a customer's name, two avatar strings, mobile number and self-description; only the name
 * and the small avatar can be read back, while the rest are set-only through this class.
 */
package com.landavia.mobile.user.models;

public class CustomerInfoModel {
	private String customerName;
	private String avatarSmall;
	private String avatarBig;
	private String mobile;
	private String aboutMe;
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getAvatarSmall() {
		return avatarSmall;
	}
	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}
	public void setAvatarBig(String avatarBig) {
		this.avatarBig = avatarBig;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}
	
}
