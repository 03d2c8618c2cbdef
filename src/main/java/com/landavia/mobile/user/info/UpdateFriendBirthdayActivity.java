/*
 * Lets the user pick a friend's birthday from a date picker and returns it to the caller as a
 * "birthday" extra. The starting value comes from the launching intent in "year-month-day" form
 * with a 1-based month. onDateSet rewrites the field and the label, and the toolbar function
 * button returns the label's text.
 */
package com.landavia.mobile.user.info;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.Calendar;

public class UpdateFriendBirthdayActivity extends SwipeBackActivity implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener, onBackListener, onFunctionListener {
	private ToolBar mHead;
	private TextView birthdayText;
	/**
	 * Holds "year-month-day" with a 1-based month, and is either the incoming extra or the last
	 * date chosen.
	 */
	private String birthday = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_birthday);
		birthday = getIntent().getStringExtra("birthday");
		initView();
	}

	private void initView() {
		this.birthdayText = (TextView) findViewById(R.id.birthday);
		mHead = (ToolBar) findViewById(R.id.head);
		birthdayText.setOnClickListener(this);
		mHead.setFunctionListener(this);
		mHead.setBackListener(this);
		// Both null and empty extras fall back to a hint. The hint is not text, so returning
		// without a pick yields an empty string.
		if (birthday != null && !birthday.equals("")) {
			birthdayText.setText(birthday);
		} else {
			birthdayText.setHint("点击选择亲友出生日期");
		}
		mHead.setTitle("亲友出生日期");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday:
			// showDialog creates the dialog through onCreateDialog once and then reuses it, so
			// getDateDalog runs only on the first tap.
			showDialog(1);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = getDateDalog();
			break;

		default:
			break;
		}
		return dialog;
	}

	private Dialog getDateDalog() {
		int year;
		int month;
		int day;
		// birthday stores a 1-based month, the picker expects a 0-based one
		if (birthday != null && birthday.contains("-")) {
			// "1990-5-7" splits into year 1990, month index 4 and day 7. A value that contains "-"
			// but has fewer than three numeric parts makes parseInt or the array index throw.
			year = Integer.parseInt(birthday.split("-")[0]);
			month = Integer.parseInt(birthday.split("-")[1]) - 1;
			day = Integer.parseInt(birthday.split("-")[2]);
		} else {
			year = Calendar.getInstance().get(Calendar.YEAR);
			month = Calendar.getInstance().get(Calendar.MONTH);
			day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			// Today's date is stored before the user confirms, but the label changes only in
			// onDateSet.
			birthday = year + "-" + (month + 1) + "-" + day;
		}
		DatePickerDialog dialog = new DatePickerDialog(this, this, year, month,
				day);
		return dialog;
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);

	}

	@Override
	public void onToolbarFunctionClick() {
		Intent intent = getIntent();
		Bundle data = new Bundle();
		// Returns the visible label, not the birthday field.
		data.putString("birthday", birthdayText.getText().toString().trim());
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// A pick on 7 May 1990 gives monthOfYear 4 and stores "1990-5-7".
		birthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
		setDisplayBirthday();
		// Sets RESULT_OK without data; a later function click replaces it with a result that
		// carries the date.
		setResult(RESULT_OK);
	}

	private void setDisplayBirthday() {
		birthdayText.setText(birthday);
	}
}
