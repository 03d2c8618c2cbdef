/*
 * Edits one text value: shows the "key" extra in a field, and the toolbar function button returns
 * the trimmed text under "key" with RESULT_OK and finishes.
 */
package com.landavia.mobile.user.disease;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class AlertHistoryOfSymptomActivity extends SwipeBackActivity implements
		onBackListener, onFunctionListener {
	private ToolBar mHead;
	private EditText edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alert_history_item);
		mHead = (ToolBar) findViewById(R.id.setting_info_head);
		edittext = (EditText) findViewById(R.id.history_edit);
		edittext.setText(getIntent().getStringExtra("key"));
		mHead.setFunctionListener(this);
		mHead.setBackListener(this);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("key", edittext.getText().toString().trim());
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		UserApplication.getInstance().finishActivity(this);
	}
}
