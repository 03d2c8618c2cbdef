/*
 * Lists the user's devices with their link state and links a new device by scanning its code. Each
 * onResume shows dialog 15, reloads the list through the adapter and sends a bind request for any
 * scan result kept from onActivityResult. When the bind (request 9) completes, the list reloads
 * again and user info is fetched. Tapping a linked row opens the unbind screen, and tapping an
 * unlinked one asks, through dialog 16, whether to scan. The adapter loads rows as request 0 and
 * downloads row icons, keeping them by row position.
 */
package com.landavia.mobile.user.health;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.LinkBindDeviceModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.UnBingDeviceActivity;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LinkSunDeviceActivity extends SwipeBackActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> ,NetworkListener,
		onBackListener {
	private ToolBar bar;
	private PullToRefreshListView divice_list;
	private DviceAdapter adapter;
	/**
	 * Request code for the scan screen; onActivityResult keeps its result only when it comes back
	 * with RESULT_OK.
	 */
	private final int CAPTUREACTIVITY = 3;
	/**
	 * Starts true and turns false once getView draws any row whose bind state is not "0"; it picks
	 * which message is shown after a successful bind.
	 */
	private boolean isFrist = true;
	private Handler handler = new Handler();
	/** The scan result, bound in onResume after the list reload that cancels every request. */
	private Intent scanned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_sun_device);
		divice_list = (PullToRefreshListView) findViewById(R.id.divice_list);
		divice_list.setOnRefreshListener(this);
		adapter = new DviceAdapter();
		divice_list.setAdapter(adapter);
		divice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Rows in state "1" open the unbind screen with their number, name and image url;
				// every other state offers scanning instead.
				if (adapter.list.get(position)
						.getBindState().equals("1")) {
					intent.setClass(getApplication(), UnBingDeviceActivity.class);
					intent.putExtra("deviceNumber",
							adapter.list.get(position)
									.getDeviceNumber());
					intent.putExtra("deviceName",
							adapter.list.get(position)
									.getDeviceName());
					intent.putExtra("deviceImageUrl",
					adapter.list.get(position)
							.getDeviceImageUrl());
					startActivity(intent);
				} else {
					// Dialog 16 is built in onCreateDialog, and its buttons come back to onClick.
					showDialog(16);
				}
			}
		});

		bar = (ToolBar) findViewById(R.id.mhead);
		bar.setBackListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case 16:
			dialog = new Dialog(this, R.style.QuitDialogStyles);
			dialog.setContentView(R.layout.true_or_false_dialog);
			((TextView) dialog.findViewById(R.id.dialog_context)).setText("是否扫描条码链接设备？");
			dialog.findViewById(R.id.confirm).setOnClickListener(this);
			dialog.findViewById(R.id.cancel).setOnClickListener(this);
			break;
		default:
			// Every id other than 16, including the dialog 15 shown in onResume, is left to the
			// superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTUREACTIVITY:
				// On return from the scanner, onActivityResult runs before onResume, so the result
				// is ready when onResume reads it.
				scanned = data;
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void bingDevice(Intent data) {
		if (data != null) {
			String deviceID = data.getExtras().getString("deviceSN");

			// An empty serial sends nothing; the bind goes out as request 9, whose completion is
			// handled in onComplete.
			if (!deviceID.equals("")) {
				LandaviaApi.operateDevice("", "1", deviceID, 9, this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showDialog(15);
		adapter.update();
		bingDevice(scanned);
		// Cleared so a later resume without a new scan does not bind the same device again.
		scanned = null;
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The pull indicator closes after a fixed 500 ms, whether or not the reload has answered
		// by then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				divice_list.noticeRefreshComplete();
			}
		}, 500);
		adapter.update();
	}

	@Override
	public void onError(int netWorkId, int errCode, String errMsg) {
		Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onDao(int netWorkId, JSONObject json) {
		if (8 == netWorkId) {
			User.setInfo(JsonToModel.getUserInfo(json));
		}
	}

	@Override
	public void onComplete(int netWorkId) {
		if (netWorkId == 9) {
			// After a bind, the list reloads to show it linked, and user info is fetched as request 8
			// and stored in onDao.
			adapter.update();
			// Sent after update, whose cancelAll would otherwise drop this request.
			LandaviaApi.getUserInfo(User.getId(), 8, this);
			if (isFrist) {
				Toast.makeText(getApplicationContext(),
						"恭喜您成功建立健康档案,测个血糖体验一下吧!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "链接设备成功,测个血糖体验一下吧!",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			removeDialog(16);
			break;
		case R.id.confirm:
			Intent intent = new Intent();
			intent.setClass(getApplication(), CaptureDviceActivity.class);
			// The dialog is removed rather than just dismissed, so the next showDialog(16)
			// rebuilds it.
			startActivityForResult(intent, CAPTUREACTIVITY);
			removeDialog(16);
			break;
		}
	}

	private class DviceAdapter extends BaseAdapter implements
			ImageLoaderListener ,NetworkListener{
		/**
		 * Rows the list draws; they are replaced only in onComplete.
		 */
		private List<LinkBindDeviceModel> list = new ArrayList<LinkBindDeviceModel>();
		/**
		 * Paths of downloaded icon files, each marked true once its download finished.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * Row position, as text, mapped to the file name of its downloaded icon; an entry means
		 * that row's download has finished.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();
		/**
		 * Rows from the most recently parsed reply, held until onComplete copies them into list.
		 */
		private List<LinkBindDeviceModel> devices;

		Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
		/**
		 * Default icon, shown while an image downloads or when no cached file is marked.
		 */
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		/**
		 * Holds only the latest decoded icon; it is released before the next decode and in
		 * onDestroy.
		 */
		Bitmap bmp = null;
		private LayoutInflater inflater = getLayoutInflater();

		public DviceAdapter() {
		}

		/**
		 * Clears both image maps and the rows and calls NetworkHttp.cancelAll before requesting
		 * the list as id 0. New rows are parsed in onDao and added and shown on onComplete.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			NetworkHttp.cancelAll();
			if (!list.isEmpty()) {
				list.clear();
				notifyDataSetChanged();
			}
			LandaviaApi.getDiviceList(0, this);

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row has id 0, so rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			HoldView holder;
			if (view != null) {
				holder = (HoldView) view.getTag();

			} else {
				view = inflater.inflate(R.layout.linkbind_device_item, viewGroup,
						false);
				holder = new HoldView();
				holder.iv_device_icon = (ImageView) view
						.findViewById(R.id.iv_device_icon);
				holder.tv_device_name = (TextView) view
						.findViewById(R.id.tv_device_name);
				holder.tv_link_state = (TextView) view
						.findViewById(((R.id.tv_link_state)));
				view.setTag(holder);
			}
			LinkBindDeviceModel liks = (LinkBindDeviceModel) getItem(i);
			// Stamps the row position on the model so onImageLoadComplete can check that the row
			// still sits at that position.
			liks.setId(i);
			if (liks.getImageUrl() != null) {
				setHisBitmap(i, liks.getImageUrl(), holder);
			}else{
				holder.iv_device_icon.setImageResource(R.drawable.icon_user_def);
			}

			holder.tv_device_name.setText(liks.getDeviceName());
			// State "0" draws the unlinked style; any other value draws the linked style and
			// clears isFrist.
			if (liks.getBindState().equals("0")) {
				holder.tv_link_state.setBackgroundColor(0xFFFF9224);
				holder.tv_link_state.setText("未链接");
			} else {
				holder.tv_link_state.setBackgroundColor(0xFFD6DADC);
				holder.tv_link_state.setText("已链接");
				isFrist = false;
			}
			return view;
		}

		// Uses the cached image file if present, otherwise starts the download and shows the default icon
		private void setHisBitmap(int i, String iamgeUrl, HoldView holder) {
			// A name exists only after this row's download finished, so an empty result starts a
			// download below.
			String fileName = itemImagePaths.get(String.valueOf(i));
			String imgPath = FileFromUrl.getFileCachepath(
					getApplicationContext(), fileName, 1);
			if (TextUtils.isEmpty(fileName)) {

				// The download id is the row position, which the callback uses as the key in
				// itemImagePaths; its notifyDataSetChanged makes getView run again and take the
				// cached branch.
				NetworkHttp.getFileFromNetwork(getApplicationContext(), i, 1,
						iamgeUrl, true, new FileLoaderListener() {
							@Override
							public void onFileLoadComplete(int id, String path) {
								File f = new File(path);
								if (f.exists()) {
									// The maps are checked for null because onDestroy nulls
									// imagePaths while a download may still be running.
									if (path != null && imagePaths != null
											&& itemImagePaths != null) {
										imagePaths.put(String.valueOf(path),
												true);
										// Keeps only the file name after the last slash, e.g. a
										// path ending in /img/a.png stores a.png.
										String filePathToName = path.substring(path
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
					// The previous decode is released before this row's file is decoded.
					BitmapUtils.clearBitmap(bmp);
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();
				}
			}
			holder.iv_device_icon.setImageBitmap(BitmapUtils.toRoundCorner(
					holder.bitmap, 1000));
		}

		private class HoldView {
			ImageView iv_device_icon;
			TextView tv_device_name;
			TextView tv_link_state;
			Bitmap bitmap;
		}

		@Override
		public void onError(int netWorkId, int errCode, String errMsg) {
			// The loading dialog is removed on failure too, so it does not stay on screen.
			removeDialog(15);
			Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG)	.show();
		}

		@Override
		public void onDao(int netWorkId, JSONObject json) {
			// Parsed on the network thread; onComplete adds the rows on the main thread, where the
			// list is drawn. A null result leaves the list unchanged.
			devices = JsonToModel.getLinkDeviceList(json);
		}

		@Override
		public void onComplete(int netWorkId) {
			if(netWorkId == 0){
				// The rows of the reply parsed last replace the shown ones, so a reload that
				// answers late adds no second copy.
				if (devices != null) {
					list.clear();
					list.addAll(devices);
				}
				// Removed even when the reply yielded no rows.
				removeDialog(15);
				notifyDataSetChanged();
			}
			
		}

		@Override
		public void onImageLoadComplete(int netWorkId, Bitmap bt, String imgUrl) {
			// Ignores ids that are not a current position, e.g. id 3 when the list has 3 rows, as
			// after a reload shortened the list.
			if (list.size() > netWorkId&&list.size()>0) {
				LinkBindDeviceModel model = list.get(netWorkId);
				// The model's stamped id must still match this position before the rounded bitmap
				// is stored.
				if (model.getId() == netWorkId) {
					if(bt != null)
					model.setBt(BitmapUtils.toRoundCorner(bt, 1000));
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		adapter.imagePaths.clear();
		// Nulled so that download callbacks finishing late skip their map updates.
		adapter.imagePaths = null;
		BitmapUtils.clearBitmap(adapter.bmp);
		super.onDestroy();
		System.gc();
	}
}
