/*
 * Loads the habit questions of one habit class and shows each subclass as a tab in a pager.
 * ClassID picks both the toolbar title and the data requested, and loading dialog 15 stays up
 * until a callback removes it. onDao parses the reply into mHabitsModel, and onComplete then
 * builds the pager. The pager adapter reads only the first model of mHabitsModel. Each of its
 * pages is a HabitOptionFragment given one subclass under "HabitSubClassModel".
 */
package com.landavia.mobile.user.habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.PagerSlidingTabStrip;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HabitsModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import org.json.JSONObject;

public class HabitActivity extends SwipeBackActivity implements
		NetworkListener, onBackListener {
	/**
	 * Request id for getHabitsData, matched in onDao and onComplete.
	 */
	private final int NETWORK_GET_HABIT = 1;
	private final String[] Habit_Title_Array = new String[] { "", "生活习惯",
			"饮食结构", "运动情况" };
	private HabitsModel mHabitsModel;
	private int mClassID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.habit_activity);
		ToolBar mToolBar = (ToolBar) findViewById(R.id.head);
		mClassID = getIntent().getIntExtra("ClassID", 1);
		// ClassID 1 to 3 picks a title; index 0 is an empty placeholder.
		mToolBar.setTitle(Habit_Title_Array[mClassID]);
		mToolBar.setBackListener(this);
		// loading dialog
		showDialog(15);
		LandaviaApi.getHabitsData(User.getCurrentUser().getSubUserID(),
				mClassID, NETWORK_GET_HABIT, this);
	}

	@Override
	public void onDao(int id, JSONObject msg) {
		switch (id) {
		case NETWORK_GET_HABIT:
			// Clears any earlier result before replacing it with the new parse.
			if (mHabitsModel != null) {
				mHabitsModel.clear();
			}
			mHabitsModel = JsonToModel.getHabitsData(msg);
			break;

		default:
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		switch (id) {
		case NETWORK_GET_HABIT:
			// The pager is built only after data arrives, because the adapter reads mHabitsModel
			// in getCount and getPageTitle.
			initView();
			removeDialog(15);
			break;

		default:
			break;
		}
	}

	private void initView() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		HabitAdapter adapter = new HabitAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
	}

	@Override
	public void onError(int id, int error_code, String msg) {
		// On failure the dialog is removed and no pager is built, so the screen stays empty.
		removeDialog(15);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private class HabitAdapter extends FragmentPagerAdapter {

		public HabitAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mHabitsModel.getModel(0).getModel(position)
					.getSubClassName();
		}

		@Override
		public int getCount() {
			// One page per subclass of the first model; titles and fragments use the same index.
			return mHabitsModel.getModel(0).size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = HabitOptionFragment.newInstance();
			Bundle args = new Bundle();
			// The key must match the one HabitOptionFragment reads in onViewCreated.
			args.putSerializable("HabitSubClassModel", mHabitsModel.getModel(0)
					.getModel(position));
			fragment.setArguments(args);
			return fragment;
		}
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
