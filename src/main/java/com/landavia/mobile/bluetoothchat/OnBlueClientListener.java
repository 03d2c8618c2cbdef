package com.landavia.mobile.bluetoothchat;

/**
 * Receives BlueClient data as hex text, or "connectionLost" when reading fails.
 */
public interface OnBlueClientListener {
	/**
	 * 蓝牙服务器消息回调方法
	 * 
	 * @param message 服务器消息内容
	 */
	public void onServerSpeek(String message);
}
