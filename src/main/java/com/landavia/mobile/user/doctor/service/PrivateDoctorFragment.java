/*
 * Shows the current user's doctor suggestions in a pull-to-refresh list and opens the advice
 * screen for a chosen doctor. A refresh goes through the inner adapter. It clears the list and
 * image caches, cancels pending requests and asks the API for request 0. Its listener callbacks
 * then filter the parsed suggestions into the shared list, toggle the empty-state view and jump
 * once to the doctor named in the fragment arguments. Avatars are downloaded per row position,
 * remembered by file name and drawn rounded once the download reports back.
 */
package com.landavia.mobile.user.doctor.service;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.DoctorSuggestModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.widget.ShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/*
 * 私人医生
 */
public class PrivateDoctorFragment extends Fragment implements PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener {
	private DoctorAdapter adapter;
	/**
	 * Shared by the fragment and the adapter: the adapter fills it from responses, and row clicks
	 * index it by position.
	 */
	private List<DoctorSuggestModel> list = new ArrayList<DoctorSuggestModel>();
	private PullToRefreshListView doctor_list;
	private RelativeLayout doctorSuggestListNullShow;// 无建议提示
	/**
	 * Both default to empty; the jump in onComplete runs only while both are non-empty and resets
	 * them afterwards.
	 */
	private String comingJpushPlatform = "";// 推送platform
	private String comingJpushDoctorID = "";// 推送doctorID

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_private_doctor, container, false);
		// Arguments carry a doctor id and platform from a push; without a bundle both stay empty
		// and no jump happens.
		Bundle bundle = getArguments();// 从activity传过来的Bundle
		if (bundle != null) {
			comingJpushDoctorID = getArguments().getString("doctorID");
			comingJpushPlatform = getArguments().getString("platform");
		}
		adapter = new DoctorAdapter();
		doctor_list = (PullToRefreshListView) view.findViewById(R.id.doctor_suggest_list);
		doctorSuggestListNullShow = (RelativeLayout) view.findViewById(R.id.doctor_suggest_list_null_show);
		doctor_list.setAdapter(adapter);
		doctor_list.setOnRefreshListener(this);
		doctor_list.setOnLastItemVisibleListener(this);
		doctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The clicked position indexes the list directly; the status call reports to the
			// fragment, whose listener methods do nothing with the result.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// 标记该建议已读并跳转
				LandaviaApi.changeSuggestStatus(list.get(position).getDoctorId(), 4, list.get(position).getPlatform(),
						PrivateDoctorFragment.this);
				Intent intent = new Intent(getActivity(), DoctorAdviceToUserActivity.class);
				intent.putExtra("doctorID", list.get(position).getDoctorId());
				intent.putExtra("name", list.get(position).getDoctorName());
				intent.putExtra("url", list.get(position).getImageUrl());
				intent.putExtra("platform", list.get(position).getPlatform());
				startActivity(intent);
			}
		});
		doctor_list.aotoRefresh();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Bundle bundle = getArguments();// 从activity传过来的Bundle
		if (bundle != null) {
			comingJpushDoctorID = getArguments().getString("doctorID");
			comingJpushPlatform = getArguments().getString("platform");
		}
	}

	@Override
	public void onDestroy() {
		// Drops the avatar download record and clears the one decoded avatar the adapter keeps.
		adapter.imagePaths.clear();
		adapter.imagePaths = null;
		BitmapUtils.clearBitmap(adapter.bmp);
		super.onDestroy();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Every pull-down rebuilds the whole list from request 0 rather than appending.
		adapter.update();
	}

	/**
	 * Acts both as the list's adapter and as the network listener for the suggestion request, so
	 * responses land directly in the shared list.
	 */
	private class DoctorAdapter extends BaseAdapter implements View.OnClickListener, ImageLoaderListener,
			NetworkListener {
		private int selectPosition;
		/**
		 * Keys are full cached file paths, set to true once that file has finished downloading.
		 */
		private HashMap<String, Boolean> imagePaths = new HashMap<String, Boolean>();
		/**
		 * For example, position 2 maps to "abc.jpg", the last path segment reported by the
		 * download.
		 */
		private HashMap<String, String> itemImagePaths = new HashMap<String, String>();// 位置对应的缓存文件名

		Drawable drawable = getResources().getDrawable(R.drawable.icon_user_def);
		// 默认头像
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		/**
		 * One decoded avatar shared by all rows; setHisBitmap clears the previous one before
		 * decoding the next.
		 */
		Bitmap bmp = null;
		private LayoutInflater inflater;

		public DoctorAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		/**
		 * Clears both caches and cancels pending requests first, so a late download callback
		 * cannot write stale positions into the new list.
		 */
		public void update() {
			imagePaths.clear();
			itemImagePaths.clear();
			NetworkHttp.cancelAll();
			if (!list.isEmpty()) {
				list.clear();
			}
			notifyDataSetChanged();
			if (User.getCurrentUser() != null) {// 获取所有建议
				// Request id 0 routes the answer to case 0 of onDao and onComplete; with no
				// logged-in user nothing is requested and the list stays empty.
				LandaviaApi.getDoctorList(0, this);
			}
		}

		public void updatewMore() {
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holder = null;
			if (convertView == null) {
				holder = new HoldView();
				convertView = inflater.inflate(R.layout.show_all_doctor_suggests_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.doctor_img_by_say);// 医生头像
				holder.name = (TextView) convertView.findViewById(R.id.doctor_name_by_say);// 医生名字
				holder.worker = (TextView) convertView.findViewById(R.id.doctor_worker_by_say);// 医生职业
				holder.time = (TextView) convertView.findViewById(R.id.doctor_date_by_say);// 时间
				holder.content = (TextView) convertView.findViewById(R.id.doctor_content_by_say);// 内容
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}
			DoctorSuggestModel ds = (DoctorSuggestModel) getItem(position);

			holder.name.setText(ds.getDoctorName());
			holder.worker.setText(ds.getWork());
			// Status "1" removes the left icon and status "0" shows the readimg icon.
			if (ds.getSuggestStatus().equals("1")) {
				holder.time.setCompoundDrawables(null, null, null, null);
			} else if (ds.getSuggestStatus().equals("0")) {
				Drawable drawable = getResources().getDrawable(R.drawable.readimg);
				// 这一步必须要做,否则不会显示.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.time.setCompoundDrawables(drawable, null, null, null);
			}
			// The time string must parse as an int; see ischeckedNumber for how it is shown.
			ischeckedNumber(holder.time, Integer.parseInt(ds.getTime()));
			// Type "0" or "3" shows the text, "1" an image placeholder, "2" a voice placeholder,
			// and an empty type a blank line.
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
				setHisBitmap(position, ds.getImageUrl(), holder);
			} else {
				holder.icon.setImageResource(R.drawable.icon_user_def);
			}

			return convertView;
		}

		/**
		 * A positive value becomes a short duration plus 前 ("ago"); zero or a negative value
		 * clears the text.
		 */
		public void ischeckedNumber(TextView v, int number) {
			if (number > 0) {
				String d = UtilsMethod.getShortTime(number) + "前";
				v.setText(d);
			} else {
				v.setText("");
			}
		}

		private class HoldView {
			public ImageView icon;
			public Bitmap bitmap;
			public TextView name;
			public TextView worker;
			public TextView time;
			public TextView content;
		}

		/**
		 * Avatar lookup is a two-pass process. The first call for a position downloads the file
		 * and shows the default image. The callback records the file and redraws, and the second
		 * call decodes the cached file.
		 */
		private void setHisBitmap(int id, String url, HoldView holder) {
			String fileName = itemImagePaths.get(String.valueOf(id));
			String imgPath = FileFromUrl.getFileCachepath(PrivateDoctorFragment.this.getActivity(), fileName, 1);
			// The cache path is built before this check, from the possibly null name, but it is
			// only used in the cached branch.
			if (TextUtils.isEmpty(fileName)) {// 第一次为空
				NetworkHttp.getFileFromNetwork(PrivateDoctorFragment.this.getActivity(), id, 1, url,
						true, new FileLoaderListener() {

							@Override
							public void onFileLoadComplete(int id, String filePath) {
								File file = new File(filePath);
								if (file.exists()) {
									// Records the full path as downloaded and the bare file name
									// under the row id passed back with the download.
									if (filePath != null && imagePaths != null && itemImagePaths != null) {
										imagePaths.put(String.valueOf(filePath), true);
										String filePathToName = filePath.substring(filePath.lastIndexOf("/") + 1);
										itemImagePaths.put(String.valueOf(id), filePathToName);
									}
									// Redrawing calls getView again, which now finds the file name
									// and takes the cached branch.
									notifyDataSetChanged();
								}
							}
						});
				holder.bitmap = bitmapDrawable.getBitmap();// 设置默认头像
			} else {
				// This hits only when the path rebuilt from the file name equals the full path the
				// download reported.
				if (imagePaths.get(imgPath) == true) {
					BitmapUtils.clearBitmap(bmp);// 清除bitmap
					bmp = BitmapUtils.getSmallBitmap(imgPath);
					holder.bitmap = bmp;
				} else {
					holder.bitmap = bitmapDrawable.getBitmap();// 设置默认头像
				}
			}
			// Whichever bitmap was chosen, the default or the decoded file, is drawn with rounded
			// corners.
			holder.icon.setImageBitmap(BitmapUtils.toRoundCorner(holder.bitmap, 1000));
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		}

		@Override
		public void onError(int id, int code, String msg) {
			// Shows the message the server returned and closes a confirmation dialog if one is
			// open.
			Toast.makeText(PrivateDoctorFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case 0:// 获取所有医生建议
				// Only suggestions whose hasContent is "1" are appended; update emptied the list
				// beforehand, so these replace the old rows.
				if (JsonToModel.getAllDoctorSuggests(data) != null) {
					List<DoctorSuggestModel> allDoctor = JsonToModel.getAllDoctorSuggests(data);
					List<DoctorSuggestModel> doctors = new ArrayList<DoctorSuggestModel>();
					for (DoctorSuggestModel doctorSuggestModel : allDoctor) {
						if (doctorSuggestModel.getHasContent().equals("1")) {// 只显示有内容的建议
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
			}
		}

		@Override
		public void onComplete(int id) {
			// Ends the refresh animation before the switch, so it stops for both request ids.
			doctor_list.noticeRefreshComplete();
			switch (id) {
			case 0:
				if(list.size()>0){
					doctorSuggestListNullShow.setVisibility(View.GONE);
				}else{
					doctorSuggestListNullShow.setVisibility(View.VISIBLE);
				}
				// 推送跳转，跳转后清空推送参数防止重复跳转
				try {
					// Compares the push arguments against the freshly loaded list and opens the
					// first match after marking it with status 4. Any exception here is caught, so
					// the redraw below still runs.
					if (!comingJpushPlatform.equals("") && !comingJpushDoctorID.equals("")) {
						for (DoctorSuggestModel suggest : list) {
							if (suggest.getDoctorId().equals(comingJpushDoctorID)
									&& suggest.getPlatform().equals(comingJpushPlatform)) {
								// 该建议已读 改变数据
								LandaviaApi.changeSuggestStatus(suggest.getDoctorId(), 4, suggest.getPlatform(),
										PrivateDoctorFragment.this);
								Intent intent = new Intent(getActivity(), DoctorAdviceToUserActivity.class);
								intent.putExtra("doctorID", suggest.getDoctorId());
								intent.putExtra("name", suggest.getDoctorName());
								intent.putExtra("url", suggest.getImageUrl());
								intent.putExtra("platform", suggest.getPlatform());
								startActivity(intent);
								break;
							}
						}
						comingJpushDoctorID = "";
						comingJpushPlatform = "";
					}
				} catch (Exception e) {
				}
				break;
			case 3:
				if (list.size() > 0) {
					doctorSuggestListNullShow.setVisibility(View.GONE);
				} else {
					doctorSuggestListNullShow.setVisibility(View.VISIBLE);
				}
				break;
			}
			// Redraws after every completion so the rows appended in onDao become visible.
			notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			// The delete button's tag must hold the row position as an Integer. The dialog routes
			// its confirm and cancel buttons back to this same method.
			switch (v.getId()) {
			case R.id.cancel:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case R.id.del_btn:// 删除
				selectPosition = (Integer) v.getTag();
				mDialog = initDialog(R.layout.true_or_false_dialog, false);
				((TextView) mDialog.findViewById(R.id.dialog_context)).setText("您是否删除该条建议?");
				mDialog.findViewById(R.id.confirm).setOnClickListener(this);
				mDialog.findViewById(R.id.cancel).setOnClickListener(this);
				break;
			}
		}
	}

	/**
	 * The fragment listens only to the status changes sent on row tap and push jump; their results
	 * are ignored.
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
		// Cancels every pending request, including avatar downloads, when the fragment leaves the
		// screen; the next refresh issues them again.
		NetworkHttp.cancelAll();
	}

	private Dialog mDialog;
	private ShowDialog mShowDialog = null;

	/**
	 * 初始化ShowDialog
	 */
	public ShowDialog initDialog(int layoutID, boolean postion) {
		mShowDialog = new ShowDialog(getActivity());
		mShowDialog.setLayoutID(layoutID);
		mShowDialog.setShowPosition(postion);
		mShowDialog.show();
		return mShowDialog;
	}

	@Override
	public void onLastItemVisible() {
		adapter.updatewMore();
	}
}
