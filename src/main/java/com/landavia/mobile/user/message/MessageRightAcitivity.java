/*
 * Shows the signed-in user's message threads from doctors in a pull-to-refresh list and opens a
 * conversation when a row is tapped. A refresh goes through onRefresh into MessageAdapter.update,
 * which empties the shared list and its image caches and then calls LandaviaApi.getMessageList
 * with request id 0 and the adapter as listener. The adapter's onDao appends the parsed rows, and
 * its onComplete ends the refresh and toggles the empty-state view. Row avatars are downloaded on
 * demand, remembered per list position, and redrawn through notifyDataSetChanged once the file
 * arrives. onStop calls NetworkHttp.cancelAll.
 */
package com.landavia.mobile.user.message;

import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.serviceonline.HelpActivity;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.DoctorSuggestModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.widget.ShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageRightAcitivity extends SwipeBackActivity implements PullToRefreshBase.OnLastItemVisibleListener,
        PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener {
    /**
     * Backing data for the list, shared with the adapter; a row tap changes an entry in place, so
     * positions here match adapter positions.
     */
    private List<DoctorSuggestModel> list = new ArrayList<DoctorSuggestModel>();
    private ShowDialog mShowDialog = null;
    private PullToRefreshListView doctor_list;
    private RelativeLayout doctorSuggestListNullShow;
    /**
     * Holds the confirmation dialog opened from a delete button; the adapter's onError and cancel
     * handling dismiss it through this field.
     */
    private Dialog mDialog;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_right);
        ToolBar toolbar=(ToolBar)findViewById(R.id.mhead);
        toolbar.setBackListener(new onBackListener() {
            @Override
            public void onToolbarBackClick() {
                finish();
            }
        });
        doctorSuggestListNullShow = (RelativeLayout) findViewById(R.id.doctor_suggest_list_null_show);

        adapter = new MessageAdapter();
        doctor_list = (PullToRefreshListView) findViewById(R.id.doctor_suggest_list);
        doctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reports the thread to the server with status code 4 and, without waiting
                        // for the reply, marks the row read as "1" so the next redraw drops its
                        // unread badge.
                        LandaviaApi.changeMessageStatus(list.get(position).getDoctorId(), 4, list.get(position).getPlatform(), MessageRightAcitivity.this);
                        list.get(position).setSuggestStatus("1");
                        adapter.notifyDataSetChanged();
                        // The conversation screen receives the doctor's id, name, avatar URL and
                        // platform under these extra keys.
                        Intent intent = new Intent(getApplicationContext(), MessageToUserActivity.class);
                        intent.putExtra("doctorID", list.get(position).getDoctorId());
                        intent.putExtra("name", list.get(position).getDoctorName());
                        intent.putExtra("url", list.get(position).getImageUrl());
                        intent.putExtra("platform", list.get(position).getPlatform());
                        startActivity(intent);
                    }
                }
        );
        doctor_list.setAdapter(adapter);
        doctor_list.setOnRefreshListener(this);
        // Called last, so the adapter and refresh listener are already attached when the list
        // starts its automatic refresh.
        doctor_list.aotoRefresh();

        findViewById(R.id.txt_customer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MessageRightAcitivity.this, HelpActivity.class);
                UserApplication.getInstance().startActivity(MessageRightAcitivity.this,intent);
            }
        });
    }

    /**
     * Creates a new ShowDialog on each call, replacing mShowDialog, and shows it at once with the
     * given layout and placement. It returns the dialog so the caller can look up views inside it.
     */
    public ShowDialog initDialog(int layoutID, boolean isBottom) {
        mShowDialog = new ShowDialog(this);
        mShowDialog.setLayoutID(layoutID);
        mShowDialog.setShowPosition(isBottom);
        mShowDialog.show();
        return mShowDialog;
    }

    @Override
    public void onLastItemVisible() {
        adapter.updatewMore();
    }

    /**
     * The activity is the listener passed to changeMessageStatus on a row tap; because these three
     * callbacks are empty, that request's reply, error and completion are ignored, and the row
     * stays marked read locally.
     */
    @Override
    public void onError(int id, int code, String msg) {

    }

    @Override
    public void onDao(int id, JSONObject data) {
    }

    @Override
    public void onComplete(int id) {

    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkHttp.cancelAll();
    }

    /**
     * The pull gesture and the automatic refresh from onCreate both land here and reload the whole
     * list.
     */
    @Override
    public void onRefresh(
            com.landavia.lib.android.PullListView.PullToRefreshBase<android.widget.ListView> refreshView) {
        adapter.update();
    }

    /**
     * Adapter over the activity's list that is also the NetworkListener for the list request, so
     * parsing, empty-state handling and ending the refresh all happen here.
     */
    private class MessageAdapter extends BaseAdapter implements View.OnClickListener, NetworkListener {

        /**
         * Position of the row whose delete button was pressed last, read from that button's tag.
         */
        private int selectPosition;
        /**
         * Maps the full cache path of each downloaded avatar to true once the file exists on disk.
         */
        private HashMap<String,Boolean> imagePaths=new HashMap<String,Boolean>();
        /**
         * Maps a list position, as a string, to the bare file name of its downloaded avatar; a
         * missing entry means no download has finished for that position.
         */
        private HashMap<String,String> itemImagePaths=new HashMap<String,String>();
        /**
         * Default user icon; its bitmap is the placeholder while an avatar loads or when no loaded
         * file is recorded.
         */
        Drawable d = getResources().getDrawable(R.drawable.icon_user_def);
        BitmapDrawable bd = (BitmapDrawable) d;
        /**
         * Most recently decoded avatar, one field shared by all rows, released before the next
         * decode replaces it.
         */
        Bitmap bmp=null;
        private LayoutInflater inflater = getLayoutInflater();

        public MessageAdapter() {
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids carry no information.
            return 0;
        }

        
        /**
         * Avatar maps are keyed by position, so they must be cleared before a reload, because a
         * position in the new list may belong to a different doctor. Pending requests are
         * cancelled so old replies do not append to the emptied list, which is redrawn empty
         * before the new request goes out.
         */
        public void update() {
        	imagePaths.clear();
            itemImagePaths.clear();
            NetworkHttp.cancelAll();
            if (!list.isEmpty()) {
                list.clear();
            }
            notifyDataSetChanged();
            // With no signed-in user nothing is requested, so the list stays empty and no adapter
            // callback runs for this refresh.
            if (User.getCurrentUser() != null) {
                LandaviaApi.getMessageList(0, this);
            }
        }

        public void updatewMore() {
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row inflates the layout and caches its views in a HoldView
            // tag, and a recycled row reuses them.
            HoldView holder;
            if (convertView == null) {
                holder = new HoldView();
                convertView = inflater.inflate(R.layout.show_all_doctor_suggests_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.doctor_img_by_say);
                holder.name = (TextView) convertView.findViewById(R.id.doctor_name_by_say);
                holder.worker = (TextView) convertView.findViewById(R.id.doctor_worker_by_say);
                holder.time = (TextView) convertView.findViewById(R.id.doctor_date_by_say);
                holder.content = (TextView) convertView.findViewById(R.id.doctor_content_by_say);

                convertView.setTag(holder);
            } else {
                holder = (HoldView) convertView.getTag();
            }
            DoctorSuggestModel ds = (DoctorSuggestModel) getItem(position);
            holder.name.setText(ds.getDoctorName());
            holder.worker.setText(ds.getWork());
            // "1" means read and clears the badge. "0" puts the readimg badge left of the time
            // text, with bounds set from its minimum size because setCompoundDrawables draws
            // nothing without bounds.
            if (ds.getSuggestStatus().equals("1")) {
                holder.time.setCompoundDrawables(null, null, null, null);
            } else if (ds.getSuggestStatus().equals("0")) {
                Drawable drawable = getResources().getDrawable(R.drawable.readimg);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.time.setCompoundDrawables(drawable, null, null, null);
            }
            // Time arrives as a numeric string; a value that is not an integer makes parseInt
            // throw here.
            ischeckedNumber(holder.time, Integer.parseInt(ds.getTime()));
            // Preview by type: "" is blank, "0" and "3" show the text itself, "1" shows a picture
            // label and "2" a voice label; any other type keeps the text a recycled row already
            // had.
            if (ds.getType().equals("")) {
                holder.content.setText("");
            } else if (ds.getType().equals("0") || ds.getType().equals("3")) {
                holder.content.setText(ds.getContent());
            } else if (ds.getType().equals("1")) {
                holder.content.setText("[图片]");
            } else if (ds.getType().equals("2")) {
                holder.content.setText("[语音]");
            }
            if (ds.getImageUrl() != null) {
                //新建异步来获取图片
                setHisBitmap(position, ds.getImageUrl(), holder);
            } else {
                holder.icon.setImageResource(R.drawable.icon_user_def);
            }
            return convertView;
        }

        /**
         * Writes the getShortTime value followed by the suffix "前"; zero or a negative number
         * leaves the label blank.
         */
        public void ischeckedNumber(TextView textView, int number) {
            if (number > 0) {
                String string = UtilsMethod.getShortTime(number) + "前";
                textView.setText(string);
            } else {
                textView.setText("");
            }
        }

        private class HoldView {
            public TextView content;
            public TextView worker;
            public TextView time;
            public TextView name;
            public ImageView icon;
            public Bitmap bitmap;
        }

        /**
         * Looks up the avatar by list position: itemImagePaths gives the cached file name, and
         * imagePaths, keyed by the path rebuilt through getFileCachepath, says whether that file
         * has loaded. With no name yet it starts a download tagged with the position and shows the
         * placeholder. The callback records path and name and calls notifyDataSetChanged, so the
         * next getView for that position takes the decode branch.
         */
        private void setHisBitmap(final int id, String url, HoldView holder) {
            String imgName = itemImagePaths.get(String.valueOf(id));
            // Computed before the emptiness check, but used only in the else branch, where imgName
            // is non-empty.
            String imgPath= FileFromUrl.getFileCachepath(getApplicationContext(), imgName, 1);
            if (TextUtils.isEmpty(imgName)){
                NetworkHttp.getFileFromNetwork(getApplicationContext(), id, 1, url, true, new FileLoaderListener() {
                    @Override
                    public void onFileLoadComplete(int id,  String filePath) {
                        File file= new File(filePath);
                        if (file.exists()){
                            if (filePath!=null && imagePaths!=null && itemImagePaths!=null) {
                                // The full path is the key that imagePaths.get(imgPath) looks up. It must equal
                                // the path that getFileCachepath rebuilds from the stored file
                                // name.
                                imagePaths.put(String.valueOf(filePath),true);
                                // Keeps only the text after the last slash, so "dir/a.png" gives
                                // "a.png", which getFileCachepath later turns back into the full
                                // path.
                                String fileName=filePath.substring(filePath.lastIndexOf("/")+1);
                                itemImagePaths.put(String.valueOf(id), fileName);
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
                holder.bitmap=bd.getBitmap();
            }else {
                if (imagePaths.get(imgPath)){
                    // Releases the previous decode before loading this one, so bmp holds at most
                    // one decoded avatar.
                    BitmapUtils.clearBitmap(bmp);
                    bmp=BitmapUtils.getSmallBitmap(imgPath);
                    holder.bitmap=bmp;
                }else {
                    holder.bitmap=bd.getBitmap();
                }
            }
            // Every branch has set holder.bitmap to the placeholder or a decoded file by this
            // point; it is shown through toRoundCorner with radius 1000.
            holder.icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
        }

        @Override
        public void onError(int id, int code, String msg) {
            // Any failure of this adapter's requests shows the message as a long toast and closes
            // a confirmation dialog that is still open.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onDao(int id, JSONObject data) {
            // Request id 0 is the list load from update, and only entries whose hasContent is "1"
            // are appended. Id 3 appends every parsed entry without filtering. Each branch parses
            // the data twice, once for the null check and once for use.
            List<DoctorSuggestModel> doctors;
            switch (id) {
                case 0:
                    if (JsonToModel.getAllDoctorSuggests(data) != null) {
                        List<DoctorSuggestModel> allDoctor = JsonToModel.getAllDoctorSuggests(data);
                        doctors = new ArrayList<DoctorSuggestModel>();
                        for (DoctorSuggestModel doctorSuggestModel : allDoctor) {
                            if (doctorSuggestModel.getHasContent().equals("1")) {
                                doctors.add(doctorSuggestModel);
                            }
                        }
                        list.addAll(doctors);
                    }
                    break;
                case 3:
                    if (JsonToModel.getAllDoctorSuggests(data) != null) {
                        list.addAll(JsonToModel.getAllDoctorSuggests(data));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onComplete(int id) {
            // Ends the pull indicator first. For ids 0 and 3, the empty-state layout is shown only
            // when the list has no rows. Rows appended in onDao appear only after the final
            // notifyDataSetChanged.
            doctor_list.noticeRefreshComplete();
            switch (id) {
                case 0:
                    if (list.size() > 0) {
                        doctorSuggestListNullShow.setVisibility(View.GONE);
                    } else {
                        doctorSuggestListNullShow.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    if (list.size() > 0) {
                        doctorSuggestListNullShow.setVisibility(View.GONE);
                    } else {
                        doctorSuggestListNullShow.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            // Delete buttons carry their row position as an Integer tag: pressing one records it
            // and opens a confirmation dialog whose confirm and cancel buttons route back to this
            // method. Cancel dismisses the dialog.
            switch (v.getId()) {
                case R.id.del_btn:
                    selectPosition = (Integer) v.getTag();
                    mDialog = initDialog(R.layout.true_or_false_dialog, false);
                    ((TextView) mDialog.findViewById(R.id.dialog_context)).setText("您是否删除该条建议?");
                    mDialog.findViewById(R.id.confirm).setOnClickListener(this);
                    mDialog.findViewById(R.id.cancel).setOnClickListener(this);
                    break;
                case R.id.cancel:
                    if (null != mDialog) {
                        mDialog.dismiss();
                    }
                default:
                    break;
            }
        }
    }
}
