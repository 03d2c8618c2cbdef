/*
 * Drives the health home screen: a member picker popup, a measurement chart with the latest value
 * per type, a seven-day glucose report panel, a doctor-suggestion panel and a VIP star badge.
 * SubUserListView is a java.util.Observable whose observers (itself, SevenBloodReport,
 * HealthTypeView and the avatar Icon) reload from User.getCurrentUser() on each notifyObservers
 * call, which onResume, the member popup, the update broadcast and onActivityResult trigger. The
 * field mCurrentUser is written by SubUserListView.update and read by HealthTypeView for every
 * request. Network replies are parsed and stored in onDao and applied to views in onComplete,
 * keyed by ids each listener object defines for itself. isInitComplete decides whether turning the
 * device to landscape opens the full-screen chart.
 */
package com.landavia.mobile.user.health;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.bluetoothchat.MainUI;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.GravitySensor;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.medicine.MedicineActivity;
import com.landavia.mobile.user.models.BloodDetectionModel;
import com.landavia.mobile.user.models.DoctorFirstAdvised;
import com.landavia.mobile.user.models.HealthMeasureModel;
import com.landavia.mobile.user.models.LastMeasureDataModel;
import com.landavia.mobile.user.models.SubFriendInfoModel;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.AddFriendActivity;
import com.landavia.mobile.user.widget.ChartView;
import com.landavia.mobile.user.widget.HealthTopButton;
import com.landavia.mobile.user.widget.Icon;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sliding-menu, dialog, gravity-sensor and touch-dispatch callbacks itself, so each
 * of them can switch isInitComplete or close the member popup.
 */
