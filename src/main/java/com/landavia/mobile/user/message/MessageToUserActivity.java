/*
 * Runs a chat screen between the user and the counterpart whose id arrives as doctorID, showing
 * text, picture, link and voice messages in a pull-to-refresh list. onCreate reads the extras or
 * the saved state, then calls initUI to find the views and initData to wire listeners, the
 * adapter, avatar downloads and an 8-second polling thread. initData depends on the views that
 * initUI finds, so the two must run in that order. Outgoing messages go through
 * LandaviaApi.replyFenxiao, and incoming pages go through MyAdapter, which keeps one message list
 * for the screen. A single main-thread Handler turns polling and callback signals into adapter
 * requests and UI changes.
 */
package com.landavia.mobile.user.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.AudioLoaderListener;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.GravitySensor;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.audio.Icon;
import com.landavia.mobile.user.audio.RecordButton;
import com.landavia.mobile.user.health.AudioCompletionListener;
import com.landavia.mobile.user.health.BigImageShowActivity;
import com.landavia.mobile.user.health.RecordManager;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.ChatEmoji;
import com.landavia.mobile.user.models.Suggest;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.webview.ArtWWW;
import com.landavia.mobile.utils.FaceConversionUtil;
import com.landavia.mobile.utils.FaceRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Besides being the screen, the activity handles several kinds of callbacks: clicks,
 * pull-to-refresh, completion of its own sends, the gravity sensor, the toolbar back button, local
 * image picking, end of audio playback and the emoji panel.
 */
