/*
 * Loads the history classes of one user and shows one HistoryOptionFrament page per class under
 * sliding tabs. onCreate shows the loading dialog and sends request 1; onDao refills
 * diseaseListModel and onComplete builds the pager and removes the dialog. The toolbar function
 * button toggles isShow, swaps the icon and tells the selected page's fragment to show or hide its
 * delete buttons, and selecting another page resets the toggle.
 */
package com.landavia.mobile.user.disease;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.PagerSlidingTabStrip;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.SpecialView.onFunctionListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.DiseaseListModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HistoryActivity extends SwipeBackActivity implements
		NetworkListener, onBackListener, onFunctionListener {
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private DiseaseListModel diseaseListModel = new DiseaseListModel();
	private ToolBar toolBar;
	/**
	 * Defaults to the current user and is replaced by the "subUserID" extra when present; each
	 * page fragment receives it.
	 */
	private String subUserID = User.getId();
	/**
	 * Whether the delete buttons of the selected page are shown; also picks the toolbar icon.
	 */
	private boolean isShow = false;
	/**
	 * Page fragment the toolbar button acts on: page 0 once created, then each selected page.
	 */
	private HistoryOptionFrament selectFragment;
	HistoryOptionFrament fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_new_layout);
		toolBar = (ToolBar) findViewById(R.id.head);
		showDialog(15);
		toolBar.setBackListener(this);
		toolBar.setFunctionListener(this);
		if (getIntent().getStringExtra("subUserID") != null) {
			subUserID = getIntent().getStringExtra("subUserID");
		}
		LandaviaApi.getHrhistoryList(subUserID, 1, this);
	}

	/**
	 * Runs only after the list is loaded, since the adapter's count and titles read
	 * diseaseListModel.
	 */
	private void initView() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(adapter);
	}

	@Override
	public void onError(int id, int code, String msg) {

	}

	@Override
	public void onDao(int id, JSONObject result) {
		if (id == 1) {
			// Cleared first so a repeated load does not append the classes twice.
			diseaseListModel.getList().clear();
			JsonToModel.getHrHistoryList(result, diseaseListModel);
		}
	}

	@Override
	public void onComplete(int id) {
		if (id == 1) {
			initView();
			removeDialog(15);
		}
	}

	@Override
	public void onToolbarFunctionClick() {
		isShow = !isShow;
		if (isShow) {
			toolBar.setFunctionImage(R.drawable.btn_okayicon);
		} else {
			toolBar.setFunctionImage(R.drawable.btn_optionicon);
		}
		if (selectFragment != null) {
			selectFragment.showOrHideDelBtn(isShow);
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

	public class MyPagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener, onFunctionListener {
		/**
		 * Fragments cached by page position, so getItem returns the same instance and
		 * onPageSelected can find it; a page not yet created yields null.
		 */
		private Map<Integer, HistoryOptionFrament> fragmentList = new HashMap<Integer, HistoryOptionFrament>();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return diseaseListModel.getList().get(position).getClassName();
		}

		@Override
		public int getCount() {
			return diseaseListModel.getList().size();
		}

		/**
		 * Creates each page once, with the class model, a creation counter and subUserID as
		 * arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			if (fragmentList.containsKey(position)) {
				fragment = fragmentList.get(position);
			} else {
				fragment = HistoryOptionFrament.newInstance(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("HabitSubClassModel", diseaseListModel
						.getList().get(position));
				// Counts creations, not positions: if page 2 is created first it gets 1.
				bundle.putInt("FragmentPosition", fragmentList.size() + 1);
				bundle.putString("subUserID", subUserID);
				fragment.setArguments(bundle);
				fragmentList.put(position, fragment);
				// Page 0 is shown first, so it is the toolbar's first target.
				if (position == 0) {
					selectFragment = fragment;
				}
			}
			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// A new page starts with its delete buttons marked hidden and the option icon back in
			// place.
			selectFragment = fragmentList.get(position);
			isShow = false;
			toolBar.setFunctionImage(R.drawable.btn_optionicon);
		}

		@Override
		public void onToolbarFunctionClick() {
			if (selectFragment != null) {
				isShow = !isShow;
				fragment.showOrHideDelBtn(isShow);
			}
		}
	}
}
