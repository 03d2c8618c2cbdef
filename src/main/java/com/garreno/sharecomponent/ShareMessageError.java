/*
 * A share failure whose message is the code and the text joined by a space.
 */
package com.garreno.sharecomponent;

/*
 * 分享消息失败的原因: 错误码和说明
 */
public class ShareMessageError extends Exception {

	public ShareMessageError(int code, String msg) {
		super(code + " " + msg);
	}
}
