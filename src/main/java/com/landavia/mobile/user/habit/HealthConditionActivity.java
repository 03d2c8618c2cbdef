/*
 * Landing screen for the health records of one habit class. ClassID (default 1) picks the class
 * name used in the toolbar title, the "添加…" label and the empty-state message. Tapping the add row
 * opens AddHealthConditionActivity, passing that label as "title" and ClassID.
 */
package com.landavia.mobile.user.habit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

public class HealthConditionActivity extends SwipeBackActivity implements
android.view.View.OnClickListener, onBackListener, onFunctionListener {

	private final String[] Habit_Title_Array = new String[] { "", "生活习惯",
	"饮食结构", "运动情况" };
	private int mClassID;
	private LinearLayout ll_null;
	private TextView tv_title;
	private TextView tv_none;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_condition);
		initView();
	}

	private void initView() {
		ll_null = (LinearLayout) findViewById(R.id.ll_null);

		tv_none = (TextView) findViewById(R.id.tv_none);
		findViewById(R.id.add).setOnClickListener(this);

		ToolBar mToolBar = (ToolBar) findViewById(R.id.head);
		mToolBar.setFunctionImage(R.drawable.btn_optionicon);
		mToolBar.setBackListener(this);
		mToolBar.setFunctionListener(this);

		mClassID = getIntent().getIntExtra("ClassID", 1);
		// ClassID 1 to 3 picks a name; index 0 is an empty placeholder.
		mToolBar.setTitle(Habit_Title_Array[mClassID]);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("添加" + Habit_Title_Array[mClassID]);
		tv_none.setText("没有" + Habit_Title_Array[mClassID] + "记录,你可以点击添加最新记录");
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	public void onToolbarFunctionClick() {

	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		Class<?> cls = null;
		switch (v.getId()) {

		case R.id.add:
			// The label text becomes the next screen's title, e.g. ClassID 2 gives "添加饮食结构".
			String title = tv_title.getText().toString();
			cls = AddHealthConditionActivity.class;
			intent.putExtra("title", title);
			intent.putExtra("ClassID", mClassID);
			intent.setClass(HealthConditionActivity.this, cls);
			// Started without a request code, so the RESULT_OK that AddHealthConditionActivity
			// sets is not read here.
			startActivity(intent);
			break;
		}

	}
}
