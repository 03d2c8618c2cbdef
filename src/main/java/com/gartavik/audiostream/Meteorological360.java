/*
 * Lazy singleton for a weather device. Every query returns a fixed value: zero for the readings,
 * true for the ready checks, 0 for the control calls and empty strings for the versions.
 * openDevice only calls on360Connected when a listener is present. getInstance is not
 * synchronized, so two threads calling it at the same time can each build an instance.
 */
package com.gartavik.audiostream;

import android.content.Context;

public class Meteorological360 {

	private static Meteorological360 m360Dev = null;
	private I360AtmosphereListener m360listener = null; // 监听
	
	public static Meteorological360 getInstance() {
		if (null == m360Dev) {
			m360Dev = new Meteorological360();
		}
		return m360Dev;
	}

	public int initApp(Context context, String string) {
		return 0;// 保留
	}

	public double queryTempeture() {
		return 0;
	}

	public double queryPresure() {
		return 0;
	}

	public double queryHumidity() {
		return 0;
	}

	public boolean isRdyDevice() {
		return true;
	}

	public boolean isRdyData() {
		return true;
	}

	public int openDevice() {
		if (m360listener != null) {
			m360listener.on360Connected();// 连接
		}
		return 0;
	}

	public int closeDevice() {
		return 0;
	}

	public int chargeDevice() {
		return 0;
	}

	public int stopChargeDevice() {
		return 0;
	}

	public String getLibVersion() {
		return "";
	}

	public String getHWVersion() {
		return "";
	}


}