public class MessageToUserActivity extends SwipeBackActivity implements View.OnClickListener,
							PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener,
							GravitySensor.onGravitySensorListener, onBackListener,
							Icon.onLoadLocalImageListener,AudioCompletionListener,
							FaceRelativeLayout.OnCorpusSelectedListener{

	private PullToRefreshListView listView;
	private Button btn_send;
	private TextView msgEdit;
	private RelativeLayout chat_pic, layout_voice, error_message_private;
	private MyAdapter uAdapter;
	private Icon icon;
	private Button chat_voice;
	private RecordButton btn_voice;
	private boolean isInitComplete = false;
	private InputMethodManager inputManager = null;
	private RecordManager recordManager;
	/**
	 * True while the text field is shown and false while the record button replaces it; clicks on
	 * layout_voice flip it, and a finished recording or switchToTextInput sets it back to true.
	 */
	private boolean VOICE_OR_WORDS = true;
	/**
	 * Set in initData to the external storage root plus "/landavia.amr". RecordButton records into
	 * this file, and onComplete deletes it after a send finishes.
	 */
	private String viocePath;
	/**
	 * Set by onRefresh before an older page is requested. While it is true, onComplete here skips
	 * its post-send work, and the adapter's onComplete turns transcript scrolling off and clears
	 * it, so prepended history does not jump the list to the bottom.
	 */
	private boolean isupdatemore = false;
	private ImageView iv = null;
	/**
	 * Both avatars stay null until their downloads in initData finish; getView rounds whatever
	 * value is present when a row binds.
	 */
	private Bitmap userHead = null;
	private Bitmap doctorHead = null;
	private String theFirst = null;
	/**
	 * Counts messages actually added to the adapter list and serves as the offset for updateMore.
	 * For example, after a first page of 5 and two polled messages it is 7, so the next older page
	 * starts at offset 7.
	 */
	private int suggestNumber = 0;
	/**
	 * The polling thread sets this before each poll, and the adapter's onComplete checks it for
	 * non-294 results.
	 */
	private boolean isGetNew = false;// 是否获取新的数据
	/**
	 * Keeps the polling loop alive; onDestroy and the toolbar back click clear it, and the loop
	 * sees the change only after its current 8-second sleep.
	 */
	private boolean upData = true;

	private String updateRedPoint;// 是否更新小红点
	private String doctorID;// 此处表示医学顾问的uid
	private String name;
	/**
	 * onCreate overwrites this default with the extra or the saved value, which is null when the
	 * key is absent.
	 */
	private String platform = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instence = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_doctor_advice);
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sets the music stream to half its maximum. Flag 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		// A fresh start reads the intent extras, while a recreated activity reads the same four
		// keys that onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			doctorID = getIntent().getStringExtra("doctorID");
			name = getIntent().getStringExtra("name");
			updateRedPoint = getIntent().getStringExtra("updateRedPoint");
			platform = getIntent().getStringExtra("platform");
		} else {
			doctorID = savedInstanceState.getString("doctorID");
			name = savedInstanceState.getString("name");
			updateRedPoint = savedInstanceState.getString("updateRedPoint");
			platform = savedInstanceState.getString("platform");
		}

		// initData relies on listView, btn_voice, msgEdit and the other views that initUI looks
		// up, so initUI must run first.
		initUI();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Push alias and tags are cleared while this screen is in front; onStop sets them again
		// through initJpush.
		UserApplication.getInstance().setNullAliasAndTags();// 删除别名
	}

	@Override
	protected void onStop() {
		super.onStop();
		initJpush();
		// Pending NetworkHttp requests are cancelled whenever the screen stops being visible.
		NetworkHttp.cancelAll();
	}

	private void initJpush() {// 初始化Jpush码
		if ("12320.tv".equals("12320.tv")) {
			UserApplication.getInstance().setAliasAndTags();// 初始化时别名
		} else {
			UserApplication.getInstance().setTestJpush();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the ones onCreate reads back.
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
		outState.putString("doctorID", doctorID);
		outState.putString("updateRedPoint", updateRedPoint);
		outState.putString("platform", platform);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued messages and delayed runnables keeps poll results and the 500 ms
		// refresh-complete runnable from reaching the adapter after destruction.
		handler.removeCallbacksAndMessages(null);
		recordManager.stopPlay();
		recordManager.destroy();
		// Ends the polling loop when it next checks the flag.
		upData = false;
	}

	private InputMethodManager imm = null;
	/**
	 * Both getKeyboard and hiddenKeyboard call the same toggleSoftInput, so this flag is the only
	 * record of which direction the last toggle was meant to go.
	 */
	boolean showKeyboard = false;
	private FaceRelativeLayout face;
	private ToolBar bar;

	public void initUI() {
		bar = (ToolBar) findViewById(R.id.mhead);
		bar.setBackListener(this);
		bar.setTitle(name);

		listView = (PullToRefreshListView) findViewById(R.id.chat_view);
		msgEdit = (TextView) findViewById(R.id.et_sendmessage);
		chat_pic = (RelativeLayout) findViewById(R.id.chat_pic);
		layout_voice = (RelativeLayout) findViewById(R.id.layout_voice);
		chat_voice = (Button) findViewById(R.id.chat_voice);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_voice = (RecordButton) findViewById(R.id.btn_voice);
		error_message_private = (RelativeLayout) findViewById(R.id.error_message_private);
		face = (FaceRelativeLayout) findViewById(R.id.face);
		// The emoji panel reports picks to onCorpusSelected; hiddenFace is called before every
		// action in onClick so the panel closes first.
		face.setOnCorpusSelectedListener(this);

		btn_send.setOnClickListener(this);
		msgEdit.setOnClickListener(this);
		chat_pic.setOnClickListener(this);
		layout_voice.setOnClickListener(this);
	}

	private void initData() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 获取InputMethodManager，隐藏软键盘
		icon = new Icon(this);
		// Icon opens the image picker; onActivityResult hands picker results back to it, and the
		// chosen file arrives in updateBitmap.
		icon.setListener(this);

		uAdapter = new MyAdapter(this);
		listView.setAdapter(uAdapter);
		listView.aotoRefresh();
		listView.setOnRefreshListener(this);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		viocePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		viocePath += "/landavia.amr";
		btn_voice.setSavePath(viocePath);
		// After a recording ends, the screen returns to text mode and the file is sent as a voice
		// reply with id 5.
		btn_voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

			@Override
			public void onFinishedRecord(String audioPath) {
				msgEdit.setVisibility(View.VISIBLE);
				btn_voice.setVisibility(View.GONE);
				VOICE_OR_WORDS = true;
				chat_voice.setBackgroundResource(R.drawable.chat_voice);
				LandaviaApi.replyFenxiao("", null, audioPath,
						doctorID, 5, platform,
						MessageToUserActivity.this);// 网络
			}
		});
		recordManager = RecordManager.getRecordManager(this, this);

		// The "url" extra is the counterpart avatar address; it is downloaded below into
		// doctorHead.
		String url = getIntent().getStringExtra("url");
		// Downloads the user's small avatar into a file and decodes it on completion; rows bound
		// before then show a null avatar until the list is redrawn.
		NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1,
				User.getInfo().getAvatarSmall(), true,
				new FileLoaderListener() {

					@Override
					public void onFileLoadComplete(int id, String filePath) {
						File file = new File(filePath);
						if (file.exists() && filePath != null) {
							userHead = BitmapFactory.decodeFile(filePath);
						}
					}
				});
		NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, url,
				true, new FileLoaderListener() {

					@Override
					public void onFileLoadComplete(int id, String filePath) {
						File file = new File(filePath);
						if (file.exists() && filePath != null) {
							doctorHead = BitmapFactory.decodeFile(filePath);
						}
					}
				});
		msgEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 这个投送我不感兴趣
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 这个投送我不感兴趣
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = msgEdit.getText().toString().length();
				if (count > 0) {
					if (btn_send.getVisibility() == View.GONE) {
						btn_send.setVisibility(View.VISIBLE);
					}
					if (chat_voice.getVisibility() == View.VISIBLE) {
						chat_voice.setVisibility(View.GONE);
					}
				} else {
					if (btn_send.getVisibility() == View.VISIBLE) {
						btn_send.setVisibility(View.GONE);
					}
					if (chat_voice.getVisibility() == View.GONE) {
						chat_voice.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Started last so that its first message, eight seconds later, finds uAdapter already
		// created.
		mthread.start();
	}

	// 显示软件盘
	private void getKeyboard() {
		// toggleSoftInput flips the current keyboard state, so the flag marks the state this call
		// expects to produce.
		showKeyboard = true;
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 隐藏软件盘
	private void hiddenKeyboard() {
		showKeyboard = false;
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onClick(View v) {
		// Every click first sets transcript mode to always scroll, so rows added after the action
		// appear at the bottom.
		listView.getListView().setTranscriptMode(
				ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		switch (v.getId()) {
		case R.id.layout_voice:
			face.hiddenFace();
			// In text mode, a tap hides the keyboard if open and shows the record button; in voice
			// mode, it shows the keyboard and text field and focuses the field.
			if (VOICE_OR_WORDS) {
				// 按下语音录制按钮时
				if (showKeyboard) {
					hiddenKeyboard();
				}
				chat_voice.setBackgroundResource(R.drawable.chat_words);
				msgEdit.setVisibility(View.GONE);
				btn_voice.setVisibility(View.VISIBLE);
				VOICE_OR_WORDS = false;
			} else {
				getKeyboard();
				chat_voice.setBackgroundResource(R.drawable.chat_voice);
				msgEdit.setVisibility(View.VISIBLE);
				btn_voice.setVisibility(View.GONE);
				msgEdit.requestFocus();
				VOICE_OR_WORDS = true;
			}
			break;
		case R.id.chat_pic:
			face.hiddenFace();
			if (showKeyboard) {
				hiddenKeyboard();
			}
			// Any picked image flows through onActivityResult, then icon.result, then
			// updateBitmap, which sends it.
			icon.openLocalImage();
			break;
		case R.id.et_sendmessage:
			face.hiddenFace();
			break;
		case R.id.btn_send:
			face.hiddenFace();
			// 发送按钮启动隐藏聊天盘
			btn_send.setVisibility(View.GONE);
			chat_voice.setVisibility(View.VISIBLE);
			// 发送文字消息,请求网络
			if (msgEdit.getText().toString() != null
					&& msgEdit.getText().length() > 0) {
				LandaviaApi.replyFenxiao(msgEdit.getText()
						.toString(), null, null,
						doctorID, 5, platform, this);
				msgEdit.setText("");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onChangeDone(GravitySensor.GravitySensorStatus fullStatus) {
		// Finishes the screen on a change to portrait, but only once isInitComplete is true.
		if (fullStatus.equals(GravitySensor.GravitySensorStatus.PORTRAIT)) {
			if (isInitComplete) {
				finish();
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The flag must be set before updateMore so that the resulting completion is treated as a
		// history load; the indicator is dismissed after 500 ms whether or not the request has
		// returned.
		isupdatemore = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.noticeRefreshComplete();
			}
		}, 500);
		uAdapter.updateMore();
	}

	@Override
	public void onError(int id, int code, String msg) {
	}

	@Override
	public void onDao(int id, JSONObject data) {

	}

	/**
	 * All sends in this class use id 5, so after any completed send the recorded file is deleted
	 * and message 156 fetches the newest message with scrolling to the bottom.
	 */
	@Override
	public void onComplete(int id) {
		if (!isupdatemore) {
			if (id == 5) {
				File vioceFile = new File(viocePath);
				vioceFile.delete();
			}
			listView.getListView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			handler.sendEmptyMessage(156);
		}
	}

	/**
	 * Static reference to the current instance, assigned in onCreate.
	 */
	static MessageToUserActivity instence;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results are handled: request code 9 reloads the first page through
		// message 789, and the three picker codes are passed to Icon.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 9:
				handler.sendEmptyMessage(789);
				break;
			case 65280:
			case 65281:
			case 65282:
				icon.result(requestCode, data);
				break;
			}
		}
	}

	@Override
	public void updateBitmap(Bitmap bitmap, String filePath) {
		LandaviaApi.replyFenxiao("", filePath, null,
				doctorID, 5, platform, this);
	}

	/**
	 * Every 8 seconds it marks a poll and asks the handler (message 156) to fetch the newest
	 * message, so the network call and list changes happen on the main thread.
	 */
	private Thread mthread = new Thread() {
		@Override
		public void run() {
			while (upData) {
				SystemClock.sleep(8000);
				isGetNew = true;
				handler.sendEmptyMessage(156);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 456:
				// 记载成功，隐藏自定义的提示
				error_message_private.setVisibility(View.GONE);
				break;
			case 123:
				// 未有聊天记录，显示自定义的提示
				error_message_private.setVisibility(View.VISIBLE);
				break;
			case 156:
				uAdapter.getNewMessage();
				break;
			case 789:
				uAdapter.update();
				// 请求来更新数据
				break;
			}
		};
	};

	@Override
	public void onAuidoPlayComplete() {
		try {
			iv.setImageResource(R.drawable.stop);
			int selectPosition = (int) iv.getTag();
			uAdapter.list.get(selectPosition).setPlaying(false);
		} catch (Exception e) {
			Toast.makeText(this, "程序出错", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onToolbarBackClick() {
		upData = false;
		UserApplication.getInstance().finishActivity(this);
	}
	
	@Override
	public void onCorpusSelected(ChatEmoji emoji) {
	}
	
	/**
	 * Holds the chat list oldest-first: history pages are added at the front and polled messages
	 * at the end. Request id 291 marks page loads and 294 marks polls, in both onDao and
	 * onComplete.
	 */
	class MyAdapter extends BaseAdapter implements View.OnClickListener,
											AudioLoaderListener, NetworkListener {
		private List<Suggest> list = new ArrayList<Suggest>();
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		Bitmap bmp = null;
		Drawable drawable;
		BitmapDrawable bitmapDrawable;
		/**
		 * Shared across calls and reassigned on every getView, so it always refers to the row
		 * currently being bound.
		 */
		ViewHolder holder = null;

		private Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			drawable = mContext.getResources().getDrawable(R.drawable.chat_pic);
			bitmapDrawable = (BitmapDrawable) drawable;
		}
		
		/**
		 * Clears the image path maps and requests the first page (offset 0, five items) under id
		 * 291.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			// 刷新数据
			LandaviaApi.getMessageList(0, 5, doctorID, 291,
					platform, this);
		}

		/**
		 * Requests only the newest single message under id 294; onDao appends it unless the list
		 * already contains it.
		 */
		private void getNewMessage() {
			LandaviaApi.getMessageList(0, 1, doctorID, 294,
					platform, this);
		}

		/**
		 * Requests five older messages starting after the suggestNumber already held; onDao puts
		 * them at the front.
		 */
		public void updateMore() {
			// 加载更多,从网络获取,是否更新了，是否获取了
			LandaviaApi.getMessageList(suggestNumber, 5,
					doctorID, 291, platform, this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the views cached in their ViewHolder tag instead of calling
			// findViewById again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.advice_item, parent, false);
				holder = new ViewHolder();
				holder.cotent = (TextView) convertView.findViewById(R.id.dotoct_words);
				holder.time = (TextView) convertView.findViewById(R.id.data);
				holder.pic = (ImageView) convertView.findViewById(R.id.dotoct_pic);
				holder.user_voice = (ImageView) convertView.findViewById(R.id.user_voice);
				holder.dotoct_voice = (ImageView) convertView.findViewById(R.id.dotoct_voice);
				holder.showUserMessage = (TextView) convertView.findViewById(R.id.show_users_message);
				holder.show_user_message_img = (ImageView) convertView.findViewById(R.id.show_user_message_img);
				holder.replyTime = (TextView) convertView.findViewById(R.id.showReplyTime);
				holder.message = (RelativeLayout) convertView.findViewById(R.id.message);
				holder.showAllUserView = (RelativeLayout) convertView.findViewById(R.id.show_user_views);
				holder.showUserHeadimg = (ImageView) convertView.findViewById(R.id.showUserHeadimg);
				holder.doctorHead = (ImageView) convertView.findViewById(R.id.doctor_avatar);
				holder.duration_user = (TextView) convertView.findViewById(R.id.duration_user);
				holder.duration_doctor = (TextView) convertView.findViewById(R.id.duration_doctor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The avatars are rounded again on each bind, so an avatar whose download finished
			// late appears the next time the row is drawn.
			holder.showUserHeadimg.setImageBitmap(BitmapUtils.toRoundCorner(userHead, 1000));
			holder.doctorHead.setImageBitmap(BitmapUtils.toRoundCorner(doctorHead, 1000));
			final Suggest model = list.get(position);
			// The model's id is set to its current position, and onClick compares it with the
			// voice view's tag before playing.
			model.setId(position);
			// The content is converted into a string with emoji spans; it is used only for text
			// and link rows.
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionString(MessageToUserActivity.this,
																model.getContent());
			// An iscoming value of "0" draws the message on the user side and "1" on the
			// counterpart side. Type "0" shows text, "1" a picture and "2" voice, and only the
			// counterpart side also has "3", a link.
			if (model.getIscoming().equals("0")) {
				holder.user_voice.setTag(position);
				String msgType = model.getType();
				// 用户的聊天框显示
				holder.message.setVisibility(View.GONE);
				holder.showAllUserView.setVisibility(View.VISIBLE);
				holder.replyTime.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
				if ("0".equals(msgType)) {
					holder.duration_user.setVisibility(View.GONE);
					holder.showUserMessage.setVisibility(View.VISIBLE);
					holder.showUserMessage.setText(spannableString);
					holder.show_user_message_img.setVisibility(View.GONE);
					holder.user_voice.setVisibility(View.GONE);
				} else if ("1".equals(msgType)){
					holder.duration_user.setVisibility(View.GONE);
					holder.user_voice.setVisibility(View.GONE);
					holder.showUserMessage.setVisibility(View.GONE);
					holder.show_user_message_img.setVisibility(View.VISIBLE);
					// Until the picture arrives a placeholder is shown. The download is keyed by
					// position, and its callback stores the bitmap on the model and redraws, so
					// the next bind shows it with 5-pixel rounded corners.
					if (model.getBt() == null) {
						NetworkHttp
								.getBitmapFromNetwork(
										position,
										"user/images/small",
										model.getUrl(),
										new ImageLoaderListener() {
											@Override
											public void onImageLoadComplete(
													int id, Bitmap imageBitmap,
													String imageUrl) {
												model.setBt(imageBitmap);
												uAdapter.notifyDataSetChanged();
											}
										});
						holder.show_user_message_img
								.setImageResource(R.drawable.pic);
					} else {
						holder.show_user_message_img.setImageBitmap(BitmapUtils
								.toRoundCorner(model.getBt(), 5));
					}
					// The tap passes the large-image address and whatever small bitmap is loaded,
					// which is null if the download has not finished.
					holder.show_user_message_img
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											MessageToUserActivity.this,
											BigImageShowActivity.class);
									intent.putExtra("url",
											model.getBigImageUrl());
									Bundle bundle = new Bundle();
									bundle.putParcelable("bitmap",
											model.getBt());
									intent.putExtras(bundle);
									startActivity(intent);
								}
							});
				} else if ("2".equals(msgType)) {
					holder.duration_user.setVisibility(View.VISIBLE);
					// The duration string is in milliseconds and integer division leaves whole
					// seconds, e.g. "3500" becomes 3 and is shown as 3".
					int temp = Integer.parseInt(model.getDuration()) / 1000;
					holder.duration_user.setText(temp + "\"");
					holder.user_voice.setVisibility(View.VISIBLE);
					holder.showUserMessage.setVisibility(View.GONE);
					holder.show_user_message_img.setVisibility(View.GONE);
					// The adapter itself handles voice taps, reading the row position from the tag
					// set above.
					holder.user_voice.setOnClickListener(this);
				}
			} else if (model.getIscoming().equals("1")) {
				holder.dotoct_voice.setTag(position);
				holder.showAllUserView.setVisibility(View.GONE);
				holder.message.setVisibility(View.VISIBLE);
				holder.time.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
				String msgType = model.getType();
				// 医生端文字及链接的类型
				if ("0".equals(msgType) || "3".equals(msgType)) {
					holder.duration_doctor.setVisibility(View.GONE);
					holder.cotent.setVisibility(View.VISIBLE);
					holder.pic.setVisibility(View.GONE);
					holder.dotoct_voice.setVisibility(View.GONE);
					holder.cotent.setText(spannableString);
					if ("3".equals(msgType)) {
						// Link rows are coloured and open their content as the address in ArtWWW.
						holder.cotent.setTextColor(getResources().getColor(R.color.linktextcolor));
						holder.cotent.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										MessageToUserActivity.this,
										ArtWWW.class);
								intent.putExtra("url", model.getContent());
								startActivity(intent);
							}
						});
					} else {
						holder.cotent.setTextColor(getResources().getColor(R.color.black_color));
						holder.cotent.setClickable(false);
					}
				} else if ("1".equals(msgType)){
					holder.duration_doctor.setVisibility(View.GONE);
					holder.pic.setVisibility(View.VISIBLE);
					holder.dotoct_voice.setVisibility(View.GONE);
					holder.cotent.setVisibility(View.GONE);
					if (model.getBt() == null) {
						NetworkHttp
								.getBitmapFromNetwork(
										position,
										"user/images/small",
										model.getUrl(),
										new ImageLoaderListener() {
											@Override
											public void onImageLoadComplete(
													int id, Bitmap imageBitmap,
													String imageUrl) {
												model.setBt(imageBitmap);
												uAdapter.notifyDataSetChanged();
											}
										});
						holder.pic.setImageResource(R.drawable.pic);
					} else {
						holder.pic.setImageBitmap(BitmapUtils
								.toRoundCorner(model.getBt(), 5));
					}
					holder.pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									MessageToUserActivity.this,
									BigImageShowActivity.class);
							intent.putExtra("url", model.getBigImageUrl());
							Bundle bundle = new Bundle();
							bundle.putParcelable("bitmap", model.getBt());
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				} else if ("2".equals(msgType)) {
					holder.duration_doctor.setVisibility(View.VISIBLE);
					int temp = Integer.parseInt(model.getDuration()) / 1000;
					holder.duration_doctor.setText(temp + "\"");
					holder.dotoct_voice.setVisibility(View.VISIBLE);
					holder.cotent.setVisibility(View.GONE);
					holder.pic.setVisibility(View.GONE);
					holder.dotoct_voice.setOnClickListener(this);
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_voice:
			case R.id.dotoct_voice:
				// If any message is marked as playing, the previously tapped icon is reset first;
				// this changes only the icon, not the flag.
				for (Suggest model : list) {
					if (model.isPlaying()) {
						iv.setImageResource(R.drawable.stop);
					}
				}
				int selectPosition = (int) v.getTag();
				iv = (ImageView) v;
				Suggest suggest = list.get(selectPosition);
				// Plays only when the row's model still has this position as its id.
				if (suggest.getId() == selectPosition) {
					// A playing row is stopped. Otherwise the audio is downloaded under its last
					// path segment (a url ending in /voice/abc.amr is saved as abc.amr), and
					// onAuidoLoadComplete plays it.
					if (list.get(selectPosition).isPlaying()) {
						// 语音播放中
						recordManager.stopPlay();
						iv.setImageResource(R.drawable.stop);
						list.get(selectPosition).setPlaying(false);
					} else {
						iv.setImageResource(R.drawable.start);
						String fileName = suggest.getUrl().substring(suggest.getUrl().lastIndexOf("/") + 1);
						NetworkHttp.getAudioFromNetwork(MessageToUserActivity.this, selectPosition, 
																suggest.getUrl(), fileName, this);
						list.get(selectPosition).setPlaying(true);
					}
				}
				break;
			}
		}

		@Override
		public void onError(int id, int code, String msg) {
		}

		@Override
		public void onDao(int id, JSONObject data) {
			// The response must carry a numeric "count" field, or parseInt throws before either
			// branch runs.
			List<Suggest> doctorSuggestList = JsonToModel.getDoctorSuggestList(data);
			int mCount = Integer.parseInt(data.optString("count"));
			// A page's items are inserted one by one at index 0, so a page [A, B] becomes [B, A,
			// older...]. Items the list already contains (by Suggest.equals) are skipped and not
			// counted.
			if (id == 291) {
				if (JsonToModel.getDoctorSuggestList(data) != null) {
					if (mCount > 0) {
						int len = doctorSuggestList.size();
						for (int i = 0; i < len; i++) {
							Suggest message = doctorSuggestList.get(i);
							if(!list.contains(message)){ //判断次数据是否存在,如果存在就不添加
								suggestNumber++;
								list.add(0, message);
						}
						}
						id = list.size();
						// 记载成功，隐藏自定义的提示
						handler.sendEmptyMessage(456);
					} else {
						// 未有聊天记录，显示自定义的提示
						handler.sendEmptyMessage(123);
					}
				} else {
					// 未有聊天记录，显示自定义的提示
					handler.sendEmptyMessage(123);
				}
			}
			// Polled messages missing from the list are appended at the end and raise
			// suggestNumber, so later history pages skip them.
			if (id == 294) {
				int len = doctorSuggestList.size();
				for (int i = 0; i < len; i++) {
					Suggest message = doctorSuggestList.get(i);
					if(!list.contains(message)){
						suggestNumber++;
						list.add(list.size(), message);
					}
				}
			}
		}

		@Override
		public void onComplete(int id) {
			uAdapter.notifyDataSetChanged();
			if (id != 294) {
				if (isupdatemore) {
					isupdatemore = false;
					listView.getListView().setTranscriptMode(
							ListView.TRANSCRIPT_MODE_DISABLED);
				} else if (isGetNew) {
					listView.getListView().setTranscriptMode(
							ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					isGetNew = true;
				}
			}
		}

		@Override
		public void onAuidoLoadComplete(int id, String audioFilePath) {
			// Plays the downloaded file; when playback ends, RecordManager calls
			// onAuidoPlayComplete on the activity.
			recordManager.startPlay(audioFilePath);
		}
	}

	/**
	 * If the input method manager reports it is not active, the keyboard is toggled; otherwise the
	 * keyboard is hidden for the given view's window.
	 */
	public void hiddenKeyboard(View v) {
		if (!inputManager.isActive()) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
													InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void switchToTextInput(View v) {
		chat_voice.setBackgroundResource(R.drawable.chat_voice);
		msgEdit.setVisibility(View.VISIBLE);
		btn_voice.setVisibility(View.GONE);
		VOICE_OR_WORDS = true;
		hiddenKeyboard(v);
	}

	/**
	 * Caches a row's views: cotent, time, pic, dotoct_voice, duration_doctor, message and
	 * doctorHead belong to the counterpart side, and the rest to the user side.
	 */
	public class ViewHolder {
		private TextView cotent;// 发送内容
		private TextView time;// 发送时间
		private ImageView pic;
		private ImageView dotoct_voice;
		private TextView duration_doctor;
		private ImageView user_voice, show_user_message_img;
		private TextView showUserMessage;
		private ImageView showUserHeadimg;
		private TextView replyTime;
		private RelativeLayout showAllUserView;// 显示用户回复
		private RelativeLayout message;
		private ImageView doctorHead;
		private TextView duration_user;
	}
}
