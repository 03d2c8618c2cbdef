/*
 * Text entry screen for a habit option that needs typed input. The toolbar function button trims
 * the text, rejects empty input with a toast, and otherwise returns the text as "SelectValue" with
 * RESULT_OK and closes. Back closes with no result set, so the caller gets no RESULT_OK.
 */
package com.landavia.mobile.user.habit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class AddHabitInputActivity extends SwipeBackActivity implements
		onBackListener, onFunctionListener {
	private EditText mEditAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_habit_input);
		ToolBar mToolBar = (ToolBar) findViewById(R.id.setting_info_head);
		mToolBar.setBackListener(this);
		mToolBar.setFunctionListener(this);
		mEditAnswer = (EditText) findViewById(R.id.edit_answer);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {
		// Because of trim, input made only of spaces counts as empty and is rejected.
		String answer_input = mEditAnswer.getText().toString().trim();
		if (TextUtils.isEmpty(answer_input)) {
			Toast.makeText(this, "没有输入信息,请输入", Toast.LENGTH_LONG).show(); //$NON-NLS-1$
			return;
		}else{
			Intent data = new Intent();
			data.putExtra("SelectValue", answer_input); //$NON-NLS-1$
			setResult(RESULT_OK, data);
			UserApplication.getInstance().finishActivity(this);
		}
		
	}
}
