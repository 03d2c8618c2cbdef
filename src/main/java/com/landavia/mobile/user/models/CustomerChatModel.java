/*
 * Holds one customer-service chat message: ids of the message, sender and receiver, a user name
 * and avatar, the send time and the content.
 */
package com.landavia.mobile.user.models;

public class CustomerChatModel {
	/**
	 * msgID, receiverID, userName and userAvatar have setters only, so callers can read back just
	 * the sender id, send time and content.
	 */
	private String msgID;
	private String senderID;
	private String receiverID;
	private String userName;
	private String userAvatar;
	private String sendTime;
	private String content;

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
