/*
 * Lists the user's health records in a pull-to-refresh list, with a swipe-out delete item on each
 * row. Pulling down calls SubAdapter.refresh and reaching the last row calls getMore. Both send
 * list requests tagged 137, and their callbacks go to SubAdapter: onDao appends the parsed
 * records, and onComplete ends the refresh, toggles the empty placeholder ll_null and redraws.
 * Deleting sends a request tagged 4137, whose errors reach the activity's own onError. Tapping a
 * row opens RecordDetActivity with that record's id, and the toolbar and add button open add
 * screens whose RESULT_OK starts a new refresh.
 */
package com.landavia.mobile.user.healthrecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.landavia.lib.android.PullListView.PullToRefreshAndSwipeListView;
import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.Record;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens for its own list, toolbar, add button and delete request, while list-load callbacks go
 * to SubAdapter instead.
 */
public class RecordListActivity extends SwipeBackActivity implements View.OnClickListener, PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener<ListView>, ImageLoaderListener, NetworkListener, onBackListener,onFunctionListener {
	PullToRefreshAndSwipeListView listview;
	SubAdapter adapter;
	ToolBar bar;
	/**
	 * SubAdapter.onComplete shows this placeholder when no records are held and hides it
	 * otherwise.
	 */
	LinearLayout ll_null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list_activity);
		ll_null=(LinearLayout)findViewById(R.id.ll_null);
		findViewById(R.id.add).setOnClickListener(this);
		bar=(ToolBar)findViewById(R.id.head);
		bar.setFunctionDisplayable(true);
		bar.setBackListener(this);
		bar.setFunctionListener(this);
		bar.setFunctionImage(R.drawable.btn_optionicon);
		adapter = new SubAdapter(getApplicationContext());
		listview = (PullToRefreshAndSwipeListView) findViewById(R.id.record_lsit);
		listview.setAdapter(adapter);
		listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,int index) {
				// Index 0 is the only menu item createDeleteMenu adds, the delete item.
				switch (index) {
				case 0:
					// delete
					LandaviaApi.delHrecordList(adapter.data.get(position).getId(), 4137, RecordListActivity.this);
					adapter.data.remove(position);
					adapter.notifyDataSetChanged();
					break;
				}
				return false;
			}
		});
		listview.aotoRefresh();
		listview.setOnRefreshListener(this);
		listview.setOnLastItemVisibleListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int p,
					long id) {
				Intent intent = new Intent( getApplicationContext(),
						 RecordDetActivity.class);
				// Position p indexes adapter.data directly, and the record id travels as the hid
				// extra.
				intent.putExtra("hid", adapter.data.get(p).getId());
				startActivity(intent);	
			}
		});
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				createDeleteMenu(menu);
			}
		};
		listview.setMenuCreator(creator);
	}
	private void createDeleteMenu(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(RecordListActivity.this.getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(102, 102, 102)));
        // The width goes through dp2px, so the menu keeps 90 dp on any screen density.
        deleteItem.setWidth(dp2px(90));
        deleteItem.setTitleSize(18);
		deleteItem.setTitleColor(Color.WHITE);
        deleteItem.setTitle("删除");
        menu.addMenuItem(deleteItem);
    }
	
	private int dp2px(int dp) {
		// Converts dp to pixels by the display density and truncates the result; 90 dp at density
		// 2.0 gives 180, and at 1.5 gives 135.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap,
			String imageUrl) {
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		// Request code 0 is shared with the add button in onClick, so onActivityResult refreshes
		// after either screen returns RESULT_OK.
		startActivityForResult(new Intent(this, AddRecordActivity.class), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with request code 0 reloads the list; a cancelled screen leaves it
		// unchanged.
		if(resultCode==RESULT_OK && requestCode==0){
			listview.aotoRefresh();
			
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	@Override
	public void onError(int id, int code, String msg) {
		
		// Only the delete request is tagged 4137 here, because list requests report their errors
		// to SubAdapter.onError instead.
		if(id==4137){
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Delete responses need no handling, since the row was already removed when the request was
	 * sent.
	 */
	@Override
	public void onDao(int id, JSONObject data) {
		
	}
	
	@Override
	public void onComplete(int id) {
		
	}

	

	/**
	 * 获取信息回调
	 */
	private class SubAdapter extends BaseAdapter implements
			ImageLoaderListener, NetworkListener {
		private Context mContext;
		private LayoutInflater mInflater;

		/**
		 * Rows in the order received; onDao grows them, and refresh or a swipe delete shrinks
		 * them. A row's position here is also the id of its image request.
		 */
		private List<Record> data;

		/**
		 * One holder field is reused across getView calls, so it only holds the last row bound.
		 */
		ViewHolder holder = null;

		public SubAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			data = new ArrayList<Record>();

		}

		public void getMore() {
			// Passes the current row count where refresh passes 0, so the request continues after
			// the rows already held; with 40 rows loaded it sends 40 and 20.
			LandaviaApi.getHealthHrecordList("", data.size(), 20, 137, this);
		}

		public void refresh() {
			// Clearing before the request keeps onDao, which only appends, from duplicating rows;
			// notifying now shows the emptied list until the reply arrives.
			data.clear();
			notifyDataSetChanged();
			LandaviaApi.getHealthHrecordList("", 0, 20, 137, this);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.record_list_item,
						parent,false);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.friend_img = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Record sub = data.get(position);
			holder.content.setText(sub.getContent());
			holder.time.setText(UtilsMethod.TimeStamp2Date(sub.getCreate_time()));
			// A picture URL with no cached bitmap starts a download tagged with the row position.
			// Until onImageLoadComplete caches the bitmap and redraws, the row keeps whatever
			// image the recycled view had.
			if (sub.getPic() != null) {
				if (sub.getBt() == null) {
					NetworkHttp.getBitmapFromNetwork(position, sub.getPic(),
							this);
				} else {
					holder.friend_img.setImageBitmap(sub.getBt());
				}
			} else {
				holder.friend_img
						.setImageResource(R.drawable.icon_user_def);
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView content;
			public TextView time;
			public ImageView friend_img;
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap imageBitmap,
				String imageUrl) {
			// The id is the row position passed to getBitmapFromNetwork in getView, so the bitmap
			// is cached on the record at that index, unless a refresh has since emptied or refilled
			// the rows and that index no longer holds the record of this picture.
			if (id < data.size() && imageUrl.equals(data.get(id).getPic()))
				data.get(id).setBt(imageBitmap);
			// Redraws in every case, so rows still waiting for their bitmap run getView again and
			// find it cached.
			notifyDataSetChanged();
		}

		@Override
		public void onError(int id, int code, String msg) {
			Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_LONG).show();
			// Dismisses dialog 15 on failure, as onComplete does on success.
			removeDialog(15);
		}

		@Override
		public void onDao(int id, JSONObject data) {
			List<Record> recordList = JsonToModel
					.getHRecordList(data);
			// A null parse result adds nothing, and the redraw waits for onComplete.
			if (recordList != null) {
				this.data.addAll(recordList);
			}
		}

		@Override
		public void onComplete(int id) {
			listview.noticeRefreshComplete();
			removeDialog(15);
			//如果返回的数据为空
			if(data.size()==0){
				ll_null.setVisibility(View.VISIBLE);
			}else{
				ll_null.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
		}
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> mOnRefreshListener) {
		adapter.refresh();
	}
	@Override
	public void onLastItemVisible() {
		adapter.getMore();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Class<?> calss = null;
		switch (v.getId()) {
		case R.id.add:
			calss = AddHealthRecordActivity.class;
			break;
		}
		intent.setClass(this, calss);
		startActivityForResult(intent, 0);
	}
	

}
