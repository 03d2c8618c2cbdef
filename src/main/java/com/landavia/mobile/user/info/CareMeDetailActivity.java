/*
 * Shows the visit timeline of one user, named by the userID, userImg and userName extras, under a
 * round avatar. onCreate shows dialog 15 and requests the first page with request id 1, and
 * pull-to-refresh repeats that request. Reaching the last row asks for the next page with id 2,
 * passing the current row count. onDao replaces the adapter's list for id 1 and appends for id 2,
 * then onComplete redraws, ends the refresh and dismisses the dialog. The avatar downloads
 * separately and comes back through onImageLoadComplete.
 */
package com.landavia.mobile.user.info;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.PullListView.PullToRefreshBase;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.VisitRecordModel;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CareMeDetailActivity extends SwipeBackActivity implements PullToRefreshBase.OnLastItemVisibleListener,
PullToRefreshBase.OnRefreshListener<ListView>, ImageLoaderListener, NetworkListener, onBackListener{
	private RecordAdapter adapter;
	private PullToRefreshListView listview;
	private String careMeID;
	private String userImgSrc;
	private ImageView userImg;
	/**
	 * Bitmap behind the avatar; it is non-null after the first setHisBitmap call, so later calls
	 * only redraw and never download again.
	 */
	private Bitmap hisBitmap;
	private TextView userName;
	private String userNameStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.care_me_visit_detail);
		careMeID = getIntent().getStringExtra("userID");
		userImgSrc = getIntent().getStringExtra("userImg");
		userNameStr = getIntent().getStringExtra("userName");
		initView();
		showDialog(15);
		LandaviaApi.getVisitRecord(careMeID, "", "",1, this);
		
	}

	private void initView() {
		userImg = (ImageView)findViewById(R.id.care_me_friend_img);
		userName = (TextView)findViewById(R.id.user_name); 
		listview = (PullToRefreshListView)findViewById(R.id.visit_list);
		adapter = new RecordAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnLastItemVisibleListener(this);
		listview.setOnRefreshListener(this);
		// Appends the name to the label text already in the layout; a missing userName extra
		// appends the text null.
		String name = userName.getText().toString();
		userName.setText(name+userNameStr);
		
		// Image id 2 comes back through onImageLoadComplete, not onDao, so it does not collide
		// with the next-page request id.
		setHisBitmap(2,userImgSrc,userImg);
		ToolBar toolbar = (ToolBar)this.findViewById(R.id.head);
        toolbar.setBackListener(this);
	}
	/**
	 * 设置头像图片，默认为默认的图片
	 * @param id
	 * @param url
	 * @param view
	 */
	private void setHisBitmap(int id,String url,ImageView view) {
		// The placeholder is assigned right after the download starts, so it shows until the image
		// arrives.
		if(hisBitmap==null){
			NetworkHttp.getBitmapFromNetwork(id, url, this);
			Resources r=this.getResources();
			Drawable d=r.getDrawable(R.drawable.icon_defaultuser2);
			BitmapDrawable bd=(BitmapDrawable)d;
			hisBitmap=bd.getBitmap();
		}
			
		view.setImageBitmap(BitmapUtils.toRoundCorner(hisBitmap, 90));
	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
		// A failed download only swaps hisBitmap to another default image; the view is redrawn
		// only on success, so it keeps the placeholder set by setHisBitmap.
		if(imageBitmap==null){
			Resources r=this.getResources();
			Drawable d=r.getDrawable(R.drawable.icon_default_user);
			BitmapDrawable bd=(BitmapDrawable)d;
			hisBitmap=bd.getBitmap();
		}else{
			hisBitmap=imageBitmap;
			userImg.setImageBitmap(BitmapUtils.toRoundCorner(hisBitmap, 90));
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDao(int id, JSONObject data) {
		// A first page (id 1) replaces the list; a next page (id 2) is appended to it.
		List<VisitRecordModel> page = JsonToModel.getVisitRecordList(data);
		if (id == 2) adapter.mlist.addAll(page); else adapter.setMlist(page);
	}

	@Override
	public void onComplete(int id) {
		adapter.notifyDataSetChanged();
		listview.noticeRefreshComplete();
		removeDialog(15);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		LandaviaApi.getVisitRecord(careMeID, "", "",1, this);
	}

	@Override
	public void onLastItemVisible() {
		// The current row count is sent as a string, so 10 rows send "10" where the first page
		// sends an empty string.
		LandaviaApi.getVisitRecord(careMeID, adapter.mlist.size()+"", "",2, this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
	/**
	 * Binds VisitRecordModel rows as timeline entries; onDao fills mlist and onComplete redraws
	 * it.
	 */
	class RecordAdapter extends BaseAdapter{
		private List<VisitRecordModel> mlist = new ArrayList<VisitRecordModel>();
		private Context mContext;
		private LayoutInflater mInflater;
		public RecordAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		/**
		 * Keeps the given list instead of copying it, so later appends from onDao go into that
		 * same list; getCount treats a null value as empty.
		 */
		public void setMlist(List<VisitRecordModel> mlist) {
			this.mlist = mlist;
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
				convertView = mInflater.inflate(R.layout.care_me_visit_item,null);
				holder = new ViewHolder();
				holder.upLine = convertView.findViewById(R.id.up_line);
				holder.downLine = convertView.findViewById(R.id.down_line);
				holder.hLine =  convertView.findViewById(R.id.h_line);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.circle = (ImageView)convertView.findViewById(R.id.circle);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both the first-row and other-row branches set their state on every call, because
			// recycled rows still carry the previous row's lines and colours. The newest row,
			// position 0, gets no upper line, the first-circle drawable and orange text, and every
			// other row gets grey text.
			if(position == 0){//最新位置隐藏上边线
				holder.upLine.setVisibility(View.INVISIBLE);
				holder.circle.setBackgroundResource(R.drawable.care_me_item_circle_first);
				holder.content.setTextColor(0xffea590d);
				holder.time.setTextColor(0xffea590d);
			}
			if(position!=0){
				holder.upLine.setVisibility(View.VISIBLE);
				holder.circle.setBackgroundResource(R.drawable.care_me_item_circle);
				holder.content.setTextColor(0xffcccccc);
				holder.time.setTextColor(0xffcccccc);
			}
			if(position!=(mlist.size()-1)){
				holder.downLine.setVisibility(View.VISIBLE);
				holder.hLine.setVisibility(View.VISIBLE);
			}
			// The last row drops its lower connector and horizontal line; with a single row,
			// position 0 is both first and last, so it shows neither connector.
			if(position == (mlist.size()-1)){//隐藏底线
				holder.downLine.setVisibility(View.GONE);
				holder.hLine.setVisibility(View.INVISIBLE);
			}
			VisitRecordModel model = mlist.get(position);
			holder.content.setText(model.getContent());
			holder.time.setText(UtilsMethod.TimeStamp2Date(model.getTime()));
			return convertView;
		}
		
		public class ViewHolder {
			public TextView time;
			public TextView content;
			public ImageView circle;
			public View upLine;
			public View downLine;
			public View hLine;
		}
	
	}
}
