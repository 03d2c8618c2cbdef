/*
 * Runs an RFCOMM server: run opens a listening socket under a fixed UUID, reports the result
 * through onOpenServer, then accepts clients in a loop. For each client it starts a
 * ClientSocketServer thread and keeps it in clients by device address. sendChatTextToAllUser
 * relays one client's text to every other stored client on a new thread. The accept loop ends when
 * accept throws or when the public isRunning flag is cleared.
 */
package com.landavia.mobile.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙聊天模式下的蓝牙服务器线程<br>
 * 
 * 该蓝牙服务器把每个客户端的消息转发给其他所有客户端<br>
 * 
 */
public class BlueServer implements Runnable {
	/** 蓝牙适配器 */
	private BluetoothAdapter mBluetoothAdapter;
	/** 是否在服务状态 */
	public boolean isRunning = true;
	/** 蓝牙聊天模式的UUID */
	private UUID uuid;
	/** 蓝牙服务器监听 */
	public BluetoothServerSocket mServerSocket;
	/** 蓝牙服务器监听器 */
	private OnBlueServerListener mBlueServerListener;
	/** 本蓝牙服务器的各个客户端线程，按客户端地址保存 */
	private Map<String, ClientSocketServer> clients = new ConcurrentHashMap<String, ClientSocketServer>();

	/**
	 * Only stores the adapter and listener; no socket is opened until run.
	 */
	public BlueServer(BluetoothAdapter BluetoothAdapter, OnBlueServerListener mBlueServerListener) {
		this.mBluetoothAdapter = BluetoothAdapter;
		// Clients must connect with this same UUID to reach the service record opened in run.
		uuid = UUID.fromString("994C0B24-DF8A-0BC6-39E4-424077963C84");
		this.mBlueServerListener = mBlueServerListener;
	}

	@Override
	public void run() {
		try {
		
			LogUtil.i("BlueServer", "【BlueServer.run()】【 info=正在开启服务器】");
			// If this fails, mServerSocket stays null and the server stops before the loop below.
			mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("blue_chat", uuid);
			LogUtil.i("BlueServer", "【BlueServer.run()】【 info=服务器开启成功】");
			mBlueServerListener.onOpenServer(true);
		} catch (IOException e) {
			e.printStackTrace();
			isRunning = false;
			mBlueServerListener.onOpenServer(false);
			LogUtil.i("BlueServer", "【BlueServer.run()】【 info=服务器开启失败】");
		}

		while (isRunning) {
			try {
				if (mServerSocket != null) {
					// 这里会阻塞到直到有客户端的socketConnect请求
					BluetoothSocket sock = mServerSocket.accept();
					if (sock != null) {
						// 这里就是接到了一个客户端连接，新线程开始监听该客户端
						ClientSocketServer clientSocketServer = new ClientSocketServer(sock, mBlueServerListener, this);
						new Thread(clientSocketServer).start();
						// 记录该客户端
						// Entries are keyed by device address, so a reconnecting device replaces
						// its earlier entry.
						clients.put(sock.getRemoteDevice().getAddress(), clientSocketServer);
					}
				}
			} catch (IOException e) {
				// A closed or failed server socket accepts no more clients.
				e.printStackTrace();
				isRunning = false;
			}

		}
	}

	/** 发送所有用户聊天消息 */
	public void sendChatTextToAllUser(final String clientName, final String clientAddr, final String textString) {
		// The writes run on a separate thread so that the calling client's read loop is not held
		// up by them, and the ConcurrentHashMap lets this iteration go on while run adds entries.
		new Thread() {
			public void run() {
				Set<Map.Entry<String, ClientSocketServer>> set = clients.entrySet();
				Iterator<Map.Entry<String, ClientSocketServer>> i = set.iterator();
				while (i.hasNext()) {
					Map.Entry<String, ClientSocketServer> entry = i.next();
					// The sender is matched by address, ignoring case, and skipped, so it does not
					// get its own message back.
					if (!entry.getKey().equalsIgnoreCase(clientAddr)) {
						entry.getValue().sendChatText(clientName, textString);
					}

				}
			};
		}.start();
	}
}
