/*
 * Runs a meter plugged into the headphone jack. A tap sends a handshake frame through
 * audioManageShakes. mHandlershakes then either retries at a lower music volume or, on the
 * expected reply, hands the line to audioManage and mHandler. mHandler matches each later frame
 * against glArray to set the status text and the progress ring, and parses a reading after the
 * result marker. It uploads that reading through LandaviaApi and acknowledges every frame. Plug
 * events reaching either handler go to devicePluginHandler, and onDao keeps the id returned by the
 * server for ErrorPager.
 */
package com.landavia.mobile.user.meter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartavik.audiostream.AudioManage;
import com.gartavik.audiostream.StreamMediaDisabler;
import com.gartavik.audiostream.StreamReceiver;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.CircleProgressBar;
import com.landavia.mobile.user.SpecialView.OnProgressListener;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results of LandaviaApi calls come back through the NetworkListener callbacks onError, onDao and
 * onComplete at the end of the class.
 */
@SuppressLint("HandlerLeak") public class MainStartView extends Activity implements View.OnClickListener,NetworkListener {

	private RelativeLayout btnHuge;
	private TextView dropTextView;
	private TextView message_text;
	/**
	 * Static, so these are shared by all instances. currentStreamVolume is the code's own count of
	 * volume steps: it is reset to the maximum on each tap and lowered by shakeHands, never read
	 * back from the system.
	 */
	private static AudioManager audioManager = null;
	private static int maxVolume ;
	private static int currentStreamVolume ;
	private CircleProgressBar progress = null;

	private float time ;
	private TextView unenble;

	private String productCode = User.getInfo().getDeviceSN();

	/**
	 * Request id given to updataBooldData. onDao does not check ids, so a response to this request
	 * also sets unionID if it carries an "id".
	 */
	private int UPDATABOOLDATA = 3;
	private String unionID;
	private SpannableString stringPrompt = new SpannableString("您需要把新联芯Ⅱ代血糖仪和手机通过耳机孔\n连接起来才可以继续检测血糖");
	private SpannableString errorPrompt = new SpannableString(" 对不起,可能出了点小故障,需要您关掉App\n程序,重新连接血糖仪和手机,再次进行检测.");
	private SpannableString normalPrompt = new SpannableString("您可以更换一条试纸再次进行血糖检测");
	private SpannableString finishPrompt = new SpannableString("已经成功完成一次血糖检测");

	private boolean isPlugIn = false;
	private int max = 300;
	private int progressNumber = 0;
	private boolean progressIsRunning = false;
	/**
	 * what-code that the retry thread posts to mHandler after five tries go unanswered.
	 */
	private int NOCONNT = 6;
	private int notfundnumber = 0;
	/**
	 * Handshake frame, sent on each tap and on each shakeHands retry. hex2byte drops the spaces.
	 */
	String teststr =  "67 6c 66 6c 6b 0a";
	/**
	 * Status frames without spaces. A frame's index here picks the case in mHandler, and the first
	 * entry found in array order wins.
	 */
	private static final String[] glArray = { "676c626e650a", "676c6961700a",
		"676c736c700a", "676c6573620a", "676c7361690a", "676c7773620a",
		"676c7668750a", "676c76756c0a", "676c6268750a", "676c62756c0a",
		"676c706c6b0a", "676c6d6c6b0a" };
	private static Boolean isQuit = false;
	/**
	 * Two handles, one per phase: audioManageShakes carries the handshake, and audioManage carries
	 * everything after the switch-over.
	 */
	private AudioManage audioManageShakes = AudioManage.getInstance();
	private AudioManage audioManage = AudioManage.getInstance();
	/**
	 * recorednumber counts shakeHands sends. On every third send the receiver's errorString is
	 * saved into temps[stringNumber] and stringNumber rises. shakeHands fails before stringNumber
	 * can reach 3 as an index, so temps stays in range.
	 */
	private int recorednumber = 0;
	private int stringNumber = 0;
	private String [] temps = new String[3];
	private String phoneType = new StringBuilder(String.valueOf(Build.MODEL)).append(" ").append(Build.VERSION.RELEASE).toString();
	private StringBuffer typeData = new StringBuffer();
	/**
	 * shakeState, normal and abnormality are the last three CSV fields that postData sends.
	 */
	private String shakeState = "0";
	private String normal = "1";
	private String abnormality = "0";
	/**
	 * Set by mHandler when glArray entry 11 arrives. It ends the retry loop and cancels the
	 * delayed resend, and onClick clears it on each tap.
	 */
	private boolean isConnt = false;
	private boolean isGetcode = false;

