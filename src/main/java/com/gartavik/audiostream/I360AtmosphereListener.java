package com.gartavik.audiostream;

/**
 * Callbacks for connection and plug events of the weather device.
 */
public interface I360AtmosphereListener {
		public void on360Connected();
		public void on360Disconnected();
		public void onDevicePlugged();
		public void onDeviceUnPlugged();
}
