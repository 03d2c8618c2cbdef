/*
 * Callbacks for device discovery: one call per device found, and one when the search ends.
 */
package com.landavia.mobile.bluetoothchat;

import android.bluetooth.BluetoothDevice;

public interface OnBluetoothListener {
	/** 搜索到一个设备的时候调用 */
	public void onSearch(BluetoothDevice device);
	
	/** 搜索完成时调用 */
	public void onSearchOver();
	
}
