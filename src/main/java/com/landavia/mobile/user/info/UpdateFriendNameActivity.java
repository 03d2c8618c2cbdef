/*
 * Shows an editable name for a friend, prefilled from the intent's "name" extra. A delete button
 * clears the field. The toolbar function button returns the trimmed text as "name" with RESULT_OK;
 * back finishes without setting a result.
 */
package com.landavia.mobile.user.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class UpdateFriendNameActivity extends SwipeBackActivity implements View.OnClickListener, onBackListener,  onFunctionListener{
	private EditText mName;
	private String name;
	private ToolBar mHead;
	private ImageView delBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_name);
		name = getIntent().getStringExtra("name");
		initView();
	}

	private void initView() {
		this.mHead = (ToolBar) findViewById(R.id.head);
		this.mName = (EditText) findViewById(R.id.name);
		delBtn = (ImageView) findViewById(R.id.del_btn);
		this.mHead.setBackListener(this);
		this.mHead.setFunctionListener(this);
		mHead.setTitle("姓  名");
		delBtn.setOnClickListener(this);
		// Skipping a null extra leaves the field empty.
		if(name!=null){
			mName.setText(name);
		}
	}

	@Override
	public void onToolbarFunctionClick() {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		// Trimming means a name of only spaces comes back as an empty string, and nothing else is
		// checked.
		bundle.putString("name", mName.getText().toString().trim());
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
		// Clearing touches only the editor; the result still comes from the function button.
		if(v.getId()==R.id.del_btn){
			mName.setText("");
		}
	}
}
