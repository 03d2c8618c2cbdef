/*
 * Shows a three-page swipeable introduction and then sends the user to LoginActivity.
 * GuidePageAdapter supplies one GuideFragment per page and also listens for page changes. On each
 * change it updates the activity's background, title, page dots and login button from the selected
 * index. The adapter looks up views through the activity, so it must be created after
 * setContentView.
 */
package com.landavia.mobile.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends FragmentActivity implements View.OnClickListener {
	private LinearLayout ll;
	private Button goLogin;
	private LinearLayout viewGroup;

	/**
	 * Set in onCreate so LoginActivity can finish this screen once login completes; nothing here
	 * clears it.
	 */
	public static GuideActivity instens;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instens = this;
		setContentView(R.layout.guide_view);
		findViewById(R.id.goLogin).setOnClickListener(this);

		ll = (LinearLayout) findViewById(R.id.ll);
		goLogin = (Button) findViewById(R.id.goLogin);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);

		ViewPager viewPager = (ViewPager) findViewById(R.id.guidePages);
		GuidePageAdapter adapter = new GuidePageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		// The adapter also acts as the page listener, so paging and the page-change updates use
		// the same indices.
		viewPager.setOnPageChangeListener(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goLogin:
			login();
			break;

		default:
			break;
		}

	}

	private void login() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		UserApplication.getInstance().startActivity(this, intent);
	}

	private class GuidePageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private List<ImageView> imageViews = new ArrayList<ImageView>();
		/**
		 * The length of this array sets the page count, so bgimg and imageViews must hold at least
		 * as many entries or onPageSelected will index past them.
		 */
		private String[] titles = { "扫一扫领设备", "扫描促销端二维码", "极速血糖检测" };
		private TextView guideTitle;

		public GuidePageAdapter(FragmentManager fm) {
			super(fm);
			guideTitle = (TextView) findViewById(R.id.guide_title);
			imageViews.clear();
			imageViews.add((ImageView) findViewById(R.id.select_first));
			imageViews.add((ImageView) findViewById(R.id.select_second));
			imageViews.add((ImageView) findViewById(R.id.select_three));
		}

		@Override
		public Fragment getItem(int position) {
			return GuideFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			ll.setBackgroundResource(bgimg[arg0]);
			// Index 2 is the last page, where the login button replaces the dot indicator.
			if (arg0 == 2) {
				goLogin.setVisibility(View.VISIBLE);
				viewGroup.setVisibility(View.GONE);
			} else {
				viewGroup.setVisibility(View.VISIBLE);
				goLogin.setVisibility(View.GONE);
			}
			guideTitle.setText(titles[arg0]);
			// Resets every dot to the default image, then marks only the selected one.
			for (int i = 0; i < imageViews.size(); i++) {
				imageViews.get(i).setImageResource(R.drawable.circle_default);
				if (arg0 == i) {
					imageViews.get(i).setImageResource(R.drawable.circle_select);
				}

			}
		}
	}
	
	

	/**
	 * Holds one background per page, indexed by the selected position.
	 */
	private int[] bgimg={R.drawable.bg_guide1,R.drawable.bg_guide2,R.drawable.bg_guide3};


}
