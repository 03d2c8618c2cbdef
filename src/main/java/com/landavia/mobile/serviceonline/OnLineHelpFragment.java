/*
 * Shows a pull-to-refresh list of message contacts for one type, loaded in pages through
 * LandaviaApi.getMessageList into the shared list field. Pull-to-refresh and reaching the last row
 * post messages 789 and 156 to the handler, which call the adapter's update (clear and reload) or
 * updateMore (next page). The adapter is also the NetworkListener: onDao appends parsed rows, and
 * onComplete toggles the empty view and redraws. Avatars download asynchronously and are cached by
 * row position, and tapping a row opens HelpActivity for that contact.
 */
package com.landavia.mobile.serviceonline;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.OnLineMessageListModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.widget.ShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 在线求助 的fragment
 */
public class OnLineHelpFragment extends Fragment implements
		PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener<ListView>,
		onBackListener {

	/**
	 * Used when there are no arguments or saved state; otherwise onCreateView overwrites it before
	 * the list loads.
	 */
	private int cid_type = 7;

	private PullToRefreshListView listview;
	private MessageAdapter mAdapter;
	private RelativeLayout error_message_main;
	/**
	 * Rows behind the adapter, shared by update, updateMore, onDao and the row click; both
	 * onRefresh and update clear it.
	 */
	private List<OnLineMessageListModel> list = new ArrayList<OnLineMessageListModel>();
	private Dialog mDialog;
	View view;

	/**
	 * Bound to the looper of the thread that creates the fragment, so reloads asked for by the
	 * list callbacks run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 789:
				mAdapter.update();
				break;
			case 123:
				error_message_main.setVisibility(View.VISIBLE);
				break;
			case 456:
				error_message_main.setVisibility(View.GONE);
				break;
			case 156:
				mAdapter.updateMore();
				break;
			}
		}
	};

	private ShowDialog mShowDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved state wins over arguments; on recreation the static User id and token are also
		// restored from what onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			Bundle arguments = getArguments();
			if (null != arguments) {
				// Bundle.getInt gives 0 for a missing key, so arguments without cid_type yield
				// type 0, not 7.
				cid_type = arguments.getInt("cid_type");
			}
		} else {
			cid_type = savedInstanceState.getInt("cid_type");
			User.setUserID(savedInstanceState.getString("userID"));
			User.setToken(savedInstanceState.getString("token"));
		}

		view = inflater.inflate(R.layout.product_fragment, container, false);
		listview = (PullToRefreshListView) view.findViewById(R.id.list);
		error_message_main = (RelativeLayout) view
				.findViewById(R.id.error_message_main);
		mAdapter = new MessageAdapter();
		listview.setAdapter(mAdapter);
		listview.setOnRefreshListener(this);
		listview.setOnLastItemVisibleListener(this);
		listview.aotoRefresh();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), HelpActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("cid", list.get(position).getCid());
				bundle.putString("cid_type", cid_type + "");
				bundle.putString("name", list.get(position).getCid_name());
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
		
		return view;
	}

	/**
	 * 显示dialog
	 * 
	 * @param layoutID
	 * @param isBottom
	 */
	public ShowDialog initDialog(int layoutID, boolean isBottom) {
		mShowDialog = new ShowDialog(getActivity());
		mShowDialog.setLayoutID(layoutID);
		mShowDialog.setShowPosition(isBottom);
		mShowDialog.show();
		return mShowDialog;
	}

	private class MessageAdapter extends BaseAdapter implements
			View.OnClickListener, NetworkListener {
		private LayoutInflater inflater = getActivity().getLayoutInflater();
		/**
		 * Nothing here assigns start, so it stays 0 and update always asks for the first page.
		 */
		private int start;
		private int limit = 10;
		private int selectPosition;

		Bitmap bmp = null;
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_user_def);
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * Maps a row position (as a string) to a downloaded file name; no entry means no download
		 * has finished for that position yet.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

		public void update() {
			// Drops the avatar caches, empties the list and redraws before the request, so the
			// list stays blank until onDao appends the first page.
			imagePaths.clear();
			itemImagePaths.clear();
			// 数据更新时，清空列表数组，重新获取
			if (!list.isEmpty()) {
				list.clear();
			}
			notifyDataSetChanged();
			// onDao and onComplete handle id 3, the same value passed here; with start 0 and limit
			// 10, this asks for rows 0 to 9.
			LandaviaApi.getMessageList(start, limit, cid_type, 3, this);
		}

		public void updateMore() {
			// A list shorter than one page means nothing more is left: with 7 rows no request is
			// made, while with 10 rows the next request starts at offset 10.
			int oldsize = list.size();
			if (oldsize < limit) {
				return;
			} else {
				LandaviaApi.getMessageList(oldsize, limit, cid_type, 3,
						this);
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			 HoldView holder;
			 if (convertView == null) {
			 holder = new HoldView();
			 convertView = inflater.inflate(
			 R.layout.show_all_doctor_suggests_item, null);
			
			 holder.icon = (ImageView) convertView
			 .findViewById(R.id.doctor_img_by_say);
			 holder.name = (TextView) convertView
			 .findViewById(R.id.doctor_name_by_say);
			 holder.worker = (TextView) convertView
			 .findViewById(R.id.doctor_worker_by_say);
			 holder.time = (TextView) convertView
			 .findViewById(R.id.doctor_date_by_say);
			 holder.content = (TextView) convertView
			 .findViewById(R.id.doctor_content_by_say);
			 convertView.setTag(holder);
			 } else {
			 holder = (HoldView) convertView.getTag();
			 }
			 OnLineMessageListModel online = (OnLineMessageListModel) getItem(position);
			 holder.name.setText(online.getCid_name());
			 // An empty message content hides the time; otherwise msg_last_time is parsed as an
			 // int and formatted by ischeckedNumber.
			 if ("".equals(online.getMsg_content())) {
			 holder.time.setVisibility(View.GONE);
			 } else {
			 holder.time.setVisibility(View.VISIBLE);
			 ischeckedNumber(holder.time,
			 Integer.parseInt(online.getMsg_last_time()));
			 }
			 // Type 3 rows show the job line and a preview picked by msg_type; any other type
			 // shows the phone number with the job line hidden.
			 if (cid_type == 3) {// 医生
			 holder.worker.setVisibility(View.VISIBLE);
			 holder.worker.setText(online.getDoctor_job());
			 if (online.getMsg_type().equals("")) {
			 holder.content.setText("");
			 } else if (online.getMsg_type().equals("0")) { // 文本
			 holder.content.setText(online.getMsg_content());
			 } else if (online.getMsg_type().equals("1")) { // 图片
			 holder.content.setText("[图片]");
			 } else if (online.getMsg_type().equals("2")) { // 语音
			 holder.content.setText("[语音]");
			 }
			
			 } else {// 经销商
			 holder.worker.setVisibility(View.GONE);
			 holder.content.setText(online.getCid_phone());
			
			 }
			 if (online.getCid_img() != null) { // 异步加载网络图片，避免加载图片时画面卡顿的问题
			 setHisBitmap(position, online.getCid_img(), holder);
			 } else {
				 holder.icon.setImageResource(R.drawable.icon_user_def);
			 }
			 return convertView;
			 }
			
			 /**
			  * 显示距今的时间，时间无效时清空
			  * 
			  * @param tv
			  * @param time
			  */
			 public void ischeckedNumber(TextView tv, int time) {
			 // Zero or negative times clear the field; positive ones show getShortTime's text with
			 // the suffix 前.
			 if (time > 0) {
			 String str = UtilsMethod.getShortTime(time) + "前";
			 tv.setText(str);
			 } else {
			 tv.setText("");
			 }
			 }
			
			 private class HoldView {
			 public ImageView icon;
			 public TextView name;
			 public TextView worker;
			 public TextView time;
			 public TextView content;
			 public Bitmap bitmap;
			 }

		/**
		 * 设置好友头像
		 */
		private void setHisBitmap(int id, String url, HoldView holder) {

			// The cache is keyed by row position, not URL: the first call for a position starts a
			// download and shows the default icon. When the file arrives, its name is stored under
			// that position and notifyDataSetChanged reruns getView, which then takes the else
			// branch.
			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getActivity(), fileName, 1);
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getActivity(), id, 1, url, true,
						new FileLoaderListener() {

							@Override
							public void onFileLoadComplete(int id, String filePath) {
								File file = new File(filePath);
								if (file.exists()) {
									if (filePath != null && imagePaths != null
											&& itemImagePaths != null) {
										imagePaths.put(filePath, true);
										// Only the part after the last slash is stored;
										// getFileCachepath turns it back into the path that the
										// else branch looks up in imagePaths.
										String filePathToName = filePath
												.substring(filePath
														.lastIndexOf("/") + 1);
										itemImagePaths.put(String.valueOf(id),
												filePathToName);
									}
									notifyDataSetChanged();
								}
							}
						});
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {
				if (imagePaths.get(imgPath)) {
					// bmp holds only the most recently decoded avatar; it goes to clearBitmap
					// before being replaced by a scaled-down decode of the cached file.
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}

			}
			holder.icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
		}

		@Override
		public void onError(int id, int code, String msg) {
			// An exception while showing the toast is printed and swallowed, so the dialog below
			// is still dismissed.
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case 3:
				// getAllMessage runs twice, once for the null test and once for the rows;
				// appending keeps earlier pages so updateMore can extend them.
				if (JsonToModel.getAllMessage(data) != null) {
					list.addAll(JsonToModel.getAllMessage(data));
				}
				break;

			default:
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			// Stops the refresh indicator for any request id; the empty view is toggled only for
			// id 3, according to whether any rows are loaded.
			listview.noticeRefreshComplete();
			switch (id) {
			case 3:
				if (list.size() > 0) {
					error_message_main.setVisibility(View.GONE);
				} else {
					error_message_main.setVisibility(View.VISIBLE);
				}
				break;
			}
			notifyDataSetChanged();
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.del_btn:
				// The delete button's tag must hold the row position as an Integer; the dialog's
				// confirm and cancel buttons call back into this same method.
				selectPosition = (Integer) v.getTag();
				mDialog = initDialog(R.layout.true_or_false_dialog, false);
				TextView dialog_context = (TextView) mDialog
						.findViewById(R.id.dialog_context);
				dialog_context.setText("您是否删除该条建议?");
				mDialog.findViewById(R.id.confirm).setOnClickListener(this);
				mDialog.findViewById(R.id.cancel).setOnClickListener(this);
				break;

			case R.id.cancel:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void onLastItemVisible() {
		// Handled by case 156, which calls updateMore; nothing is fetched until at least one full
		// page of 10 rows is loaded.
		handler.sendEmptyMessage(156);

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The list is cleared here and again in update; the delayed runnable hides the refresh
		// indicator after 500 ms even if the request has not completed.
		list.clear();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				listview.noticeRefreshComplete();
			}
		}, 500);

		handler.sendEmptyMessage(789);

	}

	/**
	 * 在被系统销毁之前保存类型和用户信息
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreateView whenever savedInstanceState is not null.
		outState.putInt("cid_type", cid_type);
		outState.putString("userID", User.getId());
		outState.putString("token", User.getToken());
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(getActivity());

	}

}
