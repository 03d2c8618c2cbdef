/*
 * Runs a single screen that connects over Bluetooth to a device, reads its status and reading
 * frames, and uploads each reading. onCreate fills the list of bonded devices and starts a
 * BlueServer thread; its success callback opens a picker dialog, where discovery adds more
 * devices. Picking one connects an RFCOMM socket on a worker thread, starts a BlueClient reader,
 * and starts a thread that sends a fixed command every second. Text from the link reaches
 * handleReceiveData on the UI thread: status frames change the label and a timed progress ring,
 * and reading frames are uploaded. Failed uploads are kept in SharedPreferences under a per-user
 * key and shown by the warn icon.
 */
package com.landavia.mobile.bluetoothchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.CircleProgressBar;
import com.landavia.mobile.user.SpecialView.OnProgressListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.BoolDate;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class MainUI extends Activity implements View.OnClickListener,NetworkListener, OnBlueClientListener,
OnBlueServerListener,OnBluetoothListener
{
	private Button mOpenServerButton;
	private Button mConnectServerButton;
	private Button mSendButton;
	private Handler mHandler;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private BlueServer mBlueServer;
	private BlueClient mBlueClient;
	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	/**
	 * True once the server reports success; sendChatText then broadcasts through mBlueServer
	 * instead of writing through mBlueClient.
	 */
	private boolean isServer = false;
	private ProgressDialog mSearchDialog;
	/**
	 * Read once when the activity is built and sent as productCode in every upload.
	 */
	private String productCode = User.getInfo().getDeviceSN();
	private ListView lv_pick_new,lv_pick_old;
	private PickAdapterNew padAdapternew;
	private PickAdapterOld padAdapterold;
	private List<BluetoothDevice> pickListnew,pickListold;
	private Dialog dialog = null;
	private ImageView warn;
	/**
	 * Step count of one full progress ring; each step is delayed by the time set in startProgress.
	 */
	private int max = 300;
	private int progressNumber = 0;
	private boolean progressIsRunning = false;
	private CircleProgressBar progress;
	/**
	 * Markers searched for in incoming text; the text is shown as given, and handleReceiveData
	 * tests them in this order.
	 */
	private static final String[] glArray = {"676c626e650a","676c6961700a","676c736c700a","676c6573620a",
                                             "676c7361690a","676c7773620a","676c7668750a","676c76756c0a",
                                             "676c6268750a","676c62756c0a","676c706c6b0a","676c6d6c6b0a"};
	private ImageView bt_serch;
	/**
	 * Guards the search button so a second tap is ignored until onSearchOver restores it.
	 */
	private boolean isClickFlag = true;
	private AnimationDrawable serchAnimation;
	private SharedPreferences.Editor editor = null;
	private SharedPreferences sp;
	private TextView dropTextView;
	/**
	 * Address saved after the last finished session, or "" if none is saved; it decides list order
	 * and the highlighted row.
	 */
	private String lastAddress = "";
	/**
	 * Readings whose upload failed, read back from preferences; boolData2Json and json2BoolData
	 * convert between this list and the stored text.
	 */
	private List<BoolDate> datas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_ui_layout);
		findViews();
		addListener();
		running();
	}

	private void findViews() {
        sp = getSharedPreferences("sun", Context.MODE_PRIVATE);
        editor = sp.edit();
        // The key ends with the user id, so each user keeps a separate list; a missing entry gives
        // "" and therefore an empty list.
        datas = json2BoolData(sp.getString("errorData" + User.getId(), ""));
		pickListnew = new ArrayList<BluetoothDevice>();
		pickListold = new ArrayList<BluetoothDevice>();
		padAdapternew = new PickAdapterNew();
		padAdapterold = new PickAdapterOld();
		mOpenServerButton = (Button) findViewById(R.id.open_server_btn);
		mConnectServerButton = (Button) findViewById(R.id.connect_server_btn);
		mSendButton = (Button) findViewById(R.id.send_text_btn);
		warn = (ImageView) findViewById(R.id.warn);
		warn.setOnClickListener(this);
		if (datas.size() == 0) {
            warn.setVisibility(View.GONE);
        }
		else {
            warn.setVisibility(View.VISIBLE);
        }
		dropTextView = (TextView) findViewById(R.id.dropText);
		findViewById(R.id.back).setOnClickListener(this);

		progress = (CircleProgressBar) findViewById(R.id.progress);
		progress.setMax(max);
		progress.setProgress(progressNumber);
		// Only completion matters here: the counter and the ring return to zero together, so the
		// next startProgress begins from an empty ring.
		progress.setAbOnProgressListener(new OnProgressListener() {
			@Override
			public void onProgress(int prog) {
			}
			@Override
			public void onComplete(int prog) {
                progressNumber = 0;
				progress.reset();
			}
		});
	}

	private void addListener() {
		mOpenServerButton.setOnClickListener(this);
		mConnectServerButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
	}

	private void running() {
		mHandler = new Handler();
		// Static field of the receiver class, so it must be set before any receiver instance
		// handles a broadcast.
		mLocalBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothBroadcastReceiver.mLocalBluetoothAdapter = mLocalBluetoothAdapter;
        // The key is the same device-name literal that handleReceiveData writes the device address
        // under.
        lastAddress = sp.getString("Sununlon-1","");
		Collection<BluetoothDevice> devices = mLocalBluetoothAdapter
		.getBondedDevices();
		// the last used device is listed first
		for (BluetoothDevice bluetoothDevice : devices) {
			String name = bluetoothDevice.getName();
			String address = bluetoothDevice.getAddress();
			// A bonded device is kept when its name is null, when its name equals the literal, or
			// when its address starts with "00:0D". Any other device falls into the empty branch
			// and is dropped.
			if (name != null
			&& (!"Sununlon-1".equals(name) && !address
			.startsWith("00:0D"))) {

			}
			else {
				if (address.equals(lastAddress)) {
					pickListold.add(bluetoothDevice);
					break;
				}
			}

		}
		// Second pass over the same set: adds every kept device except the one already placed at
		// index 0.
		for (BluetoothDevice bluetoothDevice : devices) {
			String name = bluetoothDevice.getName();
			String address = bluetoothDevice.getAddress();
			if (name != null
					&& (!"Sununlon-1".equals(name) && !address
					.startsWith("00:0D"))) {
				continue;
			}
			else {
				if (!address.equals(lastAddress)) {
					pickListold.add(bluetoothDevice);
				}
			}

		}
		// Both branches start the server the same way; enable() only asks for the adapter to be
		// switched on and returns without waiting.
		isOpenBlue();
	}

	private void isOpenBlue() {
		if (!mLocalBluetoothAdapter.isEnabled()) {
			mLocalBluetoothAdapter.enable();
			openBlueChatServer();
		} else {
			openBlueChatServer();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回按钮
			case R.id.back:
				finish();
				break;
			//异常数据
			case R.id.warn:
				Intent intent = new Intent(MainUI.this,WarnActivity.class);
				// Request code 25 is the one onActivityResult handles by reloading the failed
				// readings.
				UserApplication.getInstance().startActivityForResult(MainUI.this, intent, 25);
				break;
			case R.id.open_server_btn:
				v.setEnabled(false);
				openBlueChatServer();
				break;
			case R.id.connect_server_btn:
				v.setEnabled(false);
				connectBlueChat();
				break;
			case R.id.send_text_btn:
				sendChatText();
				break;
			default:
				break;
		}
	}

	private void sendChatText() {
		// Each mode needs its own endpoint: the client mode needs a connected BlueClient, and the
		// server mode needs a BlueServer.
		if (mBlueClient == null && !isServer) {
			Toast.makeText(getApplicationContext(), "您还没连接服务器...",
			Toast.LENGTH_SHORT).show();
			return;
		}
		if (mBlueServer == null && isServer) {
			Toast.makeText(getApplicationContext(), "您还开启服务器...",
			Toast.LENGTH_SHORT).show();
			return ;
        }
        // Fixed command sent as the poll; the polling thread calls this method once a second.
        String text = "glplk\n";
        if (text == null || text.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "不能发送空消息",
			Toast.LENGTH_SHORT).show();
			return ;
		}
        if (isServer) {
            // The server sends the text to all of its connections, together with this adapter's
            // name and address.
            mBlueServer.sendChatTextToAllUser(mLocalBluetoothAdapter.getName(),
            mLocalBluetoothAdapter.getAddress(), text);
        }
        else {
            mBlueClient.sendChatText(mLocalBluetoothAdapter.getName(), text);
        }
	}

	private void connectBlueChat() {
		mSearchDialog = new ProgressDialog(this);
		mSearchDialog.setCancelable(false);
		showDialog(6);
		// Static hooks, so the receiver reports onSearch and onSearchOver to this activity; both
		// filters go to the same receiver instance.
		BluetoothBroadcastReceiver.onBluetoothListener = MainUI.this;
		mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
		 IntentFilter filter = new
		 IntentFilter(BluetoothDevice.ACTION_FOUND);
		 registerReceiver(mBluetoothBroadcastReceiver, filter);
		 IntentFilter filter2 = new IntentFilter(
		 BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		 registerReceiver(mBluetoothBroadcastReceiver, filter2);
	}

	private void openBlueChatServer() {
		mBlueServer = new BlueServer(mLocalBluetoothAdapter, this);
		Thread serverThread = new Thread(mBlueServer);
		serverThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 24) {
			// On request 24 a new server is always built, but its thread is started only when the
			// result was not cancelled.
			mBlueServer = new BlueServer(mLocalBluetoothAdapter, this);
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
				return;
			} else {
				Thread serverThread = new Thread(mBlueServer);
				serverThread.start();
			}
		}
		if (requestCode == 25) {
			// Re-read after returning from the warn screen, since that screen may have changed the
			// stored list.
			datas = json2BoolData(sp.getString("errorData" + User.getId(), ""));
			if (datas.size() == 0) {
				if (warn.getVisibility() == View.VISIBLE) {
					warn.setVisibility(View.GONE);
				}
			}
			else {
				if (warn.getVisibility() == View.GONE) {
					warn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onOpenServer(boolean sus) {
		// Called from the server's side, so every UI change below is posted through mHandler to
		// the UI thread.
		if (!mLocalBluetoothAdapter.isEnabled()) {
			mLocalBluetoothAdapter.enable();
		}
		if (sus) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mOpenServerButton.setText("Running...");
					isServer = true;
					// A server that started opens the device picker and sets server mode.
					connectBlueChat();
				}
			});
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mOpenServerButton.setEnabled(true);
					Toast.makeText(getApplicationContext(), "开启蓝牙失败...",
					Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	@Override
	public void clientSpeek(final String textString) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onSearch(final BluetoothDevice bluetoothDevice) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String name = bluetoothDevice.getName();
				// First five characters of the address, so this test matches the
				// startsWith("00:0D") filter used for bonded devices.
				CharSequence address = bluetoothDevice.getAddress().subSequence(0, 5);
				if (name == null
						|| ("Sununlon-1".equals(name) || address
						.equals("00:0D"))) {
					// Discovery can report the same device more than once; contains() keeps one
					// row for each device.
					if (!pickListnew.contains(bluetoothDevice)) {
						pickListnew.add(bluetoothDevice);
						lv_pick_new.setSelection(pickListnew.size() - 1);
						padAdapternew.notifyDataSetChanged();
					}
				}
			}
		});
	}
	/**
	 * Loop flag for the polling thread; it is cleared by the final status marker and by onDestroy.
	 */
	boolean coon = true;
	/**
	 * Used only as a Runnable: connectServer wraps it in a new Thread, so run() loops once a
	 * second until coon is false.
	 */
	Thread mThread = new Thread(){
		@Override
		public void run() {
			super.run();
			while (coon){
			SystemClock.sleep(1000);
			sendChatText();
			}
		}
	};
	/**
	 * Remembered so that handleReceiveData can save this address as the last used one.
	 */
	private BluetoothDevice device = null;
	/**
	 * Runs on a worker thread because connect() blocks. On failure it sleeps 10 s and calls itself
	 * again. The first attempt runs with number 1 and each failure raises it by one, so the sixth
	 * failure (number 6) gives up: six attempts in all, after which the picker is shown again.
	 */
	protected void connectServer(BluetoothDevice bluetoothDevice) {
		if (bluetoothDevice != null) {
			try {
				device = bluetoothDevice;
				// createRfcommSocket is reached by reflection and called with channel 1.
				Method m = bluetoothDevice.getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });
				bluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
				// Discovery is stopped before connecting, since it runs on the same adapter.
				mLocalBluetoothAdapter.cancelDiscovery();
				bluetoothSocket.connect();
				mSearchDialog.setMessage("与设备通讯中...");
				mBlueClient = new BlueClient(bluetoothSocket, this);
				Thread clientThread = new Thread(mBlueClient);
				clientThread.start();
				// Clears server mode so sendChatText writes through the new BlueClient.
				isServer = false;
				// Each connection polls on a thread of its own until the meter answers.
				coon = true;
				new Thread(mThread).start();
			}
			catch (Exception e) {
				e.printStackTrace();
				if (number < 6) {
					number++;
					SystemClock.sleep(10000);
					// Message 2 shows the attempt count from number, which has already been raised
					// by this time.
					handler.sendEmptyMessage(2);
					connectServer(bluetoothDevice);
				}
				else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Resets the counter on the UI thread so the next pick again gets six
							// attempts.
							number = 1;
							mBlueClient = null;
							mConnectServerButton.setEnabled(true);
							Toast.makeText(getApplicationContext(), "蓝牙连接异常,请重新连接!",
									Toast.LENGTH_SHORT).show();
							mSearchDialog.dismiss();
							if (!isFinishing()) {
								isClickFlag = true;
								showDialog(6);
							}
						}
					});
				}
			}
		}
	}
	/**
	 * Attempt counter for connectServer; it starts at 1 and is reset to 1 after the last failure.
	 */
	private int number = 1;
	/**
	 * Only message 1 is used: each one advances the ring by a single step and may queue the next
	 * step.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					startAddProgress();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Created with the activity on the UI thread, so worker threads can send it messages 1 to 5 to
	 * change views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					dropTextView.setText("正在与设备连接...");
					break;
				case 2:
					dropTextView.setText("正尝试第"+number+"次\n与设备连接...");
					break;
				case 3:
					mSearchDialog.dismiss();
					break;
                case 4:
                	// waits for the upload result and reports a failure after a timeout
                	new Thread(){
                		@Override
                		public void run() {
                			super.run();
                			// Sends message 5 once, after five 1.5 s sleeps (7.5 s), if neither
                			// onComplete nor onError has set sendSuc by then.
                			int time = 0;
                			while (time <= 5 && !sendSuc){
								try {
									sleep(1500);
									time++;
									if (time == 5){
										handler.sendEmptyMessage(5);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                			}
                		}
                	}.start();
                    break;
                case 5:
                	// sendSuc makes the timeout and onError exclusive: whichever runs first stores
                	// the reading, and the other then does nothing.
                	if (sendSuc) break;
                    Toast.makeText(MainUI.this, "上传失败", Toast.LENGTH_LONG).show();
					datas.add(data);
					sendSuc = true;
					editor.putString("errorData"+User.getId(),boolData2Json(datas));
					editor.commit();
					break;
			}
		}
	};
	/**
	 * False while an upload is in flight; set true by onComplete or by the first failure path,
	 * which also keeps that reading in datas.
	 */
	private boolean sendSuc = false;

	Timer timer = new Timer();
	/**
	 * Runs on the UI thread through onServerSpeek; frames that match nothing are ignored.
	 */
	private void handleReceiveData(String str) {
		// Sentinel text passed in when the link drops.
		if (str.equals("connectionLost")){
			dropTextView.setText("蓝牙断开连接");
			return;
		}
		if (str.indexOf("676c6e")==-1){
			for (int i = 0 ;i < glArray.length;i++){
				if (str.indexOf(glArray[i]) != -1){
					// When a frame holds several markers, the first test in this chain wins, even
					// though the loop matched only one of them.
					if (str.indexOf("676c626e650a") != -1){
						dropTextView.setText(R.string.glbnetr);
						stopProgress();
					}else if(str.indexOf("676c6961700a") != -1){
						dropTextView.setText(R.string.gliaptr);
						// Two markers start the ring with 17 ms and 24 ms per step, which over 300
						// steps is about 5.1 s and 7.2 s.
						startProgress(17);
					}else if (str.indexOf("676c736c700a") != -1){
						dropTextView.setText(R.string.glslptr);
						stopProgress();
					}else if (str.indexOf("676c6573620a") != -1){
						dropTextView.setText(R.string.glesbtr);
						stopProgress();
					}else if (str.indexOf("676c7361690a") != -1){
						dropTextView.setText(R.string.glsaitr);
						stopProgress();
					}else if (str.indexOf("676c7773620a") != -1){
						dropTextView.setText(R.string.glwsbtr);
						startProgress(24);
					}else if (str.indexOf("676c7668750a") != -1){
						dropTextView.setText(R.string.glvhutr);
						stopProgress();
					}else if (str.indexOf("676c76756c0a") != -1){
						dropTextView.setText(R.string.glvultr);
						stopProgress();
					}else if (str.indexOf("676c6268750a") != -1){
						dropTextView.setText(R.string.glbhutr);
						stopProgress();
					}else if (str.indexOf("676c62756c0a") != -1){
						dropTextView.setText(R.string.glbultr);
						stopProgress();
					}else if (str.indexOf("676c706c6b0a") != -1){
						dropTextView.setText(R.string.glplktr);
					}
					else if (str.indexOf("676c6d6c6b0a") != -1){
						// The last marker ends the session: the address is saved for the next
						// visit, the dialog is closed, and the poll loop stops.
						editor.putString("Sununlon-1",device.getAddress());
						editor.commit();
						dropTextView.setText(R.string.paperPlugIn);
						handler.sendEmptyMessage(3);
						coon = false;
					}
					// Returns after the first matching marker, so the rest of the table is not
					// tested again.
					return;
				}
			}
			return ;
		}else {
			stopProgress();
			// two hex bytes after the prefix hold the value in tenths of mmol/L
			int betIndex = str.indexOf("676c6e");
			betIndex +=6;
			try {
				String highHex = str.substring(betIndex,betIndex+2);
				String lowHex = str.substring(betIndex+2,betIndex+4);
				// The two hex pairs are read as one big-endian 16-bit count of tenths. For
				// example, "01" and "2c" give 1*256+44 = 300, which is 30.0. Fewer than four
				// characters after the prefix, or non-hex characters there, are caught below,
				// and the frame is dropped.
				float res = (Integer.parseInt(highHex,16) * 256 + Integer.parseInt(lowHex,16))/10.0f;
				String info = res + "\r\n"+"mmol/L";
				dropTextView.setText(info);
				long timestamp = System.currentTimeMillis() / 1000;
				// measureValue is the reading times ten, so a reading of 30.0 is sent as "300.0";
				// measureTime is in Unix seconds.
				String json = "[{\"measureValue\": \"" + res * 10 + "\","
						+ "\"productCode\": \"" + productCode + "\","  //here must set device sn
						+ "\"measureTime\": \"" + timestamp + "\"}]";
				// API id 0 is the value that onError and onComplete test for to recognise this
				// upload.
				LandaviaApi.updataBooldData(0,json,this);
				// Kept so that the timeout or onError can add this reading to the failed list.
				data = new BoolDate(res + "",timestamp + "",false);
                sendSuc = false;
                // Clears the flag before the timeout thread starts, so a result from an earlier
                // upload cannot satisfy this one.
                handler.sendEmptyMessage(4);
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
				System.out.println("Could not parse " + nfe);
			}
		}
	}
	/**
	 * Number of finished discovery rounds since the last search tap.
	 */
	private int reserch = 0;
	@Override
	public void onSearchOver() {
		mHandler.post(new Runnable() {

					@Override
					public void run() {
                        if (reserch < 3) {
                            ++reserch;
						} else {
                            BluetoothBroadcastReceiver.isSerch = false;
							isClickFlag = true;
							bt_serch.setClickable(true);
							bt_serch.setFocusable(true);
							if (serchAnimation != null) {
								serchAnimation.stop();
							}
                            bt_serch.setImageResource(R.drawable.bt_serch_select);
                        }
					}
				});

	}

	@Override
	public void onServerSpeek(final String textString) {
		// BlueClient calls this from its reader thread; parsing is posted so that views are
		// changed only on the UI thread.
		mHandler.post(new Runnable() {

					@Override
					public void run() {
						handleReceiveData(textString);
					}
				});

	}

	/**
	 * Adapter for devices found by discovery; it reads pickListnew directly, so callers must call
	 * notifyDataSetChanged after changing it.
	 */
	private class PickAdapterNew extends BaseAdapter {

		HoldView holder = null;

		@Override
		public int getCount() {
			return pickListnew.size();
		}

		@Override
		public Object getItem(int position) {
			return pickListnew.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new HoldView();
				convertView = getLayoutInflater().inflate(
						R.layout.dialog_pick_item, null);
				holder.address = (TextView) convertView
						.findViewById(R.id.pick_address);
				holder.name = (TextView) convertView
						.findViewById(R.id.pick_name);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}

			String name = pickListnew.get(position).getName();
			if (name == null || "".equals(name)) {
				holder.name.setText("未知");
			} else {
				holder.name.setText(name);
			}
			// The divider is hidden on the last row, but row 0 always shows it; a one-row list
			// therefore still shows a divider.
			if (position == pickListnew.size() - 1) {
				holder.line.setVisibility(View.GONE);
			} else
				holder.line.setVisibility(View.VISIBLE);
			if (position == 0) {
				holder.line.setVisibility(View.VISIBLE);
			}
			holder.address.setText(pickListnew.get(position).getAddress());

			return convertView;
		}

		private class HoldView {
			public TextView address, name;
			public View line;
		}
	}

	@Override
	protected void onDestroy() {
		// Only IOException is caught, so the later steps are skipped if closing a socket throws.
		// The adapter is switched off when the activity ends, and the polling thread stops.
		coon = false;
		try {
			if (mBluetoothBroadcastReceiver != null)
				unregisterReceiver(mBluetoothBroadcastReceiver);
			if (bluetoothSocket != null)
				bluetoothSocket.close();
			if (mBlueServer.mServerSocket != null){
				mBlueServer.mServerSocket.close();
			}
			if (mLocalBluetoothAdapter != null)
				mLocalBluetoothAdapter.disable();
			mBlueServer.isRunning = false;
			if (dialog != null) {
				dialog.dismiss();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Adapter for bonded devices; row 0 holds the last used device when one was found.
	 */
	private class PickAdapterOld extends BaseAdapter {

		HoldView holder = null;

		@Override
		public int getCount() {
			return pickListold.size();
		}

		@Override
		public Object getItem(int position) {
			return pickListold.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new HoldView();
				convertView = getLayoutInflater().inflate(
						R.layout.dialog_pick_item, null);
				holder.address = (TextView) convertView
						.findViewById(R.id.pick_address);
				holder.name = (TextView) convertView
						.findViewById(R.id.pick_name);
				holder.line = convertView.findViewById(R.id.line);
				holder.action = (TextView) convertView.findViewById(R.id.action);
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}

			String name = pickListold.get(position).getName();
			if (name == null || "".equals(name)) {
				holder.name.setText("未知");
			} else {
				holder.name.setText(name);
			}
			if (position == pickListold.size() - 1) {
				holder.line.setVisibility(View.GONE);
			}
			// Row 0 is drawn dark with the action view only when a last address is saved; every
			// other row is grey.
			if (position == 0 && !"".equals(lastAddress)){
				holder.name.setTextColor(Color.BLACK);
				holder.address.setTextColor(Color.BLACK);
				holder.line.setVisibility(View.VISIBLE);
				holder.action.setVisibility(View.VISIBLE);
			}
			else{
				holder.name.setTextColor(0xff555555);
				holder.address.setTextColor(0xff555555);
				holder.action.setVisibility(View.GONE);
			}
			holder.address.setText(pickListold.get(position).getAddress());

			return convertView;
		}

		private class HoldView {
			public TextView address, name,action;
			public View line;
		}
	}

	/**
	 * Runs once for each message 1: it advances one step and queues the next step after time ms
	 * while running, up to max; at max the ring resets.
	 */
	public void startAddProgress() {
		progressNumber++;
		progress.setProgress(progressNumber);
		if (progressIsRunning && progressNumber < max) {
			mUpdateHandler.sendEmptyMessageDelayed(1, (long) time);
		} else {
			progress.reset();
		}
	}

	/**
	 * Delay between ring steps in milliseconds, cast to long when each step is queued.
	 */
	private float time;

	public void startProgress(float tim) {
		progressNumber = 0;
		progress.reset();
		time = tim;
		progressIsRunning = true;
		startAddProgress();
	}

	/**
	 * Clears the running flag, so a step that is already queued still fires once, sees the flag
	 * cleared, and only resets the ring.
	 */
	private void stopProgress()
	{
        progressNumber = 0;
		if (progressNumber >= max) {
			progressIsRunning = false;
		}
		if (progressIsRunning) {
			progressIsRunning = false;
		}
		progress.reset();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 6:
				dialog = new Dialog(this,R.style.QuitDialogStyles);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						finish();
					}
				});
				RelativeLayout pick = (RelativeLayout)getLayoutInflater().inflate(R.layout.pick_list_dialog, null);
				bt_serch = (ImageView) pick.findViewById(R.id.bt_serch);
				bt_serch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts one discovery round; the receiver feeds onSearch, and its finish
						// events feed onSearchOver.
						if (isClickFlag) {
							BluetoothBroadcastReceiver.isSerch = true;
							bt_serch.setImageResource(R.anim.reserch_anim);
							serchAnimation = (AnimationDrawable) bt_serch.getDrawable();
							serchAnimation.stop();
							mLocalBluetoothAdapter.startDiscovery(); // 进行设备搜索
							BluetoothBroadcastReceiver.isSerch = true;
							reserch = 0;
							isClickFlag  = false;
							bt_serch.setClickable(false);
							bt_serch.setFocusable(false);
							serchAnimation.start();
						}
					}
				});
				lv_pick_old = (ListView) pick.findViewById(R.id.lv_pick_old);
				lv_pick_new = (ListView) pick.findViewById(R.id.lv_pick_new);
				TextView tv_old = (TextView) pick.findViewById(R.id.tv_old);
				View line1 = pick.findViewById(R.id.line1);
				View line2 = pick.findViewById(R.id.line2);
				lv_pick_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											final int position, long id) {
						// The pick runs connectServer on its own thread, because the connection
						// blocks for up to six attempts.
						if (pickListnew.get(position) != null) {
							handler.sendEmptyMessage(1);
							removeDialog(6);
							new Thread(){
								@Override
								public void run() {
									BluetoothBroadcastReceiver.isSerch = false;
									connectServer(pickListnew.get(position));
								}
							}.start();
						}
					}
				});
				// With no bonded matches, the old list and its header and dividers are hidden.
				if (pickListold.size() > 0) {
					lv_pick_old.setAdapter(padAdapterold);
				}else {
					lv_pick_old.setVisibility(View.GONE);
					tv_old.setVisibility(View.GONE);
					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
				}
				lv_pick_old.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											final int position, long id) {
						if (pickListold.get(position) != null) {
							handler.sendEmptyMessage(1);
							removeDialog(6);
							new Thread(){
								@Override
								public void run() {
									BluetoothBroadcastReceiver.isSerch = false;
									connectServer(pickListold.get(position));
								}
							}.start();
						}
					}
				});
				lv_pick_new.setAdapter(padAdapternew);
				dialog.setContentView(pick);
			break;
			case 2:
				// Both small dialogs send their button clicks to this activity's onClick.
				dialog = new Dialog(this, R.style.QuitDialogStyles);
				dialog.setContentView(R.layout.show_down_dialog);
				dialog.findViewById(R.id.confirm_download).setOnClickListener(this);
				dialog.findViewById(R.id.cancel_download).setOnClickListener(this);
			break;
			case 1:
				dialog = new Dialog(this, R.style.QuitDialogStyles);
				dialog.setContentView(R.layout.true_or_false_dialog);
				dialog.findViewById(R.id.confirm).setOnClickListener(this);
				dialog.findViewById(R.id.cancel).setOnClickListener(this);
			break;
		}
		return dialog;
	}
	/**
	 * The reading of the upload that is currently in flight.
	 */
	private BoolDate data;
	/**
	 * Socket from the last connectServer attempt; onDestroy closes it.
	 */
	private BluetoothSocket bluetoothSocket;

	/**
	 * 上传结果
	 */
	@Override
	public void onError(int api, int errorCode, String errorMsg) {
		// Only failures of upload 0 count, and only once for each upload, so the timeout path and
		// this path never store the same reading twice.
		if (errorCode !=0 && api == 0 && !sendSuc) {
			Toast.makeText(getApplicationContext(),"上传失败",Toast.LENGTH_LONG).show();
			datas.add(data);
			sendSuc = true;
			if (warn.getVisibility() == View.GONE) {
				warn.setVisibility(View.VISIBLE);
			}
			editor.putString("errorData"+User.getId(),boolData2Json(datas));
			editor.commit();
		}
	}

	@Override
	public void onDao(int api, JSONObject obj) {
	}

	@Override
	public void onComplete(int api) {
		if (api == 0) {
			Toast.makeText(getApplicationContext(),"本次检测已经保存至您的健康档案.",Toast.LENGTH_LONG).show();
			// a late success after the timeout drops the copy kept for re-sending
			if (sendSuc && datas.remove(data)) {
				// The reading was stored by the timeout, so the stored list is written again
				// without it.
				editor.putString("errorData"+User.getId(),boolData2Json(datas));
				editor.commit();
			}
			// Set in every case, so a timeout that fires after this point finds sendSuc true and
			// stores nothing.
			sendSuc = true;
		}
	}
	/**
	 * 本地化历史数据异常集合
	 */

	public static String boolData2Json(List<BoolDate> date) {

		// An empty or null list gives "", which json2BoolData reads back as an empty list.
		String json="";
		if (date != null && date.size()>0) {
			json+="[";
			for (BoolDate object : date) {
				json += object.toString();

			}
			// Cuts the final character of the joined element texts before the closing bracket is
			// added.
			json = json.substring(0,json.length()-1);
			json += "]";
		}
		return json;
	}
	public static List<BoolDate> json2BoolData(String jsonDate) {
		List<BoolDate> data = new ArrayList<BoolDate>();
        Gson gson = new Gson();
		// Empty or null input returns a new ArrayList; any other text is parsed by Gson into a
		// LinkedList of BoolDate.
		if (jsonDate != null && !"".equals(jsonDate)) {
			data = gson.fromJson(jsonDate,new TypeToken<LinkedList<BoolDate>>() {}.getType());
		}
	return  data;
	}
}
