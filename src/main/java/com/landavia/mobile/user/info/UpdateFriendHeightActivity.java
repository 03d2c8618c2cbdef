/*
 * Shows an editable height for a friend, prefilled from the intent's "height" extra. A clear
 * button empties the field. The toolbar function button returns the trimmed text as "height" with
 * RESULT_OK; back finishes without setting a result.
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

public class UpdateFriendHeightActivity extends SwipeBackActivity implements
		View.OnClickListener, onBackListener, onFunctionListener {
	private EditText heightEdit;
	private ImageView delBtn;
	private ToolBar mHead;
	private String height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_friend_height);
		height = getIntent().getStringExtra("height");
		initView();
	}

	private void initView() {
		heightEdit = (EditText) findViewById(R.id.height);
		delBtn = (ImageView) findViewById(R.id.del_btn);
		mHead = (ToolBar) findViewById(R.id.head);
		mHead.setFunctionListener(this);
		mHead.setBackListener(this);
		mHead.setTitle("身  高(cm)");
		heightEdit.setHint("请输入亲友的身高(cm)");
		delBtn.setOnClickListener(this);
		// A null extra leaves the field empty so the hint shows.
		if (height != null) {
			heightEdit.setText(height);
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
		// The text is returned as typed and trimmed, with no numeric check, so an empty or
		// non-numeric value reaches the caller unchanged.
		data.putString("height", heightEdit.getText().toString().trim());
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.del_btn) {
			// Only the field is cleared; nothing is returned until the function button is pressed.
			heightEdit.setText("");
		}
	}
}
