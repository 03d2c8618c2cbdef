/*
 * Collects a user's profile (name, sex, birthday, height, weight, waistline, phone) and sends it
 * with LandaviaApi.updateHrUserInfo. Only the name is required. When task 1 completes, the page
 * fetches the user's info under task id 530, and onDao stores the parsed result in User. When task
 * 530 completes, the page opens CaptureDviceActivity for a result and passes that result back to
 * its own caller. The skip path in jumpHandler can reach the same fetch without saving, but a
 * confirm dialog is shown first if any field is filled in.
 */
package com.landavia.mobile.user.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.widget.ShowDialog;
import com.landavia.mobile.user.widget.ShowNameTextWidget;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 个人资料添加页面.
 *
 */
public class AddInfoActivity extends Activity implements View.OnClickListener,NetworkListener {

	private ToolBar mhead; //顶部栏
	private ShowNameTextWidget nameEditText,heightEditText,weightEditText,waistlineEditText,phone; //用户姓名，身高，体重，腰围，手机号
	private Button birthdayBtn; //出生日期
	private RadioButton manRadioButton;
	/**
	 * Stays 0 until updateInfo converts a non-placeholder birthday text into a timestamp.
	 */
	private long birthdayTime = 0;
	private Button nextBtn; //下一步
	private ShowDialog mShowDialog;
	/**
	 * The date the picker opens on. It starts as today and is replaced by each picked date. mMonth
	 * is zero-based, as Calendar uses, so March is 2.
	 */
	private int mYear, mMonth, mDay;
	private String mobile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_add);
		mhead = (ToolBar) findViewById(R.id.head);
		nameEditText =(ShowNameTextWidget) findViewById(R.id.info_name); //用户姓名
		nameEditText.setMaxLength(11);
		birthdayBtn = (Button) findViewById(R.id.user_birthday); //出生日期
		heightEditText = (ShowNameTextWidget) findViewById(R.id.user_height1); //身高
		heightEditText.setMaxLength(3);
		heightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		weightEditText = (ShowNameTextWidget) findViewById(R.id.user_weight1);//体重
		weightEditText.setMaxLength(3);
		weightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		waistlineEditText = (ShowNameTextWidget) findViewById(R.id.user_waistline);//腰围
		waistlineEditText.setMaxLength(3);
		waistlineEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		phone = (ShowNameTextWidget) findViewById(R.id.messag_phone); //手机号
		phone.setInputType(InputType.TYPE_CLASS_NUMBER);
		phone.setMaxLength(11);
		// The phone field is pre-filled with the stored account, so the user usually does not need
		// to type it.
		phone.setText(User.getAccounts());
		nextBtn  = (Button) findViewById(R.id.info_next);//下一步
		manRadioButton = (RadioButton) findViewById(R.id.register_man);//用户性别
		nextBtn.setOnClickListener(this);
		birthdayBtn.setOnClickListener(this);
		// 获取当前的年、月、日
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// The null check keeps the "" default when the launching intent has no "mobile" extra.
		if(getIntent().getStringExtra("mobile")!=null){
			mobile = getIntent().getStringExtra("mobile");
		}
	}
	/**
	 * 更新时间.
	 */
	private void updateDateDisplay() {
		// Formats the date as yyyy-MM-dd, turning the zero-based month into a one-based month and
		// padding both month and day to two digits. For example, mYear 1990, mMonth 2, mDay 5
		// gives "1990-03-05".
		birthdayBtn.setText(new StringBuilder().append(mYear).append("-")
				.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
				.append((mDay < 10) ? "0" + mDay : mDay));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.info_next) {
			updateInfo();
		} else if(v.getId() == R.id.function) {
			jumpHandler();
		} else if(v.getId() == R.id.sure) {
			// "sure" in the skip dialog does not save. It only fetches the user info under 530,
			// and completing that fetch opens the scan page.
			LandaviaApi.getUserInfo(User.getId(), 530, this);
		} else if(v.getId() == R.id.cancel) {
			// The dialog's "cancel" button saves the form and then dismisses the dialog.
			// mShowDialog is assigned only in jumpHandler, so this branch is reached only after
			// that dialog has been shown.
			updateInfo();
			mShowDialog.cancel();
		} else if(v.getId() == R.id.user_birthday) {
			// onCreateDialog ignores the id and always builds a date picker. onPrepareDialog then
			// reseeds it each time it reopens.
			showDialog(4097);
		} else if(v.getId() == R.id.left) {
			UserApplication.getInstance().finishActivity(this);
		}
	}
	/**
	 * 跳过按钮响应处理.
	 */
	private void jumpHandler() {
		String name = nameEditText.getText().trim();
		String birthday = birthdayBtn.getText().toString();
		String height = heightEditText.getText().toString();
		String weight = weightEditText.getText().toString();
		String waistline = waistlineEditText.getText().toString();
		boolean isShowDialog = false;
		// If any of these five fields holds text, the user is asked before skipping. If all five
		// are empty, the page goes straight to the info fetch.
		if(!name.equals("") || !birthday.equals("") || !height.equals("") || !weight.equals("") || !waistline.equals("")) {
			isShowDialog = true;
		}
		if(isShowDialog) {
            mShowDialog = new ShowDialog(this);
			mShowDialog.setLayoutID(R.layout.jump_dialog);
			mShowDialog.setShowPosition(false);
			mShowDialog.show();
			Button sure = (Button) mShowDialog.findViewById(R.id.sure);
			// Named save because, through onClick, this "cancel" button runs updateInfo.
			Button save = (Button) mShowDialog.findViewById(R.id.cancel);
			sure.setOnClickListener(this);
			save.setOnClickListener(this);
		} else {
			LandaviaApi.getUserInfo(User.getId(), 530, AddInfoActivity.this);
		}
	}
	/**
	 * 更新个人资料.
	 */
	@SuppressWarnings("unused")
	private void updateInfo() {
		String sex = "1"; //用户性别
		// Sex is sent as "1" when the man button is checked and "2" otherwise, including when
		// neither button is checked.
		if (!manRadioButton.isChecked()) {
			sex = "2";
		}
		String name = nameEditText.getText().toString(); //用户姓名
		String birthday = birthdayBtn.getText().toString();//出生日期
		String height = heightEditText.getText().toString();//身高
		String weight = weightEditText.getText().toString();//体重
		String waistline = waistlineEditText.getText().toString();//腰围
		String messagePhone = phone.getText().toString();//手机
		// Only an empty name stops the request. Height, weight, waistline and phone are sent
		// exactly as typed, including when they are empty.
		if (name.equals("")) {
			showMsg("请填写用户姓名!");
		} else {
			// Text equal to the health_birthday string resource counts as no birthday. Any other
			// text goes through UtilsMethod.DateToTimeStamp and is sent as a decimal string.
			if (birthday.equals("") ||birthday.equals(getResources().getString(R.string.health_birthday))) {
				birthday = "";
			} else {
				birthdayTime = UtilsMethod.DateToTimeStamp(birthday);
				birthday = Long.toString(birthdayTime);
			}
			final String id = User.getId(); // 用户id
			final String nickName = ""; // 昵称
			final String password = "";// 密码
			final int status = 1; // 状态
			// The nickname and password are always sent empty, and the status is always 1.
			LandaviaApi.updateHrUserInfo(id, nickName, name, sex, birthday, height,
					weight, waistline, messagePhone, password, status, this);
		}
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(int taskid, int errorcode, String message) {
		showMsg(message);
	}

	@Override
	public void onDao(int taskid, JSONObject result) {
		// Only the 530 info result is parsed. It is stored in User before onComplete opens the
		// scan page.
		if (taskid == 530) {
			User.setInfo(JsonToModel.getUserInfo(result));
		}
	}

	@Override
	public void onComplete(int taskid) {
		// Completing task 1 shows the success toast and then requests the info fetch. Only the
		// completion of 530 opens the scan page, with request code 2.
		if (taskid == 1) {
			showMsg("个人资料保存成功!");
			LandaviaApi.getUserInfo(User.getId(), 530, AddInfoActivity.this);
		} else if(taskid == 530) {
			Intent intent = new Intent(this, CaptureDviceActivity.class);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}
	
	/* 用于选取出生日期 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	}

	/**
	 * Stores the picked date, so the next reopen of the picker starts from it, and writes it onto
	 * the birthday button.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};
	/**
	 * The back key does nothing here. The page is left through its buttons or by finishing after
	 * the scan result.
	 */
	@Override
	public void onBackPressed() {
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is handled the same way, whatever its request or result code. The scanned
		// "deviceSN" is returned as "result" with result code 10, and this page closes; a scan
		// left with back brings no data, and the page closes without a result.
		if (data == null) {
			finish();
			return;
		}
		Intent resultIntent = new Intent();
		Bundle bundle = data.getExtras();
		String deviceID = bundle.getString("deviceSN");
		// The bundle still holds every extra from the scan page, with the serial number copied
		// under "result".
		bundle.putString("result", deviceID);
		resultIntent.putExtras(bundle);
		setResult(10,resultIntent);
		finish();
	}

}
