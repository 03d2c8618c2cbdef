package com.landavia.mobile.user.habit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.healthrecord.WriteDes;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * Entry screen opened from HealthConditionActivity. Its title arrives in the "title" extra.
 */
public class AddHealthConditionActivity extends SwipeBackActivity implements
android.view.View.OnClickListener, onBackListener, onFunctionListener {

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_health_condition);
		initView();
	}

	private void initView() {
		ToolBar toolBar = (ToolBar) findViewById(R.id.head);
		toolBar.setBackListener(this);
		toolBar.setFunctionListener(this);

		// Null if the caller omits the extra. HealthConditionActivity passes the text of its own
		// title view.
		title = getIntent().getStringExtra("title");
		toolBar.setTitle(title);

		findViewById(R.id.tl_title).setOnClickListener(this);
		findViewById(R.id.tl_describe).setOnClickListener(this);
		findViewById(R.id.tl_photo).setOnClickListener(this);

	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		Class<?> cls = null;
		switch (v.getId()) {

		// The title and description rows both open WriteDes with no extras, so that screen cannot
		// tell which row opened it.
		case R.id.tl_title:
			cls = WriteDes.class;
			break;

		case R.id.tl_describe:
			cls = WriteDes.class;
			break;
		default:
			break;
		}
		// views without a target screen (e.g. the photo row) do nothing
		if (cls == null) {
			return;
		}
		intent.setClass(AddHealthConditionActivity.this, cls);
		startActivity(intent);

	}

	@Override
	public void onToolbarFunctionClick() {

	}

}
