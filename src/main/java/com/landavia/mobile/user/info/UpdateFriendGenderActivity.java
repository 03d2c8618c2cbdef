/*
 * Lets the user choose male or female for a friend and returns the choice as a "gender" extra. Two
 * check images show the current pick, and the gender string changes on each tap of the matching
 * row. The toolbar function button sends it back with RESULT_OK, while back finishes without
 * setting a result.
 */
package com.landavia.mobile.user.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class UpdateFriendGenderActivity extends SwipeBackActivity implements
		View.OnClickListener, onBackListener, onFunctionListener {

	private FrameLayout manLayout;
	private FrameLayout womanLayout;
	private ImageView manSelect;
	private ImageView womanSelect;
	private ToolBar mHead;
	private String gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_gender);
		gender = getIntent().getStringExtra("gender");
		initView();
	}

	private void initView() {
		manLayout = (FrameLayout) findViewById(R.id.man);
		womanLayout = (FrameLayout) findViewById(R.id.woman);
		manSelect = (ImageView) findViewById(R.id.select_man);
		womanSelect = (ImageView) findViewById(R.id.select_woman);
		mHead = (ToolBar) findViewById(R.id.head);
		manLayout.setOnClickListener(this);
		womanLayout.setOnClickListener(this);
		mHead.setFunctionListener(this);
		mHead.setBackListener(this);
		mHead.setTitle("性  别");
		// Both "女" and "2" count as female, and null or any other value shows male. The incoming
		// value is kept, so "2" is returned unchanged unless the user taps a row.
		if (gender != null && (gender.equals("女") || gender.equals("2"))) {
			womanSelect.setVisibility(View.VISIBLE);
			manSelect.setVisibility(View.GONE);
		} else {
			// Male is written into gender here so that a missing or unknown value returns "男".
			gender = "男";
			manSelect.setVisibility(View.VISIBLE);
			womanSelect.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// After any tap, gender holds exactly "男" or "女", and the other check image is hidden.
		if (v.getId() == R.id.man) {
			gender = "男";
			manSelect.setVisibility(View.VISIBLE);
			womanSelect.setVisibility(View.GONE);
		} else if (v.getId() == R.id.woman) {
			gender = "女";
			manSelect.setVisibility(View.GONE);
			womanSelect.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);

	}

	@Override
	public void onToolbarFunctionClick() {
		Intent intent = getIntent();
		Bundle data = new Bundle();
		data.putString("gender", gender);
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}
}
