/*
 * Shows and edits the signed-in user's profile: photo, name, gender, birthday, height, weight and
 * waistline, plus a referee row that is shown or hidden. Each resume requests the profile (id 1)
 * and the referee status (id 8) through LandaviaApi. onDao parses each reply, and onComplete then
 * fills the views or toggles the row. Gender and birthday are edited here and re-sent through
 * updateHrUserInfo, with the other fields read back from the displayed text. Logout chains two
 * requests, 18 then 17, before clearing stored user data and opening the guide screen.
 */
package com.landavia.mobile.user.info;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ChoiceAdapter;
import com.landavia.mobile.user.SpecialView.ChoiceListView;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onChoiceSelectListener;
import com.landavia.mobile.user.disease.HistoryActivity;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.health.HealthFragment;
import com.landavia.mobile.user.login.GuideActivity;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HrUserInfoModel;
import com.landavia.mobile.user.models.SexModel;
import com.landavia.mobile.user.models.ShowDialogModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.SettingsPwdActivity;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.widget.Icon;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for dates, clicks, image loads, network replies, toolbar back
 * and Icon results, so the request id passed to LandaviaApi picks the branch in onDao and
 * onComplete.
 */
public class PatientInfoActivity extends SwipeBackActivity implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener,
		ImageLoaderListener, NetworkListener, onBackListener,
		Icon.onActivityForResult {

	/**
	 * Wraps the photo row; onActivityResult forwards every RESULT_OK result to it.
	 */
	private Icon mIcon;
	private ImageView mPhoto;// 头像
	private TextView mName;// 姓名
	private TextView mGender;// 性别
	private TextView mBirthday;// 生日
	private TextView mUserHeight;// 身高
	private TextView mUserWeight;// 体重
	private TextView mUserWaistline;// 腰围
	/**
	 * Set by onDao for request 1 and read by setEditText; it is null until that reply arrives.
	 */
	private HrUserInfoModel mHrUserInfoModel = null;
	private TextView name_top;
	/**
	 * Holds the two gender entries built in initSexModel, with id 1 and id 2.
	 */
	private List<ShowDialogModel> sexList = new ArrayList<ShowDialogModel>();

	/**
	 * Request code checked in onActivityResult; a result that is not OK with this code reloads the
	 * avatar.
	 */
	private final int USER_INFO_ACTIVITY = 5;

	private final int USER_INFO_PWD = 9;

	/**
	 * Set in onCreateDialog as the date picker's starting year, zero-based month and day.
	 */
	private int birthyear = 0;
	private int birthmonth = 0;
	private int day = 0;
	private LinearLayout refree_layout;
	/**
	 * Raw haveRefferee value from request 8; "0" shows the referee row, and any other value,
	 * including this initial empty string, hides it.
	 */
	private String isHaveRefree = "";
	private View lastline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_setting);
		initView();
		initSexModel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dialog 15 is not built in this class's onCreateDialog; onComplete removes it for request
		// 1 and again at the end of logout.
		showDialog(15);
		LandaviaApi.hrUserInfo(User.getId(), User.getId(), 1, this);
		// Request 8 asks whether a referee is set; its reply is handled in case 8 of onDao and
		// onComplete.
		LandaviaApi.getIsHaveReferee(this, 8);
	}

	/**
	 * The ids match the codes getGenderInt derives from the label text: 1 for 男 and 2 for 女.
	 */
	private void initSexModel() {
		// 性别1/2 男/女
		final SexModel manModel = new SexModel();
		manModel.setName("男");
		manModel.setId("1");
		sexList.add(manModel);

		final SexModel womanModel = new SexModel();
		womanModel.setName("女");
		womanModel.setId("2");
		sexList.add(womanModel);

	}

	@Override
	public void onDao(int id, JSONObject result) {
		switch (id) {
		case 1:
			mHrUserInfoModel = JsonToModel.getHrUserInfo(result);
			break;
		case 8:
			try {
				// If the key is missing, the exception is printed and isHaveRefree keeps its
				// previous value, so the referee row keeps its last state.
				isHaveRefree = result.getString("haveRefferee");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case 1:
			setEditText();
			removeDialog(15);
			break;
		case 8:
			if ("0".equals(isHaveRefree)) {
				lastline.setVisibility(View.VISIBLE);
				refree_layout.setVisibility(View.VISIBLE);
			} else {
				lastline.setVisibility(View.GONE);
				refree_layout.setVisibility(View.GONE);
			}
			break;
		// Reply to setOnlineState("0") from the logout button: the cached avatar file is deleted
		// and logout is sent as request 17, so logout starts only after the online state was set.
		case 18:
			File file = new File(Environment.getExternalStorageDirectory()
					.toString() + "/landavia/media/" + "icon.jpg");
			if (file.exists()) {
				file.delete();
			}
			LandaviaApi.logout(17, this);
			break;
		// Final logout step: credentials and alias/tags are cleared and HealthFragment's cached
		// view is dropped; the health screen and this one finish before the guide screen starts.
		case 17:
			Intent intent = new Intent();
			intent.setClass(PatientInfoActivity.this, GuideActivity.class);
			User.setSave(false);
			User.clear(new DataSaveToXml(PatientInfoActivity.this));
			User.setPass("");
			HealthFragment.healthFragment.mHealthTypeView = null;
			// 逐条删除别名和标签
			UserApplication.getInstance().setNullAliasAndTags();
			removeDialog(15);
			UserApplication.getInstance().finishActivity(HealthActivity.instance);
			PatientInfoActivity.this.finish();
			UserApplication.getInstance().startActivity(
					PatientInfoActivity.this, intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Appends two spaces and a unit only to non-empty values, so height 170 shows "170  cm"; empty
	 * values are shown as they are, and the later replace calls leave them empty.
	 */
	private void setEditText() {
		mBirthday.setText(mHrUserInfoModel.getBirthday());

		if (mHrUserInfoModel.getHeight() == " "
				|| mHrUserInfoModel.getHeight().equals("")) {
			mUserHeight.setText(mHrUserInfoModel.getHeight());
		} else {
			mUserHeight.setText(mHrUserInfoModel.getHeight() + "  " + "cm");
		}

		if (mHrUserInfoModel.getWeight() == " "
				|| mHrUserInfoModel.getWeight().equals("")) {
			mUserWeight.setText(mHrUserInfoModel.getWeight());
		} else {
			mUserWeight.setText(mHrUserInfoModel.getWeight() + "  " + "kg");
		}

		if (mHrUserInfoModel.getWaistline() == " "
				|| mHrUserInfoModel.getWaistline().equals("")) {
			mUserWaistline.setText(mHrUserInfoModel.getWaistline());
		} else {
			mUserWaistline.setText(mHrUserInfoModel.getWaistline() + "  "
					+ "cm");
		}

		mName.setText(mHrUserInfoModel.getRealName());
		name_top.setText(mHrUserInfoModel.getRealName());
		mGender.setText(mHrUserInfoModel.getGender());

	}

	private void initView() {

		mIcon = new Icon(this, findViewById(R.id.rl_photo), true);
		mIcon.setListener(this);
		mPhoto = (ImageView) findViewById(R.id.user_photo);
		// A placeholder avatar is set before the network request, so something shows while the
		// image loads.
		setPhoto(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_defaultuser2));
		// getNetworkImage skips the request when mPhoto is null, so it must run after mPhoto is
		// assigned above.
		getNetworkImage();
		mName = (TextView) findViewById(R.id.name);
		name_top = (TextView) findViewById(R.id.name_top);
		mGender = (TextView) (findViewById(R.id.sex));
		mBirthday = (TextView) (findViewById(R.id.birthday));
		mUserHeight = (TextView) findViewById(R.id.height);
		mUserWeight = (TextView) findViewById(R.id.weight);
		mUserWaistline = (TextView) findViewById(R.id.waistline);
		lastline = findViewById(R.id.lastline);
		refree_layout = (LinearLayout) findViewById(R.id.refree_layout);
		refree_layout.setOnClickListener(this);

		Button logoutBtn = (Button) findViewById(R.id.logout);
		logoutBtn.setOnClickListener(this);

		LinearLayout name_layout = (LinearLayout) findViewById(R.id.name_layout);
		name_layout.setOnClickListener(this);
		LinearLayout genderLayout = (LinearLayout) findViewById(R.id.sex_layout);
		genderLayout.setOnClickListener(this);
		LinearLayout birthday_layout = (LinearLayout) findViewById(R.id.birthday_layout);
		birthday_layout.setOnClickListener(this);
		LinearLayout height_layout = (LinearLayout) findViewById(R.id.height_layout);
		height_layout.setOnClickListener(this);
		LinearLayout weight_layout = (LinearLayout) findViewById(R.id.weight_layout);
		weight_layout.setOnClickListener(this);
		LinearLayout waistline_layout = (LinearLayout) findViewById(R.id.waistline_layout);
		waistline_layout.setOnClickListener(this);
		LinearLayout history_layout = (LinearLayout) findViewById(R.id.history_layout);
		history_layout.setOnClickListener(this);
		findViewById(R.id.pwd_layout).setOnClickListener(this);
        ToolBar toolbar = (ToolBar)findViewById(R.id.head);
        toolbar.setBackListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.name_layout:// 点击姓名部分
			Intent nameIntent = new Intent(PatientInfoActivity.this,
					UpdateUserNameActivity.class);

			UserApplication.getInstance().startActivity(PatientInfoActivity.this, nameIntent);
			break;
		case R.id.birthday_layout:// 点击生日部分
			// Dialog 1 is the date picker built in onCreateDialog.
			this.showDialog(1);
			break;

		case R.id.height_layout:// 点击身高部分
			Intent heightIntent = new Intent(PatientInfoActivity.this,
					UpdateUserHeightActivity.class);
			UserApplication.getInstance().startActivity(PatientInfoActivity.this, heightIntent);
			break;

		case R.id.weight_layout:// 点击体重部分
			Intent weightIntent = new Intent(PatientInfoActivity.this,
					UpdateUserWeightActivity.class);
			UserApplication.getInstance().startActivity(PatientInfoActivity.this, weightIntent);
			break;

		case R.id.waistline_layout:// 点击腰围部分
			Intent waistlineIntent = new Intent(PatientInfoActivity.this,
					UpdateUserWaistlineActivity.class);
			UserApplication.getInstance().startActivity(PatientInfoActivity.this, waistlineIntent);
			break;

		case R.id.history_layout:// 点击历史按钮
			Intent historyIntent = new Intent(PatientInfoActivity.this,
					HistoryActivity.class);
			UserApplication.getInstance().startActivity(PatientInfoActivity.this, historyIntent);
			break;

		case R.id.sex_layout:
			List<String> genderList = new ArrayList<String>();
			genderList.add("男");
			genderList.add("女");
			// SelectChoice saves the chosen gender itself in onChangeSelection.
			SelectChoice mSelectChoice = new SelectChoice(genderList);
			mSelectChoice.showDialog();
			break;

		case R.id.refree_layout:// 点击推荐码部分
			Intent refreeIntent = new Intent(PatientInfoActivity.this,
					UpdateUserRefreeActivity.class);
			UserApplication.getInstance().startActivity(PatientInfoActivity.this, refreeIntent);
			break;

		case R.id.logout:

			// Request 18 sets the online state to "0"; onComplete chains the remaining logout
			// steps from there.
			LandaviaApi.setOnlineState("0", 18, this);// 登出
			this.showDialog(15);
			break;

		case R.id.pwd_layout:
			Intent pwd = new Intent();
			pwd.setClass(this, SettingsPwdActivity.class);
			// The result returns through onActivityResult, where RESULT_OK is forwarded to mIcon.
			startActivityForResult(pwd, USER_INFO_PWD);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	/**
	 * Returns 0 for empty text or text without '-'; otherwise a value such as "1990-5-3" is
	 * converted by UtilsMethod.DateToTimeStamp.
	 */
	private long getBirthdayLong(String text) {
		long l = 0;

		if (!text.equals("")) {
			if (text.contains("-") == true) {
				l = UtilsMethod.DateToTimeStamp(text);
			}
		} else {
			l = 0;
		}
		return l;
	}

	/**
	 * Maps the displayed label back to the server code: 男 gives "1", 女 gives "2", and any other
	 * text gives null.
	 */
	private String getGenderInt() {
		String gender = null;
		String str = mGender.getText().toString();
		if (str.equals("男")) {
			gender = "1";
		} else if (str.equals("女")) {
			gender = "2";
		}
		return gender;
	}

	/**
	 * Year-month-day text with an unpadded month, such as 1990-5-3, written by onDateSet.
	 */
	public String birthday;

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// DatePicker months start at zero, so January (0) is written as 1.
		birthday = "" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

		setDisplayBirthday();
		setResult(RESULT_OK);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case 1:
			// Use the current date and time as the default values in the
			// picker.
			final Calendar calendar = Calendar.getInstance();

			// With no '-' in the text (no birthday yet), the picker starts at today's date.
			if (!mBirthday.getText().toString().contains("-")) {
				birthyear = calendar.get(Calendar.YEAR);
				birthmonth = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);

			} else {
				// "1990-5-3" becomes year 1990, month 4 (one less, because the picker counts from
				// zero) and day 3.
				birthyear = Integer.parseInt(mBirthday.getText().toString()
						.split("-")[0]);
				birthmonth = Integer.parseInt(mBirthday.getText().toString()
						.split("-")[1]) - 1;
				day = Integer.parseInt(mBirthday.getText().toString()
						.split("-")[2]);

			}
			// Create a new DatePickerDialog instance and return it.

			dialog = new DatePickerDialog(this, this, birthyear, birthmonth,
					day);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	/**
	 * Sends the whole profile with the new birthday, rebuilding each field from the displayed
	 * text; request 6 has no branch in onComplete, so only an error from it is reported.
	 */
	private void setDisplayBirthday() {
		mBirthday.setText(birthday);
		String name = mName.getText().toString();
		String gender = getGenderInt();
		long birthday = getBirthdayLong(mBirthday.getText().toString()
				.toString());

		// setEditText writes value, two spaces and unit, so "170  cm" becomes "170" here.
		String height = mUserHeight.getText().toString().replace("  cm", "");
		String weight = mUserWeight.getText().toString().replace("  kg", "");
		String waistline = mUserWaistline.getText().toString()
				.replace("  cm", "");
		LandaviaApi.updateHrUserInfo(User.getId(), "", name, gender, birthday
				+ "", height, weight, waistline, "", "", 6,
				PatientInfoActivity.this);
	}

	@Override
	public void onError(int id, int code, String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			mIcon.result(requestCode, data);
		} else {
			if (requestCode == USER_INFO_ACTIVITY) {
				// 更新最新数据
				getNetworkImage();
			} else {
				return;

			}
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onImageLoadComplete(int requestId, Bitmap bitmap, String imageUrl) {
		setPhoto(bitmap);
	}

	private void setPhoto(Bitmap imageBitmap) {
		mPhoto.setImageBitmap(BitmapUtils.toRoundCorner(imageBitmap, 1000));
	}

	/**
	 * Requests the large avatar only when user info is present and the photo view exists; the
	 * image arrives in onImageLoadComplete.
	 */
	private void getNetworkImage() {
		if (User.getInfo() != null) {
			if (mPhoto != null) {
				NetworkHttp
				.getBitmapFromNetwork(0, User.getInfo().getAvatarBig(), this);
			}
		}
	}



	/**
	 * Supplies the gender labels to ChoiceListView as its adapter and selection listener, and is
	 * also the listener for its own save request, whose callbacks do nothing.
	 */
	private class SelectChoice implements NetworkListener,ChoiceAdapter,onChoiceSelectListener{

		private List<String> sexList = new ArrayList<String>();

		ChoiceListView choiceListView = null;
		public SelectChoice(List<String> mList) {
			choiceListView = new ChoiceListView(PatientInfoActivity.this);
			this.sexList = mList;
		}

		
		@Override
		public void onError(int id, int code, String text) {

		}

		@Override
		public void onDao(int id, JSONObject result) {

		}

		@Override
		public void onComplete(int id) {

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
			// The label is written first because getGenderInt reads the gender code back from
			// mGender.
			mGender.setText(sexList.get(selection));
			String name = mName.getText().toString();
			String gender = getGenderInt();
			long birthday = getBirthdayLong(mBirthday.getText().toString()
					.toString());
			String height = mUserHeight.getText().toString()
					.replace("  cm", "");
			String weight = mUserWeight.getText().toString()
					.replace("  kg", "");
			String waistline = mUserWaistline.getText().toString()
					.replace("  cm", "");
			LandaviaApi.updateHrUserInfo(User.getId(), "", name,
					gender, birthday + "", height, weight,
					waistline, "", "", 6,
					this);
			choiceListView.dismissDialog();
		}
		
		/**
		 * Preselects the second entry when the current gender code is "2" and the first entry
		 * otherwise.
		 */
		public void showDialog() {
			int selection = 0;
			if (PatientInfoActivity.this.getGenderInt() == "2") {
				selection = 1;
			}
			choiceListView.showDialog("性别修改", selection, this, this);
		}
	}

}
