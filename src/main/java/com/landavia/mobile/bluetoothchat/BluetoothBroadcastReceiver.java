/*
 * Passes discovery broadcasts to a static listener and ignores them while no listener is set. The
 * adapter, the listener and the isSerch flag are static fields set from outside this class.
 */
package com.landavia.mobile.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands found devices and the end of each discovery to the listener; while a search is asked for
 * (isSerch), discovery starts again after it ends.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	public static BluetoothAdapter mLocalBluetoothAdapter;
	public static OnBluetoothListener onBluetoothListener;
	public static boolean isSerch = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (onBluetoothListener == null) {
			return;
		}
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			onBluetoothListener.onSearch((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
			onBluetoothListener.onSearchOver();
			// Restarting on each finish keeps discovery running in a loop until isSerch is
			// cleared. Without an adapter, the search stops.
			if (isSerch && mLocalBluetoothAdapter != null) {
				mLocalBluetoothAdapter.startDiscovery();
			}
		}
	}
}
