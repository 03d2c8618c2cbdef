/*
 * Lets the user type a relative's phone number and hands it back to the caller. The confirm button
 * returns the trimmed text under "add_phone" with RESULT_OK. The back button finishes without
 * setting a result, so the caller keeps its current value. An "add_phone" extra, when present,
 * pre-fills the field.
 */
package com.landavia.mobile.user.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class AddFriendPhoneACtivity extends SwipeBackActivity implements
		OnClickListener, onBackListener, onFunctionListener {
	private String add_phone;
	private EditText add_phone_edit;
	private ImageView phone_del_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_friend_choice_phone);
		add_phone = getIntent().getStringExtra("add_phone");
		initView();
	}

	private void initView() {
		add_phone_edit = (EditText) findViewById(R.id.add_phone_edit);
		phone_del_btn = (ImageView) findViewById(R.id.phone_del_btn);
		ToolBar toolbar = (ToolBar) findViewById(R.id.head);
		phone_del_btn.setOnClickListener(this);
		toolbar.setBackListener(this);
		toolbar.setFunctionListener(this);
		toolbar.setTitle("手机号码添加");
		if (add_phone != null) {
			add_phone_edit.setText(add_phone);
		}

	}

	@Override
	public void onToolbarFunctionClick() {
		// Reuses the launching intent to carry the result. An empty field still returns "" with
		// RESULT_OK.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("add_phone", add_phone_edit.getText().toString()
				.trim());
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_del_btn:
			// Clears the field so the user can retype the number.
			add_phone_edit.setText("");
			break;

		default:
			break;
		}
	}

}
