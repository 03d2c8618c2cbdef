/*
 * Serves one connected client on its own thread: run reads chunks of up to 1024 bytes and turns
 * each one into text. It passes that text to the listener and asks the owning BlueServer to relay
 * it to the other clients. sendChatText is the write side, which BlueServer calls during relaying,
 * and it sends only the raw text. End of stream or a read failure ends the thread without
 * notifying anyone.
 */
package com.landavia.mobile.bluetoothchat;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 蓝牙服务器下每个客户端的通信线程<br>
 * 该线程负责读取其对应蓝牙客户端的数据<br>
 * 
 */
public class ClientSocketServer implements Runnable {

	private BluetoothSocket mBluetoothSocket;
	private boolean isRunning = true;
	private OutputStream mWriter;
	private InputStream mReader;
	private OnBlueServerListener onBlueServerListener;
	/** 该线程在上一层BlueServer监听 */
	private BlueServer mBlueServer;
	/** 服务端线程对应的客户端名称 */
	private String clientName;
	/** 该线程对应的用户地址 */
	private String clientAddr;

	/**
	 * The name and address are read once from the remote device; BlueServer compares clientAddr to
	 * skip the sender when relaying.
	 */
	public ClientSocketServer(BluetoothSocket bluetoothSocket, OnBlueServerListener onBlueServerListener, BlueServer mBlueServer) {
		try {
			mBluetoothSocket = bluetoothSocket;
			mReader = mBluetoothSocket.getInputStream();
			mWriter = mBluetoothSocket.getOutputStream();
			clientName = mBluetoothSocket.getRemoteDevice().getName();
			clientAddr = mBluetoothSocket.getRemoteDevice().getAddress();
			this.onBlueServerListener = onBlueServerListener;
			this.mBlueServer = mBlueServer;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			while (isRunning) {
				LogUtil.i("ClientSocketServer", "【ClientSocketServer.run()】【 info=正在提供服务给:" + clientName + "】");
				byte[] b = new byte[1024];
				String textString = null;
				// Each read fills at most 1024 bytes; only the bytes read make the text, and the end of
				// the stream ends this thread.
				int len = mReader.read(b);
				if (len < 0)
					break;
				textString = new String(b, 0, len);
				LogUtil.i("ClientSocketServer", "【ClientSocketServer.run()】【textString=" + textString + "】");
				if (textString != null) {
					LogUtil.i("ClientSocketServer", "【ClientSocketServer.run()】【 info=收到消息】");
					onBlueServerListener.clientSpeek(textString);
					mBlueServer.sendChatTextToAllUser(clientName, clientAddr, textString);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/** 向该线程对应的客户端发送消息 */
	public void sendChatText(String clientName, String textString) {
		try {
			mWriter.write(textString.getBytes());
			mWriter.flush();
			LogUtil.i("ClientSocketServer", "【BlueClient.sendChatText()】【 info=发送消息完成】");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
