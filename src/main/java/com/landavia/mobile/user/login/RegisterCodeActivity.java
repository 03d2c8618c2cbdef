/*
 * Registration screen for a mobile number. Typing an 11-character number prefills the password
 * with its last six digits; Next validates the number and sends userRegister as request 4. When
 * that completes, the app logs in (request 5), stores the account, password and token, fetches
 * user info (request 2), then marks the user saved and opens HealthActivity. Dialog 15 is shown
 * while registering and removed in every error and completion callback.
 */
package com.landavia.mobile.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 手机号注册
 */
public class RegisterCodeActivity extends SwipeBackActivity implements
		TextWatcher, View.OnClickListener,NetworkListener {
	private EditText mMobile;
	private Button register_next, mClose;
	private EditText recommend_number, register_pwd;
	private LinearLayout accountLayout, passLayout, recommendLayout;
	
	private LoginModel model;
	
	/**
	 * Stays "0" in this class, so the register branch in onClick always runs.
	 */
	private String LoginType = "0";

	private Button showDemo;

	/**
	 * Shared between the prefill, the register call and the login after registration, then saved
	 * into User.
	 */
	private String pwd = "";

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_layout);
		mMobile = (EditText) findViewById(R.id.register_mobile);
		recommend_number = (EditText) findViewById(R.id.recommend_number);
		register_next = (Button) findViewById(R.id.register_next);
		mClose = (Button) findViewById(R.id.back);
		register_next.setOnClickListener(this);
		mClose.setOnClickListener(this);
		register_pwd = (EditText) findViewById(R.id.register_pwd);
		accountLayout = (LinearLayout) findViewById(R.id.account);
		passLayout = (LinearLayout) findViewById(R.id.passLayout);
		recommendLayout = (LinearLayout) findViewById(R.id.recommendLayout);

		mMobile.addTextChangedListener(this);

		mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1)
					accountLayout
							.setBackgroundResource(R.drawable.register_shape);
				else
					accountLayout.setBackgroundDrawable(null);
			}
		});
		recommend_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1)
					recommendLayout
							.setBackgroundResource(R.drawable.register_shape);
				else
					recommendLayout.setBackgroundDrawable(null);
			}
		});

		register_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1)
					passLayout.setBackgroundResource(R.drawable.register_shape);
				else
					passLayout.setBackgroundDrawable(null);
			}
		});

		showDemo = (Button) findViewById(R.id.demo);

		showDemo.setOnClickListener(this);
	}

	/**
	 * Clears the stored account and password, then logs in with both empty, type "1", as request
	 * 5, the same id as the post-registration login.
	 */
	private void showDemo() {
		User.setAccounts("");
		User.setPass("");
		LandaviaApi.login(User.getAccounts(),
				User.getPass(), "1", 5,
				RegisterCodeActivity.this);
	}

	// 默认密码取手机号后6位
	private void getPwd(String result) {
		// Only longer strings change pwd; a shorter one leaves the previous value. Example:
		// "13812345678" gives "345678".
		if (result.length() > 6) {
			pwd = result.substring(result.length() - 6, result.length());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			toGuideView();
			break;
		case R.id.register_next:
				// The empty check uses trimmed text, but the pattern check uses the raw text, so
				// surrounding spaces fail it.
				if (mMobile.getText().toString().trim().equals("")){
					Toast.makeText(RegisterCodeActivity.this, "请输入手机号码!", Toast.LENGTH_LONG).show();
					return;
				}
				if (!isMobileNO(mMobile.getText().toString())){
					Toast.makeText(RegisterCodeActivity.this, "请输入正确的手机号码!", Toast.LENGTH_LONG).show();
					return;
				}
			
			if (!LoginType.equals("third")) {
				// Read at click time, so a password the user typed over the prefill is the one
				// registered.
				pwd = register_pwd.getText().toString();
				this.showDialog(15);
				LandaviaApi.userRegister(
						mMobile.getText().toString().trim(), pwd,
						4, this,
						recommend_number.getText().toString().trim());
			}
			break;
		case R.id.demo:
			showDemo();
			break;
		}
	}

	/**
	 * 判断是否是手机号
	 */
	private boolean isMobileNO(String mobiles) {
		// matches() needs the whole string to fit: a 1 followed by exactly ten digits, 11
		// characters in all. "13812345678" passes; "1381234567" fails.
		Pattern p = Pattern.compile("(1)\\d{10}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any length other than 11 clears the password field, including a password the user typed.
		if (mMobile.getText().length() == 11){
			getPwd(mMobile.getText().toString().trim());
			register_pwd.setText(pwd);
		} else {
			register_pwd.setText("");
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void toGuideView() {
		this.finish();
	}

	@Override
	public void onError(int id, int code, String message) {
		// Any failed request dismisses the dialog and shows the server's message; nothing else is
		// retried.
		this.removeDialog(15);
		Toast.makeText(RegisterCodeActivity.this, message, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onDao(int id, JSONObject object) {
		// The login response is kept so onComplete for request 5 can read the user id and token.
		if(id==5){
			model=JsonToModel.getUserID(object);
		}
		if(id==2){
			User.setInfo(JsonToModel.getUserInfo(object));
		}
	}

	@Override
	public void onComplete(int id) {
		this.removeDialog(15);
		if(id==4){
			Toast.makeText(RegisterCodeActivity.this, "尊敬的用户,您已注册成功",
					Toast.LENGTH_LONG).show();
			// Logs in with the number and password just registered, as request 5.
			LandaviaApi.login(mMobile.getText().toString().trim(),
					pwd, "2",
					5,this);
		}
		if(id==5){
			// Relies on onDao for request 5 having stored model before this completion.
			User.setUserID(model.getUserID());
			User.setAccounts(mMobile.getText().toString().trim());
			User.setPass(pwd);
			User.setToken(model.getToken());
			LandaviaApi.getUserInfo(User.getId(), 2, this);
		}
		if(id==1){
			LandaviaApi.getUserInfo(User.getId(), 2, this);
		}
		if(id==2){			
			// Saving here lets SplashActivity log in automatically on the next launch, since it
			// checks User.isSave.
			User.setSave(true);
			User.save(new DataSaveToXml(this));
			User.setCurrentUser(User.createSubUser(this));
			Intent intent = new Intent(this, HealthActivity.class);
			UserApplication.getInstance().startActivity(this, intent);
			finish();
		}
	}
	
	
}
