/*
 * Runs a help chat screen: a pull-to-refresh list of text, image, link and voice messages, plus an
 * input bar that sends typed text, picked images and recorded voice through LandaviaApi. onCreate
 * reads the launch extras, initUI finds and wires the views, and initData builds the adapter,
 * starts two avatar downloads and starts a polling thread that posts message 156 every 8 seconds
 * so the adapter fetches the newest record. Fetch replies arrive in MyAdapter.onDao, which merges
 * unseen ServiceModel items into its list (older pages at the front, newest at the end) and shows
 * or hides the empty-state view through handler messages 123 and 456. Send replies arrive in the
 * activity's own onComplete, which starts the same fetch-newest path. The flags isupdatemore and
 * isGetNew decide whether the list jumps to the bottom after a load, and voice playback state is
 * split between each ServiceModel's playing flag and the last tapped icon in iv.
 */
package com.landavia.mobile.serviceonline;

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
import android.text.TextUtils;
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
import com.landavia.mobile.user.audio.AudioCompletionListener;
import com.landavia.mobile.user.audio.Icon;
import com.landavia.mobile.user.audio.RecordButton;
import com.landavia.mobile.user.audio.RecordManager;
import com.landavia.mobile.user.health.ShowBigImageActivity;
import com.landavia.mobile.user.models.ChatEmoji;
import com.landavia.mobile.user.models.ServiceModel;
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
 * 在线帮助的聊天界面
 * 
 */
@SuppressWarnings("deprecation")
public class HelpActivity extends SwipeBackActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener, GravitySensor.onGravitySensorListener, onBackListener, AudioCompletionListener, Icon.onLoadLocalImageListener, FaceRelativeLayout.OnCorpusSelectedListener
{
    private ToolBar bar;
    /**
     * Static reference set in onCreate, so it points at the most recently created instance.
     */
    static HelpActivity instence;
    private PullToRefreshListView listView;
    private MyAdapter uAdapter;
    private Button btn_send;
    private Button chat_voice;
    private TextView msgEdit;
    private RelativeLayout chat_pic;
    private RelativeLayout layout_voice;
    /**
     * doctorID, updateRedPoint and platform come from the launch intent, while name is always the
     * fixed title passed to the toolbar.
     */
    private String doctorID, name, updateRedPoint;
    private FaceRelativeLayout face;
    private RecordButton btn_voice;
    private RelativeLayout error_message_private;
    private boolean isInitComplete = false;
    private RecordManager recordManager;
    private InputMethodManager inputManager = null;// 软键盘管理类
    /**
     * Path of the single recording file, reused for every recording and deleted when a send with
     * id 5 completes.
     */
    private String viocePath;
    private Icon icon;
    /**
     * True while the text field is shown, false while the hold-to-record button replaces it; the
     * voice toggle, the recording callback and switchToTextInput all flip it.
     */
    private boolean VOICE_OR_WORDS = true;
    /**
     * True from a pull-to-refresh until the adapter's onComplete handles that page; while set, the
     * activity's onComplete does nothing and the page load turns off auto-scroll.
     */
    private boolean isupdatemore = false;
    /**
     * Last tapped voice icon, shared by MyAdapter.onClick and onAuidoPlayComplete; its tag holds
     * the row position. It is null until the first voice tap.
     */
    private ImageView iv = null;
    /**
     * Both avatars stay null until their downloads finish, and getView rounds whatever value they
     * hold on each call.
     */
    private Bitmap userHead = null;
    private Bitmap doctorHead = null;
    private String theFirst = null;
    /**
     * Counts every message added to the list by either kind of fetch, and updateMore passes it as
     * the first argument when asking for older messages.
     */
    private int suggestNumber = 0;
    private boolean isGetNew = false;
    /**
     * Loop condition of the polling thread; onDestroy and the toolbar back click clear it.
     */
    private boolean upData = true;

    /**
     * Each pass sleeps 8000 ms and then posts 156, so the first poll comes 8 seconds after
     * initData starts the thread, and upData is read again only after each wait ends.
     */
    private Thread mthread = new Thread()
    {

        @Override
        public void run()
        {

            while (upData)
            {
                SystemClock.sleep(8000);
                isGetNew = true;
                handler.sendEmptyMessage(156);
            }

        }
    };

