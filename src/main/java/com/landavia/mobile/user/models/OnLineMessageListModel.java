/*
 * Carries one row of an online message list: a contact's cid, name, phone and image, a doctor_job
 * string, and the last message's type, content and time. All fields are strings exposed through
 * getters only, and the class never assigns them.
 */
package com.landavia.mobile.user.models;

public class OnLineMessageListModel {
	private String cid;
	private String cid_name;
	private String cid_phone;
	private String cid_img;
	private String doctor_job;
	private String msg_type;
	private String msg_content;
	private String msg_last_time;
	public String getCid() {
		return cid;
	}
	public String getCid_name() {
		return cid_name;
	}
	public String getCid_phone() {
		return cid_phone;
	}
	public String getCid_img() {
		return cid_img;
	}
	public String getDoctor_job() {
		return doctor_job;
	}
	public String getMsg_type() {
		return msg_type;
	}
	public String getMsg_content() {
		return msg_content;
	}
	public String getMsg_last_time() {
		return msg_last_time;
	}

}
