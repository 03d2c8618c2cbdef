/*
 * Edits a relative's phone number. The "phone" extra fills the text field, and the toolbar's
 * function action sends the trimmed text back under the same key with RESULT_OK. The back action
 * closes the screen with no result set, so the caller keeps its old value.
 */
package com.landavia.mobile.user.info;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * 更新亲友电话
 *
 */
public class UpdateFriendPhoneActivity extends SwipeBackActivity implements onBackListener,onFunctionListener {

	private EditText phoneEdit;
	private ImageView delBtn;
	private String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_phone);
		// Null when no "phone" extra was sent, in which case the field keeps its layout text.
		phone = getIntent().getStringExtra("phone");
		this.initView();
	}
	
	private void initView(){
		phoneEdit = (EditText)findViewById(R.id.phone);
		delBtn = (ImageView)findViewById(R.id.del_btn);
		ToolBar mHead = (ToolBar) findViewById(R.id.head);
		mHead.setBackListener(this);
		mHead.setFunctionListener(this);
		mHead.setTitle("电  话");
		if(phone!=null){
			phoneEdit.setText(phone);
		}
	}
	
	@Override
	public void onToolbarFunctionClick() {
		// The reply reuses the launching intent, so the extras it arrived with go back alongside
		// the new value.
		Intent intent = this.getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("phone", phoneEdit.getText().toString().trim());
		intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
}