    /**
     * Created during field initialisation, so it runs on the thread that constructs the activity.
     * Codes: 123 shows the empty-state view, 456 hides it, 156 fetches the newest record, and 789
     * reloads the first page.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 123:// 没有记录
                    error_message_private.setVisibility(View.VISIBLE);
                    break;
                case 456:// 存在记录
                    error_message_private.setVisibility(View.GONE);
                    break;
                case 156:
                    uAdapter.getNewMessage();
                    break;
                // Sent by onActivityResult when request 9 returns RESULT_OK.
                case 789:// 照片回传刷新
                    uAdapter.update();
                    break;

            }
        }

    };
    private String platform = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instence = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_doctor_advice);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to half its maximum on every create. Flag 0 shows no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);// 设置音量
        // Both branches read the same intent extras, so a recreated activity takes its values from
        // the intent and not from the saved bundle.
        if (savedInstanceState == null)
        {
            doctorID = getIntent().getStringExtra("doctorID");
            name = "在线帮助";
            updateRedPoint = getIntent().getStringExtra("updateRedPoint");
            platform = getIntent().getStringExtra("platform");
        }
        else
        {
            doctorID = getIntent().getStringExtra("doctorID");
            name = "在线帮助";
            updateRedPoint = getIntent().getStringExtra("updateRedPoint");
            platform = getIntent().getStringExtra("platform");
        }

        // initUI must run first, because initData uses listView, msgEdit, btn_voice and
        // chat_voice, which are null until initUI has found them.
        initUI();
        initData();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pending NetworkHttp work is cancelled whenever the screen stops; the polling thread
        // keeps running and posts 156 again on its next pass.
        NetworkHttp.cancelAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putString("doctorID", doctorID);
        outState.putString("updateRedPoint", updateRedPoint);
        outState.putString("platform", platform);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Queued handler messages are dropped first, so a poll or reload already posted cannot
        // reach the adapter after destroy. Clearing upData ends the loop once the current sleep
        // ends.
        handler.removeCallbacksAndMessages(null);
        recordManager.stopPlay();
        recordManager.destroy();
        upData = false;
    }

    /**
     * 初始化界面
     */
    public void initUI()
    {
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
        // All four listeners point at this activity's onClick, which picks the action by view id.
        btn_send.setOnClickListener(this);
        msgEdit.setOnClickListener(this);
        chat_pic.setOnClickListener(this);
        layout_voice.setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        // 初始化键盘管理类
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Image picking is delegated to Icon; the chosen file comes back through updateBitmap as a
        // path.
        icon = new Icon(this);
        icon.setListener(this);
        uAdapter = new MyAdapter(this);
        listView.setAdapter(uAdapter);
        listView.aotoRefresh();
        listView.setOnRefreshListener(this);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The recording goes to a fixed file named landavia.amr in the external storage root, so
        // each new recording overwrites the last one.
        viocePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        viocePath += "/landavia.amr";
        btn_voice.setSavePath(viocePath);// 录音文件存储位置
        // When a recording finishes, the bar returns to text mode and the audio path is sent with
        // 5 as the id. The activity's onComplete then deletes the file at viocePath.
        btn_voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener()
        {

            @Override
            public void onFinishedRecord(String audioPath)
            {
                msgEdit.setVisibility(View.VISIBLE);
                btn_voice.setVisibility(View.GONE);
                VOICE_OR_WORDS = true;
                chat_voice.setBackgroundResource(R.drawable.chat_voice);
                LandaviaApi.sendService("", null, audioPath, 5, HelpActivity.this);// 发送录音
            }
        });
        recordManager = RecordManager.getRecordManager(this, this);
        // Downloads the user's large avatar. The listener decodes it into userHead only when the
        // downloaded file exists, and otherwise leaves userHead null.
        NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, User.getInfo().getAvatarBig(), true, new FileLoaderListener()
        {

            @Override
            public void onFileLoadComplete(int id, final String filePath)
            {
                File file = new File(filePath);
                if (!file.exists() || filePath == null)
                {
                    return;
                }
                else
                {
                    userHead = BitmapFactory.decodeFile(filePath);
                }
            }
        });
        String url = "https://ss2.baidu.com/6ONYsjip0QIZ8tyhnq/it/u=3834501692,2379031917&fm=58";
        // Same download and decode path as the user avatar, but for the other side's avatar from a
        // fixed URL into doctorHead.
        NetworkHttp.getFileFromNetwork(getApplicationContext(), 1, 1, url, true, new FileLoaderListener()
        {

            @Override
            public void onFileLoadComplete(int id, final String filePath)
            {
                File file = new File(filePath);
                if (!file.exists() || filePath == null)
                {
                    return;
                }
                else
                {
                    doctorHead = BitmapFactory.decodeFile(filePath);
                }
            }
        });

        // 有输入内容时显示发送按钮，否则显示语音按钮
        msgEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Any text shows the send button and hides the voice toggle, and empty text does the
            // reverse. For example, typing "a" shows send, and the setText("") in the send branch
            // of onClick runs this again and brings the voice toggle back.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (msgEdit.getText().toString().length() > 0)
                {
                    if (btn_send.getVisibility() == View.GONE)
                    {
                        btn_send.setVisibility(View.VISIBLE);
                    }
                    if (chat_voice.getVisibility() == View.VISIBLE)
                    {
                        chat_voice.setVisibility(View.GONE);
                    }

                }
                else
                {
                    if (btn_send.getVisibility() == View.VISIBLE)
                    {
                        btn_send.setVisibility(View.GONE);
                    }
                    if (chat_voice.getVisibility() == View.GONE)
                    {
                        chat_voice.setVisibility(View.VISIBLE);
                    }

                }

            }
        });
        // Started last, after the adapter exists, because the first message 156 calls
        // uAdapter.getNewMessage.
        mthread.start();

    }

    /**
     * A second InputMethodManager reference: imm serves getKeyboard and hiddenKeyboard(), while
     * inputManager serves hiddenKeyboard(View).
     */
    private InputMethodManager imm = null;
    /**
     * Set to true when switching to voice mode, and read before voice mode and before picking an
     * image to decide whether to toggle the keyboard.
     */
    boolean showKeyboard = false;

    /**
     * toggleSoftInput flips the keyboard's current state, so whether this shows or hides it
     * depends on its state at call time; the same holds for hiddenKeyboard below.
     */
    private void getKeyboard()
    {
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hiddenKeyboard()
    {
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Every click sets always-scroll first, so the list sticks to the bottom when the send or
        // fetch that follows adds rows.
        listView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        switch (v.getId())
        {
            case R.id.chat_pic:
                face.hiddenFace();
                if (showKeyboard)
                {
                    hiddenKeyboard();
                }
                // The picked image returns through onActivityResult with one of the request codes
                // handed to icon.result.
                icon.openLocalImage();
                break;
            case R.id.et_sendmessage:
                face.hiddenFace();
                break;
            case R.id.layout_voice:
                face.hiddenFace();
                // Switching to voice mode hides the text field and shows the record button. The
                // else branch switches back, toggles the keyboard and puts focus in the text
                // field.
                if (VOICE_OR_WORDS)
                {
                    if (showKeyboard)
                    {
                        hiddenKeyboard();
                    }
                    showKeyboard = true;
                    chat_voice.setBackgroundResource(R.drawable.chat_words);
                    msgEdit.setVisibility(View.GONE);
                    btn_voice.setVisibility(View.VISIBLE);
                    VOICE_OR_WORDS = false;
                }
                else
                {
                    getKeyboard();
                    chat_voice.setBackgroundResource(R.drawable.chat_voice);
                    msgEdit.setVisibility(View.VISIBLE);
                    btn_voice.setVisibility(View.GONE);
                    msgEdit.requestFocus();
                    VOICE_OR_WORDS = true;
                }

                break;

            // The buttons are swapped before the text is checked, so an empty send still hides the
            // send button. Text goes out with id 5, and clearing the field afterwards fires the
            // TextWatcher.
            case R.id.btn_send:
                face.hiddenFace();
                btn_send.setVisibility(View.GONE);
                chat_voice.setVisibility(View.VISIBLE);
                if (msgEdit.getText().toString() != null && msgEdit.getText().length() > 0)
                {
                    LandaviaApi.sendService(msgEdit.getText().toString() + "", null, null, 5, this);
                    msgEdit.setText("");
                }
                break;
        }
    }

    @Override
    public void onChangeDone(GravitySensor.GravitySensorStatus fullStatus)
    {
        // Finishes only on a switch to portrait and only when isInitComplete is true; every other
        // status is ignored.
        if (fullStatus.equals(GravitySensor.GravitySensorStatus.PORTRAIT))
        {
            if (isInitComplete)
            {
                finish();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.landavia.lib.android.PullListView.PullToRefreshBase.OnRefreshListener#onRefresh(com.landavia.lib.android.PullListView.PullToRefreshBase)
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // 加载更多记录
        isupdatemore = true;
        // The refresh indicator is cleared after a fixed 500 ms, whether or not the server has
        // answered.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listView.noticeRefreshComplete();
            }
        }, 500);
        // Asks for the next older page, with the current message count as the first argument,
        // under request id 291.
        uAdapter.updateMore();
    }

    @Override
    public void onError(int id, int code, String msg)
    {
    }

    /*
     * (non-Javadoc)
     * @see com.landavia.lib.android.network.NetworkListener#onDao(int, org.json.JSONObject)
     */
    @Override
    public void onDao(int id, JSONObject data)
    {
    }

    /*
     * (non-Javadoc)
     * @see com.landavia.lib.android.network.NetworkListener#onComplete(int)
     */
    @Override
    public void onComplete(int id)
    {
        // The activity is the listener for the sends made here, each with id 5. While an
        // older-page load is pending nothing happens; otherwise the list scrolls to the bottom and
        // the newest record is fetched. A completed id 5 deletes the recording file even after a
        // text or image send.
        if (!isupdatemore)
        {
            if (id == 5)
            {
                File vioceFile = new File(viocePath);
                vioceFile.delete();
            }
            listView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            handler.sendEmptyMessage(156);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK are ignored, and so are request codes not listed below.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 9:
                    handler.sendEmptyMessage(789);
                    break;
                // 图片相关的返回交给 Icon 处理
                case 65280:
                case 65281:
                case 65282:
                    icon.result(requestCode, data);
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.landavia.mobile.user.audio.Icon.onLoadLocalImageListener#updateBitmap(android.graphics.Bitmap, java.lang.String)
     */
    @Override
    public void updateBitmap(Bitmap bitmap, final String filePath)
    {
        // Only the file path is used; the bitmap argument is ignored. A null or empty path sends
        // nothing, and any other path is sent as an image with id 5.
        if (TextUtils.isEmpty(filePath))
        {
            return;
        }
        LandaviaApi.sendService("", filePath, null, 5, this);
    }

    /**
     * 音频播放完毕时调用
     */
    @Override
    public void onAuidoPlayComplete()
    {
        // Resets the last tapped icon and its row's playing flag, finding the row through iv's
        // tag. If iv is null or the tag is missing, the exception is caught and a short toast is
        // shown.
        try
        {
            iv.setImageResource(R.drawable.stop);
            int selectPosition = (Integer) iv.getTag();
            uAdapter.list.get(selectPosition).setPlaying(false);
        }
        catch (Exception e)
        {
            Toast.makeText(this, "程序出错", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter that also acts as the listener for its own fetches: request 291 loads pages into the
     * front of the list, request 294 appends the newest record, and as AudioLoaderListener it
     * starts playback once a voice file has downloaded.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener, AudioLoaderListener, NetworkListener
    {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Kept in display order, oldest first: onDao inserts older pages at index 0 and appends
         * new messages at the end.
         */
        private List<ServiceModel> list = new ArrayList<ServiceModel>();
        private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
        private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
        Bitmap bmp = null;
        Drawable drawable;
        android.graphics.drawable.BitmapDrawable bitmapDrawable;
        /**
         * A single field reused across getView calls rather than one per row; each call reassigns
         * it before use.
         */
        ViewHolder holder = null;

        public MyAdapter(Context context)
        {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            drawable = mContext.getResources().getDrawable(R.drawable.chat_pic);
            bitmapDrawable = (android.graphics.drawable.BitmapDrawable) drawable;
        }

        /**
         * Clears both path maps, then sends the same request as updateMore but with 0 as the first
         * argument and id 291.
         */
        public void update()
        {
            imagePaths.clear();
            itemImagePaths.clear();
            LandaviaApi.getMessageRecodeList(0, 5, 291, this);
        }

        private void getNewMessage()
        {
            // Asks with arguments 0 and 1 under id 294, and onDao appends any unseen result at the
            // end of the list.
            LandaviaApi.getMessageRecodeList(0, 1, 294, this);

        }

        public void updateMore()
        {

            LandaviaApi.getMessageRecodeList(suggestNumber, 5, 291, this);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            return list.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position)
        {
            // list is created with the adapter and never reassigned, so the null check never
            // fires; position must be within list.size().
            return list == null ? null : list.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Only a newly inflated row looks up its views; a recycled row reuses the ViewHolder
            // stored in its tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.advice_item1, parent, false);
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
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.showUserHeadimg.setImageBitmap(BitmapUtils.toRoundCorner(userHead, 1000));
            holder.doctorHead.setImageBitmap(BitmapUtils.toRoundCorner(doctorHead, 1000));
            final ServiceModel model = list.get(position);
            // Stores the row position in the model, and MyAdapter.onClick compares it with the
            // tapped icon's tag before playing.
            model.setId(position);
            SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(HelpActivity.this, model.getContent());
            // Rows with from_user_id "1" use the user-side block and rows with "0" use the other
            // block. Within each, type "0" is text, "1" is an image and "2" is voice, and the
            // other side also has "3" for a link. Any other value leaves the views as the recycled
            // row left them.
            if (model.getFrom_user_id().equals("1"))
            {
                holder.user_voice.setTag(position);
                final String msgType = model.getType();
                holder.message.setVisibility(View.GONE);
                holder.showAllUserView.setVisibility(View.VISIBLE);
                holder.replyTime.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
                if ("0".equals(msgType))
                {
                    holder.duration_user.setVisibility((View.GONE));
                    holder.showUserMessage.setVisibility(View.VISIBLE);
                    holder.showUserMessage.setText(spannableString);
                    holder.show_user_message_img.setVisibility(View.GONE);
                    holder.user_voice.setVisibility(View.GONE);
                }
                else if ("1".equals(msgType))
                {
                    holder.duration_user.setVisibility(View.GONE);
                    holder.user_voice.setVisibility(View.GONE);
                    holder.showUserMessage.setVisibility(View.GONE);
                    holder.show_user_message_img.setVisibility(View.VISIBLE);
                    // With no bitmap cached, the row shows a placeholder and starts a download
                    // keyed by position. On completion the bitmap is stored on the model and
                    // notifyDataSetChanged runs getView again, which then takes the else branch.
                    if (model.getBt() == null)
                    {
                        NetworkHttp.getBitmapFromNetwork(position, "user/images/small", model.getUrl(), new ImageLoaderListener()
                        {
                            @Override
                            public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl)
                            {
                                model.setBt(imageBitmap);
                                MyAdapter.this.notifyDataSetChanged();
                            }
                        });
                        holder.show_user_message_img.setImageResource(R.drawable.pic);
                    }
                    else
                    {
                        holder.show_user_message_img.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
                    }
                    // Opens the large image view with the big image URL and whatever small bitmap
                    // is cached at click time, possibly null.
                    holder.show_user_message_img.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(HelpActivity.this, ShowBigImageActivity.class);
                            intent.putExtra("url", model.getBigImageUrl());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("btmap", model.getBt());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    });

                }
                else if ("2".equals(msgType))
                {
                    holder.duration_user.setVisibility(View.VISIBLE);
                    // Duration is read as milliseconds and shown in whole seconds using integer
                    // division; for example, "4500" becomes 4 and is shown as 4". A null or
                    // non-numeric value makes parseInt throw.
                    int temp = Integer.parseInt(model.getDuration()) / 1000;
                    holder.duration_user.setText(temp + "\"");
                    holder.user_voice.setVisibility(View.VISIBLE);
                    holder.showUserMessage.setVisibility(View.GONE);
                    holder.show_user_message_img.setVisibility(View.GONE);
                    // Voice taps go to MyAdapter.onClick, which reads the position stored in the
                    // tag at the start of this branch.
                    holder.user_voice.setOnClickListener(this);
                }
            }
            else if (model.getFrom_user_id().equals("0"))
            {
                holder.dotoct_voice.setTag(position);
                holder.showAllUserView.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
                holder.time.setText(UtilsMethod.TimeStamp2Date(model.getCreate_time()));
                String msgType = model.getType();
                // For type "3" the message content itself is treated as the URL, which opens in
                // ArtWWW on tap.
                if ("0".equals(msgType) || "3".equals(msgType))
                {
                    holder.duration_doctor.setVisibility(View.GONE);
                    holder.cotent.setVisibility(View.VISIBLE);
                    holder.pic.setVisibility(View.GONE);
                    holder.dotoct_voice.setVisibility(View.GONE);
                    holder.cotent.setText(spannableString);
                    if ("3".equals(msgType))
                    {
                        holder.cotent.setTextColor(getResources().getColor(R.color.linktextcolor));
                        holder.cotent.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(HelpActivity.this, ArtWWW.class);
                                intent.putExtra("url", model.getContent());
                                startActivity(intent);
                            }
                        });
                    }
                    else
                    {

                        holder.cotent.setTextColor(getResources().getColor(R.color.black_color));
                        // The row may be recycled from a type "3" row that still has the link
                        // listener attached, so clicks are turned off instead of removing the
                        // listener.
                        holder.cotent.setClickable(false);
                    }
                }

                else if ("1".equals(msgType))
                {
                    holder.duration_doctor.setVisibility(View.GONE);
                    holder.pic.setVisibility(View.VISIBLE);
                    holder.dotoct_voice.setVisibility(View.GONE);
                    holder.cotent.setVisibility(View.GONE);
                    if (model.getBt() == null)
                    {
                        NetworkHttp.getBitmapFromNetwork(position, "user/images/small", model.getUrl(), new ImageLoaderListener()
                        {
                            @Override
                            public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl)
                            {
                                model.setBt(imageBitmap);
                                MyAdapter.this.notifyDataSetChanged();
                            }
                        });
                        holder.pic.setImageResource(R.drawable.pic);

                    }
                    else
                    {
                        holder.pic.setImageBitmap(BitmapUtils.toRoundCorner(model.getBt(), 5));
                    }
                    holder.pic.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(HelpActivity.this, ShowBigImageActivity.class);
                            intent.putExtra("url", model.getBigImageUrl());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("btmap", model.getBt());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    });

                }

                else if ("2".equals(msgType))
                {
                    holder.duration_doctor.setVisibility(View.VISIBLE);
                    int temp = Integer.parseInt(model.getDuration()) / 1000;
                    holder.duration_doctor.setText(temp + "\"");
                    holder.dotoct_voice.setVisibility(View.VISIBLE);
                    holder.cotent.setVisibility(View.GONE);
                    holder.pic.setVisibility(View.GONE);
                    // Same play path as the user-side voice row, with the position taken from the
                    // tag set at the start of this branch.
                    holder.dotoct_voice.setOnClickListener(this);

                }

            }

            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                default:
                    break;
                case R.id.dotoct_voice:
                case R.id.user_voice:
                    // When any model is marked playing, the previously tapped icon, not the newly
                    // tapped one, is reset to the stop image, because iv is reassigned only after
                    // this loop.
                    for (ServiceModel model : list)
                    {
                        if (model.isPlaying())
                        {
                            iv.setImageResource(R.drawable.stop);
                        }
                    }

                    int selectPosition = (Integer) v.getTag();
                    iv = (ImageView) v;
                    ServiceModel suggest = list.get(selectPosition);
                    // Normally true, since getView set each model's id to its position. A playing
                    // row is stopped and breaks out here; otherwise the row shows the start icon
                    // and its audio downloads.
                    if (suggest.getId() == selectPosition)
                    {
                        if (list.get(selectPosition).isPlaying())
                        {
                            recordManager.stopPlay();
                            iv.setImageResource(R.drawable.stop);
                            list.get(selectPosition).setPlaying(false);
                            break;
                        }

                        iv.setImageResource(R.drawable.start);
                        // The local file name is the part of the URL after the last "/"; for
                        // example, ".../voice/12.amr" becomes "12.amr". Playback starts in
                        // onAuidoLoadComplete.
                        String fileName = suggest.getUrl().substring(suggest.getUrl().lastIndexOf("/") + 1);
                        NetworkHttp.getAudioFromNetwork(HelpActivity.this, selectPosition, suggest.getUrl(), fileName, this);
                        list.get(selectPosition).setPlaying(true);
                        break;
                    }
                    break;
            }
        }

        @Override
        public void onError(int id, int code, String msg)
        {

        }

        @Override
        public void onDao(int id, JSONObject data)
        {
            // totalCount is parsed from the response's data object before the id is checked, so a
            // missing or non-numeric value throws for both request kinds.
            List<ServiceModel> doctorSuggestList = JsonToModel.getServiceList(data);
            int mCount = Integer.parseInt(data.optJSONObject("data").optString("totalCount"));
            if (id == 291)
            {
                if (doctorSuggestList != null)
                {
                    if (mCount > 0)
                    {
                        int len = doctorSuggestList.size();
                        for (int i = 0; i < len; i++)
                        {
                            ServiceModel msg = doctorSuggestList.get(i);
                            // Duplicates are detected with ServiceModel's equals. Each new item
                            // goes to index 0, so a page [A, B] added to [C] becomes [B, A, C],
                            // with the page's order reversed.
                            if (!list.contains(msg))
                            {
                                suggestNumber += 1;
                                list.add(0, msg);
                            }
                        }
                        id = list.size();
                        handler.sendEmptyMessage(456);
                    }
                    else
                    {
                        handler.sendEmptyMessage(123);
                    }
                }
                else
                {
                    handler.sendEmptyMessage(123);
                }
            }
            // The newest-record fetch appends unseen items in server order. Both branches add to
            // suggestNumber, so it always matches the number of items added.
            if (id == 294)
            {
                if (doctorSuggestList != null)
                {
                    int len = doctorSuggestList.size();
                    for (int i = 0; i < len; i++)
                    {
                        ServiceModel msg = doctorSuggestList.get(i);
                        if (!list.contains(msg))
                        {
                            suggestNumber += 1;
                            list.add(list.size(), msg);
                        }
                    }

                }
            }
            // Runs after either branch, so a 123 sent above for an empty page is overridden by 456
            // whenever the list already holds messages; the empty view stays only when nothing has
            // been loaded.
            if (list.size() > 0)
            {
                handler.sendEmptyMessage(456);
            }

        }

        @Override
        public void onComplete(int id)
        {
            // Rows are refreshed for both request kinds. For id 294 the transcript mode is left as
            // it is.
            notifyDataSetChanged();
            if (id != 294)
            {
                // After a pull-to-refresh page, auto-scroll is turned off so the reader stays
                // where they are and the list does not jump to the bottom. Otherwise, once a poll
                // has set isGetNew, page loads scroll to the bottom.
                if (isupdatemore)
                {
                    isupdatemore = false;
                    listView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
                else if (isGetNew)
                {
                    listView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    isGetNew = true;
                }

            }
        }

        @Override
        public void onAuidoLoadComplete(int id, String audioFilePath)
        {
            // Plays the downloaded local file; when playback ends, onAuidoPlayComplete resets the
            // icon.
            recordManager.startPlay(audioFilePath);
        }

    }

    /**
     * Holds the views of one inflated row, found once in getView and stored in the row's tag.
     */
    public class ViewHolder
    {
        private TextView time;
        private TextView cotent;
        private ImageView pic;
        private ImageView user_voice;
        private ImageView dotoct_voice;
        private TextView showUserMessage;
        private ImageView show_user_message_img;
        private TextView replyTime;
        private RelativeLayout message;
        private RelativeLayout showAllUserView;
        private ImageView showUserHeadimg;   
        private ImageView doctorHead;
        private TextView duration_user;
        private TextView duration_doctor;

        
    }

    /*
     * (non-Javadoc)
     * @see com.landavia.mobile.user.SpecialView.onBackListener#onToolbarBackClick()
     */
    @Override
    public void onToolbarBackClick()
    {
        // Stops the polling loop before finishing, so the thread exits after its current sleep.
        upData = false;
        finish();
    }

    @Override
    public void onCorpusSelected(ChatEmoji emoji)
    {

    }

    @SuppressLint("InlinedApi")
    public void hiddenKeyboard(View v)
    {
        // When the input method is not active, the keyboard is toggled; otherwise it is hidden
        // using v's window token, so v must be attached to a window.
        if (!inputManager.isActive())
        {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        else
        {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

    }

    @Override
    public void switchToTextInput(View v)
    {
        // Does the same switch back to text mode as the voice toggle's else branch, but then hides
        // the keyboard instead of toggling it.
        chat_voice.setBackgroundResource(R.drawable.chat_voice);
        msgEdit.setVisibility(View.VISIBLE);
        btn_voice.setVisibility(View.GONE);
        VOICE_OR_WORDS = true;
        hiddenKeyboard(v);
    }

}
