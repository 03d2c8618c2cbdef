/*
 * Coordinates one stream receiver thread and one stream sender thread by tracking whether the
 * audio device is present. Headset events come in through the static isDevices. Each event posts a
 * message to the main handler, and an unplug also stops both threads. onConnected starts new
 * threads only while the device is present, and sendData goes to the sender only while it exists.
 * setMainHandler must be called before any device event, because both branches use mHandler
 * without a check.
 */
package com.gartavik.audiostream;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

@SuppressLint("HandlerLeak")
public class AudioManage implements Serializable{
	private static String TAG = "AudioManage";
	private StreamSender mSender = null;
	private StreamReceiver mReceiver = null;
	private Handler mHandler = null;
	private boolean isDevices = false;
	
	private AudioManage() {
		
	}
	
	/**
	 * The holder class is loaded only on first use, so the instance is created lazily and once.
	 */
	public static AudioManage getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Returns the existing instance after deserialization, so a second copy never exists.
	 */
	private Object readResolve() {
		return getInstance();
	}
	
	private static class SingletonHolder {
		static final AudioManage INSTANCE = new AudioManage();
	}
	
	public static void isDevices(boolean Devices){
		if (SingletonHolder.INSTANCE != null) {
			SingletonHolder.INSTANCE.setIsDevices(Devices);
		}
	}

	// notifies the main handler: "device" = 0 unplugged, 1 plugged
	public void setIsDevices(boolean Devices) {
		// The flag is updated before the teardown, so an onConnected call that comes after an
		// unplug returns false.
		isDevices = Devices;
	    if (!isDevices) {
	    	// The threads are stopped before the handler is told, so they are already gone when it
	    	// handles device 0.
	    	onDisconnected();
	    	Message msgs = mHandler.obtainMessage();
	    	Bundle bundle = new Bundle();
			bundle.putInt("device", 0);
			msgs.setData(bundle);
			mHandler.sendMessage(msgs);
	    } else {
	    	Message msgs = mHandler.obtainMessage();
	    	Bundle bundle = new Bundle();
			bundle.putInt("device", 1);
			msgs.setData(bundle);
			mHandler.sendMessage(msgs);
		}
	}
	
	public void setMainHandler(Handler handler) {
		mHandler = handler;
	}	

	public void sendData(byte[] datas) {
		// The payload bytes are printed with the platform default charset; if no sender is running
		// the data is dropped.
		System.out.println("AudioManage_sendData:"+new String(datas));
		if (null != mSender) {
			mSender.sendData(datas);
		}
	}
	
	/**
	 * Returns false and does nothing without a device. Otherwise each running thread is halted,
	 * interrupted and dropped before its replacement starts, so at most one receiver and one
	 * sender exist at a time. Only the receiver gets the main handler.
	 */
	public boolean onConnected() {
		if (!isDevices) {
			return false;
		}
	    // start recv
	    if (mReceiver != null) {
			mReceiver.halt();
			mReceiver.interrupt();
			mReceiver = null;
		}

		mReceiver = new StreamReceiver();
		mReceiver.setMainHandler(mHandler);
		mReceiver.start();

		// start send
		if (mSender != null) {
			mSender.halt();
			mSender.interrupt();
			mSender = null;
		}

		mSender = new StreamSender();
		mSender.start();
		return true;
	}
	
	/**
	 * Both threads are stopped in the same way as in onConnected. This always returns true, even
	 * when nothing was running.
	 */
	public boolean onDisconnected() {
	   if (mReceiver != null) {
			mReceiver.halt();
			mReceiver.interrupt();
			mReceiver = null;
		}

		if (mSender != null) {
			mSender.halt();
			mSender.interrupt();
			mSender = null;
		}
		return true;
	}
	
	public void onDestroy() {
		onDisconnected();
	}
	
	
}
