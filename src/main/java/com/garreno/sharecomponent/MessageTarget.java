/*
 * Names where a message is sent: the Renren news feed or the client's chat.
 */
package com.garreno.sharecomponent;

/*
 * 消息发送至的入口: 人人网(新鲜事)或人人客户端的聊天
 */
public enum MessageTarget {
	TO_RENREN, TO_TALK
}
