/*
 * Lists the current sub-user's blood detection records in a pull-to-refresh list and opens one in
 * BloodDetectionInfoActivity when tapped. The records live in mlist, which onDao fills through
 * JsonToModel and the inner adapter reads directly. Three paths send the same request. onCreate
 * loads from 0 behind dialog 15, onRefresh clears the list and loads from 0 again, and
 * onLastItemVisible asks for more, starting at the current count. onComplete then redraws the
 * list, ends the refresh indicator, removes the dialog and shows the empty placeholder when no
 * rows are held.
 */
package com.landavia.mobile.user.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.BloodDetectionModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BloodDetectionListActivity extends SwipeBackActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener<ListView>, NetworkListener, onBackListener {

	/**
	 * Shared between the activity and the adapter; after each change, notifyDataSetChanged must
	 * run before the list shows it.
	 */
	private List<BloodDetectionModel> mlist = new ArrayList<BloodDetectionModel>();
	private PullToRefreshListView mPullToRefreshListView;
	private BloodDetectionListAdapter adapter;
	private RelativeLayout bloodDetectionListNullShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blood_detection_layout);

		ToolBar mHead = (ToolBar) findViewById(R.id.head);
		mHead.setBackListener(this);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.bloodDetectionList);
		bloodDetectionListNullShow = (RelativeLayout) findViewById(R.id.blood_detection_list_null_show);

		adapter = new BloodDetectionListAdapter(BloodDetectionListActivity.this);
		mPullToRefreshListView.setOnItemClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		mPullToRefreshListView.setAdapter(adapter);

		mlist.clear();
		showDialog(15);
		// The first load passes 0 where onLastItemVisible passes mlist.size(), so it starts from
		// an empty list.
		LandaviaApi.bloodDetectionList(User.getCurrentUser().getSubUserID(), 0,
				20, 1, this);
	}

	@Override
	public void onComplete(int api) {
		// Only api 1 is handled; any other value leaves the list and dialog as they are.
		switch (api) {
		case 1:
			adapter.notifyDataSetChanged();
			mPullToRefreshListView.noticeRefreshComplete();
			removeDialog(15);
			// With zero rows, for example after a refresh that returns nothing, the placeholder
			// layout is shown in place of the empty list.
			if (mlist.size() > 0) {
				bloodDetectionListNullShow.setVisibility(View.GONE);
			} else {
				bloodDetectionListNullShow.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onError(int api, int code, String message) {

	}

	@Override
	public void onDao(int api, JSONObject json) {
		switch (api) {
		case 1:
			// Parsed records go into the shared mlist; the list is not redrawn until onComplete.
			JsonToModel.bloodDetectionList(json, mlist);
			break;
		}
	}

	@Override
	public void onLastItemVisible() {
		// Passes the number of rows already held, so with 20 loaded this call passes 20; no dialog
		// is shown for this load.
		LandaviaApi.bloodDetectionList(User.getCurrentUser().getSubUserID(),
				mlist.size(), 20, 1, this);
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Clearing and notifying at once keeps the adapter from drawing rows that are no longer in
		// mlist while the reload runs.
		mlist.clear();
		adapter.notifyDataSetChanged();
		LandaviaApi.bloodDetectionList(User.getCurrentUser().getSubUserID(), 0,
				20, 1, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, BloodDetectionInfoActivity.class);
		// The extra key "ID" matches the one BloodDetectionInfoActivity reads from its bundle.
		intent.putExtra("ID", mlist.get(position).getId());
		UserApplication.getInstance().startActivity(this, intent);
	}

	public class BloodDetectionListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public BloodDetectionListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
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
			// Every row reports id 0; onItemClick goes by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated only when no recycled view is given; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.blood_detection_list_item, null);
				holder.time = (TextView) convertView.findViewById(R.id.health_title);
				holder.title = (TextView) convertView.findViewById(R.id.dialog_context);
				holder.layout = convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BloodDetectionModel sub = mlist.get(position);

			holder.time.setText(UtilsMethod.TimeStamp2Date(sub.getUpdateTime()));
			holder.title.setText(sub.getContent());

			// Rows already seen get one text color and unseen rows another.
			holder.title.setTextColor(sub.isHasSee() ? 0xff8f8f95 : 0xffea590d);

			// Even positions (0, 2, ...) get the single-line background and odd ones the
			// double-line one. Both branches set it, so a recycled row never keeps its previous
			// background.
			if (position % 2 == 0) {
				holder.layout.setBackgroundResource(R.drawable.list_view_singleline_back);
			} else {
				holder.layout.setBackgroundResource(R.drawable.list_view_doubleline);
			}
			return convertView;
		}

		public final class ViewHolder {
			public View layout;
			public TextView time;
			public TextView title;
		}
	}

	@Override
	public void onToolbarBackClick() {
		// Closes through the application object, as the detail screen does.
		UserApplication.getInstance().finishActivity(this);
	}

}
