/*
 * Runs a chat screen between the signed-in user and a customer-service agent, with a dialog that
 * places a phone call to the hotline. Each network request carries a request id; parsed JSON
 * reaches onDao, and onComplete then refreshes the views for that same id. The activity and its
 * adapter share one message list, newest message at index 0. Pull-to-refresh loads older pages
 * before mUpdateTimeBefore, and a ten-second poll fetches messages after mUpdateTimeAfter. Both
 * time bounds are re-read from the two ends of the list after each load.
 */
package com.landavia.mobile.user.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.CustomerChatModel;
import com.landavia.mobile.user.models.CustomerInfoModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class CustomerActivity extends SwipeBackActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener, onBackListener {

    /**
     * Request ids passed to LandaviaApi and NetworkHttp. They tell the onDao, onComplete and
     * onImageLoadComplete callbacks which request answered, so they must stay distinct.
     */
    private final int NETWORK_GET_MSG = 1;
    private final int NETWORK_ADD_MSG = 2;
    private final int NETWORK_GET_INFO = 3;
    private final int NETWORK_MYIMAGE = 4;
    private final int NETWORK_HISIMAGE = 5;
    private final int NETWORK_GET_NEW_MSG = 6;
    /**
     * Send-time bounds of the loaded window: the oldest (for paging back) and the newest (for
     * polling and for stamping the local echo of a sent message).
     */
    private String mUpdateTimeBefore = "";
    private String mUpdateTimeAfter = "";

    /**
     * Polls for new messages while the activity is resumed; it is created in initView, so onResume
     * must not run before onCreate.
     */
    private TimeUpdate timeUpdate;

    private PullToRefreshListView mPullView;
    private CustomerAdapter adapter;
    private Button phoneCall;
    private EditText msgEdit;
    private Button msgSend;
    private Button callCustomer;
    private RelativeLayout layout;

    /**
     * Starts empty and is replaced only when the info reply parses to a non-null model; the
     * adapter reads its name and avatar for every agent message.
     */
    private CustomerInfoModel infoModel = new CustomerInfoModel();
    /**
     * Passed by reference to the adapter, so the parser's and onComplete's changes show up after
     * notifyDataSetChanged.
     */
    private LinkedList<CustomerChatModel> list = new LinkedList<CustomerChatModel>();

    private InputMethodManager inputManager = null;
    /**
     * True while the text-input row is shown; false while the call-hotline button replaces it.
     */
    private boolean isMsgEditStatus = true;
    /**
     * One-shot request to scroll to the bottom; setRollToBottom(true) clears it after switching
     * transcript mode on.
     */
    private boolean isRollBottom = false;
    /**
     * Previous newest send time, kept so a poll can tell whether anything new arrived.
     */
    private String lastTime = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer);
        // Swipe-back stays off until the first page of messages completes in onComplete.
        setSwipeBackEnable(false);
        initView();
        // The first load should land at the newest message, so the bottom-scroll flag is armed
        // before any reply arrives.
        isRollBottom = true;
        LandaviaApi.getCustomerInfo(NETWORK_GET_INFO, this);
    }

    private void initView() {
        phoneCall = (Button) findViewById(R.id.phone_call);
        msgEdit = (EditText) findViewById(R.id.msg_edit);
        msgSend = (Button) findViewById(R.id.msg_send);
        callCustomer = (Button) findViewById(R.id.call_customer);
        layout = (RelativeLayout) findViewById(R.id.msg_layout);

        mPullView = (PullToRefreshListView) findViewById(R.id.main_pull_refresh_view);
        adapter = new CustomerAdapter(this, list);
        mPullView.setAdapter(adapter);
        mPullView.setOnRefreshListener(this);
        // Starts the list's refresh at once, so the first page of history is requested without a
        // user pull.
        mPullView.aotoRefresh();

        phoneCall.setOnClickListener(this);
        msgSend.setOnClickListener(this);
        callCustomer.setOnClickListener(this);

        ToolBar toolbar = (ToolBar) findViewById(R.id.head);
        toolbar.setBackListener(this);

        // Unix seconds, e.g. 1234567 ms gives "1234", so the first page asks for everything sent
        // before now.
        mUpdateTimeBefore = Long.toString(System.currentTimeMillis() / 1000);
        timeUpdate = new TimeUpdate();

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_call:
                changeStatus();
                break;
            case R.id.msg_send:
                sendMsg();
                break;
            case R.id.call_customer:
                showDialog(0);// 拨打電話
                break;
            default:
                break;
        }
    }

    /**
     * Flips between typing mode and calling mode: the input row and the call button are never
     * visible together, and the toggle button's icon shows the mode that is not active.
     */
    private void changeStatus() {
        isMsgEditStatus = !isMsgEditStatus;
        if (isMsgEditStatus) {
            layout.setVisibility(View.VISIBLE);
            phoneCall.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_select));
            callCustomer.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.GONE);
            phoneCall.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyb_select));
            callCustomer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every dialog id built here is the call dialog; the positive button
        // dials the hotline directly with ACTION_CALL, and the negative button only dismisses.
        return new AlertDialog.Builder(CustomerActivity.this).setTitle("致电示例客服").setMessage("拨打客服电话：010-55501234")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55501234"));
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }

    /**
     * The text is trimmed before checking, so whitespace-only input counts as empty; a
     * 160-character message passes and 161 is rejected. Valid input arms the bottom scroll before
     * posting.
     */
    private void sendMsg() {
        String msg = msgEdit.getText().toString().trim();
        if (msg.equals("")) {
            showMsg("发送内容不能为空");
        } else if (msg.length() > 160) {
            showMsg("发送内容太长（最大值为160字符）.");
        } else {
            isRollBottom = true;
            setRollToBottom(isRollBottom);
            LandaviaApi.addMsg(msg, NETWORK_ADD_MSG, this);
        }
    }

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        timeUpdate.start();
    }

    @Override
    protected void onStop() {
        timeUpdate.stop();
        super.onStop();
    }

    @Override
    public void onDao(int id, JSONObject data) {
        switch (id) {
            case NETWORK_GET_MSG:
                JsonToModel.getMsgList(list, false, data);
                break;
            case NETWORK_ADD_MSG:
                if (JsonToModel.getMsgCreatTime(data) != null) {
                    mUpdateTimeAfter = JsonToModel.getMsgCreatTime(data);
                }
                break;
            case NETWORK_GET_INFO:
                if (JsonToModel.getCustomerInfo(data) != null) {
                    infoModel = JsonToModel.getCustomerInfo(data);
                }
                break;
            case NETWORK_GET_NEW_MSG:
                // The true flag marks messages from the poll, as opposed to false for an older
                // page.
                JsonToModel.getMsgList(list, true, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(int id) {
        switch (id) {
            case NETWORK_GET_MSG:
                // With newest first, index 0 gives the new after-bound and the last element the
                // new before-bound; an empty list keeps both bounds.
                if (!list.isEmpty()) {
                    mUpdateTimeAfter = list.get(0).getSendTime();
                    mUpdateTimeBefore = list.get(list.size() - 1).getSendTime();
                }
                mPullView.noticeRefreshComplete();
                adapter.notifyDataSetChanged();
                setSwipeBackEnable(true);
                break;
            case NETWORK_GET_NEW_MSG:
                if (!list.isEmpty()) {
                    // The old newest time is saved before it is overwritten. If the newest send
                    // time moved, e.g. from "100" to "105", "100".endsWith("105") is false, so the
                    // list scrolls to the bottom. An unchanged time turns scrolling off, so the
                    // user's reading position stays put.
                    lastTime = mUpdateTimeAfter;
                    mUpdateTimeAfter = list.get(0).getSendTime();
                    mUpdateTimeBefore = list.get(list.size() - 1).getSendTime();
                }
                if (!lastTime.endsWith(mUpdateTimeAfter)) {
                    isRollBottom = true;
                    setRollToBottom(isRollBottom);
                } else {
                    isRollBottom = false;
                    setRollToBottom(isRollBottom);
                }
                mPullView.noticeRefreshComplete();
                adapter.notifyDataSetChanged();
                break;
            case NETWORK_ADD_MSG:
                // Adds the sent message locally at index 0 as the newest entry instead of
                // reloading. Its time is the creation time that onDao stored, or the previous
                // newest time if none was parsed. Its text is the input field's content at
                // completion, before the field is cleared.
                CustomerChatModel model;
                model = new CustomerChatModel();
                model.setSenderID(User.getId());
                model.setContent(msgEdit.getText().toString());
                model.setSendTime(mUpdateTimeAfter);
                list.add(0, model);
                msgEdit.setText("");
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                adapter.notifyDataSetChanged();
                break;
            case NETWORK_GET_INFO:
                callCustomer.setText("客服热线：010-55501234");
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int id, int code, String msg) {
        mPullView.noticeRefreshComplete();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        setRollToBottom(isRollBottom);
        LandaviaApi.getMsgList("", mUpdateTimeBefore, NETWORK_GET_MSG, this);
    }

    /**
     * True switches the list to always-scroll mode and clears the flag; false disables transcript
     * scrolling so new rows do not move the view.
     */
    private void setRollToBottom(boolean isFirst) {
        if (isFirst) {
            isRollBottom = false;
            mPullView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            mPullView.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        }
    }

    /**
     * Renders the shared list oldest-first by reading it backwards, and keeps one avatar bitmap
     * per side, shared by all rows.
     */
    public class CustomerAdapter extends BaseAdapter implements ImageLoaderListener {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<CustomerChatModel> list;
        private Bitmap myBitmap;
        private Bitmap hisBitmap;

        public CustomerAdapter(Context context, List<CustomerChatModel> list) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // Row views are recycled; the holder stored in the tag saves the lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.secretary_item, null);
                holder.hisRelative = (RelativeLayout) convertView.findViewById(R.id.doctor_relative);
                holder.myRelative = (RelativeLayout) convertView.findViewById(R.id.userrelative);

                holder.time = (TextView) convertView.findViewById(R.id.order_details_time);
                holder.context = (TextView) convertView.findViewById(R.id.order_details_context);
                holder.hisAvatar = (ImageView) convertView.findViewById(R.id.order_details_doctor_avatar);
                holder.myAvatar = (ImageView) convertView.findViewById(R.id.order_details_user_avatar);

                holder.myName = (TextView) convertView.findViewById(R.id.user_user_name);
                holder.hisName = (TextView) convertView.findViewById(R.id.user_customer_name);
                holder.customer_dailogLinearLayout = (LinearLayout) convertView.findViewById(R.id.customer_dailog);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CustomerChatModel model;
            if (list.size() > 0) {
                // Reverses the newest-first order: with 3 messages, position 0 reads index 2
                // (oldest) and position 2 reads index 0 (newest), so the newest shows at the
                // bottom.
                model = list.get(list.size() - position - 1);
                String id = model.getSenderID();
                // A sender id equal to the signed-in user's id shows the right-hand "my" layout;
                // any other id shows the agent's layout with its own bubble background.
                if (id.equals(User.getId())) {
                    holder.myRelative.setVisibility(View.VISIBLE);
                    holder.hisRelative.setVisibility(View.GONE);
                    setMyBitmap(NETWORK_MYIMAGE, User.getInfo().getAvatarSmall(), holder.myAvatar);
                    holder.myName.setText(User.getInfo().getUserName());
                    holder.hisName.setVisibility(View.GONE);
                    holder.myName.setVisibility(View.VISIBLE);
                    holder.customer_dailogLinearLayout.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_dailogbg));

                } else {
                    holder.myRelative.setVisibility(View.GONE);
                    holder.hisRelative.setVisibility(View.VISIBLE);
                    setHisBitmap(NETWORK_HISIMAGE, infoModel.getAvatarSmall(), holder.hisAvatar);
                    holder.hisName.setText(infoModel.getCustomerName());
                    holder.myName.setVisibility(View.GONE);
                    holder.hisName.setVisibility(View.VISIBLE);
                    holder.customer_dailogLinearLayout.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_dailogbg_right));
                }
                holder.context.setText(model.getContent());
                holder.time.setText(UtilsMethod.TimeStamp2Date(model.getSendTime()));
            }
            return convertView;
        }

        /**
         * Only the first call while the cache is empty starts a download, because the default icon
         * is stored at once. Later rows reuse it until onImageLoadComplete replaces it.
         */
        private void setMyBitmap(int id, String url, ImageView view) {
            if (myBitmap == null) {
                NetworkHttp.getBitmapFromNetwork(id, url, this);
                Drawable drawable = getResources().getDrawable(R.drawable.icon_default_user);
                BitmapDrawable bd = (BitmapDrawable) drawable;
                myBitmap = bd.getBitmap();
            }
            // Rounded with radius 90 on each draw; the cached bitmap itself is not changed.
            view.setImageBitmap(BitmapUtils.toRoundCorner(myBitmap, 90));
        }

        /**
         * Same caching as setMyBitmap, but for the agent's avatar, with a separate request id.
         */
        private void setHisBitmap(int id, String url, ImageView view) {
            if (hisBitmap == null) {
                NetworkHttp.getBitmapFromNetwork(id, url, this);
                Drawable drawable = getResources().getDrawable(R.drawable.icon_default_user);
                BitmapDrawable bd = (BitmapDrawable) drawable;
                hisBitmap = bd.getBitmap();
            }
            view.setImageBitmap(BitmapUtils.toRoundCorner(hisBitmap, 90));
        }

        private final class ViewHolder {

            public ImageView myAvatar;
            public ImageView hisAvatar;
            public TextView myName;
            public TextView hisName;
            public TextView context;
            public TextView time;
            public RelativeLayout myRelative;
            public RelativeLayout hisRelative;
            public LinearLayout customer_dailogLinearLayout;
        }

        @Override
        public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
            if (id == NETWORK_MYIMAGE) {
                myBitmap = imageBitmap;
            } else {
                hisBitmap = imageBitmap;
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Runs on the Handler of the thread that creates it (the UI thread, via initView), so run and
     * its callbacks share state with the activity without locking.
     */
    private class TimeUpdate implements Runnable {

        private Handler handler = new Handler();
        private boolean isRunning = false;

        public TimeUpdate() {

        }

        public void start() {
            // Removing pending posts first keeps repeated onResume calls from stacking extra
            // ten-second loops.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000 * 10);
            isRunning = true;
        }

        @Override
        public void run() {
            if (isRunning) {
                // Asks for messages after the newest known time, then re-posts itself, so polls
                // repeat every ten seconds until stop removes the callback.
                LandaviaApi.getMsgList(mUpdateTimeAfter, "", NETWORK_GET_NEW_MSG, CustomerActivity.this);
                handler.postDelayed(this, 1000 * 10);
            }
        }

        public void stop() {
            // Pulls the pending post off the Handler so no poll fires while the activity is
            // stopped.
            if (isRunning) {
                handler.removeCallbacks(this);
            }
        }
    }

    @Override
    public void onToolbarBackClick() {
        // The application object finishes this activity, rather than the activity calling finish
        // on itself.
        UserApplication.getInstance().finishActivity(this);
    }
}
