/*
 * Signs a user in with account and password, then loads their profile before opening
 * HealthActivity. A login tap stores the credentials in User and calls LandaviaApi.login under
 * NETWORK_LOGIN. Its onDao stores the user ID, and its onComplete saves User, sets up push and
 * requests the profile under NETWORK_USER_INFO. The profile request's onDao stores the profile,
 * and its onComplete closes the progress dialog, starts HealthActivity and finishes this screen
 * and any open GuideActivity. Dialog 15 stays up from the tap until onError or the profile
 * completion removes it.
 */
package com.landavia.mobile.user.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.FileFromUrl;
import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.lib.android.utils.MemorySpaceCheck;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends SwipeBackActivity implements View.OnClickListener,ImageLoaderListener,NetworkListener {

	/**
	 * Request ids passed to LandaviaApi and matched in the callbacks to tell the two stages apart.
	 */
	private final int NETWORK_LOGIN = 1;
	private final int NETWORK_USER_INFO = 2;

	private EditText mLoginUserName, mLoginPwd;

	private Button findBtn;

	private Button backBtn;

	private LinearLayout ly_delelte,accountLayout,passLayout;
	private Button btn_delelte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login_layout);

		// 判断储存空间大小，是否支持保存图片
		if (!MemorySpaceCheck
				.checkMemory(new File(FileFromUrl.getdirectoryCachePath(
						this.getApplicationContext(),
						2)))) {
			Toast.makeText(this.getApplicationContext(), "储存空间不足，无法显示媒体文件", Toast.LENGTH_SHORT).show();
		}

		// Must run before User.getAccounts below so the saved account can be read.
		User.init(new DataSaveToXml(this));
		accountLayout=(LinearLayout) findViewById(R.id.account);
		passLayout=(LinearLayout) findViewById(R.id.passLayout);

		mLoginUserName = (EditText)findViewById(R.id.login_user_name);
		// Set before the TextWatcher is attached, because the watcher writes to mLoginPwd, which
		// has not been looked up yet at this point.
		mLoginUserName.setText(User.getAccounts());
		mLoginUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mLoginUserName.getText().toString().length() >0) {
						ly_delelte.setVisibility(View.VISIBLE);
					}
					accountLayout.setBackgroundResource(R.drawable.login_shape);
				} else {
					ly_delelte.setVisibility(View.GONE);
					accountLayout.setBackgroundDrawable(null);
				}
			}
		});
		// Any edit to the account clears the password, so a password typed or restored for one
		// account does not stay paired with another.
		mLoginUserName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mLoginPwd.setText("");
				if (s.length() >0) {
				ly_delelte.setVisibility(View.VISIBLE);
				}else {
					ly_delelte.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mLoginPwd.setText("");
			}
		});
		mLoginPwd = (EditText)findViewById(R.id.login_user_password);
		mLoginPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passLayout.setBackgroundResource(R.drawable.login_shape);
				} else {
					passLayout.setBackgroundDrawable(null);
				}
			}
		});
		Button button = (Button)findViewById(R.id.login_button);
		button.setOnClickListener(this);
		findBtn = (Button) findViewById(R.id.find_pwd_btn);
		findBtn.setOnClickListener(this);
		backBtn = (Button)findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		ly_delelte = (LinearLayout)findViewById(R.id.ly_delete);
		ly_delelte.setOnClickListener(this);
		btn_delelte = (Button)findViewById(R.id.btn_delete);
		btn_delelte.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The account is set first and the password second, because setting the account fires the
		// TextWatcher, which would wipe a password set earlier.
		mLoginUserName.setText(User.getAccounts());
		mLoginPwd.setText(User.getPass());

	}

	@Override
	public void onError(int id, int code, String msg) {
		if (id == NETWORK_LOGIN) {
			mLoginPwd.setText("");
			// Code 1 carries a server message meant for display; any other login failure shows the
			// generic wrong-login text.
			if (code == 1) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.login_wrong, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		// Closes the progress dialog on every failure, whichever stage failed.
		this.removeDialog(15);
	}

	@Override
	public void onDao(int id, JSONObject data) {
		if (id == NETWORK_LOGIN) {
			LoginModel loginModel = JsonToModel.getUserID(data);
			// 登录
			User.setUserID(loginModel.getUserID());
		} else if (id == NETWORK_USER_INFO) {
			User.setInfo(JsonToModel.getUserInfo(data));
		}

	}

	@Override
	public void onComplete(int id) {
		if (id == NETWORK_LOGIN) {
			// Marks the credentials for saving so that User.save stores them for later reading.
			User.setSave(true);
			// 在登录成功的时候，保存本次的user，在自动登录的时候，就可以从这里读取user信息
			User.save(new DataSaveToXml(this));
			final boolean isReleaseServer = "service.example".equals("service.example");
			if (isReleaseServer) {
				UserApplication.getInstance().setAliasAndTags();
			} else {
				UserApplication.getInstance().setTestJpush();
			}
			// 获取用户信息
			LandaviaApi.getUserInfo(User.getId(), NETWORK_USER_INFO, this);
		} else if (NETWORK_USER_INFO == id) {
			this.removeDialog(15);
			// 登录完成
			Intent intent = new Intent(this,HealthActivity.class);
			startActivity(intent);
			User.setCurrentUser(User.createSubUser(this));
			// GuideActivity.instens is set only when the guide was shown; finishing it here leaves
			// neither the intro nor the login screen open.
			if (GuideActivity.instens != null) {
				GuideActivity.instens.finish();
			}
			LoginActivity.this.finish();
		}
	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			register();
			break;
		case R.id.find_pwd_btn:
			Intent forgetIntent = new Intent(LoginActivity.this,
					ForgetPasswordCodeActivity.class);
			UserApplication.getInstance().startActivity(LoginActivity.this,
					forgetIntent);
			break;
		case R.id.ly_delete:
		// Both the clear area and its button empty the account, and the TextWatcher then also
		// clears the password and hides the clear area.
		case R.id.btn_delete:
			mLoginUserName.setText("");
			break;
		case R.id.login_button:
			if (mLoginUserName.getText().toString().trim().equals("")) {
				Toast.makeText(this, "账号不能为空", Toast.LENGTH_LONG).show();
			} else if (mLoginPwd.getText().toString().trim().equals("")) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			} else {
				showDialog(15);
				// The trimmed values are stored in User, and the request reads them back from
				// there.
				User.setAccounts(mLoginUserName.getText().toString().trim());
				User.setPass(mLoginPwd.getText().toString().trim());
				LandaviaApi.login(User.getAccounts(), User.getPass(),"2",NETWORK_LOGIN, this);
			}
			break;
		case R.id.confirm:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void register() {
		Intent intent = new Intent(this, RegisterCodeActivity.class);
		UserApplication.getInstance().startActivity(this, intent);
	}

}
