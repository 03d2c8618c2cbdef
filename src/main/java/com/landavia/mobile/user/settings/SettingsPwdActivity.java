/*
 * Lets the signed-in user change their password. The toolbar's function button first turns away
 * demo accounts, then updatePwd checks the inputs and sends the request with command id 1 and this
 * activity as the NetworkListener. The reply goes to onDao, which stores the status code and
 * message in fields, and then to onComplete, which reads them. On failure onComplete shows the
 * server message; on success it updates the cached password, saves it, clears both inputs and
 * closes the screen.
 */
package com.landavia.mobile.user.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPwdActivity extends SwipeBackActivity implements
		View.OnClickListener, NetworkListener, onBackListener, onFunctionListener {
	
	private EditText mOldPasswordEditText;
	private EditText mNewPasswordEditText;
	/**
	 * Status code and message from the last update reply. onDao sets them and onComplete reads
	 * them, so onDao must have run for the same reply first.
	 */
	private String mCode;
	private String mMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_mypwd);
		
		ToolBar head = (ToolBar) findViewById(R.id.setting_pwd_head);
		head.setBackListener(this);
		head.setFunctionListener(this);
		
		mOldPasswordEditText = (EditText) findViewById(R.id.setting_old_pwd);
		mNewPasswordEditText = (EditText) findViewById(R.id.setting_new_pwd);
	}

	@Override
	public void onClick(View v) {
	}

	
	
	/**
	 * 修改密码
	 */
	private void updatePwd() {

		// Checks run in order and stop at the first failure: empty old password, empty new
		// password, then a new password equal to the cached one from User.getPass(). Trimmed text
		// is compared, but the untrimmed text is what gets sent.
		if (mOldPasswordEditText.getText().toString().trim().equals("")) {
			Toast.makeText(SettingsPwdActivity.this, R.string.setting_older_pwd,
					Toast.LENGTH_LONG).show();
		}else if (mNewPasswordEditText.getText().toString().trim().equals("")) {
			Toast.makeText(SettingsPwdActivity.this, R.string.setting_new_pwd,
					Toast.LENGTH_LONG).show();
		}else if (mNewPasswordEditText.getText().toString().trim().equals(User.getPass())) {
			Toast.makeText(SettingsPwdActivity.this, R.string.no_same_pwd,
					Toast.LENGTH_LONG).show();
		}else {
			// Command id 1 routes the reply to the case 1 branch of onDao, and passing this
			// activity makes it receive onDao, onComplete or onError.
			LandaviaApi.updatePassword(User.getId(), User.getToken(),
					mOldPasswordEditText.getText().toString(),
					mNewPasswordEditText.getText().toString(), 1,
					SettingsPwdActivity.this);

		}

			}

	@Override
	public void onError(int CmdId, int Error, String Msg) {
		Toast.makeText(SettingsPwdActivity.this, Msg, Toast.LENGTH_LONG)
		.show();

	}

	@Override
	public void onDao(int CmdId, JSONObject jsonobject) {
		switch (CmdId) {
		case 1:

			try {
				mMsg = jsonobject
						.getJSONObject("status").getString(
								"msg");
				mCode = jsonobject
						.getJSONObject("status").getString(
								"code");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onComplete(int CmdId) {
		// Any code other than the string "0" counts as a failure and shows the message from the
		// reply.
		if (!mCode.equals("0")) {
			Toast.makeText(this, mMsg, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "修改密码成功", Toast.LENGTH_LONG).show();
			// The new password is written under the key nimei only when User.isSave() is true;
			// otherwise an empty string is written there. commit() is what persists the added
			// value.
			User.setPass(mNewPasswordEditText.getText().toString());
			DataSaveToXml dsx = new DataSaveToXml(this);
			dsx.add("nimei", User.isSave() ? mNewPasswordEditText.getText().toString() : "");
			dsx.commit();
			mOldPasswordEditText.setText("");
			mNewPasswordEditText.setText("");
			onToolbarBackClick();
		}

	}

	@Override
	public void onToolbarFunctionClick() {
		// Accounts whose demo flag is "1" get a toast and never reach updatePwd.
		if(User.getIsdemo().equals("1")){
			Toast.makeText(SettingsPwdActivity.this,R.string.doam_user,Toast.LENGTH_LONG).show();
		}else{
			updatePwd();
		}

	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);

	}
	
}
