/*
 * Collects a phone number and SMS code for password recovery, then passes both to
 * ForgetPasswordActivity. The get-code button first asks LandaviaApi whether the number is
 * registered, under request id 3. A completion for id 3 reports the number as unregistered, while
 * an error for id 3 triggers sendMobileVerify under id 1. A successful id 1 starts the VerifyCount
 * timer, which owns the button label and the isNeedResend flag that the next button checks. The
 * next button calls checkMobileVerify under id 2, and only that request's completion opens the
 * reset screen.
 */
package com.landavia.mobile.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 忘记密码-验证手机号
 */
public class ForgetPasswordCodeActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener {
	private Button mClose;
	private Button mGetVerifyCode;
	private Button forget_next;

	private EditText mMobile, mVerifyCode;
	private VerifyCount mTimer;
	private LinearLayout accountLayout, codeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_code);
		mMobile = (EditText) findViewById(R.id.forget_code_mobile);
		mVerifyCode = (EditText) findViewById(R.id.forget_verification_code);
		mGetVerifyCode = (Button) findViewById(R.id.forget_getCode_btn);
		forget_next = (Button) findViewById(R.id.forget_next);

		mClose = (Button) findViewById(R.id.verify_close_btn);

		// 180000 ms with 1000 ms ticks gives a three-minute validity window that counts down on
		// the button one second at a time.
		mTimer = new VerifyCount(180000, 1000);

		mGetVerifyCode.setOnClickListener(this);
		forget_next.setOnClickListener(this);
		mClose.setOnClickListener(this);
		accountLayout = (LinearLayout) findViewById(R.id.account);
		codeLayout = (LinearLayout) findViewById(R.id.code_layout);

		// Highlights the surrounding row only while the field has focus; the code field below does
		// the same for its row.
		mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					accountLayout.setBackgroundResource(R.drawable.register_shape);
				}else {
					accountLayout.setBackgroundDrawable(null);
				}
			}
		});
		
		
		mVerifyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					codeLayout.setBackgroundResource(R.drawable.register_shape);
				}else {
					codeLayout.setBackgroundDrawable(null);
				}
			}
		});
	}

	// 验证手机号
	private boolean isMobileNO(String mobiles) {
		// matches() requires the whole input to fit, so only 11-character strings made of a
		// leading 1 plus ten digits pass: 13800138000 passes, while 1380013800 and 23800138000
		// fail.
		Pattern p = Pattern.compile("(1)\\d{10}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_getCode_btn:
			if (mMobile.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入手机号码!", Toast.LENGTH_LONG).show();
			} else if (!isMobileNO(mMobile.getText().toString())) {
				Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_LONG).show();
			} else {
				// Stays disabled until a callback or the timer re-enables it, so repeated taps
				// cannot start parallel requests.
				mGetVerifyCode.setEnabled(false);
				mGetVerifyCode.setText("正在发送");
				LandaviaApi.phoneIsReg(mMobile.getText().toString().trim(), 3,
						this);
			}
			break;
		case R.id.verify_close_btn:
			UserApplication.getInstance().finishActivity(this);
			break;
		case R.id.forget_next:
			if (!isMobileNO(mMobile.getText().toString())) {
				Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_LONG).show();
			} else if (mVerifyCode.getText().toString() == null
					|| mVerifyCode.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入手机验证码!", Toast.LENGTH_LONG).show();
			} else if (mTimer.isNeedResend) {
				Toast.makeText(this, "验证码已过期,请重新获取", Toast.LENGTH_LONG).show();
			} else {
				LandaviaApi.checkMobileVerify(mMobile.getText().toString(),
						mVerifyCode.getText().toString(), 2, this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		switch (id) {
		case 1:
			mGetVerifyCode.setText("重新放送");
			mGetVerifyCode.setEnabled(true);
			// 发送验证码失败
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			break;
		// An error on the registration check is the path that sends the code, and the send result
		// comes back under id 1.
		case 3:
			LandaviaApi
					.sendMobileVerify(mMobile.getText().toString(), 1, this);
			break;
		default:
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onDao(int id, JSONObject data) {
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case 1:
			// 发送验证码成功
			mTimer.start();
			Toast.makeText(this, "验证码已发送成功", Toast.LENGTH_LONG).show();
			mTimer.isNeedResend = false;
			break;
		case 2:
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			Bundle bundle = new Bundle();
			// ForgetPasswordActivity receives the number and code under these two keys.
			bundle.putString("mobile", mMobile.getText().toString());
			bundle.putString("code", mVerifyCode.getText().toString());
			intent.putExtras(bundle);
			UserApplication.getInstance().startActivity(this, intent);
			break;
		case 3:
			Toast.makeText(this, "该手机号码未注册", Toast.LENGTH_LONG).show();
			mGetVerifyCode.setEnabled(true);
			mGetVerifyCode.setText("获取验证码");
			break;
		default:
			break;
		}
	}

	class VerifyCount extends CountDownTimer {
		public boolean isNeedResend = false;

		public VerifyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			isNeedResend = false;
		}

		@Override
		public void onFinish() {
			isNeedResend = true;
			mGetVerifyCode.setText("重新发送");
			mGetVerifyCode.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds by integer division; for example, 59500 ms left shows 59.
			mGetVerifyCode.setText((millisUntilFinished / 1000) + "秒");
			mGetVerifyCode.setEnabled(false);
		}
	}
}
