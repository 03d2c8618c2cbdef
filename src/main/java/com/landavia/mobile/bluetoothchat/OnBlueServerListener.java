/*
 * Callbacks from BlueServer threads: the server start result and each received client text.
 */
package com.landavia.mobile.bluetoothchat;

public interface OnBlueServerListener {
	/** 服务器开启结果，true为开启成功，false为开启失败 */
	public void onOpenServer(boolean isOpen);
	
	/** 所有客户端说话时调用 */
	public void clientSpeek(String message);
}
