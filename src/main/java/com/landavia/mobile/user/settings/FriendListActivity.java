/*
 * Shows the user's added relatives and a second list of relatives not yet added, both loaded over
 * the network, and lets the user pick, edit, delete or invite them. onResume requests both lists.
 * Each inner adapter is the NetworkListener for its own requests: it stores parsed models in
 * onDao, then refreshes its views and closes progress dialog 15 in onComplete or onError. Picking
 * a row makes that relative the current user, broadcasts "android.update.data" and finishes the
 * screen. The toolbar function button flips isUpdateStatus, which SubAdapter reads to show or hide
 * each row's delete and edit buttons.
 */
package com.landavia.mobile.user.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ListViewForScrollView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.NotAddFriendModel;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.widget.ShowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FriendListActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener, onBackListener, onFunctionListener {
    private LinearLayout add;
    private ListViewForScrollView friendsLsit;// 已添加的亲友
    private ListViewForScrollView not_add_friends_lsit;// 未添加的亲友

    private SubAdapter adapter;
    private NotAddAdapter notAddAdapter;
    private ToolBar toolbar;
    private LinearLayout noFriendTip;// 无亲友提示

    private boolean isUpdateStatus = false;// 是否处于编辑状态
    private ShowDialog mShowDialog = null;

    /**
     * Request id for the added-relatives list. SubAdapter.onDao and onComplete switch on it, so it
     * must differ from the other ids they handle there, such as NETWORK_DELETE_FRIEND (137).
     */
    private final int NETWORK_SUBUSERLIST = 1;
    /**
     * Delete confirmation dialog, created in SubAdapter.onClick. It is dismissed on cancel, when
     * the delete completes, and by either adapter's onError.
     */
    private Dialog mDialog;

    /**
     * Row index of the last delete or edit button tapped, read from that button's tag. It is kept
     * here because the dialog's confirm button carries no position of its own.
     */
    private int selectPosition;

    private ScrollView sv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_up_friends);

        toolbar = (ToolBar) findViewById(R.id.head);

        friendsLsit = (ListViewForScrollView) findViewById(R.id.friends_lsit);
        not_add_friends_lsit = (ListViewForScrollView) findViewById(R.id.not_add_friends_lsit);
        friendsLsit.setOnItemClickListener(this);

        // SubAdapter gets the activity context, while NotAddAdapter gets the application context;
        // each uses its context only to build its LayoutInflater.
        adapter = new SubAdapter(this);
        notAddAdapter = new NotAddAdapter(getApplicationContext());

        not_add_friends_lsit.setAdapter(notAddAdapter);
        friendsLsit.setAdapter(adapter);

        add = (LinearLayout) findViewById(R.id.add);
        noFriendTip = (LinearLayout) findViewById(R.id.no_friend_tip);
        add.setOnClickListener(this);
        toolbar.setFunctionListener(this);
        toolbar.setBackListener(this);

        // Progress dialog 15 stays up until a list request completes or fails. Both adapters call
        // removeDialog(15) in onComplete and onError.
        showDialog(15);

        // Resets the outer ScrollView to the top once the content is set, since both lists sit
        // inside it.
        sv = (ScrollView) findViewById(R.id.scrollview);
        sv.smoothScrollTo(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are requested every time the screen comes to the foreground, so changes made
        // in AddFriendActivity show up on return. init also clears the old not-added rows and
        // shows dialog 15 again.
        LandaviaApi.subUserList(User.getId(), "1", NETWORK_SUBUSERLIST,
                adapter);
        notAddAdapter.init();
    }

    @Override
    protected void onDestroy() {
        // Drops the avatar path map. The null check in the download callback of setHisBitmap keeps
        // a late download from writing into it after this. The last decoded avatar in bmp is then
        // cleared.
        adapter.imagePaths.clear();
        adapter.imagePaths = null;
        BitmapUtils.clearBitmap(adapter.bmp);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Row positions map directly to adapter items. These are the same steps the row layout's
        // own click listener in getView takes.
        User.setCurrentUser((SubUserModel) adapter.getItem(position));
        // 发送数据更新广播
        Intent intent = new Intent("android.update.data");
        sendBroadcast(intent);


        UserApplication.getInstance().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Opens AddFriendActivity with no extras, which is the add path. The edit path in
                // SubAdapter.onClick passes the relative's fields instead.
                if (checkAddFriends()) {
                    Intent intent = new Intent();
                    intent.setClass(this, AddFriendActivity.class);
                    UserApplication.getInstance().startActivity(this, intent);
                }
                break;
        }
    }

    //判断用户之间互加人数是否超限
    private boolean checkAddFriends() {
        boolean canAdd = false;
        // The limit comes from the user info as a string, and Integer.parseInt throws
        // NumberFormatException if it is not a number. For example, with MaxNum 5, a count of 5 is
        // greater than 4, so the toast shows and false is returned; a count of 4 returns true.
        int MaxNum = Integer.parseInt(User.getInfo().getCanAddFriendMaxNum());
        if (adapter != null && adapter.getCount() > MaxNum - 1) {
            Toast.makeText(this,R.string.add_five_friend, Toast.LENGTH_SHORT).show();
        } else {
            canAdd = true;
        }
        return canAdd;
    }

    /**
     * Adapter for the added relatives. It also listens for the list and delete requests, and it
     * handles taps on the delete and edit buttons and on the dialog's confirm and cancel buttons
     * through one onClick.
     */
    public class SubAdapter extends BaseAdapter implements View.OnClickListener, ImageLoaderListener, NetworkListener {
        private final int NETWORK_DELETE_FRIEND = 137;
        private final int NETWORK_FRIEND_IMG = 144;

        private Context mContext;
        private LayoutInflater mInflater;
        private List<SubUserModel> mlist;

        private Bitmap hisBitmap;

        private SubUserModel delModel;

        /**
         * Maps the full local path of each downloaded avatar file to true once the file exists.
         * itemImagePaths maps the string form of a sub-user id's hash to that file's name.
         * setHisBitmap follows id to file name, then to cache path, then to this flag.
         */
        private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
        private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

        /**
         * Default avatar, shown while a download is pending or when no cached file is flagged.
         */
        Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        /**
         * Last decoded avatar. It is cleared before the next one is decoded and again in
         * onDestroy, so only one decoded avatar is held here at a time.
         */
        Bitmap bmp = null;

        public SubAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

        }

        @Override
        public int getCount() {
            return mlist == null ? 0 : mlist.size();
        }

        @Override
        public Object getItem(int position) {
            // Assumes mlist has been loaded. getCount returns 0 until then, so the list view does
            // not ask for items before that.
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached once, when a row is inflated. Per-row data reaches them
            // through tags set below, so a recycled row always acts on its current position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.look_up_friends_item, null);
                holder.relationName = (TextView) convertView.findViewById(R.id.relationName);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.newBtn = (Button) convertView.findViewById(R.id.update_number);
                holder.delBtn = (Button) convertView.findViewById(R.id.del_btn);
                holder.editBtn = (Button) convertView.findViewById(R.id.edit_btn);
                holder.friend_img = (ImageView) convertView.findViewById(R.id.friend_image);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.look_up_friends);
                holder.layout.setOnClickListener(new ImageView.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the position stored under the R.id.look_up_friends tag key further
                        // down in getView.
                        User.setCurrentUser((SubUserModel) adapter.getItem((Integer) v.getTag(R.id.look_up_friends)));
                        // 发送数据更新广播
                        Intent intent = new Intent("android.update.data");
                        sendBroadcast(intent);
                        UserApplication.getInstance().finishActivity(FriendListActivity.this);
                    }
                });
                holder.delBtn.setOnClickListener(this);
                holder.editBtn.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SubUserModel sub = mlist.get(position);
            holder.relationName.setText(sub.getRelationName());
            holder.name.setText(sub.getSubUserName());
            holder.time.setText(UtilsMethod.TimeStamp2Date(sub.getUpdateTime()) + "更新");
            // The "new" marker is shown when isHasSee is true and hidden otherwise.
            holder.newBtn.setVisibility(sub.isHasSee() ? View.VISIBLE : View.GONE);
            holder.delBtn.setVisibility(isUpdateStatus ? View.VISIBLE : View.GONE);
            holder.editBtn.setVisibility(isUpdateStatus ? View.VISIBLE : View.GONE);

            // The cache key is the hash code of the sub-user ID, not the ID itself.
            setHisBitmap(sub.getSubUserID().hashCode(), sub.getSubUserAvatar(), holder);
            holder.layout.setTag(R.id.look_up_friends, position);
            holder.delBtn.setTag(position);
            holder.editBtn.setTag(position);

            // Alternates the row backgrounds: positions 0, 2, 4 get the single-line background and
            // 1, 3, 5 get the double-line one.
            if (position % 2 == 0) {
                holder.layout.setBackgroundResource(R.drawable.list_view_singleline_back);
            } else {
                holder.layout.setBackgroundResource(R.drawable.list_view_doubleline);
            }
            return convertView;
        }


        /**
         * On the first call for an id there is no cached file name yet, so the method starts a
         * download and shows the default avatar. When the download finishes, it records the path
         * and file name and calls notifyDataSetChanged. That re-runs getView, and this time the
         * else branch decodes the cached file. imgPath is built before the emptiness check, so on
         * the first call it is built from a null name and is not used.
         */
        private void setHisBitmap(final int id, String url, final ViewHolder holder) {
            String fileName = itemImagePaths.get(String.valueOf(id));
            String imgPath = FileFromUrl.getFileCachepath(getApplicationContext(), fileName,
                    1);
            if (TextUtils.isEmpty(fileName)) {
                NetworkHttp.getFileFromNetwork(getApplicationContext(), id, 1, url, true,
                        new FileLoaderListener() {
                            @Override
                            public void onFileLoadComplete(int id, String filePath) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    if (filePath != null && imagePaths != null && itemImagePaths != null) {
                                        imagePaths.put(String.valueOf(filePath), true);
                                        // Keeps only the text after the last "/", so
                                        // ".../cache/a.png" becomes "a.png". getFileCachepath
                                        // later rebuilds the full path from this name, and that
                                        // path is what gets looked up in imagePaths.
                                        String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                        itemImagePaths.put(String.valueOf(id), filePathToName);
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        });
                holder.bitmap = bitmapDrawable.getBitmap();
            } else {
                if (imagePaths.get(imgPath)) {
                    // Clears the previous decoded avatar before decoding a scaled copy of the
                    // cached file.
                    BitmapUtils.clearBitmap(bmp);
                    bmp = BitmapUtils.getSmallBitmap(imgPath);
                    holder.bitmap = bmp;
                } else {
                    holder.bitmap = bitmapDrawable.getBitmap();
                }
            }
            // Whichever bitmap was chosen, default or decoded, is drawn with rounded corners of
            // radius 90.
            holder.friend_img.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 90));

        }

        @Override
        public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
            hisBitmap = imageBitmap;
            notifyDataSetChanged();
        }

        @Override
        public void onDao(int id, JSONObject data) {
            switch (id) {
                case NETWORK_SUBUSERLIST:
                    // mlist is replaced only when parsing returns a list, so a failed parse keeps
                    // the rows already shown.
                    if (JsonToModel.subUserList(data) != null) {
                        mlist = JsonToModel.subUserList(data);
                    }
                    break;
            }
        }

        @Override
        public void onComplete(int id) {
            switch (id) {
                case NETWORK_SUBUSERLIST:
                    // The empty-list tip is shown when the count is 0, which includes the case
                    // where mlist was never loaded.
                    if (getCount() > 0) {
                        noFriendTip.setVisibility(View.GONE);
                        friendsLsit.setVisibility(View.VISIBLE);
                    } else {
                        noFriendTip.setVisibility(View.VISIBLE);
                        friendsLsit.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();

                    // Closes the progress dialog shown in onCreate or NotAddAdapter.init.
                    removeDialog(15);
                    break;
                case NETWORK_DELETE_FRIEND:
                    if(mDialog != null)
                        mDialog.dismiss();
                    // If the deleted relative was the current user, the current user is reset to
                    // User.createSubUser and the update broadcast is sent. In every case the list
                    // is then requested again, with this adapter as listener.
                    if (User.getCurrentUser().getSubUserID()
                            .equals(delModel.getSubUserID())) {
                        User.setCurrentUser(User.createSubUser(FriendListActivity.this));
                        // 发送数据更新广播
                        Intent intent = new Intent("android.update.data");
                        sendBroadcast(intent);
                    }
                    LandaviaApi.subUserList(User.getId(), "1",
                            NETWORK_SUBUSERLIST, this);
                    break;
            }
        }

        @Override
        public void onError(int id, int code, String msg) {
            // Any failed request shows the server's message, closes progress dialog 15, and closes
            // the confirmation dialog if it is showing.
            Toast.makeText(FriendListActivity.this, msg, Toast.LENGTH_LONG).show();
            removeDialog(15);
            if(mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.del_btn:
                    selectPosition = (Integer) v.getTag();
                    // Builds and shows the confirmation dialog. Its confirm and cancel buttons
                    // route back to this same onClick.
                    mDialog = initDialog(R.layout.true_or_false_dialog, false);
                    TextView tv = (TextView)mDialog.findViewById(R.id.dialog_context);
                    tv.setText("您是否删除该亲友?");
                    mDialog.findViewById(R.id.confirm).setOnClickListener(this);
                    mDialog.findViewById(R.id.cancel).setOnClickListener(this);
                    break;
                case R.id.cancel:
                    if(mDialog != null)
                        mDialog.dismiss();
                    break;
                case R.id.confirm:
                    // delModel is kept so that onComplete can compare the deleted ID with the
                    // current user. The dialog stays open until the request completes or fails.
                    delModel = mlist
                            .get(selectPosition);
                    LandaviaApi.delSubAccount(
                            mlist.get(selectPosition).getSubUserID(),
                            NETWORK_DELETE_FRIEND, this);
                    break;
                case R.id.edit_btn:
                    selectPosition = (Integer) v.getTag();
                    SubUserModel sub = mlist.get(selectPosition);
                    Intent intent = new Intent();
                    // Opens AddFriendActivity for editing, passing the row's fields as extras
                    // under these keys.
                    intent.putExtra("subUserID", sub.getSubUserID());
                    intent.putExtra("relation", sub.getRelationName());
                    intent.putExtra("name", sub.getSubUserName());
                    intent.putExtra("gender", sub.getGender());
                    intent.putExtra("phone", sub.getMobile());
                    intent.putExtra("device", sub.getDeviceSN());
                    intent.putExtra("height", sub.getHeight());
                    intent.putExtra("weight", sub.getWeight());
                    intent.putExtra("waistline", sub.getWaistline());
                    intent.putExtra("birthday", sub.getBirthday());
                    intent.putExtra("friendMobile",sub.getFriendMobile());
                    intent.setClass(FriendListActivity.this, AddFriendActivity.class);
                    UserApplication.getInstance().startActivity(FriendListActivity.this,intent);
                    break;
                case R.id.look_up_friends:
                    // Makes the relative at selectPosition the current user, with the same
                    // broadcast and finish as a row tap.
                    User.setCurrentUser((SubUserModel) adapter
                            .getItem(selectPosition));
                    // 发送数据更新广播
                    Intent intent2 = new Intent("android.update.data");
                    sendBroadcast(intent2);
                    UserApplication.getInstance().finishActivity(FriendListActivity.this);
                    break;
                default:
                    break;
            }

        }

        /**
         * bitmap holds whichever bitmap the row currently shows, default or decoded.
         */
        public final class ViewHolder {
            public LinearLayout layout;
            public TextView name, relationName;
            public TextView time;
            public Button newBtn;
            public Button delBtn, editBtn;
            public ImageView friend_img;
            public Bitmap bitmap;
        }
    }

    /**
     * Adapter for the relatives not yet added, each row with an add button. It listens for its own
     * requests: id 9 (GETNOTADDRELATIVES) loads the list, and id 6 sends an invite.
     */
    public class NotAddAdapter extends BaseAdapter implements View.OnClickListener, NetworkListener {
        private final int GETNOTADDRELATIVES = 9;
        private Context mContext;
        private LayoutInflater mInflater;
        private List<NotAddFriendModel> mlist;

        public NotAddAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Clears the list and refreshes first, so stale rows disappear before the reload. Then it
         * requests the list and shows dialog 15, which onComplete or onError removes.
         */
        public void init() {
            if (mlist != null) {
                mlist.clear();
            }
            notifyDataSetChanged();
            LandaviaApi.getNotAddRelatives(GETNOTADDRELATIVES, this);
            showDialog(15);
        }

        @Override
        public int getCount() {
            return mlist == null ? 0 : mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.not_add_friend_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.addBtn = (Button) convertView.findViewById(R.id.add_friend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is tagged before branching, so a tap maps to the row as it is now.
            holder.addBtn.setTag(position);
            NotAddFriendModel sub = mlist.get(position);
            // State "0" gets the add listener. State "1" means a request is pending: the button is
            // disabled and reads "请求中".
            if ("0".equals(sub.getState())) {
                holder.addBtn.setOnClickListener(this);
            } else if ("1".equals(sub.getState())) {
                holder.addBtn.setClickable(false);
                holder.addBtn.setFocusable(false);
                holder.addBtn.setText("请求中");
                holder.addBtn.setBackgroundResource(R.drawable.btn_bg_select);
            }
            holder.name.setText(sub.getName());
            return convertView;
        }

        @Override
        public void onDao(int id, JSONObject data) {
            switch (id) {
                case GETNOTADDRELATIVES:
                    if (JsonToModel.getNotAddFriend(data) != null) {
                        mlist = JsonToModel.getNotAddFriend(data);
                    }
                    break;
            }
        }

        @Override
        public void onComplete(int id) {
            switch (id) {
                case GETNOTADDRELATIVES:
                    notifyDataSetChanged();

                    removeDialog(15);
                    break;
                // 6 is the invite request id used in onClick. On success it confirms with a toast
                // and reloads both lists.
                case 6:
                    Toast.makeText(getApplicationContext(), "您的邀请已发送", Toast.LENGTH_LONG).show();
                    LandaviaApi.subUserList(User.getId(), "1",
                            NETWORK_SUBUSERLIST, adapter);
                    notAddAdapter.init();
                    break;
            }
        }

        @Override
        public void onError(int id, int code, String msg) {
        	// Only failures of the invite request show a toast. Other errors just close the
        	// dialogs.
        	switch(id) {
			case 6:
				Toast.makeText(FriendListActivity.this, msg, Toast.LENGTH_LONG).show();
				break;
			}
            removeDialog(15);
            if(mDialog != null) {
                if(mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_friend:
                    // Sends an invite for the tapped row's friendId, turned into a string by
                    // concatenating it with "".
                    LandaviaApi.requestAddRelative(
                            6,
                            this, notAddAdapter.mlist
                                    .get((Integer) v.getTag()).getFriendId() + "");
                    break;
            }
        }

        public final class ViewHolder {
            public TextView name;
            public Button addBtn;
        }
    }

    @Override
    public void onToolbarFunctionClick() {

        // Shows the okay icon when entering edit mode and the option icon when leaving it. The
        // refresh then shows or hides every row's delete and edit buttons.
        if (isUpdateStatus) {
            toolbar.setFunctionImage(R.drawable.btn_optionicon);
        } else {
            toolbar.setFunctionImage(R.drawable.btn_okayicon);
        }
        isUpdateStatus = !isUpdateStatus;
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the dialog with the given layout and position flag, shows it at once, and returns
     * it, so callers can look up its views afterwards. The last created dialog is kept in
     * mShowDialog.
     */
    public ShowDialog initDialog(int layoutID, boolean isBottom) {
        mShowDialog = new ShowDialog(this);
        mShowDialog.setLayoutID(layoutID);
        mShowDialog.setShowPosition(isBottom);
        mShowDialog.show();
        return mShowDialog;
    }

    @Override
    public void onToolbarBackClick() {
        UserApplication.getInstance().finishActivity(this);
    }
}