public class HealthFragment extends Fragment implements DialogInterface.OnDismissListener,
		DialogInterface.OnShowListener, View.OnClickListener, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener,
		NetworkListener, GravitySensor.onGravitySensorListener, HealthActivity.FrameDispatchTouchEvent,
		Icon.onActivityForResult {

	/**
	 * Most recently initialised instance; initView assigns it and nothing in this class clears it.
	 */
	public static HealthFragment healthFragment;
	/**
	 * Passed as the request id of the online-state call in onCreate; neither onDao nor onComplete
	 * has a case for 2, so that reply is ignored here.
	 */
	private final int ONLINESTATE = 2;// 在线状态
	private final int REQUEST_CODE_ADD_RELATIVES_AND_FRIENDS = 65281;
	private Icon mIcon;// 头像图片
	private SlidingMenu mHelper;// 侧边栏
	private GravitySensor mGSensor;// 重力感应
	private SubUserListView mSubUserListView = null;
	public HealthTypeView mHealthTypeView = null;
	/**
	 * True only while rotation may open full screen: set when the chart data loads, the popup
	 * closes, the side menu closes or the avatar dialog is dismissed; cleared when the menu opens
	 * or the avatar dialog shows.
	 */
	private boolean isInitComplete = false;// 判断是否显示完所有的View
	private BluetoothAdapter mLocalBluetoothAdapter;// 判断蓝牙是否开启
	/**
	 * Member whose data the panels show; SubUserListView.update copies it from
	 * User.getCurrentUser(), and HealthTypeView reads it for each of its requests.
	 */
	private SubUserModel mCurrentUser;
	/**
	 * Filled by the reply to request 9; "0" means no doctor, and any other value leads to the
	 * suggestion request 8.
	 */
	private String isHaveDcotor = "";// 是否有医生对接

	private TextView suggestUpdateTime;
	private TextView suggestDoctor;
	private TextView suggestContent;
	private TextView suggestContentTip;
	private DoctorFirstAdvised firstSuggest;
	/**
	 * Raw levels behind the star badge: userLevel above 0 picks yellow stars, otherwise gray, and
	 * vipNumber picks the star count.
	 */
	private int userLevel = 0;
	private int vipNumber = 0;
	private ImageView isVip;

	/**
	 * Runnables posted here run on the thread that created the fragment, after the broadcast
	 * receiver's onReceive has returned.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a SlidingFragmentActivity, otherwise this cast throws
		// ClassCastException.
		mHelper = ((SlidingFragmentActivity) activity).getSlidingMenu();
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Cleared so toggle, showSecondaryMenu and the broadcast runnable skip the menu once the
		// fragment has no activity.
		mHelper = null;
		super.onDetach();
	}

	private void toggle() {
		if (mHelper != null) {
			mHelper.toggle();
		}
	}

	private void showSecondaryMenu() {
		if (mHelper != null) {
			mHelper.showSecondaryMenu();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		// The level strings must parse as ints, or parseInt throws NumberFormatException; without
		// account info both stay 0.
		if (User.getInfo() != null) {
			userLevel = Integer.parseInt(User.getInfo().getUserLevel());
			vipNumber = Integer.parseInt(User.getInfo().getUserVipLevel());
		}

		// Read by the blood button in onClick to choose between asking to enable Bluetooth and
		// opening the device screen.
		mLocalBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		LandaviaApi.setOnlineState("1", ONLINESTATE, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.health_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initView must run before registerReceiver, because the receiver's runnables use
		// mSubUserListView, which initView creates.
		initView(view);
		initJpush();
		registerReceiver();
		appStart = (Button) view.findViewById(R.id.blood_btn);
		appStart.setOnClickListener(this);

	}

	/**
	 * Builds the panels and the observer chain; no observer loads data here, the first load comes
	 * from the notification in onResume.
	 */
	private void initView(View view) {

		/**
		 * 初始化数据
		 */
		this.initListView(view);

		/**
		 * 初始化头像
		 */
		mIcon = new Icon(getActivity(), view, false);
		mIcon.setListener(this);// 照片事件
		mIcon.setOnShowListener(this);// 打开事件
		mIcon.setOnDismissListener(this);// 关闭事件

		mHealthTypeView = new HealthTypeView(view);
		mSubUserListView = new SubUserListView(view);
		mSubUserListView.addObserver(mIcon);
		mSubUserListView.addObserver(mHealthTypeView);
		mSubUserListView.addObserver(new SevenBloodReport(view));
		// Observable notifies the last observer added first: the list sets the current member
		// before the panels load for it.
		mSubUserListView.addObserver(mSubUserListView);

		// Registered in onResume and unregistered in onPause, so rotation callbacks only arrive
		// while the fragment is resumed.
		mGSensor = new GravitySensor(getActivity());
		mGSensor.setListener(this);
		healthFragment = this;

	}

	private Button appStart;
	/**
	 * Listens for the "android.update.data" action. With RightMenuToUpdate true it reloads the
	 * panels and redraws the star badge for the current member; otherwise it reloads the panels
	 * and slides the side menu back to the content.
	 */
	private BroadcastReceiver updateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateable = intent.getBooleanExtra("RightMenuToUpdate",
					false);
			if (updateable) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// notifyObservers() passes through the overridden notifyObservers(Object),
						// which calls setChanged first, so every observer runs.
						mSubUserListView.notifyObservers();
						// The same stars as the popup's switch.
						setVipView(User.getCurrentUser().getSubUserID().equals(User.getId()));
					}
				});
				
			} else {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mSubUserListView.notifyObservers();
						if (mHelper != null) {
							mHelper.showContent();
						}
						
					}
				});
				
			}
		}
	};

	private void registerReceiver() {
		// Registered in onViewCreated and unregistered in onDestroyView, so the receiver lives
		// exactly as long as the view.
		getActivity().registerReceiver(updateBroadCast,
				new IntentFilter("android.update.data"));
	}

	private void unregisterReceiver() {
		getActivity().unregisterReceiver(updateBroadCast);
	}

	private void initJpush() {
		if ("12320.tv".equals("12320.tv")) {
			UserApplication.getInstance().setAliasAndTags();
		} else {
			UserApplication.getInstance().setTestJpush();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Undoes onViewCreated: the observers are dropped so later notifications reach no view-bound
	 * panel, and the receiver registered there is removed.
	 */
	@Override
	public void onDestroyView() {
		// 清除所有的观察者
		mSubUserListView.deleteObservers();
		unregisterReceiver();

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Closes the member popup before pausing; disappear also sets isInitComplete back to true.
		if (mSubUserListView.isShow()) {
			mSubUserListView.disappear();
		}

		mGSensor.unregisterListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mGSensor.registerListener();

		// This is the first notification after onViewCreated, so it performs the initial load of
		// every panel as well as later refreshes.
		if (mSubUserListView != null) {
			// 选择成员
			mSubUserListView.notifyObservers();

		}

		// Starts the doctor chain: request 9 first, then request 8 only when onComplete finds a
		// doctor attached.
		getSuggest();

		SubUserModel currentUser = User.getCurrentUser();
		if (currentUser != null) {
			// Account info is refreshed only when the account holder is the current member; the
			// NETWORK_USER_INFO reply replaces User.getInfo and redraws the badge.
			if (currentUser.getSubUserID().equals(User.getId())) {
				LandaviaApi.getUserInfo(User.getId(), NETWORK_USER_INFO, this);
			}
		}
	}

	private void initListView(View view) {
		/**
		 * 注册事件
		 */
		view.findViewById(R.id.introduce).setOnClickListener(this);
		view.findViewById(R.id.consultation).setOnClickListener(this);
		view.findViewById(R.id.home_medicine).setOnClickListener(this);
		view.findViewById(R.id.home_sports).setOnClickListener(this);
		view.findViewById(R.id.home_food).setOnClickListener(this);
		view.findViewById(R.id.home_life).setOnClickListener(this);
		view.findViewById(R.id.doctor_item).setOnClickListener(this);
		view.findViewById(R.id.suggest_item).setOnClickListener(this);

		/**
		 * 初始化控件
		 */
		suggestUpdateTime = (TextView) view
				.findViewById(R.id.suggest_update_time);
		suggestDoctor = (TextView) view.findViewById(R.id.suggest_doctor);
		suggestContent = (TextView) view.findViewById(R.id.suggest_content);
		suggestContentTip = (TextView) view
				.findViewById(R.id.suggest_content_tip);
		isVip = (ImageView) view.findViewById(R.id.isvip);
		// Draws the badge from the levels read in onCreate; if account info was missing then, both
		// are 0 and the one gray star is shown.
		setVipView();
	}

	/**
	 * Stars of the current member. The account holder's levels come from the account info; every
	 * other member uses its own levels. Both must parse as ints.
	 */
	private void setVipView(boolean myself) {
		SubUserModel member = User.getCurrentUser();
		userLevel = Integer.parseInt(myself ? User.getInfo().getUserLevel() : member.getUserLevel());
		vipNumber = Integer.parseInt(myself ? User.getInfo().getUserVipLevel() : member.getUserVipLevel());
		setVipView();
	}

	private void setVipView() {
		// vipNumber 0 and 1 share the one-star image, and any value outside 0..5 leaves the
		// previous image. Example: userLevel 2 with vipNumber 3 gives yellowstar3; userLevel 0
		// with vipNumber 3 gives graystar3.
		if (userLevel > 0) {// 已经认证后
			switch (vipNumber) {
			case 0:
			case 1:
				isVip.setImageResource(R.drawable.yellowstar1);
				break;
			case 2:
				isVip.setImageResource(R.drawable.yellowstar2);
				break;
			case 3:
				isVip.setImageResource(R.drawable.yellowstar3);
				break;
			case 4:
				isVip.setImageResource(R.drawable.yellowstar4);
				break;
			case 5:
				isVip.setImageResource(R.drawable.yellowstar5);
				break;
			default:
				break;
			}
		} else {// 未认证用户
			switch (vipNumber) {
			case 0:
			case 1:
				isVip.setImageResource(R.drawable.graystar1);
				break;

			case 2:
				isVip.setImageResource(R.drawable.graystar2);
				break;

			case 3:
				isVip.setImageResource(R.drawable.graystar3);
				break;

			case 4:
				isVip.setImageResource(R.drawable.graystar4);
				break;

			case 5:
				isVip.setImageResource(R.drawable.graystar5);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Request id for the account-info call in onResume; it shares the fragment's id space with
	 * requests 8 and 9.
	 */
	private final int NETWORK_USER_INFO = 18;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {

		case R.id.introduce:// 简介
			toggle();
			break;
		case R.id.consultation:// 咨询
			showSecondaryMenu();
			break;
		case R.id.blood_btn:

			// With Bluetooth off, the system enable dialog starts with request code 10, and
			// onActivityResult opens MainUI only if it returns RESULT_OK.
			if (!mLocalBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);

				startActivityForResult(enableIntent, 10);
			} else {
				intent.setClass(getActivity(), MainUI.class);
				UserApplication.getInstance().startActivity(getActivity(),
						intent);
			}
			break;

		case R.id.doctor_item:
			intent.setClass(getActivity(), BloodDetectionListActivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;

		case R.id.suggest_item:
			intent.setClass(getActivity(), DoctorServiceAcitivity.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;

		case R.id.home_medicine:
			intent.setClass(getActivity(), MedicineActivity.class);
			// ClassID is 1 for home_medicine, 2 for home_food, 3 for home_life and 4 for
			// home_sports; all four open MedicineActivity.
			intent.putExtra("ClassID", 1);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;

		case R.id.home_food:
			intent.setClass(getActivity(), MedicineActivity.class);
			intent.putExtra("ClassID", 2);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;

		case R.id.home_life:
			intent.setClass(getActivity(), MedicineActivity.class);
			intent.putExtra("ClassID", 3);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;

		case R.id.home_sports:
			intent.setClass(getActivity(), MedicineActivity.class);
			intent.putExtra("ClassID", 4);
			UserApplication.getInstance().startActivity(getActivity(), intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// data is only read when the friend screen returned RESULT_OK with data. Every other result
		// goes to the avatar handler.
		if (requestCode == REQUEST_CODE_ADD_RELATIVES_AND_FRIENDS
				&& (resultCode == Activity.RESULT_OK) && data != null) {// 判断是否选择添加好友
			Bundle bundle = data.getExtras();
			User.setCurrentUser((SubUserModel) bundle
					.getSerializable("subUserModel"));
		} else {
			mSubUserListView.onResult(requestCode, data);
		}

		// Runs for every result, so all panels reload for whichever member is current after a
		// friend is added or the avatar changes.
		mSubUserListView.notifyObservers();
		// Checked separately from the branch above: a Bluetooth result first goes to the avatar
		// handler, then opens MainUI if enabling succeeded.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MainUI.class);
			UserApplication.getInstance().startActivity(getActivity(), intent);
		}
	}

	/**
	 * 选择用户对话框
	 */
	private class SubUserListView extends Observable implements View.OnClickListener,
			NetworkListener, Observer {

		private TextView userNameTitle;// 用户姓名
		/**
		 * Created again on each show and null until the first member list reply, which isShow
		 * allows for.
		 */
		private PopupWindow popupWin;// 适配器窗体
		private SubUserAdapter typeAdapter;// 显示子用户的适配器
		private WindowManager windowManager = null;
		private FrameLayout frameLayout;

		/**
		 * Only wires the title; the popup itself is built later, after the member list has been
		 * fetched.
		 */
		public SubUserListView(View view) {

			userNameTitle = (TextView) view.findViewById(R.id.select_user_id);// 姓名
			userNameTitle.setOnClickListener(this);
			frameLayout = (FrameLayout) view.findViewById(R.id.frame_layout);
			typeAdapter = new SubUserAdapter(getActivity());
		}

		public void updateTitle(String name) {
			if (userNameTitle != null) {
				userNameTitle.setText(name);
			}
		}

		/**
		 * Inflates a fresh popup each time, anchored at the top of frameLayout and moved down by
		 * its height plus 15 pixels so it opens just below that frame; its list uses the shared
		 * adapter that onDao has already filled.
		 */
		private void show(Context context) {
			view = LayoutInflater.from(context).inflate(
					R.layout.home_health_relation, null);
			popupWin = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// A non-null background lets a PopupWindow close on outside touches and the back key
			// on older platform versions.
			popupWin.setBackgroundDrawable(new BitmapDrawable());
			popupWin.setFocusable(true);

			int xPos = 0;
			int yPos = frameLayout.getHeight() + 15;

			popupWin.showAtLocation(frameLayout, Gravity.TOP, xPos, yPos);

			ListView list = (ListView) view.findViewById(R.id.list_order_type);
			list.setAdapter(this.typeAdapter);
			view.findViewById(R.id.add_relatives_and_friends)
					.setOnClickListener(this);
		}

		/**
		 * Needs show to have run at least once, since popupWin is null before that; setting
		 * isInitComplete lets rotation open full screen again.
		 */
		public void disappear() {
			popupWin.dismiss();
			setInitCompleteEnable();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.select_user_id:// 弹出窗口
				// Tapping the name fetches the member list first; the popup is shown only from
				// onComplete, once the list is in the adapter.
				LandaviaApi.subUserList(User.getId(), NETWORK_LIST, this);
				break;

			case R.id.add_relatives_and_friends:// 增加亲友
				// The adapter count includes the account holder at position 0, hence the + 1.
				// Example: a limit of "5" allows adding with the holder plus 4 friends (count 5 <
				// 6), and with the holder plus 5 friends (count 6) shows the toast instead.
				if (typeAdapter.getCount() < Integer.parseInt(User.getInfo()
						.getCanAddFriendMaxNum()) + 1) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), AddFriendActivity.class);
					UserApplication.getInstance().startActivityForResult(
							getActivity(), intent,
							REQUEST_CODE_ADD_RELATIVES_AND_FRIENDS);
				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.add_five_friend),
							Toast.LENGTH_LONG).show();
				}
				// The popup closes whether or not the friend screen was opened.
				popupWin.dismiss();
				break;
			default:
				break;
			}

		}

		private final int NETWORK_LIST = 3;

		@Override
		public void onError(int id, int code, String msg) {

		}

		@Override
		public void onDao(int id, JSONObject obj) {
			switch (id) {
			case NETWORK_LIST:
				// A null parse result leaves the adapter's previous entries in place.
				if (JsonToModel.subUserList(obj) != null) {
					typeAdapter.setSubUserList(JsonToModel.subUserList(obj));
				}
				break;
			}

		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case NETWORK_LIST:
				// Skipped while a popup is already open, so repeated replies do not stack windows.
				if (!this.isShow()) {

					show(getActivity());
				}
				break;
			}
		}

		private boolean isShow() {
			// False before the first show, while popupWin is still null.
			return popupWin != null && popupWin.isShowing();
		}

		/**
		 * Lists the members from the latest reply with the account holder inserted at position 0;
		 * each name view's tag carries its row position for the click handler.
		 */
		private class SubUserAdapter extends BaseAdapter implements
				View.OnClickListener {

			private LayoutInflater mInflater;
			private List<SubUserModel> subUserList;
			private Context context;

			public SubUserAdapter(Context context) {
				this.mInflater = LayoutInflater.from(context);
				this.context = context;
			}

			/**
			 * 初始化 增加自己用户
			 * 
			 * @param context
			 */
			private void init(Context context) {
				// Both branches leave the holder's entry at index 0, which setVipView(position ==
				// 0) and the friend limit rely on.
				if (subUserList.isEmpty()) {
					subUserList.add(User.createSubUser(context));
				} else {
					subUserList.add(0, User.createSubUser(context));
				}
			}

			public void setSubUserList(List<SubUserModel> list) {
				// The old list is emptied, then the field holds the caller's list object, which
				// init then extends with the holder entry.
				if (subUserList != null)
					subUserList.clear();

				subUserList = list;

				this.init(context);
			}

			@Override
			public int getCount() {
				return subUserList == null ? 0 : subUserList.size();
			}

			@Override
			public Object getItem(int positon) {
				Object item = null;
				// A null list or an out-of-range position falls back to a fresh holder entry
				// instead of throwing.
				try {
					item = subUserList.get(positon);
				} catch (Exception e) {
					item = User.createSubUser(getActivity());
				}
				return item;
			}

			@Override
			public long getItemId(int positon) {
				// Row ids are not used; every row reports 0.
				return 0;
			}

			private class Hold {
				TextView nameView;
				View pointView;
			}

			@Override
			public View getView(int positon, View convertView, ViewGroup parent) {
				Hold hold;
				// A recycled row reuses its Hold from the tag, so the click listener is attached
				// only once per inflated row.
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.list_order_type_item, parent, false);
					hold = new Hold();
					hold.nameView = (TextView) convertView
							.findViewById(R.id.show_type);
					hold.nameView.setOnClickListener(this);
					hold.pointView = convertView.findViewById(R.id.point);
					convertView.setTag(hold);
				} else {
					hold = (Hold) convertView.getTag();
				}
				// Stored on every bind, because a recycled row can come back at a different
				// position.
				hold.nameView.setTag(new Integer(positon));

				hold.nameView.setText(this.getItemFromList(positon)
						.getSubUserName());

				// pointView is visible only while the member's isHasSee flag is true.
				if (this.getItemFromList(positon).isHasSee()) {
					hold.pointView.setVisibility(View.VISIBLE);
				} else {
					hold.pointView.setVisibility(View.GONE);
				}

				return convertView;
			}

			private SubUserModel getItemFromList(int positon) {
				return (SubUserModel) this.getItem(positon);
			}

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.show_type:

					// 按钮选择的类型

					int position = ((Integer) v.getTag()).intValue();

					/**
					 * 更改当前类型
					 */
					User.setCurrentUser(this.getItemFromList(position));
					// Position 0 is the account holder.
					setVipView(position == 0);

					/**
					 * 销毁该对话款
					 */
					disappear();

					popupWin.dismiss();

					// Resolves to the enclosing SubUserListView's notifyObservers, reloading every
					// panel for the member just chosen.
					notifyObservers();
					break;
				default:
					break;
				}
			}

		}

		private View view;

		@Override
		public void update(Observable observable, Object data) {
			// Copies the shared current member into the fragment field that HealthTypeView reads,
			// then refreshes the avatar and the title.
			mCurrentUser = User.getCurrentUser();

			/**
			 * 更新头像
			 */
			mIcon.setCurrentUser(mCurrentUser);

			updateName();

		}

		private void updateName() {
			if (mCurrentUser != null) {
				/**
				 * 更新姓名title
				 */
				if (mCurrentUser.getSubUserName().equals("")) {
					userNameTitle.setText("您");
				} else {
					userNameTitle.setText(mCurrentUser.getSubUserName());
				}

				userNameTitle.postInvalidate();
			}
		}

		public void onResult(int requestCode, Intent data) {
			// Passes the request code and data on to the avatar Icon unchanged.
			mIcon.result(requestCode, data);
		}

		@Override
		public void notifyObservers(Object data) {
			// Without setChanged, Observable.notifyObservers would return without calling any
			// observer; the no-argument notifyObservers() also lands here.
			setChanged();
			super.notifyObservers(data);
		}

	}

	/**
	 * 七天血糖报告
	 */
	private class SevenBloodReport implements NetworkListener, Observer {

		private TextView reportUpdateTime;
		private TextView reportContent;
		private TextView contentTip;
		/**
		 * Each request here passes this object as its listener, so these ids need only be unique
		 * within this class.
		 */
		private final int NETWORK_GROBEL = 1;
		private final int NETWORK_BLOOD_DETECTION = 2;
		/**
		 * The single ASCII a and b in the template become the number of checks done and the number
		 * still needed to reach seven.
		 */
		private String template = "您已经检查了a次血糖,仅需再检测b次,将会为您提供一份血糖检测报告.";
		private SubFriendInfoModel subFriendInfo;
		/**
		 * Reused across requests: emptied and refilled by each blood-detection reply.
		 */
		private List<BloodDetectionModel> list = new ArrayList<BloodDetectionModel>();

		public SevenBloodReport(View view) {
			reportUpdateTime = (TextView) view
					.findViewById(R.id.report_update_time);
			reportContent = (TextView) view.findViewById(R.id.report_content);
			contentTip = (TextView) view.findViewById(R.id.report_content_tip);
		}

		@Override
		public void onError(int id, int code, String msg) {

		}

		@Override
		public void onDao(int id, JSONObject data) {
			switch (id) {
			case NETWORK_GROBEL:
				subFriendInfo = JsonToModel.getGlobalParams(data);
				break;

			case NETWORK_BLOOD_DETECTION:
				if (!list.isEmpty() ) {
					list.clear();
				}
				JsonToModel.bloodDetectionList(data, list);
				break;

			default:
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case NETWORK_GROBEL:
				// subFriendInfo must be set and glucoseNum must parse as an int; at seven or more
				// the report is fetched instead of showing the count message. Example: 3 fills a
				// with 3 and b with 4.
				int glucoseNum = Integer.parseInt(subFriendInfo
						.getGlucoseNum());
				if (glucoseNum >= 7) {
					contentTip.setVisibility(View.GONE);
					
					// Requests the current member's report list; onComplete shows only the entry
					// at index 0.
					LandaviaApi.bloodDetectionList(User.getCurrentUser()
							.getSubUserID(), 0, 10, NETWORK_BLOOD_DETECTION,
							this);

				} else {
					// replace swaps every a and then every b; the digits put in for a contain no
					// b, so the second replace only touches the template's own b.
					reportContent.setText(template.replace("a",
							glucoseNum + "").replace("b", (7 - glucoseNum)+""));
					contentTip.setVisibility(View.VISIBLE);
				}

				break;

			case NETWORK_BLOOD_DETECTION:
				// An empty reply leaves the previous time and content on screen.
				if (!list.isEmpty()) {
					BloodDetectionModel model = list.get(0);
					reportUpdateTime.setText(UtilsMethod
							.TimeStamp2Date(model.getUpdateTime()));
					reportContent.setText(model.getContent());
				}
				break;
			default:
				break;
			}

		}

		@Override
		public void update(Observable observable, Object data) {
			getReport();
		}

		private void getReport() {

			// Without a current member no request is made and the panel keeps its old text.
			if (User.getCurrentUser() != null) {
				LandaviaApi.getGlobalParams(User.getCurrentUser()
						.getSubUserID(), NETWORK_GROBEL, this);
			}

		}
	}

	/**
	 * 血压和血糖测量图表
	 * 
	 */
	public class HealthTypeView implements View.OnClickListener, NetworkListener,
			ChartView.ChartViewBaseAdapter, Observer {

		private LinearLayout healthBloodI;
		private LinearLayout healthBloodII;
		private TextView healthBloodValue;
		private TextView timeTitle;// 测量时间栏
		/**
		 * Button ids in type order: index 0 systolic, 1 diastolic, 2 heart rate, 3 blood; a type
		 * value indexes this array and matches measure_type in lastMeasures.
		 */
		private final int[] mButtonIdArray = { R.id.health_systolic,
				R.id.health_diastolic, R.id.health_heart, R.id.health_blood,

		};
		private List<HealthTopButton> mList;
		/**
		 * Selects row 1 of areaX in getAreaXSize; nothing in this class changes it.
		 */
		private int timeType = 1;// 时间段
		/**
		 * Currently selected measurement type, starting at 3, the blood button.
		 */
		private int type = 3;// 测量类型
		private ChartView chart;// 网销图
		/**
		 * Chart data from the last measure-list reply; getCount and getAreaYSize return 0 while it
		 * is null.
		 */
		private HealthMeasureModel mesaureModel;
		/**
		 * Latest value per type; starts as four empty entries, is cleared on each member change
		 * and replaced by each measure-data reply.
		 */
		private List<LastMeasureDataModel> lastMeasures;
		private ProgressBar waitting;

		public HealthTypeView(View view) {
			mList = new ArrayList<HealthTopButton>();
			lastMeasures = new ArrayList<LastMeasureDataModel>();
			healthBloodI = (LinearLayout) view
					.findViewById(R.id.health_blood_I);
			healthBloodII = (LinearLayout) view
					.findViewById(R.id.health_blood_II);
			healthBloodValue = (TextView) view
					.findViewById(R.id.health_blood_value);
			timeTitle = (TextView) view.findViewById(R.id.update_time);
			for (int i = 0; i < mButtonIdArray.length; i++) {
				HealthTopButton button = (HealthTopButton) view
						.findViewById(mButtonIdArray[i]);
				button.setOnClickListener(this);
				mList.add(button);

				LastMeasureDataModel lastMeasures = new LastMeasureDataModel();
				this.lastMeasures.add(lastMeasures);
			}

			view.findViewById(R.id.full_screen).setOnClickListener(this);

			// 初始化网销图
			chart = (ChartView) view.findViewById(R.id.chart_view);
			// The chart ignores touches; the full-screen button or turning to landscape opens the
			// larger view.
			chart.setTouchable(false);
			chart.setAdapter(this);

			waitting = (ProgressBar) view.findViewById(R.id.waiting);
		}

		/**
		 * 重置即时测量数值
		 */
		private void reset() {
			// Each button is reset with its own index.
			for (int i = 0; i < mList.size(); i++) {
				HealthTopButton button = mList.get(i);
				button.reset(i);
			}
		}

		private void reset(int index) {
			mList.get(index).reset(index);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.health_blood:

				this.selectType(3);
				break;
			case R.id.health_systolic:
				// 选择收缩压
				this.selectType(0);
				break;
			case R.id.health_diastolic:
				// 选择舒张压
				this.selectType(1);
				break;
			case R.id.health_heart:
				// 选择心跳
				this.selectType(2);
				break;

			case R.id.full_screen:
				// 进入全屏
				this.startFullScreen();
				break;
			}
		}

		public void startFullScreen() {

			// Uses the month of the selected type's last measurement, or the fixed placeholder
			// range when there is none.
			LastMeasureDataModel model = this.findLastMeasures(type);

			Time time;

			if (model != null) {
				time = this.calculateTime(model.getTime());
			} else {
				time = new Time("1970-1-1", "1970-1-31");
			}

			Intent intent = new Intent(getActivity(), FullScreenActivity.class);

			intent.putExtra("Type", type);
			intent.putExtra("StartTime", time.getStartTime());
			intent.putExtra("EndTime", time.getEndTime());

			startActivity(intent);
		}

		/**
		 * 查找最后一次时间
		 * 
		 * @param type
		 * @return
		 */
		private LastMeasureDataModel findLastMeasures(int type) {
			LastMeasureDataModel lastMeasure = null;

			for (int i = 0; i < lastMeasures.size(); i++) {
				LastMeasureDataModel item = lastMeasures.get(i);
				if (type == item.getMeasure_type()) {
					lastMeasure = item;
					break;
				}
			}

			return lastMeasure;
		}

		/**
		 * 按下按钮
		 */
		private final void selectType(int index) {
			type = index;
			for (HealthTopButton button : mList) {
				button.setOnClick(mButtonIdArray[index]);
			}

			// Sets the time title and fetches the chart data for the newly selected type.
			sendUpdate(index, this.findLastMeasures(index));
		}

		/**
		 * 网络更新
		 * 
		 * @param type
		 *            测量表类型
		 * @param model
		 *            最近一次测量数据
		 */
		private void sendUpdate(int type, LastMeasureDataModel model) {

			if (model != null) {

				// A model with no friendly time counts as no upload, so its button is reset as
				// well.
				if (TextUtils.isEmpty(model.getFriendlyTime())) {
					timeTitle.setText("暂无数据上传");

					reset(type);
				} else {
					timeTitle.setText("最近检测上传日期："
							+ UtilsMethod.TimeStamp2Date(model.getTime()));
				}
			} else {
				timeTitle.setText("暂无数据上传");
			}
			Time time = null;
			if (model != null) {
				time = this.calculateTime(model.getTime());
			} else {
				time = new Time("1970-1-1", "1970-1-31");
			}

			// mCurrentUser must be set: it names the member whose data the chart loads, while
			// User.getId() names the account.
			LandaviaApi.measureList(User.getId(), mCurrentUser.getSubUserID(),
					type, time.getStartTime(), time.getEndTime(), timeType, 1,
					this);

			// Hidden again when the NETWORK_MEASURE_LIST reply completes.
			if (waitting != null) {
				waitting.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * 全部异常值
		 */
		private final int NETWORK_MEASURE_LIST = 1;

		/**
		 * 即时测量值
		 */
		private final int NETWORK_MEASURE_DATA = 2;

		@Override
		public void onError(int id, int code, String msg) {
		}

		@Override
		public void onDao(int id, JSONObject obj) {
			switch (id) {
			case NETWORK_MEASURE_LIST:
				// The previous model is cleared before replacement; if parsing yields null,
				// getCount reports 0.
				if (mesaureModel != null)
					mesaureModel.clear();

				mesaureModel = JsonToModel.getHealthMeasureList(obj);

				break;

			case NETWORK_MEASURE_DATA:

				// Replaces the whole list, including the four empty entries from the constructor.
				lastMeasures = JsonToModel.getLastMeasureDataList(obj);

				break;
			}

		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case NETWORK_MEASURE_LIST:
				// 更新网销图
				chart.notifyDataChange();

				// The first chart load is what allows rotation to open full screen.
				setInitCompleteEnable();

				if (waitting != null) {
					waitting.setVisibility(View.GONE);
				}

				break;

			case NETWORK_MEASURE_DATA:
				if (mCurrentUser.isDeviceI()) {// 1型
					this.updateDeviceIStatus(type);
				} else {// 2型
					this.updateDeviceIIStatus(3);
				}
				break;
			}
		}

		private void updateDeviceIStatus(int type) {

			LastMeasureDataModel model;
			for (int i = 0; i < mList.size(); i++) {
				model = this.findLastMeasures(i);

				if (model != null) {
					// Button i shows the value whose measure_type equals i, or "--" when none
					// exists.
					mList.get(i).setValue(model.getMeasure_value());
				} else {
					mList.get(i).setValue("--");
				}
			}

			this.selectType(type);
		}

		private void updateDeviceIIStatus(int type) {
			this.type = type;

			LastMeasureDataModel model = this.findLastMeasures(type);

			if (model != null) {
				healthBloodValue.setText(model.getMeasure_value());
			} else {
				healthBloodValue.setText("--");
			}

			this.sendUpdate(type, model);

		}

		@Override
		public void update(Observable observable, Object data) {
			// The layout switches and old values clear before the request, so the previous
			// member's numbers do not stay visible during loading.
			this.updateDeviceStatus();

			this.reset();

			this.clearCacheData();

			if (mCurrentUser != null) {
				LandaviaApi.lastMeasureData(User.getId(),
						mCurrentUser.getSubUserID(), NETWORK_MEASURE_DATA, this);
			}

		}

		private void updateDeviceStatus() {

			if (mCurrentUser != null) {
				if (mCurrentUser.isDeviceI()) {// 1型
					healthBloodI.setVisibility(View.VISIBLE);
					healthBloodII.setVisibility(View.GONE);
				} else {// 2型
					healthBloodI.setVisibility(View.GONE);
					healthBloodII.setVisibility(View.VISIBLE);
				}
			}

		}

		private void clearCacheData() {
			if (lastMeasures != null) {
				lastMeasures.clear();
			}
		}

		private class Time {
			private String startTime;
			private String endTime;

			public Time(String start, String end) {
				startTime = start;
				endTime = end;
			}

			public String getStartTime() {
				return startTime;
			}

			public String getEndTime() {
				return endTime;
			}

		}

		/**
		 * 计算当前月的天数
		 * 
		 * @param time
		 * @return
		 */
		private int calculateDayLength(String time) {

			// 31 is returned when no time is given.
			int num = 31;

			if (!TextUtils.isEmpty(time)) {
				String tempTime = UtilsMethod.TimeStamp2Date(time);
				int firstLength = tempTime.indexOf("-");
				int lastLength = tempTime.lastIndexOf("-");
				String yearText = tempTime.substring(0, firstLength);
				String monthText = tempTime.substring(firstLength + 1, lastLength);

				String dayLength = getDayFromYearAndMonth(yearText, monthText);

				// Two more than the month's day count. Example: a 30-day month gives 32;
				// getAreaXSize caps the result at 33, the length of areaX row 1.
				num = Integer.parseInt(dayLength) + 2;
			}

			return num;
		}

		/**
		 * 通过时间戳获取两个时间
		 * 
		 * @param timeStamp
		 * @return
		 */
		private Time calculateTime(String timeStamp) {

			// The converted text must hold year, month and day separated by '-': year is the text
			// before the first dash, month the text between the first and the last.
			String tempTime = UtilsMethod.TimeStamp2Date(timeStamp);
			int firstLength = tempTime.indexOf("-");
			int lastLength = tempTime.lastIndexOf("-");
			String yearText = tempTime.substring(0, firstLength);
			String monthText = tempTime.substring(firstLength + 1, lastLength);

			String dayLength = getDayFromYearAndMonth(yearText, monthText);

			// Example: year text Y with month text "04" gives the range Y-04-1 to Y-04-30.
			return new Time(yearText + "-" + monthText + "-1", yearText + "-" + monthText + "-"
					+ dayLength);
		}

		/**
		 * 得到一个月的天数
		 * 
		 * @param yearText
		 *            年
		 * @param monthText
		 *            月
		 * @return
		 */
		private String getDayFromYearAndMonth(String yearText, String monthText) {
			// Only the two-digit texts here count as 31- or 30-day months; any other month text,
			// "02" included, goes to the leap-year test, which needs yearText to parse as an int.
			// Example: 2000 is divisible by 400 and gets 29, while 1900 is divisible by 100 but
			// not 400 and gets 28.
			String month_big[] = { "01", "03", "05", "07", "08", "10", "12" };
			String month_little[] = { "04", "06", "09", "11" };
			List<String> list_big = Arrays.asList(month_big);
			List<String> list_little = Arrays.asList(month_little);
			String dayLength = "29";

			if (list_big.contains(String.valueOf(monthText))) {
				dayLength = "31";
			} else if (list_little.contains(String.valueOf(monthText))) {
				dayLength = "30";
			} else {
				int year = Integer.parseInt(yearText);
				if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
					dayLength = "29";
				} else {
					dayLength = "28";
				}
			}

			return dayLength;
		}

		/**
		 * Row 0 holds 26 values, row 1 holds 33 and row 2 holds 14; in every row each value equals
		 * its index.
		 */
		private final int[][] areaX = {
				{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
						18, 19, 20, 21, 22, 23, 24, 25, }

		,
				// 一月份
				{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
						18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
						32, },
				{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, }, };

		/**
		 * 通过时间类型view和点的位置返回值
		 * 
		 * @param type
		 *            时间类型
		 * @param position
		 *            点的位置
		 * @return
		 */
		private int calculateAreaX(int type, int position) {
			// position must be below the row's length or this throws
			// ArrayIndexOutOfBoundsException.
			return areaX[type][position];
		}

		@Override
		public float getX(int position) {
			// This and the other series and band getters dereference mesaureModel directly,
			// relying on being called only for positions below getCount or getAreaYSize, which are
			// 0 while it is null.
			return mesaureModel.getSeries(position).getxLabel();
		}

		@Override
		public float getY(int position) {
			return mesaureModel.getSeries(position).getyValue();
		}

		@Override
		public int getCount() {
			return mesaureModel == null ? 0 : mesaureModel.isEmptySeries() ? 0
					: mesaureModel.sizeOfSeries();
		}

		@Override
		public int getAreaX(int position) {
			// Always reads row 1, so the value equals the position for positions 0 to 32.
			return this.calculateAreaX(1, position);
		}

		@Override
		public int getAreaXSize() {

			int size;

			// Example: a last measurement in a 31-day month gives 33, equal to the row length, so
			// no cap applies; with no last measurement the full 33 is used.
			if (this.timeType == 1) {
				LastMeasureDataModel item = this.findLastMeasures(this.type);
				if (item != null) {
					String time = item.getTime();
					size = this.calculateDayLength(time);

					if (size > areaX[timeType].length) {
						return areaX[timeType].length;
					}
				} else {
					size = areaX[timeType].length;
				}

			} else {
				size = areaX[timeType].length;
			}
			return size;
		}

		@Override
		public int getAreaY(int position) {
			return mesaureModel.getYBands(position).getValue();
		}

		@Override
		public int getColor(int position) {
			int color = -1;

			// The band colour text becomes an ARGB int by replacing the first "0x" with "ff"
			// (opaque alpha) and parsing as hex; "0x00FF00" becomes "ff00FF00", whose intValue is
			// the negative int 0xFF00FF00. BigInteger is used because that value exceeds
			// Integer.MAX_VALUE, which Integer.parseInt rejects. An empty colour keeps -1, opaque
			// white.
			if (!TextUtils.isEmpty(mesaureModel.getYBands(position).getColor())) {
				String temp = mesaureModel.getYBands(position).getColor()
						.replaceFirst("0x", "ff");
				BigInteger big = new BigInteger(temp, 16);
				color = big.intValue();
			}

			return color;
		}

		@Override
		public int getAreaYSize() {
			return mesaureModel == null ? 0 : mesaureModel.isEmptyYBands() ? 0
					: mesaureModel.sizeOfYBands();
		}

		@Override
		public String getValue(int position) {
			return mesaureModel.getSeries(position).getyLabel();
		}

		@Override
		public String getAreaYLable(int position) {
			return mesaureModel.getYBands(position).getLabel();
		}

		@Override
		public String getTime(int position) {
			return UtilsMethod.TimeStamp2Date(mesaureModel.getSeries(position)
					.getxValue());
		}

		@Override
		public String defaultTime() {
			return "";
		}

	}

	/**
	 * Part of HealthActivity.FrameDispatchTouchEvent: reports whether the member popup is open.
	 */
	@Override
	public boolean isShowing() {
		return mSubUserListView.isShow();
	}

	@Override
	public boolean dialogDisappear() {
		// Returns true only when an open popup was actually dismissed.
		boolean disappear = false;
		if (mSubUserListView.isShow()) {
			mSubUserListView.disappear();

			disappear = true;
		}

		return disappear;
	}

	@Override
	public void onChangeDone(GravitySensor.GravitySensorStatus fullStatus) {
		// Landscape opens full screen only while isInitComplete is true, so rotation is ignored
		// until the chart has loaded and while the side menu or avatar dialog is open.
		if (fullStatus.equals(GravitySensor.GravitySensorStatus.LANDSCAPE)
				&& isInitComplete) {
			mHealthTypeView.startFullScreen();
		}
	}

	@Override
	public void onOpen() {
		this.setInitCompleteDisable();
	}

	private void setInitCompleteDisable() {
		this.isInitComplete = false;
	}

	private void setInitCompleteEnable() {
		this.isInitComplete = true;
	}

	@Override
	public void onClose() {

		// If the account holder is the current member and the account name is non-blank, the title
		// shows that name; otherwise it keeps the text set by updateName.
		this.setInitCompleteEnable();

		if (User.getInfo() != null) {
			if (User.getCurrentUser() != null) {
				if (User.getInfo().getUserName() != null) {
					if (!User.getInfo().getUserName().trim().equals("")) {
						if (User.getCurrentUser().getSubUserID()
								.equals(User.getId())) {
							mSubUserListView.updateTitle(User.getInfo()
									.getUserName());
						}
					}
				}
			}
		}

	}

	@Override
	public void onError(int id, int code, String msg) {

	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case 8:
			try {
				// A "suggest" value of "{}" means no suggestion, leaving firstSuggest null so
				// onComplete shows the tip; a missing key throws JSONException, which is only
				// printed.
				if (!data.getString("suggest").equals("{}")) {
					firstSuggest = JsonToModel.getNewFirstSuggest(data);
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			break;

		case 9:
			try {
				// If the key is missing, the value from the previous reply stays.
				isHaveDcotor = data.getString("isHaveDcotor");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case NETWORK_USER_INFO:
			// Stored first so onComplete can parse the levels from the fresh info.
			User.setInfo(JsonToModel.getUserInfo(data));
			break;
		}

	}

	private void getSuggest() {
		// 判断是否有医生对接
		LandaviaApi.isHaveDoctor(User.getId(), 9, this);
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case 8:
			if (firstSuggest != null) {
				suggestContentTip.setVisibility(View.GONE);
				suggestUpdateTime.setVisibility(View.VISIBLE);
				suggestUpdateTime.setText(firstSuggest.getTime());
				suggestDoctor.setVisibility(View.VISIBLE);
				suggestDoctor.setText(firstSuggest.getDoctorName() + " 医生的建议");
				suggestContent.setVisibility(View.VISIBLE);
				if ("0".equals(firstSuggest.getType()))// 文字
				{
					suggestContent.setText(firstSuggest.getContent());
				} else if ("1".equals(firstSuggest.getType()))// 图片
				{
					suggestContent.setText("[图片]");
				} else if ("2".equals(firstSuggest.getType()))// 语音
				{
					suggestContent.setText("[语音]");
				} else if ("3".equals(firstSuggest.getType()))// 文章
				{
					suggestContent.setText("[文章]");
				}
				// Cleared after display so the next reply without a suggestion shows the tip
				// instead of repeating this one.
				firstSuggest = null;
			} else {
				suggestUpdateTime.setVisibility(View.GONE);
				suggestContent.setVisibility(View.GONE);
				suggestDoctor.setVisibility(View.GONE);
				suggestContentTip.setVisibility(View.VISIBLE);
				suggestContentTip.setText("专属医生建议,让沟通再无界限!");
			}
			break;
		case 9:
			// Any value other than "0", including one kept from an earlier reply, fetches the
			// latest suggestion with request 8.
			if (isHaveDcotor.equals("0"))// 0无医生
			{
				suggestContent.setVisibility(View.GONE);
				suggestDoctor.setVisibility(View.GONE);
				suggestUpdateTime.setVisibility(View.GONE);
				suggestContentTip.setVisibility(View.VISIBLE);
				suggestContentTip.setText("专属医生建议，让沟通再无界限！");
			} else// 1 有医生
			{
				LandaviaApi.getNewFirstSuggest(User.getId(), 8, this);
			}

			break;
		case NETWORK_USER_INFO:
			// The same parse as in onCreate, now from the refreshed account info.
			userLevel = Integer.parseInt(User.getInfo().getUserLevel());
			vipNumber = Integer.parseInt(User.getInfo().getUserVipLevel());
			setVipView();
			break;
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Called when the avatar Icon's dialog closes (listener set in initView), allowing
		// rotation to open full screen again.
		this.setInitCompleteEnable();
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// Called when the avatar Icon's dialog opens, blocking the full-screen switch while it is
		// visible.
		this.setInitCompleteDisable();
	}
}
