/*
 * Shows the records of a chosen account in one grid, either its share list or its favorites list.
 * Requests go through LandaviaApi with command ids 1 to 5 and this activity as listener. onDao
 * parses each reply into fields, and onComplete then hands them to ShareAdapter and refreshes the
 * grid. The radio group switches modes, swaps the grid's click handlers and records the mode in
 * share0rStore. A floating list added through WindowManager lets the user pick another account;
 * this sets currentUserID and reloads the active mode.
 */
package com.landavia.mobile.user.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.FavoritesModel;
import com.landavia.mobile.user.models.ShareModel;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 家庭分享
 */
public class ShareHealthRecordActivity extends SwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		RadioGroup.OnCheckedChangeListener, NetworkListener {

	private RadioGroup health_selection;
	private GridView share_health_gridview;
	private FrameLayout health_button;
	private EditText share_health_edittext;
	/**
	 * Latest share list from command 1. Delete icons index into it by grid position, so it must
	 * match what the grid shows.
	 */
	private List<ShareModel> list = null;
	private List<FavoritesModel> mfavoriteslist = null;
	private ShareAdapter shareAdapter = null;
	/**
	 * Result of the last add (3) or delete (4) reply. onComplete uses it to decide whether to
	 * reload the share list and what to toast.
	 */
	private int mcode = 0;
	private String msg = "";
	private List<SubUserModel> relationlist = null;
	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	private View view;
	private ListView listview;
	private Button health_select_user = null;
	private RelationAdapter relationAdapter = null;
	/**
	 * Account whose records are requested. It starts as the current user's sub-user ID and is
	 * replaced when an entry is picked in the floating list.
	 */
	private String currentUserID = User.getCurrentUser().getSubUserID();
	private String mUserName = User.getInfo().getUserName();
	private TextView tipText;
	private TextView share_health_see_text;
	/**
	 * Delete icons currently made visible, kept so clearImageView can hide them all again.
	 */
	private List<ImageView> mListDelete = new ArrayList<ImageView>();
	/**
	 * Either "share" or "store". After an account switch it decides which list is reloaded.
	 */
	private String share0rStore = "share";
	private ToolBar mHead;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_health_record);
		
		mHead = (ToolBar) findViewById(R.id.share_health_head);
		health_select_user = (Button) findViewById(R.id.health_select_user);
		health_select_user.setOnClickListener(this);
		health_select_user.setText(mUserName);
		share_health_edittext = (EditText) findViewById(R.id.share_health_edittext);
		health_selection = (RadioGroup) findViewById(R.id.health_selection); //分享&收藏切换的监听器
		health_selection.setOnCheckedChangeListener(this);

		
		share_health_gridview = (GridView) findViewById(R.id.share_health_gridview);
		share_health_gridview
		.setSelector(new ColorDrawable(Color.TRANSPARENT));		
		shareAdapter = new ShareAdapter(this);
		share_health_gridview.setAdapter(shareAdapter);
		health_button = (FrameLayout) findViewById(R.id.health_button);
		relationAdapter = new RelationAdapter(this);

		// Share list (id 1) and relation list (id 5) are requested together, so their replies can
		// arrive in either order.
		LandaviaApi.getShareList(User.getId(), "", 1, this);

		share_health_gridview.setOnItemLongClickListener(this);

		tipText = (TextView) findViewById(R.id.tip);

		LandaviaApi.subUserList(User.getId(), 5, this);

		share_health_see_text = (TextView) findViewById(R.id.share_health_see_text);		

	}

	@Override
	public void onError(int CmdId, int Error, String Msg) {

	}

	@Override
	public void onDao(int CmdId, JSONObject jsonobject) {
		switch (CmdId) {
		case 1:
			// 共享列表
			if (JsonToModel.getShareList(jsonobject) != null) {

				list = JsonToModel.getShareList(jsonobject);
			}
			break;
		case 2:
			//收藏列表
			if (JsonToModel.getfavoritesList(jsonobject) != null) {

				mfavoriteslist = JsonToModel.getfavoritesList(jsonobject);
			}
			break;
		case 3:
			try {
				JSONObject status = jsonobject
						.getJSONObject("status");
				// Code 0 gets a fixed success message. Any other code keeps the server's code and
				// message so onComplete can show them.
				if (status.getInt("code") == 0) {
					mcode = 0;
					msg = "添加分享成功!";
				} else {
					mcode = status.getInt("code");
					msg = status.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				JSONObject stat = jsonobject
						.getJSONObject("status");
				if (stat.getInt("code") == 0) {
					mcode = 0;
					msg = "删除分享成功!";
				} else {
					mcode = stat.getInt("code");
					msg = stat.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			//关系List
			if (JsonToModel.subUserList(jsonobject) != null) {

				// addUser puts the logged-in account at index 0, so the picker always lists it
				// first.
				relationlist = JsonToModel.subUserList(jsonobject);
				addUser(relationlist);//向切换用户列表中加入当前登录用户
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onComplete(int CmdId) {
		switch (CmdId) {
		case 1:
			// The adapter setters also switch its display type, so whichever list arrived last
			// decides what the grid shows.
			shareAdapter.setList(list, 1);
			break;
		case 2:
			shareAdapter.setFavoritesList(mfavoriteslist, 2);
			break;
		case 3:
		// Add and delete share this path. On success the share list for currentUserID is requested
		// again; in both cases the input is cleared and msg is shown.
		case 4:
			if (mcode == 0) {
				LandaviaApi.getShareList(User.getId(), currentUserID, 1, this);
			}
			share_health_edittext.setText("");
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			break;
		}
		// Runs for every command id, including 5, which changes nothing the grid shows.
		shareAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clearing first keeps at most one delete icon visible at a time.
		clearImageView();
		ImageView iv = (ImageView) view.findViewById(R.id.del);
		iv.setVisibility(View.VISIBLE);
		// The grid position stored here is read back in onClick to find the share ID in list.
		iv.setTag(position);
		iv.setOnClickListener(this);
		mListDelete.add(iv);//添加到List管理,以便remove.
		return true;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			UserApplication.getInstance().finishActivity(this);
			break;	
		case R.id.function:
			String mobile = share_health_edittext.getText().toString();
			if (mobile.trim().equals("")) {
				Toast.makeText(this, "请输入新联账号!", Toast.LENGTH_LONG).show();
			} else {
				// Command 3 adds a share from currentUserID to the entered account; the reply is
				// handled in onDao case 3.
				LandaviaApi.addShare(currentUserID, mobile, 3, this);
			}
			break;
		case R.id.del:
			v.setVisibility(View.GONE);
			// The stored position indexes list, so this assumes the list has not been replaced
			// since the long press.
			int position = (Integer) v.getTag();
			LandaviaApi.delShare(list.get(position).getShareID(), 4, this);
			break;
		case R.id.health_select_user:
			// The picker opens only after the relation reply has filled relationlist.
			if(relationlist != null && !relationlist.isEmpty()){
				createView();
			}
			break;

		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		switch (radioButton.getId()) {
		// Share mode enables long-press delete, disables item clicks, shows the input and toolbar
		// function, and reloads the share list.
		case R.id.share:
			share_health_gridview.setOnItemLongClickListener(this);
			share_health_gridview.setOnItemClickListener(null);
			LandaviaApi.getShareList(User.getId(), currentUserID, 1, this);
			share_health_edittext.setVisibility(View.VISIBLE);
			mHead.setFunctionDisplayable(true);
			tipText.setVisibility(View.VISIBLE);
			tipText.setText(R.string.share_health_long_delete);
			share_health_see_text.setText(R.string.share_health_see);
			share0rStore = "share";
			break;
		case R.id.store:
			// Store mode does the opposite: it hides any delete icons and the input, enables item
			// clicks, and loads the favorites list with command 2.
			clearImageView(); 
			tipText.setVisibility(View.GONE);
			share_health_see_text.setText(R.string.share_health_see_ours);
			share_health_gridview.setOnItemLongClickListener(null);
			share_health_gridview.setOnItemClickListener(this);
			LandaviaApi.getfavoritesList(User.getId(), currentUserID, 2, this);
			share_health_edittext.setVisibility(View.GONE);

			mHead.setFunctionDisplayable(false);
			share0rStore = "store";
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 打开所选用户的健康档案页面
		Intent intent = new Intent(ShareHealthRecordActivity.this, AlipayActivity.class);
		Bundle bundle = new Bundle();
		// The click listener is set only in store mode, when the adapter shows mfavoriteslist, so
		// position indexes that list.
		bundle.putString("url", mfavoriteslist.get(position).getUrl());
		bundle.putString("text", mfavoriteslist.get(position).getUserName()+"的健康档案");
		intent.putExtras(bundle);
		UserApplication.getInstance().startActivity(this, intent);

	}

	/* 以下代码为切换用户 */
	@Override
	public void onPause() {
		super.onPause();
		// removeView throws when the view is not attached, so the failure is caught and logged
		// instead of crashing onPause.
		try {
			if (wm != null) {
				wm.removeView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createView() {
		// Acts as a toggle: a visible list is removed and the method returns, otherwise a new view
		// is inflated and added.
		if (view != null && view.isShown()) {
			try {
				if (wm != null) {
					wm.removeView(view);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		wm = (WindowManager) getApplicationContext().getSystemService(
				"window");
		view = LayoutInflater.from(ShareHealthRecordActivity.this).inflate(
				R.layout.show_relation,  null);									
		listview = (ListView) view.findViewById(R.id.list_order_type);
		relationAdapter.setList(relationlist);
		listview.setAdapter(relationAdapter);
		// The window is not focusable and sits at top centre, offset down by health_button's
		// height, 150 dp wide and as tall as its content. wmParams is one shared instance reused
		// on every open.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		wmParams.y = health_button.getHeight();
		wmParams.width = (int) UtilsMethod.getRawSize(this, TypedValue.COMPLEX_UNIT_DIP, 150);
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.format = PixelFormat.RGBA_8888;
		wm.addView(view, wmParams);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes the floating list. Returning false leaves the
		// event unconsumed.
		if (view != null && view.isShown()) {
			try {
				if (wm != null) {
					wm.removeView(view);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Rows of the account picker. Each row's TextView carries the account ID as its tag and the
	 * name as its text, and this adapter handles the clicks itself rather than relying on getItem.
	 */
	public class RelationAdapter extends BaseAdapter implements View.OnClickListener {

		private Context mContext;
		private List<SubUserModel> relationList = new ArrayList<SubUserModel>();
		private LayoutInflater mInflater;

		public RelationAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setList(List<SubUserModel> List) {
			// Keeps the caller's list reference, so the picker reflects relationlist including the
			// account addUser inserted.
			this.relationList = List;
		}

		@Override
		public int getCount() {
			return relationList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView == null ? mInflater
					.inflate(R.layout.list_order_type_item, null) : convertView;
			TextView item = (TextView) row.findViewById(R.id.show_type);
			SubUserModel subUserModel = relationList.get(position);
			item.setText(subUserModel.getSubUserName());
			item.setTag(subUserModel.getSubUserID());
			item.setOnClickListener(this);

			return row;
		}

		@Override
		public void onClick(View v) {
			TextView view = (TextView) v;
			// Picking a row switches the account, updates the button label, closes the floating
			// list and reloads whichever list share0rStore names.
			currentUserID = view.getTag().toString();
			mUserName = view.getText().toString();
			health_select_user.setText(mUserName);
			wm.removeView(ShareHealthRecordActivity.this.view);//实现点击关系列表后，列表选项消失
			if(share0rStore.equals("store")){
				LandaviaApi.getfavoritesList(User.getId(), currentUserID, 2, ShareHealthRecordActivity.this);
			}else if(share0rStore.equals("share")){
				LandaviaApi.getShareList(User.getId(), currentUserID, 1, ShareHealthRecordActivity.this);
			}
		}
	}

	/*
	 * 将当前用户信息（例：老公）插入relationList
	 */
	private void addUser(List<SubUserModel> relationlist) {
		// The inserted entry uses User.getId() as its sub-user ID and an empty relation name. The
		// caller's list is changed in place.
		SubUserModel subUserModel = new SubUserModel();
		subUserModel.setSubUserName(User.getInfo().getUserName());
		subUserModel.setRelationName("");
		subUserModel.setSubUserID(User.getId());
		relationlist.add(0, subUserModel);
	}
	/*
	 * 清除删除图标
	 */
	private void clearImageView(){
		// Hides every tracked icon and then empties the tracking list.
		if (!mListDelete.isEmpty()) {
			for (int i = 0; i < mListDelete.size(); i++) {
				mListDelete.get(i).setVisibility(View.GONE);
			}
			mListDelete.removeAll(mListDelete);
		} else {
			return;
		}
	}
	/**
	 * One grid adapter for two data sets. When type is 1 it shows ShareModel entries, otherwise
	 * FavoritesModel entries. Both lists are held separately and type follows the last setter
	 * called.
	 */
	private class ShareAdapter extends BaseAdapter implements ImageLoaderListener {

		private List<ShareModel> list;
		private List<FavoritesModel> mfavoriteslist;
		private int type = 1;
		private LayoutInflater inflater;

		public ShareAdapter(Context context) {

			inflater = LayoutInflater.from(context);
		}

		public void setList(List<ShareModel> list, int type) {
			this.list = list;
			this.type = type;
		}

		// GridView store
		public void setFavoritesList(List<FavoritesModel> mfavoriteslist, int type) {
			this.mfavoriteslist = mfavoriteslist;
			this.type = type;
		}

		@Override
		public int getCount() {
			if (type == 1) {

				// A null list counts as zero items, so the grid can draw before the first reply
				// arrives.
				return list != null ? list.size() : 0;
			} else {
				return mfavoriteslist != null ? mfavoriteslist.size() : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return type == 1 ? list.get(position) : mfavoriteslist
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells keep their looked-up views in a ViewHolder tag, so findViewById runs
			// only when a cell is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_item, null);
				holder = new ViewHolder();
				holder.head = (ImageView) convertView.findViewById(R.id.head);
				holder.username = (TextView) convertView
						.findViewById(R.id.username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (type == 1) {
				setBitmap(list.get(position).getUserAvatar(), holder.head);
				 holder.username.setText(list.get(position)
				 .getUserName());
			} else {
				setBitmap(mfavoriteslist.get(position).getUserAvatar(),
						holder.head);
				holder.username.setText(mfavoriteslist.get(position)
						.getUserName());
			}
			return convertView;
		}

		private void setBitmap(String url, ImageView view) {
			Bitmap bmp = NetworkHttp.getBitmap(0, url, this);
			// If getBitmap returns null, the default avatar is shown. The adapter is passed as the
			// ImageLoaderListener, and onImageLoadComplete redraws the grid so setBitmap runs
			// again for visible cells.
			if (bmp == null) {
				view.setImageResource(R.drawable.icon_defaultuser1);
			} else {
				view.setImageBitmap(bmp);
			}
		}

		@Override
		public void onImageLoadComplete(int id, Bitmap image_bmp, String url) {
			notifyDataSetChanged();

		}

	}

	private class ViewHolder {
		public TextView username;
		public ImageView head;
	}

}
