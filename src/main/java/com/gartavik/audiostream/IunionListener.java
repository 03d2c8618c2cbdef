package com.gartavik.audiostream;

/**
 * Callbacks for received data, connection state and plug events.
 */
public interface IunionListener {
		public void onGetBox(byte[] bt);
		public void onZenConnected();
		public void onZenDisconnected();
		public void onDevicePlugged();
		public void onDeviceUnPlugged();
}
