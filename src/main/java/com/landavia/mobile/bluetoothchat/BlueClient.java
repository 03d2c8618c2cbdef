/*
 * Reads bytes from a Bluetooth socket on its own thread, gathers them in bRecv and hands each
 * packet to the listener as a lowercase hex string. A packet is delivered once at least nNeed
 * bytes have arrived, or, while it is partly filled, once no byte has come for packDivTime
 * milliseconds. An exception ends the loop and reports "connectionLost" through the same callback.
 * sendChatText writes a labelled text message back on the same socket.
 */
package com.landavia.mobile.bluetoothchat;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 蓝牙聊天模式下的蓝牙客户端线程<br>
 */
public class BlueClient implements Runnable {

	/** 蓝牙输出流，写入信息 */
	private OutputStream mWriter;
	/** 蓝牙输入流，读取信息 */
	private InputStream mReader;
	/** 是否在服务状态 */
	private boolean isRunning = true;
	/** 要连接的蓝牙Socket */
	private BluetoothSocket mBluetoothSocket;
	/** 要接口的监听器 */
	private OnBlueClientListener onBlueClientListener;
	
	/**
	 * Milliseconds after the last received byte before a partly filled packet is flushed.
	 */
	public static int packDivTime = 600;
	
	

	public BlueClient(BluetoothSocket bluetoothSocket, OnBlueClientListener onBlueClientListener) {
		try {
			mBluetoothSocket = bluetoothSocket;
			mWriter = mBluetoothSocket.getOutputStream();
			mReader = mBluetoothSocket.getInputStream();
			this.onBlueClientListener = onBlueClientListener;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * These are static, so every instance shares them; packReTime is only read while rxFlag is
	 * true, so the timeout check never unboxes it before the first read sets it.
	 */
	public static Long CurrentTime, packReTime;
	public static Boolean rxFlag = false;
	/**
	 * nNeed is the minimum packet size, bRecv holds up to 1024 bytes of the current packet, and
	 * nRecved counts them.
	 */
	int nNeed = 6;
    byte[] bRecv = new byte[1024];
	int nRecved = 0;
	/**
	 * Each byte becomes two hex digits, padded with a leading zero; for example, {0x0A, 0xFF}
	 * gives "0aff".
	 */
	public static String Bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toLowerCase();
		}
		return ret;
	}

	@Override
	public void run() {
		try {			
			while (isRunning) {
				String textString = null;
				byte[] readBuf = new byte[1024];
				
				while(isRunning){
					
					CurrentTime = System.currentTimeMillis();
					// 超过分包间隔仍未收满，则把已收到的数据作为一包提交
					if(rxFlag && CurrentTime - packReTime > packDivTime)
					{
						textString = Bytes2HexString(Arrays.copyOf(bRecv, nRecved));
						nRecved = 0;
						rxFlag = false;
						if (textString != null) {
							onBlueClientListener.onServerSpeek(textString + "");
						}
						continue;
					}
										
					// Reads no more than the room left in bRecv, so the copy below cannot overrun
					// it. While a packet is partly filled, only bytes already there are read, so the
					// split timeout above still runs when no more arrive.
					int nRecv = rxFlag && mReader.available() < 1 ? 0 : mReader.read(readBuf, 0, Math.min(readBuf.length, bRecv.length - nRecved));
					if(nRecv < 1)
					{
						Log.e("BlueClient", "Recving Short");
						Thread.sleep(100);
						continue;
					}
					
					System.arraycopy(readBuf, 0, bRecv, nRecved, nRecv);
					
					Log.e("BlueClient", "Recv:" + String.valueOf(nRecv));
					nRecved += nRecv;
					packReTime = System.currentTimeMillis();
					rxFlag = true;
					
					// With fewer than nNeed bytes the loop waits for more, and the timeout branch
					// flushes them if none come.
					if(nRecved < nNeed)
					{
						Thread.sleep(100);
						continue;
					}
					
					textString = Bytes2HexString(Arrays.copyOf(bRecv, nRecved));
					nRecved = 0;
					rxFlag = false;
					if (textString != null) {
						onBlueClientListener.onServerSpeek(textString + "");
					}
					
					
								
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("BlueClient", "disconnected", e);
			// Listeners get this fixed text instead of hex data when reading or sleeping throws,
			// for example on a closed socket.
			onBlueClientListener.onServerSpeek("connectionLost");
		}
	}
	
	

	/**
	 * Writes the text after the bracketed name in the platform default charset; write failures are
	 * only printed.
	 */
	public void sendChatText(String clientName, String textString) {
		try {
			// 拼成要发送的字符串，写入并刷新输出流
			String chatText = "【" + clientName + "】说:" + textString;
			mWriter.write(chatText.getBytes());
			mWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
