/*
 * Base message that carries only the key used to match results to sends.
 */
package com.garreno.sharecomponent.message;

/*
 * 分享消息类型基类，每个类型继承于RennMessage;
 */
public class RennMessage {
	/**
	 * Stays null until the caller sets it or RennShareComponent.sendMessage assigns a random UUID.
	 */
	private String messageKey = null;

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}
}
