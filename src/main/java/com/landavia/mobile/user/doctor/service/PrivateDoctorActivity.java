/*
 * Shows the signed-in user's doctor suggestions in a pull-to-refresh list and opens a suggestion's
 * detail screen when a row is tapped. Each onResume or pull refresh runs adapter.update, which
 * clears the list and image caches, cancels pending requests and asks LandaviaApi for the list
 * with request id 0. The adapter's onDao fills the shared list, then its onComplete hides the
 * progress dialog, switches the empty-state layout and redraws. A doctor ID and platform delivered
 * through onNewIntent are held until the next id-0 completion, which opens the matching suggestion
 * by itself. Opening a suggestion, by tap or by push, first sends status 4 for it to the server.
 */
package com.landavia.mobile.user.doctor.service;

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
import android.widget.RelativeLayout;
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
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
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

/**
 * 类描述: 专属医生有所说
 */
public class PrivateDoctorActivity extends SwipeBackActivity implements PullToRefreshBase.OnLastItemVisibleListener,PullToRefreshBase.OnRefreshListener<ListView>,NetworkListener,onBackListener,onFunctionListener{

	private PullToRefreshListView doctor_list;
	private RelativeLayout doctorSuggestListNullShow;
	/**
	 * Shared by the item-click handler and the adapter, which reads it for rows and refills it in
	 * onDao; it is emptied by each adapter.update.
	 */
	private List<DoctorSuggestModel> list = new ArrayList<DoctorSuggestModel>();;
	private DoctorAdapter adapter;
	private ToolBar bar;
	/**
	 * Empty means no pending push; onComplete only searches the list when both this and the doctor
	 * ID are non-empty, and resets both afterwards.
	 */
	private String comingJpushPlatform = "";//极光推送过来的platform
	private String comingJpushDoctorID = "";//极光推送过来的doctorID

