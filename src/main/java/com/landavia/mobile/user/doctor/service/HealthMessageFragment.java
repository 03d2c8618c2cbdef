/*
 * Lists health articles in a pull-to-refresh list, filtered by a category code picked in a radio
 * group, and opens an article's URL in a web view when tapped. Pulling down calls update, which
 * clears the rows and loads the first page, while reaching the last row calls getMore for the next
 * page. Changing category clears the rows and triggers the list's auto refresh. Replies come
 * through the adapter's NetworkListener callbacks: onDao appends rows only for the latest request
 * id, and onComplete stops the refresh indicator, redraws and shows an empty-state view when there
 * are no rows.
 */
package com.landavia.mobile.user.doctor.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.HealthMessage;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.webview.WebViewGreenDoctor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HealthMessageFragment extends Fragment implements
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ListView> {
	private PullToRefreshListView lv;
	private MessageAdapter adapter;
	private RadioGroup rg;
	/**
	 * Category code sent with every list request; "0" belongs to rb_all.
	 */
	private String tag ="0" ;
	private RelativeLayout message_null_show;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frament_health_message, container,
				false);
		lv = (PullToRefreshListView) view.findViewById(R.id.mesage_list);
		adapter = new MessageAdapter(getActivity(), R.layout.health_message_item);
		rg = (RadioGroup) view.findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(

		) {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each known button maps to a code from "0" to "4"; any other id keeps the
				// previous code.
				switch (checkedId) {
				case R.id.rb_all:
					tag ="0";
					break;
				case R.id.health_sport:
					tag ="1";
					break;
				case R.id.rb_food:
					tag ="2";
					break;
				case R.id.rb_yongyao:
					tag ="3";
					break;
				case R.id.rb_xinqing:
					tag ="4";
					break;
				}
				// Rows of the old category are cleared and redrawn before the new load starts.
				if (!adapter.data.isEmpty()) {
					adapter.data.clear();
				}
				adapter.notifyDataSetChanged();
				lv.aotoRefresh();
			}
		});
		lv.setAdapter(adapter);
		lv.setOnRefreshListener(this);
		lv.setOnLastItemVisibleListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent = new Intent(getActivity(),
						WebViewGreenDoctor.class);
				// Each article opens in the web view with the same fixed title.
				intent.putExtra("url", adapter.data.get(position).getUrl());
				intent.putExtra("title", "文章详情");
				startActivity(intent);
			}
		});
		message_null_show = (RelativeLayout) view.findViewById(R.id.message_null_show);
		// Starts the first load as soon as the view is built.
		lv.aotoRefresh();
		return view;
	}

	private class MessageAdapter extends ArrayAdapter<HealthMessage> implements
			NetworkListener {
		/**
		 * getCount and getView read this list, not the ArrayAdapter's own storage, which is never
		 * filled.
		 */
		private List<HealthMessage> data = new ArrayList<HealthMessage>();
		/**
		 * Id of the latest list request; a late reply to an earlier one (another category or page)
		 * is dropped.
		 */
		private volatile int requestId = 0x1016;

		public MessageAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void getMore() {
			// Paging uses the loaded count as the offset with pages of 20, e.g. 40 rows loaded
			// asks for rows 40 to 59. Each request takes a new id.
			LandaviaApi.getHealthMessageList(data.size(), 20, ++requestId, tag,this);
		}

		public void update() {
			// update starts over from offset 0, so the old rows are cleared first, under the lock
			// onDao appends under, together with the new id.
			synchronized (data) {
				if (!data.isEmpty()) {
					data.clear();
				}
				++requestId;
			}
			notifyDataSetChanged();
			LandaviaApi.getHealthMessageList(0, 20, requestId, tag,this);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.health_message_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HealthMessage healthMessage = data.get(position);
			holder.title.setText(healthMessage.getTitle());
			// The creation time is turned into display text by UtilsMethod.TimeStamp2Date.
			holder.time.setText(UtilsMethod.TimeStamp2Date(healthMessage
					.getCrtime()));
			return convertView;
		}

		@Override
		public void onError(int id, int code, String msg) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDao(int id, JSONObject data) {
			// Parsing happens outside the lock; only the check and the append are done under it.
			List<HealthMessage> list = JsonToModel.getHealthMessage(data);
			synchronized (this.data) {
				// A reply whose id no longer matches, e.g. a page asked for before update took a
				// new id, is parsed and then dropped.
				if (id == requestId)
					this.data.addAll(list);
			}
		}

		@Override
		public void onComplete(int id) {
			// The id is not checked here, so any finished request stops the refresh indicator and
			// redraws the list.
			lv.noticeRefreshComplete();
			notifyDataSetChanged();
			// The empty-state view follows the row count after each completed request.
			if(this.data.isEmpty()){
				message_null_show.setVisibility(View.VISIBLE);
			}else{
				message_null_show.setVisibility(View.GONE);
			}
		}

		class ViewHolder {
			TextView title;
			TextView time;
		}

	}

	@Override
	public void onLastItemVisible() {
		// Reaching the last visible row loads the next page after the rows already held.
		adapter.getMore();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling down reloads the current category from the first page.
		adapter.update();
	}
}
