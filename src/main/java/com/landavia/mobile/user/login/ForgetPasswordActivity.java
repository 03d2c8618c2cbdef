/*
 * Resets the password for the phone number and code that arrive as intent extras. The two password
 * fields are validated before LandaviaApi.resetPassword is called with task id 1. On completion of
 * task 1, the stored password is cleared, the phone number is saved as the account, and the login
 * page is opened. Focus changes outline the active field and warn when the first password is too
 * short.
 */
package com.landavia.mobile.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

/**
 * 忘记密码，密码重置页面.
 * 
 */
public class ForgetPasswordActivity extends SwipeBackActivity implements View.OnClickListener, View.OnFocusChangeListener,
		NetworkListener {
	private EditText firstPwd;// 输入密码
	private EditText secondPwd;// 再次输入密码
	private Button sureBtn;// 确认按钮
	private Button closeBtn;// 取消按钮
	private String mMoblie;// 手机号
	private String mCode;// 验证码
	LinearLayout firstLayout, secondLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		Bundle bundle = getIntent().getExtras();
		// The page must be started with extras, because getExtras() is dereferenced directly.
		// "mobile" and "code" are sent unchanged to the reset call.
		mMoblie = bundle.getString("mobile");
		mCode = bundle.getString("code");

		firstPwd = (EditText) findViewById(R.id.first_pwd);
		secondPwd = (EditText) findViewById(R.id.second_pwd);
		sureBtn = (Button) findViewById(R.id.find_pwd_btn);
		closeBtn = (Button) findViewById(R.id.find_close_btn);
		firstPwd.setOnFocusChangeListener(this);
		secondPwd.setOnFocusChangeListener(this);
		sureBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		firstLayout = (LinearLayout) findViewById(R.id.first_layout);
		secondLayout = (LinearLayout) findViewById(R.id.second_layout);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_close_btn:
			UserApplication.getInstance().finishActivity(this);
			break;
		case R.id.find_pwd_btn:
			ensureUpdate();
			break;
		}
	}

	/**
	 * 密码修改
	 */
	private void ensureUpdate() {
		// The checks run in order and stop at the first failure: first field empty, first field
		// shorter than 6, second field empty, fields different. For example, "abc12" is 5
		// characters and stops at the length message.
		if (firstPwd.getText().toString().trim().equals("")) {
			showTip("请输入密码!");
		} else if (firstPwd.getText().toString().trim().length() < 6) {
			showTip("密码长度不得小于6位");
		} else if (secondPwd.getText().toString().trim().equals("")) {
			showTip("请再次输入密码!");
		} else if (!firstPwd.getText().toString().equals(secondPwd.getText().toString())) {
			showTip("两次输入的密码不一致!");
		} else {
			// The task id 1 given here is the one onComplete checks before finishing the reset.
			LandaviaApi.resetPassword(mMoblie, mCode, firstPwd.getText().toString().trim(), this, 1);
		}
	}

	private void showTip(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(int taskid, int errorcode, String message) {
		showTip(message);
	}

	@Override
	public void onDao(int taskid, JSONObject result) {

	}

	@Override
	public void onComplete(int taskid) {
		if (1 == taskid) {
			showTip("密码重置成功,请重新登录");

			// The stored password is cleared and the number becomes the saved account, so the
			// login page starts with the account filled in and the new password still to be
			// entered.
			User.setPass("");
			User.setAccounts(mMoblie);
			User.save(new DataSaveToXml(this));
			Intent intent = new Intent(this, LoginActivity.class);
			UserApplication.getInstance().startActivity(this, intent);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.first_pwd) {
			// When the first field loses focus, a too-short entry is warned about and the outline
			// is removed. Gaining focus adds the register_shape outline.
			if (!firstPwd.hasFocus()) {
				if (firstPwd.getText().toString().trim().length() < 6) {
					showTip("密码长度不得小于6位");
				}
				firstLayout.setBackgroundDrawable(null);
			} else {
				firstLayout.setBackgroundResource(R.drawable.register_shape);
			}
		} else if (v.getId() == R.id.second_pwd) {
			if (!hasFocus) {
				secondLayout.setBackgroundDrawable(null);
			} else {
				secondLayout.setBackgroundResource(R.drawable.register_shape);
			}
		}

	}

}
