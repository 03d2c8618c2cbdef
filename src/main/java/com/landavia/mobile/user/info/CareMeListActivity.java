/*
 * Lists sub-users and lets the user open one, delete one after confirming, or share an invitation.
 * onCreate sends a user-info request and a sub-user-list request. Each network reply reaches onDao
 * first, which parses the JSON into models, and then onComplete, which updates the views and
 * starts the next request. When the list arrives, the share URL is requested by device serial, and
 * its result starts a download of the share image, which is handed to Share. The inner adapter
 * draws the rows, caches avatar files by URL, and runs the delete-then-reload cycle through its
 * own callbacks.
 */
package com.landavia.mobile.user.info;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.ShareMsgModel;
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

/**
 * The activity listens to its own network and image requests; the request id sent with each call
 * picks the branch in onDao and onComplete.
 */
public class CareMeListActivity extends SwipeBackActivity implements
		View.OnClickListener, ImageLoaderListener, NetworkListener, onBackListener,
		onFunctionListener {
	private ListView friendListView;
	private SubAdapter adapter;
	private Button tellMyFriends;
	/**
	 * Request ids that the callbacks switch on; keeping the values distinct keeps the replies
	 * apart.
	 */
	private final int NETWORK_GET_SHARE_MSG = 2;
	private final int NETWORK_SHARE_BITMAP = 3;
	private final int NETWORK_SUBUSERLIST = 1;
	private final int NETWORK_USER_INFO = 18;
	private Share share;
	private ToolBar toolbar;
	/**
	 * Edit-mode flag toggled by the toolbar button; while it is true, every row shows its delete
	 * button.
	 */
	private boolean isUpdateStatus = false;
	private ShowDialog mShowDialog = null;
	private LinearLayout noFriendTipLayout;
	/**
	 * Row index stored when a delete button is tapped, and read when the confirm button sends the
	 * delete request.
	 */
	private int selectPosition;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.care_me_layout);
		friendListView = (ListView) findViewById(R.id.friends_lsit);
		adapter = new SubAdapter(this);
		friendListView.setAdapter(adapter);
		toolbar = (ToolBar) findViewById(R.id.head);
		tellMyFriends = (Button) findViewById(R.id.tell_firends);
		noFriendTipLayout = (LinearLayout) findViewById(R.id.no_friend_tip);
		toolbar.setBackListener(this);
		tellMyFriends.setOnClickListener(this);
		toolbar.setFunctionListener(this);
		toolbar.setFunctionImage(R.drawable.btn_optionicon);
		// Dialog 15 stays up until the user-info reply completes; onCreateDialog does not handle
		// id 15, so it goes to super.onCreateDialog.
		showDialog(15);
		// Both requests go out at once; the share step in onComplete reads User.getInfo(), so it
		// depends on the user-info reply having been parsed.
		LandaviaApi.getUserInfo(User.getId(), NETWORK_USER_INFO, this);
		LandaviaApi.subUserList(User.getId(), "2",
				NETWORK_SUBUSERLIST, this);
		// Share is built after the requests are sent; the callbacks fill in its model and bitmap
		// later.
		share = new Share(this);
		share.init(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		share.onNewIntent(intent);
	};

	@Override
	public void onDao(int urlID, JSONObject json) {
		switch (urlID) {
		case NETWORK_SUBUSERLIST:
			// An empty or unparsable reply keeps the current list; the JSON is parsed once for the
			// null check and again for the value.
			if (JsonToModel.subUserList(json) != null) {
				adapter.setlist(JsonToModel.subUserList(json));
			}
			break;
		case NETWORK_GET_SHARE_MSG:
			if (JsonToModel.getShareMsg(json) != null) {
				share.setShareModel(JsonToModel.getShareMsg(json));
			}
			break;
		case NETWORK_USER_INFO:
			// Stored on User; the share step in onComplete and the bind check in showShareDialog
			// both read it.
			User.setInfo(JsonToModel.getUserInfo(json));
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(int urlID) {
		switch (urlID) {
		case NETWORK_SUBUSERLIST:
			// Shows the empty-state tip in place of the list when zero rows arrived, then redraws.
			if(adapter.getCount()>0){
				this.noFriendTipLayout.setVisibility(View.GONE);
				this.friendListView.setVisibility(View.VISIBLE);
			}else{
				this.noFriendTipLayout.setVisibility(View.VISIBLE);
				this.friendListView.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
			// 分享功能 获取图片的url
			if (User.getInfo().getDeviceSN() == null
					|| User.getInfo().getDeviceSN().equals("")) {

			} else if (User.getInfo().getDeviceSN_last() != null
					&& !"".equals(User.getInfo().getDeviceSN_last())) {
				LandaviaApi.getShareUrl(User.getInfo().getDeviceSN_last(),
						NETWORK_GET_SHARE_MSG, this);
				return;
			} else {
				LandaviaApi.getShareUrl(User.getInfo().getDeviceSN(),
						NETWORK_GET_SHARE_MSG, this);
			}
			break;
		case NETWORK_GET_SHARE_MSG:
			// Reads the model set in onDao; when parsing gave null, no share image is fetched.
			ShareMsgModel model = share.getShareModel();
			if (model != null) {// 请求分享图片
				NetworkHttp.getBitmapFromNetwork(NETWORK_SHARE_BITMAP,
						model.getImg(), this);
			}
			break;
		case NETWORK_USER_INFO:
			// Dialog 15 is closed only by the user-info reply, not by the list reply.
			removeDialog(15);
			break;
		default:
			break;
		}
	}

	@Override
	public void onImageLoadComplete(int urlID, Bitmap bitmap, String url) {
		// Kept on the activity and passed to Share; in this class only the share-image request
		// uses this listener, so urlID is not checked.
		this.bitmap = bitmap;
		share.setBitmap(this.bitmap);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the share dialog built by Share; onClick removes it after each use, so the next
		// showDialog(0) builds it again.
		switch (id) {

		case 0:
			return share.createDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Creates and shows a ShowDialog at once; the caller keeps the returned reference in mDialog
	 * to wire its buttons and dismiss it later.
	 */
	public ShowDialog initDialog(int layoutID, boolean showPosition) {
		mShowDialog = new ShowDialog(this);
		mShowDialog.setLayoutID(layoutID);
		mShowDialog.setShowPosition(showPosition);
		mShowDialog.show();
		return mShowDialog;
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tell_firends:
			showShareDialog();
			break;
		default:
			// Any click other than the invite button goes to Share, and removeDialog(0) drops the
			// cached share dialog.
			share.onClick(v);
			removeDialog(0);
			break;
		}
	}

	private void showShareDialog() {
		// Sharing needs a bound device; without one, only a toast is shown.
		if (User.getInfo().getHasBindDevice()) {
			showDialog(0);
		} else {
			Toast.makeText(this, "请先链接设备,分享更多亲友!", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onError(int urlID, int status, String errMsg) {
		Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG)
				.show();
		// Closes the delete-confirmation dialog if it is open; dialog 15 is left as it is.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onToolbarFunctionClick() {
		// Flips edit mode and swaps the toolbar icon; notifyDataSetChanged reruns getView so each
		// row's delete button follows the new flag.
		if (isUpdateStatus) {
			toolbar.setFunctionImage(R.drawable.btn_optionicon);
		} else {
			toolbar.setFunctionImage(R.drawable.btn_okayicon);
		}
		isUpdateStatus = !isUpdateStatus;
		adapter.notifyDataSetChanged();
	}

	private Dialog mDialog;

	@Override
	protected void onDestroy() {
		// With imagePaths set to null, an avatar download that finishes after destroy skips its
		// map writes, because the callback checks for null; the last decoded avatar bitmap is also
		// released.
		adapter.imagePaths.clear();
		adapter.imagePaths = null;
		BitmapUtils.clearBitmap(adapter.bmp);
		super.onDestroy();
		System.gc();
	}

	private class SubAdapter extends BaseAdapter implements View.OnClickListener,
			ImageLoaderListener, NetworkListener {
		/**
		 * Null until the first list reply; getCount counts null as zero rows.
		 */
		private List<SubUserModel> list;
		private final int NETWORK_FRIEND_IMG = 0;
		private Context mContext;
		private LayoutInflater mInflater;

		/**
		 * Keyed by full cached file path; true once that file has finished downloading.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * Maps an avatar URL to its cached file name.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

		/**
		 * Default avatar, shown while a download is pending or when no cached file is marked
		 * ready.
		 */
		Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
	    BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
		/**
		 * Holds one decoded avatar at a time: setHisBitmap clears the previous one before decoding
		 * the next, and onDestroy clears the last.
		 */
		Bitmap bmp = null;

		public SubAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setlist(List<SubUserModel> mlist) {
			list = mlist;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing here uses stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Views are looked up once per inflated row and reused; listeners are set only once
			// because the row position is tagged again on every bind.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.look_up_friends_item,
						parent, false);

				holder.relationName = (TextView) convertView
						.findViewById(R.id.relationName);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.friend_img = (ImageView) convertView
						.findViewById(R.id.friend_image);
				holder.layout = convertView
						.findViewById(R.id.look_up_friends);
				holder.delBtn = (Button) convertView.findViewById(R.id.del_btn);
				convertView.setOnClickListener(this);
				holder.delBtn.setOnClickListener(this);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// The position goes under a keyed tag so it does not replace the holder tag; onClick
			// reads it back to find the row.
			convertView.setTag(R.id.look_up_friends, position);
			holder.delBtn.setTag(position);
			SubUserModel sub = list.get(position);
			holder.relationName.setText((sub.getRelationName()));
			holder.name.setText((sub.getSubUserName()));
			holder.time.setText((UtilsMethod.TimeStamp2Date(sub
					.getUpdateTime()))
					+ "查看过我的健康档案");
			holder.delBtn
					.setVisibility(isUpdateStatus ? View.VISIBLE : View.GONE);
			// Rows without an avatar URL get the default icon directly and skip the cache lookup.
			if (sub.getSubUserAvatar() != null) {
				setHisBitmap(position, sub.getSubUserAvatar(), holder);
			} else {
				holder.friend_img.setImageResource(R.drawable.icon_user_def);
			}

			// Alternates backgrounds: positions 0, 2 and 4 use the single-line drawable, and 1, 3
			// and 5 use the double-line one.
			if (position % 2 == 0) {
				holder.layout
						.setBackgroundResource(R.drawable.list_view_singleline_back);
			} else {
				holder.layout
						.setBackgroundResource(R.drawable.list_view_doubleline);
			}
			return convertView;
		}

		private void setHisBitmap(int position, String url, ViewHolder holder) {
			// Two-step cache: on the first visit for a URL there is no file name, so a download
			// starts with the row position as its id; later visits rebuild the full path with the
			// same cache type 1.
			String fileName = itemImagePaths.get(url);
			String imgPath = FileFromUrl.getFileCachepath(
					getApplicationContext(), fileName,
					1);
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getApplicationContext(),
						position, 1, url, true,
						new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id,
									String filePath) {
								File file = new File(filePath);
								if (file.exists()) {
									if (filePath != null
											&& imagePaths != null
											&& itemImagePaths != null) {
										// Marks the full path as ready and maps the URL to the
										// last path segment, e.g. /cache/img/a1.png gives a1.png;
										// getFileCachepath must rebuild that same full path for
										// the later lookup to match.
										imagePaths.put(String.valueOf(filePath), true);
										String filePathToName = filePath
												.substring(filePath
														.lastIndexOf("/") + 1);
										itemImagePaths.put(
												url,
												filePathToName);
									}
									// Redraws the list so getView runs again and takes the cached
									// branch.
									notifyDataSetChanged();

								}
							}
						});
				// Default avatar while the download is in flight.
				holder.bitmap = bitmapDrawable.getBitmap();
			} else {
				if (imagePaths.get(imgPath)) {
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}
			holder.friend_img.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));

		}

		public final class ViewHolder {
			public TextView relationName;
			public TextView name;
			public TextView time;
			public ImageView friend_img;
			public View layout;
			public Button delBtn;
			public Bitmap bitmap;
		}

		@Override
		public void onImageLoadComplete(int urlID, Bitmap bitmap, String url) {
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Row tap: copies the sub-user's id, name and avatar URL into extras and opens
			// CareMeDetailActivity.
			case R.id.look_up_friends: {
				Integer position = (Integer) v
						.getTag(R.id.look_up_friends);
				if (position != null) {
					String userID = list.get(position).getSubUserID();
					String userImg = list.get(position).getSubUserAvatar();
					String userName = list.get(position).getSubUserName();
					Intent intent = new Intent(CareMeListActivity.this,
							CareMeDetailActivity.class);
					intent.putExtra("userID", userID);
					intent.putExtra("userName", userName);
					intent.putExtra("userImg", userImg);
					UserApplication.getInstance().startActivity(
							CareMeListActivity.this, intent);
				}
			}
				break;
			case R.id.del_btn:
				// Stores the row and opens a yes/no dialog whose confirm and cancel buttons come
				// back to this same handler.
				selectPosition = (Integer) v.getTag();
				mDialog = initDialog(R.layout.true_or_false_dialog, false);
				((TextView) mDialog.findViewById(R.id.dialog_context))
						.setText("您是否删除该亲友?");
				mDialog.findViewById(R.id.confirm).setOnClickListener(this);
				mDialog.findViewById(R.id.cancel).setOnClickListener(this);
				break;
			case R.id.cancel:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case R.id.confirm:
				// Sends the delete with request id 137 and the adapter as listener, so the reply
				// arrives in the adapter's onComplete.
				LandaviaApi.delCareMeAccount(list.get(selectPosition)
						.getSubUserID(), 137, this);
				break;

			default:
				break;
			}
		}

		@Override
		public void onError(int urlID, int status, String errMsg) {
			Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG)
					.show();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onDao(int urlID, JSONObject json) {
			// Only the list reload started after a delete arrives here; with no null check, a null
			// parse leaves list null, which getCount counts as zero rows.
			switch (urlID) {
			case NETWORK_SUBUSERLIST:
				adapter.setlist(JsonToModel.subUserList(json));
				break;

			default:
				break;
			}
		}

		@Override
		public void onComplete(int urlID) {
			// After a delete succeeds, shows dialog 15, reloads the list through the adapter and
			// closes the confirmation dialog.
			if (urlID == 137) {
				showDialog(15);
				LandaviaApi.subUserList(User.getId(), "2",
						NETWORK_SUBUSERLIST, this);
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
			// Same empty-state switch as in the activity; it also removes dialog 15, which was
			// shown when the reload began.
			if (urlID == NETWORK_SUBUSERLIST) {
				if(adapter.getCount()>0){
					noFriendTipLayout.setVisibility(View.GONE);
					friendListView.setVisibility(View.VISIBLE);
				}else{
					noFriendTipLayout.setVisibility(View.VISIBLE);
					friendListView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				removeDialog(15);
			}
		}
	}

}
