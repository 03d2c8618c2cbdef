/*
 * Lets the user add a relative as a sub-account or edit an existing one, chosen by whether the
 * launching intent carries a non-empty "subUserID". Each row opens one of four things for the
 * user: an editor activity for a result, the gender choice list, the birthday date picker, or a
 * popup choosing between phone entry and device scan. onActivityResult writes the returned values
 * into the row TextViews, and those TextViews are the state the save reads back. The toolbar
 * function button validates the rows and calls addSubAccount or updateSubAccount. The network
 * callbacks then toast and finish, or show the error.
 */
package com.landavia.mobile.user.settings;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.disease.HistoryActivity;
import com.landavia.mobile.user.info.UpdateFriendHeightActivity;
import com.landavia.mobile.user.info.UpdateFriendNameActivity;
import com.landavia.mobile.user.info.UpdateFriendPhoneActivity;
import com.landavia.mobile.user.info.UpdateFriendRelationActivity;
import com.landavia.mobile.user.info.UpdateFriendWaistlineActivity;
import com.landavia.mobile.user.info.UpdateFriendWeightActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Desc 新增或修改亲友
 * 
 */
public class AddFriendActivity extends SwipeBackActivity implements OnDateSetListener, OnClickListener,
		NetworkListener, onBackListener, onFunctionListener {

	/**
	 * Dialog id for showDialog and onCreateDialog. Android caches a managed dialog after it is
	 * first created, so the picker is pre-filled from the birthday row only the first time it
	 * opens.
	 */
	private final int BIRTHDAY_DIALOG = 1; // 生日日期选择dialog

	/**
	 * Request codes that handleRequestResult switches on. Network_Curd_Sub_Account is instead the
	 * request id passed to both sub-account API calls and handed back to the network callbacks.
	 */
	@SuppressWarnings("unused")
	private final int RELATION_REQUEST_CODE = 1001, GENDER_REQUEST_CODE = 1002,
			NAME_REQUESE_CODE = 1003, PHONE_REQUEST_CODE = 1004,
			DEVICE_REQUEST_CODE = 1005, Network_Curd_Sub_Account = 1,
			HEIGHT_REQUEST_CODE = 1006, WEIGHT_REQUEST_CODE = 1007,
			WAISTLINE_REQUEST_CODE = 1008, BIRTHDAY_REQUEST_CODE = 1009;

	/**
	 * Holds the gender choices. It must exist before initView, because edit mode fills the gender
	 * row through getGenderStr.
	 */
	private SelectChoice selectChoice;
	private TextView nameText, relationText, genderText, phoneText,
			phone_or_device, heightText, weightText, waistlineText,
			birthdayText;
	/**
	 * True only when "subUserID" was non-empty. It selects update versus add, the success toast,
	 * and whether onClick forwards the current values to editor screens.
	 */
	private boolean isAlterState = false; // 是否是修改亲友

	/**
	 * subUserID identifies the sub-account being edited. The three measurements are kept as bare
	 * numbers, without the unit shown in their rows, and are handed to the matching editor
	 * screens.
	 */
	private String subUserID, weight, height, waistline;
	/**
	 * Request code for AddFriendPhoneACtivity, which is launched from the popup.
	 */
	private final int ADD_PHONE_REQUEST_CODE = 2014;
	private View viewadd;
	private PopupWindow popupWinadd;
	private TextView add_cancel, add_phone, add_device;
	private TextView phone_deviceNo_title;
	/**
	 * Sent with addSubAccount: "0" after a device scan result, "1" after a phone number result. It
	 * starts at "0", and setDevice does not change it.
	 */
	private String deviceType = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend_layout);
		// selectChoice is built before initView because initView may call into it.
		selectChoice = new SelectChoice();
		initView();
		setDevice();
	}

	/**
	 * Shows the "deviceSN" extra of the current intent in the phone-or-device row. An absent or
	 * empty value leaves the row as it is.
	 */
	private void setDevice() {
		Intent intent = getIntent();
		if (intent != null) {
			String deviceNO = intent.getStringExtra("deviceSN");
			if (!TextUtils.isEmpty(deviceNO)) {
				phone_or_device.setText(deviceNO);
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before setDevice, which reads getIntent(). Without it the original
		// launching intent would be read instead of the new one.
		setIntent(intent);
		setDevice();
	}

	/**
	 * Wires every row to onClick and the toolbar to this activity, then switches to edit mode when
	 * a sub-user id was passed.
	 */
	private void initView() {
		View relationLayout = findViewById(R.id.relation_layout);
		relationLayout.setOnClickListener(this);
		findViewById(R.id.name_layout).setOnClickListener(this);
		findViewById(R.id.gender_layout).setOnClickListener(this);
		findViewById(R.id.phone_layout).setOnClickListener(this);
		findViewById(R.id.device_layout).setOnClickListener(this);
		findViewById(R.id.height_layout).setOnClickListener(this);
		findViewById(R.id.weight_layout).setOnClickListener(this);
		findViewById(R.id.waistline_layout).setOnClickListener(this);
		findViewById(R.id.birthday_layout).setOnClickListener(this);
		findViewById(R.id.history_layout).setOnClickListener(this);
		nameText = (TextView) findViewById(R.id.name);
		relationText = (TextView) findViewById(R.id.relation);
		genderText = (TextView) findViewById(R.id.gender);
		phoneText = (TextView) findViewById(R.id.phone);
		phone_or_device = (TextView) findViewById(R.id.phone_or_device);
		phone_deviceNo_title = (TextView) findViewById(R.id.phone_deviceNo_title);
		heightText = (TextView) findViewById(R.id.height);
		weightText = (TextView) findViewById(R.id.weight);
		waistlineText = (TextView) findViewById(R.id.waistline);
		birthdayText = (TextView) findViewById(R.id.birthday);
		ToolBar toolbar = (ToolBar) findViewById(R.id.head);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);
		toolbar.setTitle("新增亲友");

		// 修改状态数据回填
		subUserID = getIntent().getStringExtra("subUserID");
		// 是否存储数据判断
		if (subUserID != null && !subUserID.equals("")) {
			isAlterState = true;
			// The measurements are read before replyAlterStateToView, which formats them into
			// their rows.
			weight = getIntent().getStringExtra("weight");
			height = getIntent().getStringExtra("height");
			waistline = getIntent().getStringExtra("waistline");
			replyAlterStateToView();
			toolbar.setTitle("修改亲友资料");
		}
	}

	// 数据回填
	private void replyAlterStateToView() {
		relationText.setText(getIntent().getStringExtra("relation"));
		nameText.setText(getIntent().getStringExtra("name"));
		genderText.setText(selectChoice.getGenderStr(getIntent()
				.getStringExtra("gender")));
		phoneText.setText(getIntent().getStringExtra("phone"));
		phone_deviceNo_title.setText("亲友账号");
		String device = getIntent().getStringExtra("device");
		phone_or_device.setText(TextUtils.isEmpty(device) ? getIntent().getStringExtra("friendMobile") : device);
		setTextViewValue(height, " cm", heightText);
		setTextViewValue(weight, " kg", weightText);
		setTextViewValue(waistline, " cm", waistlineText);
		birthdayText.setText(getIntent().getStringExtra("birthday"));
		findViewById(R.id.device_layout).setEnabled(false);
		phone_or_device.setCompoundDrawables(null, null, null, null);
		findViewById(R.id.history_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A new intent is built for each click; the switch only sets its target class and the
		// per-row extras.
		Intent intent = new Intent();
		// 保存修改后状态
		if (isAlterState == true) {
			saveAlterState(intent);
		}
		// 判断跳转执行事件
		switch (v.getId()) {
		case R.id.relation_layout:
			intent.setClass(this, UpdateFriendRelationActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					RELATION_REQUEST_CODE);
			break;
		// The device row does not launch a screen directly; the popup lets the user pick phone
		// entry or device scan.
		case R.id.device_layout:
			popwin();
			break;
		case R.id.name_layout:
			intent.setClass(this, UpdateFriendNameActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					NAME_REQUESE_CODE);
			break;
		case R.id.gender_layout:
			// Gender is picked in place, so no activity result is involved.
			selectChoice.showDialog();
			break;
		case R.id.phone_layout:
			intent.setClass(this, UpdateFriendPhoneActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					PHONE_REQUEST_CODE);
			break;
		case R.id.birthday_layout:
			showDialog(BIRTHDAY_DIALOG);
			break;
		case R.id.height_layout:
			// The measurement rows pass their current bare value so the editor can start from it,
			// e.g. "170" rather than "170 cm".
			intent.putExtra("height", height);
			intent.setClass(this, UpdateFriendHeightActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					HEIGHT_REQUEST_CODE);
			break;
		case R.id.weight_layout:
			intent.putExtra("weight", weight);
			intent.setClass(this, UpdateFriendWeightActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					WEIGHT_REQUEST_CODE);
			break;
		case R.id.waistline_layout:
			intent.putExtra("waistline", waistline);
			intent.setClass(this, UpdateFriendWaistlineActivity.class);
			UserApplication.getInstance().startActivityForResult(this, intent,
					WAISTLINE_REQUEST_CODE);
			break;
		// Started without a result, so nothing comes back to handleRequestResult.
		case R.id.history_layout:
			intent.putExtra("subUserID", subUserID);
			intent.setClass(this, HistoryActivity.class);
			UserApplication.getInstance().startActivity(this, intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Copies relation, name, gender as "1" or "2", phone, account text and birthday into the
	 * intent as extras. The values are read from the TextViews at the moment of the click.
	 */
	private void saveAlterState(Intent intent) {
		String relation = relationText.getText().toString().trim();
		String name = nameText.getText().toString().trim();
		String gender = selectChoice.getGenderInt().toString().trim();
		String phone = phoneText.getText().toString();
		String deviceNO = phone_or_device.getText().toString().trim();
		String birthday = birthdayText.getText().toString();

		intent.putExtra("relation", relation);
		intent.putExtra("name", name);
		intent.putExtra("gender", gender);
		intent.putExtra("phone", phone);
		intent.putExtra("device", deviceNO);
		intent.putExtra("birthday", birthday);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled screens and results without data are dropped, so the rows keep their values.
		if (resultCode == RESULT_OK && data != null) {
			handleRequestResult(requestCode, data.getExtras());
		}
	}

	/**
	 * Reads the bundle key that matches each editor's request code. The two account cases also set
	 * deviceType and retitle the row, so whichever of device scan or phone entry came last decides
	 * what addSubAccount is told. The measurement cases show the value with its unit and keep the
	 * bare value in the field.
	 */
	private void handleRequestResult(int requestCode, Bundle bundle) {
		switch (requestCode) {
		case RELATION_REQUEST_CODE:
			relationText.setText(bundle.getString("relation"));
			break;
		case GENDER_REQUEST_CODE:
			genderText.setText(bundle.getString("gender"));
			break;
		case NAME_REQUESE_CODE:
			nameText.setText(bundle.getString("name"));
			break;
		case PHONE_REQUEST_CODE:
			phoneText.setText(bundle.getString("phone"));
			break;
		case DEVICE_REQUEST_CODE:
			phone_or_device.setText(bundle.getString("deviceSN"));
			deviceType = "0";
			phone_deviceNo_title.setText("设备编码");

			break;
		case HEIGHT_REQUEST_CODE:
			setTextViewValue(bundle.getString("height"), " cm", heightText);
			height = bundle.getString("height");
			break;
		case WEIGHT_REQUEST_CODE:
			setTextViewValue(bundle.getString("weight"), " kg", weightText);
			weight = bundle.getString("weight");
			break;
		case WAISTLINE_REQUEST_CODE:
			setTextViewValue(bundle.getString("waistline"), " cm", waistlineText);
			waistline = bundle.getString("waistline");
			break;
		case BIRTHDAY_REQUEST_CODE:
			birthdayText.setText(bundle.getString("birthday"));
			break;
		case ADD_PHONE_REQUEST_CODE:
			deviceType = "1";
			phone_or_device.setText(bundle.getString("add_phone"));
			phone_deviceNo_title.setText("亲友手机号");
			break;
		default:
			break;
		}
	}

	/**
	 * Appends the unit only to a non-empty value, e.g. "65" with " kg" gives "65 kg". Null or ""
	 * clears the view, so a bare unit is never shown.
	 */
	private void setTextViewValue(String source, String unit, TextView view) {
		if (source == null || source.equals("")) {
			view.setText("");
		} else {
			view.setText(source + unit);
		}
	}

	/**
	 * Desc 联网成功回调
	 */
	@Override
	public void onComplete(int id) {
		// In edit mode, if the edited sub-account matches the current User's sub-user id, the
		// cached sub-user name is replaced with the name row's text.
		if (isAlterState == true) {
			Toast.makeText(AddFriendActivity.this, "亲友信息修改成功", Toast.LENGTH_LONG)
					.show();
			if (User.getCurrentUser().getSubUserID().equals(subUserID)) {
				User.getCurrentUser().setSubUserName(
						nameText.getText().toString());
			}
		} else {
			Toast.makeText(AddFriendActivity.this, "恭喜您添加亲友成功!亲友的每次血糖检测都会第一时间推送给您",
					Toast.LENGTH_LONG).show();
		}
		// Finishes in both modes once the call succeeds.
		UserApplication.getInstance().finishActivity(this);
	}

	/**
	 * Desc 联网成功返回空
	 */
	@Override
	public void onDao(int id, JSONObject object) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than BIRTHDAY_DIALOG yields null.
		Dialog dialog = null;
		switch (id) {
		case BIRTHDAY_DIALOG:
			dialog = getDateDalog();
			break;
		}
		return dialog;
	}

	// 生日选择dialog
	private Dialog getDateDalog() {
		// The birthday row is read as "year-month-day" with a 1-based month, as onDateSet writes
		// it. For example, "1980-3-15" opens the picker at year 1980, month index 2, day 15. Text
		// without "-" falls back to today.
		String birthday = birthdayText.getText().toString().trim();
		int year, month, day;
		if (birthday != null && birthday.contains("-")) {
			year = Integer.parseInt(birthday.split("-")[0]);
			// 显示的月份从1开始，DatePickerDialog的月份从0开始
			month = Integer.parseInt(birthday.split("-")[1]) - 1;
			day = Integer.parseInt(birthday.split("-")[2]);
		} else {
			// Calendar.MONTH is already 0-based, so no adjustment is needed in this branch.
			year = Calendar.getInstance().get(Calendar.YEAR);
			month = Calendar.getInstance().get(Calendar.MONTH);
			day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			String dateStr = year + "-" + month + "-" + day;
		}
		return new DatePickerDialog(this, this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Converts the picker's 0-based month back to 1-based without zero padding, e.g. 1980, 2,
		// 15 gives "1980-3-15", the form getDateDalog parses.
		setDisplayBirthday(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
		// 回传接收
		setResult(RESULT_OK);
	}

	private void setDisplayBirthday(String birthday) {
		birthdayText.setText(birthday);
	}

	/**
	 * Desc 获取性别的类
	 */
	private class SelectChoice implements ChoiceAdapter, onChoiceSelectListener {
		private ChoiceListView choiceListView;
		private List<String> sexList = new ArrayList<String>();

		public SelectChoice() {
			sexList.add("男");
			sexList.add("女");
			choiceListView = new ChoiceListView(AddFriendActivity.this);
		}

		@Override
		public int getCount() {
			return sexList.size();
		}

		@Override
		public String getItem(int position) {
			return sexList.get(position);
		}

		@Override
		public void onChangeSelection(int selection) {
			// Writes the chosen label into the row and closes the list.
			genderText.setText(sexList.get(selection));
			choiceListView.dismissDialog();
		}

		public void showDialog() {
			// Preselects getGenderInt() - 1: 男 maps to index 0, 女 to index 1, and an empty row
			// preselects 男.
			choiceListView.showDialog("性别修改", getGenderInt() - 1, this, this);
		}

		/**
		 * Maps a stored value to a label: "1" or "男" gives 男, anything else gives 女.
		 */
		private String getGenderStr(String mGender) {

			if ("1".equals(mGender) || "男".equals(mGender)) {

				return "男";
			} else {
				return "女";

			}
		}

		/**
		 * Returns 1 for 男 and 2 for 女, and 1 when the row holds anything else, including empty.
		 */
		public Integer getGenderInt() {

			if (genderText.getText().toString().equals("男")) {
				return 1;
			} else if (genderText.getText().toString().equals("女")) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	/**
	 * The method call when function tools is clicked.
	 */
	@Override
	public void onToolbarFunctionClick() {
		String relation = relationText.getText().toString().trim();
		String name = nameText.getText().toString().trim();
		String gender = selectChoice.getGenderInt().toString().trim();
		String phone = phoneText.getText().toString();
		String deviceNO = phone_or_device.getText().toString().trim();
		String height = heightText.getText().toString();
		String weight = weightText.getText().toString();
		String waistline = waistlineText.getText().toString();
		String birthday = birthdayText.getText().toString();
		// 合法性判断执行
		if (TextUtils.isEmpty(relation)) {
			Toast.makeText(this, "亲友关系不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "亲友姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(deviceNO)) {
			Toast.makeText(this, "亲友手机号或设备号不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(gender)) {
			Toast.makeText(this, "性别不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Strips the display units, so "170 cm" becomes "170" and an empty row stays "".
			String heightValue = height.replace(" cm", "");
			String weightValue = weight.replace(" kg", "");
			String waistlineValue = waistline.replace(" cm", "");
			if (isAlterState) {
				LandaviaApi.updateSubAccount(subUserID, relation, name, gender,
						phone, UtilsMethod.DateToTimeStamp(birthday) + "",
						heightValue, weightValue, waistlineValue, Network_Curd_Sub_Account, this);
			} else {
				LandaviaApi.addSubAccount(relation, name, gender, phone,
						deviceNO, UtilsMethod.DateToTimeStamp(birthday) + "",
						heightValue, weightValue, waistlineValue, User.getIsdemo(), Network_Curd_Sub_Account,
						this, deviceType);
			}
		}

	}

	/**
	 * The method call when onBackListener is clicked.
	 */
	@Override
	public void onToolbarBackClick() {
		// Leaves without saving anything.
		UserApplication.getInstance().finishActivity(AddFriendActivity.this);

	}

	@Override
	public void onError(int id, int errorCode, String errorInfo) {
		// Shows the server's message and keeps the screen open so the user can retry.
		Toast.makeText(this, errorInfo, Toast.LENGTH_LONG).show();
	}

	/**
	 * Inflates a new full-screen popup on each call and anchors it at the bottom of the scroll
	 * view. Each choice dismisses the popup after launching its screen.
	 */
	private void popwin() {
		// 加载布局文件
		viewadd = getLayoutInflater().inflate(R.layout.add_friend_choice, null,
				false);
		popupWinadd = new PopupWindow(viewadd, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
         // 设置该属性，使PopupWindow的背景透明
         popupWinadd.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow弹出窗体可点击
		popupWinadd.setFocusable(true);
		// 设置PopupWindow弹出窗体动画效果
		popupWinadd.setAnimationStyle(R.style.AnimBottom);
		popupWinadd.showAtLocation((View) findViewById(R.id.add_scrollview),
				Gravity.BOTTOM, 0, 0);
		add_cancel = (TextView) viewadd.findViewById(R.id.add_cancel);
		add_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popupWinadd.dismiss();
			}
		});
		add_phone = (TextView) viewadd.findViewById(R.id.add_phone);
		add_device = (TextView) viewadd.findViewById(R.id.add_device);
		add_phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Launched with no extras, so the phone screen starts with an empty field.
				Intent intent = new Intent(AddFriendActivity.this,
						AddFriendPhoneACtivity.class);
				UserApplication.getInstance().startActivityForResult(
						AddFriendActivity.this, intent, ADD_PHONE_REQUEST_CODE);
				popupWinadd.dismiss();
			}
		});
		add_device.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// RequestType 2 is passed to the scan screen. Its result arrives under
				// DEVICE_REQUEST_CODE with a "deviceSN" extra.
				Intent intent = new Intent(AddFriendActivity.this,
						CaptureDviceActivity.class);
				intent.putExtra("RequestType", 2);
				UserApplication.getInstance().startActivityForResult(
						AddFriendActivity.this, intent, DEVICE_REQUEST_CODE);
				popupWinadd.dismiss();
			}
		});
	}

}
