/*
 * Shows a doctor's suggestion built only from the intent extras content, doctorName and time, with
 * no network request. The title is the doctor's name followed by a fixed suffix.
 */
package com.landavia.mobile.user.health;

import android.os.Bundle;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class DetailsSuggestActivity extends SwipeBackActivity implements onBackListener {

	private TextView mTextViewTime, mTextViewContext, suggest_tilte;
	private ToolBar mHead;
	private String time;
	private String content, doctorName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailsd_suggest);

		content = getIntent().getStringExtra("content");
		doctorName = getIntent().getStringExtra("doctorName");
		time = getIntent().getStringExtra("time");

		mHead = (ToolBar) findViewById(R.id.mhead);
		mHead.setBackListener(this);
		mHead.setFunctionDisplayable(false);

		mTextViewTime = (TextView) findViewById(R.id.suggest_time);
		mTextViewContext = (TextView) findViewById(R.id.suggest_context);
		suggest_tilte = (TextView) findViewById(R.id.suggest_tilte);

		// time is shown as the string passed in, with no timestamp conversion.
		mTextViewTime.setText(time);
		mTextViewContext.setText(content);
		// If the doctorName extra is missing, string concatenation shows the word null before the
		// suffix.
		suggest_tilte.setText(doctorName + "建议");

	}

	@Override
	public void onToolbarBackClick() {
		// Back closes this activity through the application object.
		UserApplication.getInstance().finishActivity(this);
	}

}
