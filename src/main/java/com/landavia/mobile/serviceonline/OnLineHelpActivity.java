/*
 * Shows the online help screen: a toolbar, three tab labels and a container holding an
 * OnLineHelpFragment for the chosen contact type. init wires the views and shows the type-7 list
 * first. onClick then either swaps in a new fragment carrying the tapped type or, for the customer
 * tab, opens HelpActivity. Both the toolbar back button and the back key close the screen through
 * UserApplication.finishActivity.
 */
package com.landavia.mobile.serviceonline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * 在线求助界面
 */
public class OnLineHelpActivity extends SwipeBackActivity implements
		View.OnClickListener {

	/**
	 * Type given to the first fragment only; tab taps put their own literal 7 or 3 into the
	 * arguments instead of this field.
	 */
	private int cid_type = 7; // 参数，3：医生。7：经销商。

	private TextView txt_distributor, // 经销商
			txt_doctor, // 医生
			txt_customer; // 客服
	private ToolBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_help);
		init();
	}

	private void init() {
		bar = (ToolBar) findViewById(R.id.toolbar);
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				UserApplication.getInstance().finishActivity(
						OnLineHelpActivity.this);
			}
		});
		txt_distributor = (TextView) findViewById(R.id.txt_distributor);
		txt_doctor = (TextView) findViewById(R.id.txt_doctor);
		txt_customer = (TextView) findViewById(R.id.txt_customer);
		txt_distributor.setOnClickListener(this);
		txt_doctor.setOnClickListener(this);
		txt_customer.setOnClickListener(this);
		// 默认显示代理
		Bundle args = new Bundle();
		// OnLineHelpFragment reads the type back from this key in onCreateView.
		args.putInt("cid_type", cid_type);

		Fragment fr = new OnLineHelpFragment();
		fr.setArguments(args);
		changeFragment(fr);
	}

	@Override
	public void onClick(View v) {
		// A new fragment is built on every tap, even on the tab already selected, so its list
		// loads again from scratch.
		Fragment fr = new OnLineHelpFragment();
		Bundle args = new Bundle();
		switch (v.getId()) {
		case R.id.txt_distributor:
			txt_distributor.setTextColor(getResources().getColor(
					R.color.register_audit_color_orange));
			txt_doctor.setTextColor(getResources().getColor(
					R.color.font_gray));
			txt_customer.setTextColor(getResources().getColor(
					R.color.font_gray));
			args.putInt("cid_type", 7);
			bar.setTitle("代理");
			break;
		case R.id.txt_doctor:
			txt_doctor.setTextColor(getResources().getColor(
					R.color.register_audit_color_orange));
			txt_distributor.setTextColor(getResources().getColor(
					R.color.font_gray));
			txt_customer.setTextColor(getResources().getColor(
					R.color.font_gray));
			args.putInt("cid_type", 3);
			bar.setTitle("分销");
			break;
		// The customer tab opens HelpActivity with no extras and returns early, leaving the
		// current fragment, colours and title as they were.
		case R.id.txt_customer:
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			return;
		default:
			break;
		}
		fr.setArguments(args);
		changeFragment(fr);
	}

	/**
	 * 执行fragment之间切换
	 */
	private void changeFragment(Fragment targetFragment) {
		// replace removes whatever fragment sits in R.id.showproduct, and nothing is added to the
		// back stack, so the back key leaves the screen instead of returning to the previous tab.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.showproduct, targetFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The key is still passed to super below, so default back handling runs after
		// finishActivity.
		case KeyEvent.KEYCODE_BACK:
			UserApplication.getInstance().finishActivity(OnLineHelpActivity.this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
