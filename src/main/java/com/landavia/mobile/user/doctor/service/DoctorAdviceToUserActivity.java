/*
 * Runs a chat screen between the user and one doctor: a pull-to-refresh list shows the message
 * history, and the user can reply with text, a picked image or a recorded voice clip through
 * LandaviaApi.replyDoctor. onCreate reads the doctor id, name and platform, then initUI binds the
 * views and initData builds the adapter, loads both avatars and starts a background thread that
 * posts message 156 every 8 seconds so the adapter asks for the newest item. Send results come
 * back to the activity's onComplete, which also triggers that newest-item fetch, while list loads
 * come back to MyAdapter's onDao and onComplete, which merge rows into its list and set the scroll
 * behaviour. The refresh flags isupdatemore and isGetNew are shared between the activity and the
 * adapter to decide whether the list jumps to the bottom. Voice rows download their clip and play
 * it through RecordManager, and onAuidoPlayComplete resets the icon of the row that was playing.
 */
package com.landavia.mobile.user.doctor.service;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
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

public class DoctorAdviceToUserActivity extends SwipeBackActivity implements OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener,
        GravitySensor.onGravitySensorListener, onBackListener,
        Icon.onLoadLocalImageListener, AudioCompletionListener, FaceRelativeLayout.OnCorpusSelectedListener {

    /**
     * Package-visible static holding the most recently created instance, assigned at the start of
     * onCreate.
     */
    static DoctorAdviceToUserActivity instence;
    private InputMethodManager inputManager = null;
    // true为文字输入状态，false为语音输入状态
    private boolean VOICE_OR_WORDS = true;

    private PullToRefreshListView listView;
    private MyAdapter uAdapter;
    private ToolBar bar;
    private TextView msgEdit;
    private RelativeLayout chat_pic, layout_voice, error_message_private;
    private Button btn_send, chat_voice;
    private RecordButton btn_voice;
    /**
     * Fixed path of the voice recording, built in initData; onComplete deletes this file whenever
     * a send reported with flag 5 finishes.
     */
    private String viocePath;
    private Icon icon;
    private ImageView iv = null;
    private boolean isInitComplete = false;// 界面是否初始化完毕
    private String name, doctorID,updateRedPoint;
    private RecordManager recordManager;
    /**
     * Set by onRefresh while an older page is being fetched; the adapter's onComplete clears it,
     * and while it is set the activity's onComplete skips its newest-item fetch.
     */
    private boolean isupdatemore = false;
    /**
     * Avatar bitmaps decoded from downloaded files in initData; they stay null until the download
     * callbacks run, and each row bind reads whatever value they hold at that moment.
     */
    private Bitmap userHead =null;
    private Bitmap doctorHead = null;
    private String theFirst = null;
    private int suggestNumber = 0;
    /**
     * Set by the poll thread before each 156 message; the adapter's onComplete reads it for
     * non-poll loads to choose always-scroll mode.
     */
    private boolean isGetNew = false;
    /**
     * Loop condition of the poll thread, cleared in onDestroy and onToolbarBackClick; the loop
     * tests it before each 8-second sleep, so the thread can post one more message after it is
     * cleared.
     */
    private boolean upData = true;
    /***
     * 每隔8秒获取新数据Thread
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
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 123:
                    error_message_private
                            .setVisibility(View.VISIBLE);
                    break;
                case 156:
                    uAdapter.getNewMessage();
                    break;
                case 456:
                    error_message_private
                            .setVisibility(View.GONE);
                    break;
                case 789:
                    uAdapter.update();
                    break;
            }
        };
    };
    /**
     * The default "1" is overwritten in onCreate; getStringExtra and getString return null when
     * the key is absent, so platform can end up null.
     */
    private String platform = "1";;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instence = this;

        // Keeps the soft keyboard hidden when the screen first appears.
        DoctorAdviceToUserActivity.this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_doctor_advice);

        // Sets the music stream to half its maximum on every creation; integer division means a
        // maximum of 15 gives 7, and flag 0 shows no volume UI.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 设置音量值
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                0);

        // 取出数据
        if (savedInstanceState == null) {
            // On a fresh launch the values come from the intent extras; the "医生" suffix is
            // appended for the toolbar title, and a missing name extra yields "null医生" through
            // string concatenation.
            doctorID = getIntent().getStringExtra("doctorID");
            name = getIntent().getStringExtra("name")+"医生";
            updateRedPoint = getIntent().getStringExtra("updateRedPoint");
            platform = getIntent().getStringExtra("platform");
        } else {
            // After recreation the values come from the bundle written by onSaveInstanceState
            // under the same keys.
            doctorID = savedInstanceState.getString("doctorID");
            name = savedInstanceState.getString("name")+"医生";
            updateRedPoint = savedInstanceState.getString("updateRedPoint");
            platform = savedInstanceState.getString("platform");
        }
        // initUI must run first, because initData uses listView, msgEdit, btn_voice and the other
        // views it binds.
        initUI();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the push alias and tags while this screen is in front; initJpush in onStop
        // registers them again.
        UserApplication.getInstance().setNullAliasAndTags();
    }

    @Override
    protected void onStop() {
        super.onStop();
        initJpush();
        // Cancels outstanding NetworkHttp requests once the screen is no longer visible.
        NetworkHttp.cancelAll();
    }
    /**
     * Registers the push alias and tags again through the application object, undoing the clearing
     * done in onResume.
     */
    private void initJpush(){
        if ("health.example".equals("health.example")) {
            UserApplication.getInstance().setAliasAndTags();
        } else {
            UserApplication.getInstance().setTestJpush();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 存储当前页面的数据
        outState.putString("name", name);
        outState.putString("doctorID", doctorID);
        outState.putString("updateRedPoint", updateRedPoint);
        outState.putString("platform", platform);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and posted runnables, such as a pending 156 or the
        // refresh-complete runnable, before releasing the player through stopPlay and destroy.
        handler.removeCallbacksAndMessages(null);
        recordManager.stopPlay();
        recordManager.destroy();
        upData = false;
    }


    /**
     * 初始化View
     */
    public void initUI() {
        // Binds the views and registers this activity as the click listener for send, the text
        // box, the picture button and the voice toggle; the emoji panel reports selections to
        // onCorpusSelected.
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
        face.setOnCorpusSelectedListener(this);
        btn_send.setOnClickListener(this);
        msgEdit.setOnClickListener(this);
        chat_pic.setOnClickListener(this);
        layout_voice.setOnClickListener(this);
    }

    /**
     * Obtained in initData and used by getKeyboard and hiddenKeyboard; inputManager holds the same
     * system service for hiddenKeyboard(View).
     */
    private InputMethodManager imm = null;

    /**
     * 初始化界面
     */
    private void initData() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        icon = new Icon(this);
        icon.setListener(this);
        // The adapter is attached before the refresh listener, and loads are reported back to the
        // adapter itself as listener.
        uAdapter = new MyAdapter(this);
        listView.setAdapter(uAdapter);
        listView.aotoRefresh();
        listView.setOnRefreshListener(this);
        inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 录音文件路径
        viocePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The recording goes to a fixed file named landavia.amr at the root of external storage,
        // and the RecordButton receives this path.
        viocePath += "/landavia.amr";
        btn_voice.setSavePath(viocePath);
        btn_voice
                .setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
                    // When recording finishes, the bar returns to text mode and the clip is sent
                    // as the third argument of replyDoctor with flag 5.
                    public void onFinishedRecord(String audioPath) {
                        msgEdit.setVisibility(View.VISIBLE);
                        btn_voice.setVisibility(View.GONE);
                        VOICE_OR_WORDS = true;
                        chat_voice.setBackgroundResource(R.drawable.chat_voice);
                        // Across the three calls in this class, replyDoctor takes the text first,
                        // an image path second and an audio path third, then the doctor id, flag
                        // 5, platform and listener; flag 5 comes back to this activity's
                        // onComplete.
                        LandaviaApi.replyDoctor("", null, audioPath, doctorID, 5, platform,
                                DoctorAdviceToUserActivity.this);
                    }
                });
        // Passing this as AudioCompletionListener is what routes the end of playback to
        // onAuidoPlayComplete.
        recordManager = RecordManager.getRecordManager(this, this);
        // The doctor avatar URL comes from the intent extra "url"; getIntent still returns the
        // launching intent after recreation.
        String url = getIntent().getStringExtra("url");
        // Downloads the user's small avatar and decodes it into userHead; the callback does not
        // refresh the adapter, so rows show the avatar only when they are bound again.
        NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, User
                .getInfo().getAvatarSmall(), true, new FileLoaderListener() {

            @Override
            public void onFileLoadComplete(int flag, String fileUrl) {
                File file = new File(fileUrl);
                if (file.exists() && fileUrl != null) {
                    userHead = BitmapFactory.decodeFile(fileUrl);
                }
            }
        });
        NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, url,
                true, new FileLoaderListener() {

                    @Override
                    public void onFileLoadComplete(int flag, String fileUrl) {
                        File file = new File(fileUrl);
                        if (file.exists() && fileUrl != null) {
                            doctorHead = BitmapFactory.decodeFile(fileUrl);
                        }
                    }
                });
        // Swaps the send button and the voice toggle so that send is shown only while the text box
        // holds text.
        msgEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "a" shows btn_send and hides chat_voice, and clearing the
                // box back to "" reverses this.
                if (msgEdit.getText().toString().length() > 0)// 改变按钮显示
                {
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

        // The poll thread starts only here; a Thread can be started only once, so initData must
        // run once per instance.
        mthread.start();
    }

    /**
     * 键盘显示隐藏状态，true为显示,false为隐藏
     */
    boolean showKeyboard = false;

    /**
     * Both helpers call toggleSoftInput with the same arguments, so each flips the keyboard's
     * current state rather than forcing it shown or hidden.
     */
    private void getKeyboard() {
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hiddenKeyboard() {
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    public void onClick(View v) {
        // Every click first switches the list to always-scroll, so the next data change keeps the
        // newest row in view.
        listView.getListView().setTranscriptMode(
                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        switch (v.getId()) {
            case R.id.et_sendmessage:
                // 点击文本输入框
                // 取消表情布局
                face.hiddenFace();
                break;
            case R.id.chat_pic:
                // 隐藏表情布局
                face.hiddenFace();

                // The keyboard is toggled only when showKeyboard is set; the picked image then
                // comes back through onActivityResult and Icon to updateBitmap.
                if (showKeyboard) {
                    hiddenKeyboard();
                }
                // 点击图片
                icon.openLocalImage();
                break;
            case R.id.layout_voice:
                face.hiddenFace();
                // 点击语音
                if (VOICE_OR_WORDS) {
                    // Text-to-voice switch: the text box is hidden, the record button shown and
                    // the toggle icon changed to the words image.
                    if (showKeyboard) {
                        hiddenKeyboard();
                    }
                    showKeyboard = true;
                    chat_voice.setBackgroundResource(R.drawable.chat_words);
                    msgEdit.setVisibility(View.GONE);
                    btn_voice.setVisibility(View.VISIBLE);
                    VOICE_OR_WORDS = false;
                } else {
                    // Voice-to-text switch: the keyboard is toggled and the text box is shown and
                    // focused.
                    getKeyboard();
                    chat_voice.setBackgroundResource(R.drawable.chat_voice);
                    msgEdit.setVisibility(View.VISIBLE);
                    btn_voice.setVisibility(View.GONE);
                    msgEdit.requestFocus();
                    VOICE_OR_WORDS = true;
                }
                break;
            case R.id.btn_send:
                // The send button is hidden and the voice toggle restored at once; the later
                // setText("") fires the text watcher, which leaves the same state.
                face.hiddenFace();
                btn_send.setVisibility(View.GONE);
                chat_voice.setVisibility(View.VISIBLE);
                // 点击发送
                if (msgEdit.getText().toString() == null ? false : (msgEdit
                        .getText().length() > 0 ? true : false)) {
                    // Text replies also use flag 5, and the box is cleared right after the request
                    // is made.
                    LandaviaApi.replyDoctor(msgEdit.getText().toString()+"", null, null,
                            doctorID, 5, platform, DoctorAdviceToUserActivity.this);
                    msgEdit.setText("");
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onChangeDone(GravitySensor.GravitySensorStatus fullStatus) {
        // Closes the screen when the gravity sensor reports portrait, provided isInitComplete is
        // true.
        if (fullStatus.equals(GravitySensor.GravitySensorStatus.PORTRAIT)&& isInitComplete) {
            finish();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Marks the load as an older-page load for both onComplete methods; the pull indicator is
        // dismissed after a fixed 500 ms, whether or not the response has arrived.
        isupdatemore = true;
        handler.postDelayed(new Runnable() {
            public void run() {
                listView.noticeRefreshComplete();
            }
        }, 500);
        uAdapter.updateMore();
    }

    @Override
    public void onError(int flag, int errorCode, String errorString) {
    }

    @Override
    public void onDao(int flag, JSONObject dao) {

    }

    @Override
    public void onComplete(int flag) {
        // Runs for send results only while no older-page load is in progress: it removes the
        // recording file, turns on always-scroll and posts 156 so the just-sent message is fetched
        // and appended.
        if (!isupdatemore) {
            if (flag == 5) {
                File vioceFile = new File(viocePath);
                // File.delete returns false without throwing when the file is absent, so text and
                // image sends that also finish with flag 5 pass through harmlessly.
                vioceFile.delete();
            }
            listView.getListView().setTranscriptMode(
                    ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            handler.sendEmptyMessage(156);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 reloads the first page through message 789, and codes 65280 to 65282 are
        // passed unchanged to Icon.result; other results, and any result that is not RESULT_OK,
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    handler.sendEmptyMessage(789);
                    break;
                case 65280:
                case 65281:
                case 65282:
                    icon.result(requestCode, data);
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * 从相册选择图片上传到医生回复
     */
    @Override
    public void updateBitmap(Bitmap bit, String path) {
        // Image replies put the local path in the second argument and leave text and audio empty.
        LandaviaApi.replyDoctor("", path, null, doctorID, 5, platform, this);
    }
    @Override
    public void onAuidoPlayComplete() {
        // Resets the icon tapped last and clears the playing flag of the row stored in its tag;
        // any exception, for example before any icon was tapped, is caught and shown as a toast.
        try {
            iv.setImageResource(R.drawable.stop);
            int selectPosition = (Integer) iv.getTag();
            uAdapter.list.get(selectPosition).setPlaying(false);
        } catch (Exception e) {
            Toast.makeText(this, "程序出错", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onToolbarBackClick() {
        // Stops the poll loop before the application object finishes this activity.
        upData = false;
        UserApplication.getInstance().finishActivity(this);
    }

    @Override
    public void onCorpusSelected(ChatEmoji emoji) {
    }

    public void hiddenKeyboard(View view) {
        // When the input method manager is not active it toggles the keyboard; otherwise it hides
        // the keyboard attached to the given view's window.
        if (!inputManager.isActive()) {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }
    @Override
    public void switchToTextInput(View view) {
        chat_voice.setBackgroundResource(R.drawable.chat_voice);
        msgEdit.setVisibility(View.VISIBLE);
        btn_voice.setVisibility(View.GONE);
        VOICE_OR_WORDS = true;
        hiddenKeyboard(view);
    }
    /**
     * Holds messages oldest first: older pages are prepended and newly polled items appended.
     * suggestNumber counts the rows held and serves as the offset for the next older page.
     */
    class MyAdapter extends BaseAdapter implements OnClickListener, AudioLoaderListener, NetworkListener {

        /**
         * LayoutInflater
         */
        private LayoutInflater mInflater;
        /**
         * Context
         */
        private Context mContext;
        /**
         * Rows in display order; Suggest.equals decides what list.contains treats as a duplicate
         * during merges.
         */
        private List<Suggest> list = new ArrayList<Suggest>();
        private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
        private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
        Bitmap bmp = null;
        /**
         * A single holder field reused by every getView call; it is valid only within the current
         * bind.
         */
        ViewHolder holder = null;
        Drawable drawable;
        BitmapDrawable bitmapDrawable;

        /**
         * 构造方法
         *
         * @param context
         */
        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            drawable = mContext.getResources().getDrawable(
                    R.drawable.chat_pic);
            bitmapDrawable = (BitmapDrawable) drawable;
        }

        /**
         * Requests the first page of 5 items at offset 0 under flag 291; the list is not cleared,
         * so rows already held are skipped by the contains check in onDao.
         */
        public void update() {
            imagePaths.clear();
            itemImagePaths.clear();
            LandaviaApi.getDoctorSuggestList(0, 5,
                    doctorID, 291,platform, MyAdapter.this);
        }

        /**
         * The poll request asks for 1 item at offset 0 under flag 294, and onDao appends it only
         * when it is not already held.
         */
        private void getNewMessage() {
            LandaviaApi.getDoctorSuggestList(0, 1, doctorID, 294,platform, MyAdapter.this);
        }

        /**
         * The offset counts every row held, so the next page starts right after the oldest one.
         */
        public void updateMore() {
            LandaviaApi.getDoctorSuggestList(suggestNumber, 5, doctorID,
                    291,platform, MyAdapter.this);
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

        /**
         * Inflates advice_item once per recycled view and caches its subviews in a ViewHolder
         * stored as the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.advice_item, parent,
                        false);
                holder = new ViewHolder();
                holder.cotent = (TextView) convertView
                        .findViewById(R.id.dotoct_words);
                holder.time = (TextView) convertView.findViewById(R.id.data);
                holder.pic = (ImageView) convertView
                        .findViewById(R.id.dotoct_pic);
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
            // Both avatars are rounded with radius 1000 again on every bind.
            holder.showUserHeadimg.setImageBitmap(BitmapUtils.toRoundCorner(userHead, 1000));

            holder.doctorHead.setImageBitmap(BitmapUtils.toRoundCorner(doctorHead, 1000));

            final Suggest model = list.get(position);
            // Stamps the current position into the model; the voice click handler compares this id
            // with the view's tag and acts only when they match, and each bind re-stamps it as
            // positions shift.
            model.setId(position);
            // 将发送的内容转为表情 并显示
            SpannableString spannableString = FaceConversionUtil.getInstace()
                    .getExpressionString(DoctorAdviceToUserActivity.this,
                            model.getContent());


            // Iscoming "0" draws the user's own message and "1" draws the doctor's; in both, type
            // "0" is text, "1" an image and "2" voice, and on the doctor side "3" is a link.
            if (model.getIscoming().equals("0")) {
                holder.user_voice.setTag(position);
                String msgType = model.getType();
                holder.message.setVisibility(View.GONE);
                holder.showAllUserView.setVisibility(View.VISIBLE);
                holder.replyTime.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
                if ("0".equals(msgType)) {
                    holder.duration_user.setVisibility(View.GONE);
                    holder.showUserMessage.setVisibility(View.VISIBLE);
                    holder.showUserMessage.setText(spannableString);
                    holder.show_user_message_img.setVisibility(View.GONE);
                    holder.user_voice.setVisibility(View.GONE);
                } else if ("1".equals(msgType)) {
                    holder.duration_user.setVisibility(View.GONE);
                    holder.user_voice.setVisibility(View.GONE);
                    holder.showUserMessage.setVisibility(View.GONE);
                    holder.show_user_message_img.setVisibility(View.VISIBLE);

                    // Without a cached bitmap, a download starts with the position as its flag and
                    // a placeholder is shown; the callback stores the bitmap on the model and
                    // refreshes, so the next bind takes the else branch.
                    if (model.getBt() == null) {
                        NetworkHttp.getBitmapFromNetwork(position,
                                "user/images/small", model.getUrl(),
                                new ImageLoaderListener() {


                                    public void onImageLoadComplete(int flag,
                                                                    Bitmap bmp, String filePath) {
                                        model.setBt(bmp);
                                        notifyDataSetChanged();
                                    }
                                });
                        holder.show_user_message_img.setImageResource(R.drawable.pic);
                    } else {
                        holder.show_user_message_img.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
                    }
                    // Opens the large-image screen with the full-size URL and the current small
                    // bitmap, which is still null while the download runs.
                    holder.show_user_message_img.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DoctorAdviceToUserActivity.this, BigImageShowActivity.class);
                            intent.putExtra("url", model.getBigImageUrl());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bitmap", model.getBt());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else if ("2".equals(msgType)) {
                    holder.duration_user.setVisibility(View.VISIBLE);

                    // The duration string is in milliseconds and is divided to whole seconds, so
                    // "4500" shows as 4"; a non-numeric value makes parseInt throw.
                    int temp = Integer.parseInt(model.getDuration()) / 1000;
                    holder.duration_user.setText(temp + "\"");

                    holder.user_voice.setVisibility(View.VISIBLE);
                    holder.showUserMessage.setVisibility(View.GONE);
                    holder.show_user_message_img.setVisibility(View.GONE);
                    // The adapter itself handles voice taps and finds the row through the position
                    // tag set at the start of this branch.
                    holder.user_voice.setOnClickListener(this);
                }

            } else if (model.getIscoming().equals("1")) {
                holder.dotoct_voice.setTag(position);
                holder.showAllUserView.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
                holder.time.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
                String msgType = model.getType();
                // Type "3" treats the content as a URL that opens in ArtWWW; colour and click
                // state are set in both branches because a recycled view keeps what its previous
                // row set.
                if ("0".equals(msgType) || "3".equals(msgType)) {
                    holder.duration_doctor.setVisibility(View.GONE);
                    holder.cotent.setVisibility(View.VISIBLE);
                    holder.pic.setVisibility(View.GONE);
                    holder.dotoct_voice.setVisibility(View.GONE);
                    holder.cotent.setText(spannableString);
                    if ("3".equals(msgType)) {
                        holder.cotent.setTextColor(getResources().getColor(R.color.linktextcolor));
                        holder.cotent.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DoctorAdviceToUserActivity.this, ArtWWW.class);
                                intent.putExtra("url", model.getContent());
                                startActivity(intent);
                            }
                        });
                    } else {
                        holder.cotent.setTextColor(getResources().getColor(R.color.black_color));
                        holder.cotent.setClickable(false);
                    }


                } else if ("1".equals(msgType)) {

                    holder.duration_doctor.setVisibility(View.GONE);
                    holder.pic.setVisibility(View.VISIBLE);
                    holder.dotoct_voice.setVisibility(View.GONE);
                    holder.cotent.setVisibility(View.GONE);
                    // Same lazy image loading as the user side: placeholder first, then a refresh
                    // once the bitmap is stored on the model.
                    if (model.getBt() == null) {
                        NetworkHttp.getBitmapFromNetwork(position,
                                "user/images/small", model.getUrl(),
                                new ImageLoaderListener() {

                                    @Override
                                    public void onImageLoadComplete(int flag,
                                                                    Bitmap bmp, String filePath) {
                                        model.setBt(bmp);
                                        notifyDataSetChanged();
                                    }

                                });
                        holder.pic.setImageResource(R.drawable.pic);
                    } else {
                        holder.pic.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
                    }
                    holder.pic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DoctorAdviceToUserActivity.this, BigImageShowActivity.class);
                            intent.putExtra("url", model.getBigImageUrl());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bitmap", model.getBt());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else if ("2".equals(msgType)) {
                    holder.duration_doctor.setVisibility(View.VISIBLE);

                    // Same millisecond-to-second conversion as the user voice row.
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
                case R.id.dotoct_voice:
                case R.id.user_voice:
                    // If any row is flagged playing, the icon tapped before this one is switched
                    // back to the stop image; the new tap's view then becomes the remembered icon.
                    for (Suggest sm : list) {
                        if (sm.isPlaying()) {
                            iv.setImageResource(R.drawable.stop);
                        }
                    }
                    int selectPosition = (Integer) v.getTag();
                    iv = (ImageView) v;
                    Suggest model = list.get(selectPosition);
                    // A playing row is stopped and marked idle; an idle row shows the start image,
                    // downloads its clip and is marked playing, and playback itself begins in
                    // onAuidoLoadComplete.
                    if (model.getId() == selectPosition) {
                        if (list.get(selectPosition).isPlaying()) {
                            recordManager.stopPlay();
                            iv.setImageResource(R.drawable.stop);
                            list.get(selectPosition).setPlaying(false);
                        } else {
                            iv.setImageResource(R.drawable.start);
                            // The cached file name is the last URL segment, so ".../voice/123.amr"
                            // gives "123.amr"; with no slash, lastIndexOf returns -1 and the whole
                            // URL is used.
                            String fileName=model.getUrl().substring(model.getUrl().lastIndexOf("/") + 1 );
                            NetworkHttp.getAudioFromNetwork(DoctorAdviceToUserActivity.this,
                                    selectPosition, model.getUrl(), fileName, this);
                            list.get(selectPosition).setPlaying(true);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onError(int flag, int errorCode, String errorString) {
        }

        @Override
        public void onDao(int flag, JSONObject dao) {
            int mCount = 0;
            List<Suggest> mList = JsonToModel.getDoctorSuggestList(dao);
            Suggest message;
            mCount = Integer.parseInt(dao.optString("count"));
            // For page loads, each unseen item is inserted at index 0 one by one, so a page [A, B,
            // C] ends up as C, B, A at the top, and every insert raises suggestNumber; a count of
            // 0 or an empty parse shows the banner through 123.
            if (flag == 291) {
                if (JsonToModel.getDoctorSuggestList(dao) != null) {
                    if (mCount > 0) {
                        int len = mList.size();
                        for (int i = 0; i < len; i++) {
                            message = mList.get(i);
                            if (!list.contains(message)) {
                                suggestNumber += 1;
                                list.add(0, message);
                            }
                        }
                        flag = list.size();
                        handler.sendEmptyMessage(456);
                    } else {
                        handler.sendEmptyMessage(123);
                    }
                } else {
                    handler.sendEmptyMessage(123);
                }
            }
            // For polls, unseen items are appended at the end; suggestNumber also grows here, so
            // the next older-page offset still counts every row held.
            if (flag == 294) {
                int len = mList.size();
                for (int i = 0; i < len; i++) {
                    message = mList.get(i);
                    if (!list.contains(message)) {
                        suggestNumber += 1;
                        list.add(list.size(), message);
                    }
                }
            }
        }

        @Override
        public void onComplete(int flag) {
            // The list refreshes on every reply; for non-poll loads an older page resets
            // isupdatemore and uses normal transcript mode so the view keeps its place, and
            // otherwise isGetNew selects always-scroll.
            notifyDataSetChanged();
            if (flag != 294) {
                if (isupdatemore) {
                    isupdatemore = false;
                    listView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                } else {
                    if (isGetNew) {
                        listView.getListView().setTranscriptMode(
                                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        isGetNew = true;
                    }
                }
            }

        }

        @Override
        public void onAuidoLoadComplete(int flag, String url) {
            recordManager.startPlay(url);
        }
    }

    /**
     * Caches the row subviews: the user-side group (showAllUserView and its children) and the
     * doctor-side group (message and its children), only one of which is visible per row.
     */
    public class ViewHolder {
        private TextView cotent;
        private ImageView pic;
        private TextView time, showUserMessage;
        private TextView duration_user, duration_doctor;
        private ImageView show_user_message_img, showUserHeadimg, doctorHead;
        private ImageView dotoct_voice, user_voice;
        private TextView replyTime;
        private RelativeLayout message, showAllUserView;
    }

    /**
     * Emoji panel bound in initUI; most input clicks call hiddenFace before acting.
     */
    private FaceRelativeLayout face;

}
