/*
 * Two tabs switch two fragments in service_content. The first fragment is built in onCreate with
 * the incoming extras, and the second only when it is first shown. showPage hides the old page and
 * shows or adds the new one, so each fragment is added once and then kept with its state.
 */
package com.landavia.mobile.user.doctor.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

/**
 * 医生服务:私人医生(PrivateDoctorFragment,收到的 doctorID、platform 作为其参数)与健康资讯
 * (HealthMessageFragment)两页。
 */
public class DoctorServiceAcitivity extends SwipeBackActivity implements View.OnClickListener, onBackListener {

	private Fragment[] pages = new Fragment[2];
	private TextView[] tabs = new TextView[2];
	/**
	 * Index of the page on screen; it is -1 until the first showPage, so that call has nothing to
	 * hide.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_service);
		((ToolBar) findViewById(R.id.mhead)).setBackListener(this);
		tabs[0] = (TextView) findViewById(R.id.tab_doctor);
		tabs[1] = (TextView) findViewById(R.id.tab_message);
		tabs[0].setOnClickListener(this);
		tabs[1].setOnClickListener(this);
		pages[0] = new PrivateDoctorFragment();
		Bundle args = new Bundle();
		args.putString("doctorID", getIntent().getStringExtra("doctorID"));
		args.putString("platform", getIntent().getStringExtra("platform"));
		pages[0].setArguments(args);
		showPage(0);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than tab_doctor selects page 1.
		showPage(v.getId() == R.id.tab_doctor ? 0 : 1);
	}

	private void showPage(int index) {
		if (index == current) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			ft.hide(pages[current]);
		}
		// Only slot 1 can be empty here, because onCreate fills slot 0; the second fragment is
		// created on its first visit.
		if (pages[index] == null) {
			pages[index] = new HealthMessageFragment();
		}
		if (pages[index].isAdded()) {
			ft.show(pages[index]);
		} else {
			ft.add(R.id.service_content, pages[index]);
		}
		ft.commit();
		for (int i = 0; i < tabs.length; i++) {
			// The selected tab gets register_audit_color_orange and the other gets font_gray.
			tabs[i].setTextColor(getResources().getColor(i == index ? R.color.register_audit_color_orange : R.color.font_gray));
		}
		current = index;
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}
}