	private Handler mHandlershakes = new Handler() {
		@Override
		@SuppressLint("DefaultLocale") public void handleMessage(Message msg) {
			// Plug events arrive as a "device" extra. -1 means the message has none, and only then
			// is msg.what read.
			int isdevice = msg.getData().getInt("device", -1);
			System.out.println("mHandlershakes--->device--->" + isdevice);
			Log.d("MainStartView.test.tag", "pulg device " + isdevice);
			if (isdevice != -1) {
				devicePluginHandler(isdevice);
			} else {
				switch (msg.what) {
				case 1:
					byte[] bt = msg.getData().getByteArray("com.android.streamreceiver");
					String str = "";
					if (bt != null) {
						// Each byte becomes a space plus two lowercase hex digits, e.g. bytes
						// 0x67, 0x0b give " 67 0b". The literal at the next check therefore starts
						// with a space.
						for (int i = 0; i < bt.length; i++) {
							String tmp = Integer.toHexString(bt[i] & 0xFF);
							if (tmp.length() == 1) {
								str += " 0" + tmp;
							} else {
								str += " " + tmp;
							}
						}
						str.toUpperCase();
					}
					Log.d("MainStartView.test.tag", "Msg Data = " + str);
					// Only this exact reply counts as a handshake: the handshake channel is closed
					// and audioManage takes over with mHandler. Any other frame, including an
					// empty one, counts as a failed try.
					if (str.equals(" 67 6c 66 6c 6b 0b")) {
						byte[] btnext = hex2byte("67 6c 68 66 99 0a");
						sendShaksData(btnext);
						audioManageShakes.onDisconnected();
						audioManageShakes.onDestroy();
						audioManage.setMainHandler(mHandler);
						String strToTrunkForShake = "67 6c 70 6c 6b 0a";
						byte[] bt2 = hex2byte(strToTrunkForShake);
						audioManage.sendData(bt2);
						if (bt2 != null) {
							audioManage.sendData(bt2);
							// After a 5 s pause off the main thread, retries the frame every 3 s
							// until isConnt is set (glArray entry 11) or five tries pass. The fifth
							// try posts NOCONNT.
							new Thread() {
								int i = 0;

								@Override
								public void run() {
									SystemClock.sleep(5000);
									String strToTrunkForShake = "67 6c 70 6c 6b 0a";
									byte[] bt2 = hex2byte(strToTrunkForShake);
									while (i < 5 && !isConnt) {
										i++;
										audioManage.sendData(bt2);
										SystemClock.sleep(3000);

										if (i >= 5) {
											mHandler.sendEmptyMessage(NOCONNT);
										}
									}
								}
							}.start();
						}
						if (audioManage.onConnected()) {
							// Sent 2 s later without holding up the main thread, unless the meter
							// has answered by then: a late request would replace the reply to it.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isConnt)
										audioManage.sendData(bt2);
								}
							}, 2000);
						}
					} else {
						shakeHands();
					}
					break;

				case 2:
					shakeHands();
					break;
				case 3:
					// Only every fifth case-3 message triggers a retry. onClick zeroes the counter
					// on each tap.
					notfundnumber++;
					if (notfundnumber >= 5) {
						notfundnumber = 0;
						shakeHands();
					}
					break;
				case 4:
					shakeHands();
					break;
				}
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int isdevice = msg.getData().getInt("device", -1);
			System.out.println("mHandler--->device--->" + isdevice);
			Log.d("MainStartView.test.tag", "pulg device " + isdevice);
			// Plug handling matches mHandlershakes, because after the switch-over only this
			// handler receives events.
			if (isdevice != -1) {
				devicePluginHandler(isdevice);
			} else {
				System.out.println("mHandler...");
				if (msg.what == NOCONNT) {
					dropTextView.setText("请重新插入设备");
					postData();
					unenble.setVisibility(View.VISIBLE);
				}
				if (msg.what == 1) {
					Log.d("MainStartView.test.tag", "com.android.streamreceiver Success!!!!!!!!!!!!");
					byte[] bt = msg.getData().getByteArray("com.android.streamreceiver");
					String str = "";
					if (bt != null) {
						for (int i = 0; i < bt.length; i++) {
							String tmp = Integer.toHexString(bt[i] & 0xFF);
							if (tmp.length() == 1) {
								str += " 0" + tmp;
							} else {
								str += " " + tmp;
							}
						}
						str.toLowerCase();
						// Spaces are stripped so indexOf can find the glArray entries and the
						// result marker, e.g. " 67 6c 0a" becomes "676c0a".
						str = str.replace(" ", "");
					}
					System.out.println("mHandlerSUCCESS..." + str);
					Log.v("MainStartView.test.tag", "Msg Data = " + str);
					// Frames without the result marker are status frames; the break after the
					// switch stops at the first glArray match.
					if (str.indexOf("676c6e") == -1) {
						for (int i = 0; i < glArray.length; i++) {
							if (str.indexOf(glArray[i]) != -1) {
								switch (i) {
								case 0:
									dropTextView.setText(R.string.glbnetr);
									stopProgress();
									break;
								case 1:
									dropTextView.setText(R.string.gliaptr);
									// The ring advances one step every 17 ms, so 300 steps fill it
									// in about 5.1 s.
									startProgress(17);
									break;
								case 2:
									dropTextView.setText(R.string.glslptr);
									message_text.setText(normalPrompt);
									stopProgress();
									break;
								case 3:
									dropTextView.setText(R.string.glesbtr);
									stopProgress();
									break;
								case 4:
									dropTextView.setText(R.string.glsaitr);
									stopProgress();
									break;
								case 5:
									dropTextView.setText(R.string.glwsbtr);
									// At 24 ms per step the 300-step ring fills in about 7.2 s.
									startProgress(24);
									break;
								case 6:
									dropTextView.setText(R.string.glvhutr);
									stopProgress();
									break;
								case 7:
									dropTextView.setText(R.string.glvultr);
									stopProgress();
									break;
								case 8:
									dropTextView.setText(R.string.glbhutr);
									stopProgress();
									break;
								case 9:
									dropTextView.setText(R.string.glbultr);
									stopProgress();
									break;
								case 10:
									dropTextView.setText(R.string.glplktr);
									break;
								case 11:
									// Confirms the link: the retry thread stops looping, the
									// delayed resend is skipped, and a success report goes out.
									isConnt = true;
									normal = "0";
									abnormality = "0";
									postData();
									dropTextView.setText(R.string.glmlktr);
									dropTextView.setText(R.string.paperPlugIn);
									break;
								}
								break;
							}
						}
					} else {
						message_text.setText(finishPrompt);
						stopProgress();
						int indexPrefix = str.indexOf("676c6e");
						// Skips the six hex digits of the marker to reach the reading.
						indexPrefix += 6;
						
						// Reads the two bytes right after the marker as one big-endian value.
						// Fewer than four hex digits after it, or bad ones, are caught below.
						try {
							String highHex = str.substring(indexPrefix, indexPrefix + 2);
							String lowHex = str.substring(indexPrefix + 2,
									indexPrefix + 4);
							int high = Integer.parseInt(highHex, 16);
							int low = Integer.parseInt(lowHex, 16);
							// Example: bytes 0x00 0x5a give 90, which shows as 9.0 mmol/L and is
							// uploaded as measureValue "90.0", since value*10 restores the raw
							// count.
							float value = (high * 256 + low) / 10.00f;
							// measureTime is in whole seconds since the epoch.
							String json = "[{\"measureValue\": \""+value*10.00f+"\",\"productCode\": \""+productCode+"\",\"measureTime\": \""+System.currentTimeMillis()/1000+"\"}]";
							LandaviaApi.updataBooldData(UPDATABOOLDATA, json, MainStartView.this);
							
							showDialog();
							
							String strValue = value+"\r\n"+"mmol/L";
							dropTextView.setText(strValue);
						} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
							System.out.println("Could not parse " + nfe);
						}
					}
					// Acknowledgement: everything before the last 'a' is kept and "b" is appended,
					// so a frame ending in 0a is echoed ending in 0b. An odd-length result makes
					// hex2byte return null, and sendData then sends nothing.
					if (str.lastIndexOf("a") != -1) {
						String shakeString = str.substring(0,
								str.lastIndexOf("a")) + "b";
						sendData(hex2byte(shakeString));

					}
				}
			}
		}
	};
	private int shankNumber = 0;

	/**
	 * 0 means unplugged and 1 means plugged; other values change nothing. A plug-in restores full
	 * volume and reattaches the handshake handler, so the next tap starts cleanly.
	 */
	private void devicePluginHandler(int isdevice) {
		if (isdevice == 0) {
			audioManage.onDisconnected();
			isPlugIn = false;
			Log.v("MainStartView.test.tag", "onDeviceUnPlugged() ... ");
			dropTextView.setText(R.string.devicePlugOut);
			btnHuge.setEnabled(true);
		} else if (isdevice == 1) {
			isPlugIn = true;
			audioManageShakes.setMainHandler(mHandlershakes);
			dropTextView.setText("点击开始测\n血糖");
			setMobileVolume(maxVolume);
			Log.v("MainStartView.test.tag", "onDevicePlugged() ... ");
			btnHuge.setEnabled(true);
		}
	}

	/**
	 * Fails when the count is at or below half the maximum and the receiver has not matched, or
	 * once stringNumber reaches 3. stringNumber is zeroed on each tap and rises once per three
	 * sends, so failure comes by the tenth call after a tap. Failure sets isMatch, so the volume
	 * test stops applying. Otherwise the frame is resent, with the volume lowered one step on
	 * every second try.
	 */
	public void shakeHands() {
		if (currentStreamVolume <= maxVolume / 2 && !StreamReceiver.isMatch
				|| stringNumber >= 3) {
			shakeState = "1";
			abnormality = "0";
			postData();
			unenble.setVisibility(View.VISIBLE);
			System.out.println("握手失败!");
			message_text.setText(errorPrompt);
			audioManageShakes.onDisconnected();
			dropTextView.setText("血糖仪连接\n失败!");
			StreamReceiver.isMatch = true;
		} else {
			shankNumber++;
			if (shankNumber == 2) {
				shankNumber = 0;
				// Example: with a maximum of 15, the count drops to 14 on the second try and to 13
				// on the fourth.
				currentStreamVolume--;
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
			}
			System.out.println("currentStreamVolume2:正在握手---》"
					+ currentStreamVolume);
			
			byte[] btnext1 = hex2byte(teststr);
			sendShaksData(btnext1);
			
			recorednumber++;
			if (recorednumber == 3) {
				recorednumber = 0;
				// The receiver's buffer is saved and then restarted with just the index of this
				// snapshot.
				temps[stringNumber] = StreamReceiver.errorString.toString();
				StreamReceiver.errorString.delete(0,StreamReceiver.errorString.length());
				StreamReceiver.errorString.append(stringNumber+"\n\r");
				stringNumber++;
			}
			dropTextView.setText("血糖仪启动中\n请稍等");
		}
	}

	/**
	 * Handshake-phase send. A null frame from hex2byte is skipped.
	 */
	public void sendShaksData(byte[] bt) {
		if (bt != null) {
			audioManageShakes.sendData(bt);
		}
	}

	/**
	 * Post-handshake send, on the channel that mHandler listens to.
	 */
	public void sendData(byte[] bt) {
		if (bt != null) {
			audioManage.sendData(bt);
		}
	}

	@SuppressLint("HandlerLeak") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_start_view);
		findViewById(R.id.back).setOnClickListener(this);
		message_text = (TextView) findViewById(R.id.message_text);
		unenble = (TextView) findViewById(R.id.unenble);
		unenble.setOnClickListener(this);
		dropTextView = (TextView) findViewById(R.id.dropText);
		btnHuge = (RelativeLayout) findViewById(R.id.btn_huge);
		btnHuge.setOnClickListener(this);

		progress = (CircleProgressBar) findViewById(R.id.progress);
		progress.setMax(max);
		progress.setProgress(progressNumber);
		progress.setAbOnProgressListener(new OnProgressListener() {
			@Override
			public void onProgress(int prog) {
			}

			@Override
			public void onComplete(int prog) {
				// A full ring is reset to zero.
				progressNumber = 0;
				progress.reset();
			}
		});
		audioManager = (AudioManager) this.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// Both values start at the stream maximum; setMobileVolume applies it on plug-in and on
		// tap.
		currentStreamVolume = maxVolume = getStreamMaxVolume();
		System.out.println("maxVolume:"+maxVolume);
		Log.d("MainStartView.test.tag", "onCreate....");
		audioManageShakes.setMainHandler(mHandlershakes);
	}


	/**
	 * Each what-code 1 message advances the ring by one step.
	 */
	@SuppressLint("HandlerLeak") private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startAddProgress();
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Reschedules itself every time milliseconds while running and below max; otherwise it resets
	 * the ring. Example: with time 17, step 300 hits max and resets about 5.1 s after start.
	 */
	public void startAddProgress() {
		progressNumber++;
		progress.setProgress(progressNumber);
		if (progressIsRunning && progressNumber < max) {
			mUpdateHandler.sendEmptyMessageDelayed(1, (long)time);
		} else {
			progress.reset();
		}
	}

	/**
	 * Restarts the ring from zero with a new step interval in milliseconds.
	 */
	public void startProgress(float duration) {
		progressNumber = 0;
		progress.reset();
		time = duration;
		progressIsRunning = true;
		startAddProgress();
	}

	/**
	 * Clearing progressIsRunning makes any step still queued reset the ring instead of scheduling
	 * another.
	 */
	private void stopProgress() {
		progressNumber = 0;
		if (progressNumber >= max) {
			progressIsRunning = false;
		}
		if (progressIsRunning) {
			progressIsRunning = false;
		}
		progress.reset();
	}

	Timer timer = new Timer();

	Dialog dialog = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new Dialog(this, R.style.QuitDialogStyles);
			dialog.setContentView(R.layout.true_or_false_dialog);
			dialog.findViewById(R.id.confirm).setOnClickListener(this);
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			this.dialog = dialog;
			break;
		case 2:
			dialog = new Dialog(this, R.style.QuitDialogStyles);
			dialog.setContentView(R.layout.show_down_dialog);
			break;
		}
		return dialog;
	}

	/**
	 * typeData is cleared first, so each post carries only this phone's current record.
	 */
	private void postData() {
		typeData.setLength(0);
		typeData.append(Build.BRAND + ","
				+ Build.MODEL + "," + Build.VERSION.SDK + ","
				+ Build.VERSION.RELEASE+","+shakeState+","+normal+","+abnormality);
		// Request id 1. The reply reaches onDao, which stores its "id".
		LandaviaApi.postData(typeData.toString(), this,1);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings({ "deprecation", "deprecation" }) @Override
	public void onClick(View v) {
		// A tap starts a handshake only when the meter is plugged in and the handshake channel
		// reports it is connected. It first resets the attempt counters, the match flag and the
		// volume count.
		if (v.getId() == R.id.btn_huge) {
			if (isPlugIn) {
				btnHuge.setEnabled(false);
				setMobileVolume(maxVolume);
				byte[] bt = hex2byte(teststr);
				if (audioManageShakes.onConnected()) {
					isConnt = false;
					notfundnumber = 0;
					stringNumber = 0;
					StreamReceiver.isMatch = false;
					currentStreamVolume = maxVolume = getStreamMaxVolume();
					audioManageShakes.setMainHandler(mHandlershakes);
					sendShaksData(bt);
				} else {
					dropTextView.setText("请重新插入设备");
				}
			} else {
				message_text.setText(stringPrompt);
			}
		} else if (v.getId() == R.id.unenble) {
			Intent errorintent = new Intent(MainStartView.this, ErrorPager.class);
			errorintent.putExtra("unionID", unionID);
			startActivity(errorintent);
		} else if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.confirm) {
			dialog.dismiss();
		}
	}

	/**
	 * Needs audioManager, which onCreate sets before its first call.
	 */
	@SuppressWarnings("deprecation") private static int getStreamMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@SuppressWarnings("deprecation") protected static void setMobileVolume(
			int vol) {
		if (audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.ADJUST_SAME);
		}

	}

	/**
	 * Example: "67 6c" becomes {0x67, 0x6c}. An odd digit count returns null, and non-hex digits
	 * throw NumberFormatException. Each loop pass consumes two characters, because i is also
	 * advanced inside the body.
	 */
	public static  byte[] hex2byte(String hex) {
		hex = hex.replace(" ", "");
		if (hex.length() % 2 != 0) {
			return null;
		}

		char[] arr = hex.toCharArray();
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0, j = 0, l = hex.length(); i < l; i++, j++) {
			String swap = "" + arr[i++] + arr[i];
			int byteint = Integer.parseInt(swap, 16) & 0xFF;
			b[j] = Integer.valueOf(byteint).byteValue();
		}
		return b;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so registration lasts only while the activity
		// is in the foreground.
		StreamMediaDisabler.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StreamMediaDisabler.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both channels are closed, whichever phase was active.
		audioManageShakes.onDisconnected();
		audioManageShakes.onDestroy();
		audioManage.onDisconnected();
		audioManage.onDestroy();
	}

	@Override
	public void onError(int id, int code, String msg) {
		
		
	}

	@Override
	public void onDao(int id, JSONObject data) {
		
		try {
			System.out.println(data);
			// unionID stays null until a reply carries "id", and a tap on unenble passes it to
			// ErrorPager.
			unionID = data.getString("id");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete(int id) {
		
		
	}
	/**
	 * Confirms a saved reading with a long toast once the upload has been started.
	 */
	private void showDialog() {
		Toast.makeText(getApplicationContext(), "本次检测已经保存至您的健康档案.",
				Toast.LENGTH_LONG).show();
	}
}