	private Handler handler = new Handler();
	//删除提醒弹框
	private Dialog mDialog;
	private ShowDialog mShowDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_doctor);
		adapter = new DoctorAdapter();
		doctor_list = (PullToRefreshListView) findViewById(R.id.doctor_suggest_list);
		doctorSuggestListNullShow = (RelativeLayout) findViewById(R.id.doctor_suggest_list_null_show);
		doctor_list.setAdapter(adapter);

		bar = (ToolBar) findViewById(R.id.mhead);
		bar.setBackListener(this);
		bar.setFunctionDisplayable(false);
		doctor_list.setOnRefreshListener(this);
		doctor_list.setOnLastItemVisibleListener(this);
		doctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Position indexes list directly, so it relies on the list not changing between the
			// redraw and the tap.
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				//调用Api接口设置点过建议的状态为阅读
				LandaviaApi.changeSuggestStatus(
						list.get(position).getDoctorId(),
						4, list.get(position).getPlatform(), PrivateDoctorActivity.this);

				Intent intent = new Intent(PrivateDoctorActivity.this,DoctorAdviceToUserActivity.class);
				intent.putExtra("doctorID", list.get(position).getDoctorId());
				intent.putExtra("name", list.get(position).getDoctorName());
				intent.putExtra("url", list.get(position).getImageUrl());
				intent.putExtra("platform", list.get(position).getPlatform());
				PrivateDoctorActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Progress dialog 15 stays up until the adapter's onComplete removes it for request id 0
		// or 3.
		showDialog(15);
		adapter.update();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the values; the lookup happens after the next list load completes, which
		// onResume triggers.
		this.comingJpushDoctorID = intent.getStringExtra("doctorID");
		this.comingJpushPlatform = intent.getStringExtra("platform");
	}


	protected void onDestroy() {
		// Setting the map to null makes late download callbacks skip their map updates, since they
		// check imagePaths for null first.
		adapter.imagePaths.clear();
		adapter.imagePaths = null;
		BitmapUtils.clearBitmap(adapter.bmp);
		super.onDestroy();
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	private class DoctorAdapter extends BaseAdapter implements View.OnClickListener,ImageLoaderListener,NetworkListener{
		private LayoutInflater inflater;
		private int selectPosition;
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();

		Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
		Bitmap bmp = null;

		public DoctorAdapter() {
			inflater = getLayoutInflater();
		};

		/**
		 * Order matters: caches and requests are cleared before the list is emptied and redrawn,
		 * so no stale download or response lands in the new list.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			NetworkHttp.cancelAll();
			if (!list.isEmpty()) {
				list.clear();
			}
			this.notifyDataSetChanged();
			// With no current user the list just stays empty and no request is sent, so no
			// completion arrives to remove dialog 15.
			if(User.getCurrentUser() != null){
				LandaviaApi.getDoctorList(0, this);
			}
		}

		public void updatewMore() {
			
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; callers use positions, not ids.
			return 0;
		}

		public View getView(int i, View v, ViewGroup root) {
			HoldView holder;
			if (v == null) {
				holder = new HoldView();
				v = inflater.inflate(R.layout.show_all_doctor_suggests_item,
						null);
				holder.icon = (ImageView) v.findViewById(R.id.doctor_img_by_say);
				holder.name = (TextView) v.findViewById(R.id.doctor_name_by_say);
				holder.worker = (TextView) v.findViewById(R.id.doctor_worker_by_say);
				holder.time = (TextView) v.findViewById(R.id.doctor_date_by_say);
				holder.content = (TextView) v
						.findViewById(R.id.doctor_content_by_say);
				v.setTag(holder);
			} else {
				holder = (HoldView) v.getTag();
			}
			DoctorSuggestModel ds = (DoctorSuggestModel) getItem(i);
			holder.name.setText(ds.getDoctorName());
			holder.worker.setText(ds.getWork());
			// Status "1" shows no marker beside the time, "0" shows the readimg icon on the left;
			// any other value keeps whatever the recycled view had.
			if (ds.getSuggestStatus().equals("1")) {
				holder.time.setCompoundDrawables(null, null, null, null);
			} else if (ds.getSuggestStatus().equals("0")) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.readimg);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				holder.time.setCompoundDrawables(drawable, null, null, null);
			}
			// Time is parsed as an int, so a non-numeric value throws here.
			ischeckedNumber(holder.time, Integer.parseInt(ds.getTime()));
			// Type "0" and "3" show the text, "1" and "2" show a bracketed placeholder instead of
			// the media, and an empty type clears the text.
			if (ds.getType().equals("")) {
				holder.content.setText("");
			} else if (ds.getType().equals("0")) {
				holder.content.setText(ds.getContent());
			} else if (ds.getType().equals("1")) {
				holder.content.setText("[图片]");
			} else if (ds.getType().equals("2")) {
				holder.content.setText("[语音]");
			} else if (ds.getType().equals("3")) {
				holder.content.setText(ds.getContent());
			}

			if (ds.getImageUrl() != null) {
				setHisBitmap(i, ds.getImageUrl(), holder);
			} else {
				holder.icon.setImageResource(R.drawable.icon_user_def);
			}
			return v;
		}

		/**
		 * For a number above 0 the text is UtilsMethod.getShortTime(number) followed by "前"; zero
		 * or a negative number clears the text.
		 */
		public void ischeckedNumber(TextView v, int number) {
			if (number > 0) {
				String d = UtilsMethod.getShortTime(number) + "前";
				v.setText(d);
			} else {
				v.setText("");
			}
		}

		/**
		 * The cache is keyed by row position: itemImagePaths maps position to a file name, and
		 * imagePaths marks full paths that finished downloading.
		 */
		private void setHisBitmap(int id, String url, HoldView holder) {

			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(getApplicationContext(), fileName, 1);

			// First visit for a position: start a download using the position as request id, and
			// show the default icon until the callback redraws the list.
			if (TextUtils.isEmpty(fileName)) {
				NetworkHttp.getFileFromNetwork(getApplicationContext(), id,1, url, true, new FileLoaderListener() {
					@Override
					public void onFileLoadComplete(int id, String filePath) {
						File file = new File(filePath);
						if (file.exists()) {
							if (filePath != null && imagePaths != null
									&& itemImagePaths != null) {
								imagePaths.put(String.valueOf(filePath), true);
								// Keeps only the part after the last "/"; for example
								// "/cache/img/a.png" is stored as "a.png" under the row's
								// position.
								String filePathToName = filePath.substring(filePath
										.lastIndexOf("/") + 1);
								itemImagePaths.put(String.valueOf(id),
										filePathToName);
							}
							notifyDataSetChanged();
						}
					}
				});
				
				holder.bitmap = bitmapDrawable.getBitmap();
			} else if (imagePaths.get(imgPath)) {
				BitmapUtils.clearBitmap(bmp);
				bmp = BitmapUtils.getSmallBitmap(imgPath);
				holder.bitmap = bmp;
			} else {
				holder.bitmap = bitmapDrawable.getBitmap();
			}
			// Radius 1000 is far above a normal avatar size, so the icon is drawn as a circle or
			// fully rounded shape.
			holder.icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
		}

		private class HoldView {
			public ImageView icon;
			public TextView name;
			public TextView worker;
			public TextView time;
			public TextView content;
			public Bitmap bitmap;
		}

		//按钮的点击事件
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			switch(vid){
				case R.id.cancel: //取消
					if(mDialog != null){
						mDialog.dismiss();
					}
					break;

				//点击删除
				case R.id.del_btn:
					// The delete button is expected to carry its row position as an Integer tag.
					selectPosition = (Integer) v.getTag();
					// The dialog's confirm and cancel buttons are wired back to this listener, so
					// its cancel case dismisses the dialog.
					mDialog = initDialog(R.layout.true_or_false_dialog, false);
					TextView tips = (TextView) mDialog.findViewById(R.id.dialog_context);
					tips.setText("您是否删除该条建议?");
					mDialog.findViewById(R.id.confirm).setOnClickListener(this);
					mDialog.findViewById(R.id.cancel).setOnClickListener(this);
					break;
			}
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap bmp, String imagePath) {

		}

		@Override
		public void onComplete(int id) {
			// Id 0 is the list request sent by update; id 3 is also handled but only updates the
			// dialog and the empty-state view.
			switch (id) {
				case 0:
					removeDialog(15);
					if (list.size() > 0) {
						doctorSuggestListNullShow.setVisibility(View.GONE);
					} else {
						doctorSuggestListNullShow.setVisibility(View.VISIBLE);
					}
					try{
						if (!comingJpushPlatform.equals("") && !comingJpushDoctorID.equals("")) {
							// Stops at the first suggestion matching both doctor ID and platform,
							// marks it status 4 and opens its detail screen as a tap would.
							for (DoctorSuggestModel suggest : list) {
								if (suggest.getDoctorId().equals(comingJpushDoctorID) && suggest
										.getPlatform().equals(comingJpushPlatform)) {
									LandaviaApi.changeSuggestStatus(suggest.getDoctorId(),
											4, suggest.getPlatform(), PrivateDoctorActivity.this);
									Intent intent = new Intent(PrivateDoctorActivity.this, DoctorAdviceToUserActivity.class);
									intent.putExtra("doctorID", suggest.getDoctorId());
									intent.putExtra("name", suggest.getDoctorName());
									intent.putExtra("url", suggest.getImageUrl());
									intent.putExtra("platform", suggest.getPlatform());
									PrivateDoctorActivity.this.startActivity(intent);
									break;
								}
							}
							// Cleared even when nothing matched, so a push is acted on at most
							// once.
							comingJpushDoctorID = "";
							comingJpushPlatform = "";
						}
					}catch (Exception e){

					}
					break;
				case 3:
					removeDialog(15);
					if (list.size() > 0) {
						doctorSuggestListNullShow.setVisibility(View.GONE);
					} else {
						doctorSuggestListNullShow.setVisibility(View.VISIBLE);
					}
					break;
			}
			this.notifyDataSetChanged();
		}

		@Override
		public void onError(int id, int code, String msg) {

			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			// Also closes any open delete dialog, so the user is not left with a prompt after a
			// failed request.
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
		}

		/**
		 * 返回数据
		 */
		@Override
		public void onDao(int id, JSONObject result) {
			switch (id) {
				//初始化
				case 0:
					// The parse runs twice: once as a null check and again to get the items.
					if (JsonToModel.getAllDoctorSuggests(result) != null) {
						List<DoctorSuggestModel> allDoctors = JsonToModel.getAllDoctorSuggests(result);
						List<DoctorSuggestModel> haveContentDoctors = new ArrayList<DoctorSuggestModel>();

						for (DoctorSuggestModel doctorSuggestModel : allDoctors) {
							// On the initial load only entries whose hasContent is "1" are kept;
							// id 3 adds every parsed entry without this filter.
							if (doctorSuggestModel.getHasContent().equals("1")) {
								haveContentDoctors.add(doctorSuggestModel);
							}
						}
						list.addAll(haveContentDoctors);
					}
					break;
				case 3:
					if (JsonToModel.getAllDoctorSuggests(result) != null) {
						list.addAll(JsonToModel.getAllDoctorSuggests(result));
					}
					break;
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The refresh indicator is closed after a fixed 500 ms, whether or not the new data has
		// arrived by then.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				doctor_list.noticeRefreshComplete();//更新刷新完毕
			}
		}, 500);
		adapter.update();
	}

	@Override
	public void onToolbarBackClick() {
		// The activity is closed through the application object, not by calling finish directly.
		UserApplication.getInstance().finishActivity(this);		
	}

	//读取Dialog的xml文件进行初始化
	public ShowDialog initDialog(int layout, boolean location){
		// Each call makes and shows a new dialog; the previous one is replaced in mShowDialog but
		// not dismissed here.
		mShowDialog = new ShowDialog(this);
		mShowDialog.setLayoutID(layout);
		mShowDialog.setShowPosition(location);
		mShowDialog.show();
		return mShowDialog;
	}

	public void onLastItemVisible() {
		adapter.updatewMore();
	}

	@Override
	public void onToolbarFunctionClick() {

	}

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
	protected void onStop() {
		super.onStop();
		// Pending downloads and list requests are dropped when the screen stops; onResume starts a
		// full reload.
		NetworkHttp.cancelAll();
	}
}
