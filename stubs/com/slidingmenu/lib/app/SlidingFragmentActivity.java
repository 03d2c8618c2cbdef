// Stand-in for the sliding menu library's SlidingFragmentActivity (com.slidingmenu.lib.app): a
// FragmentActivity whose content view sits in a SlidingMenu, with the behind view as its left menu.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(View v) {
		mSlidingMenu.setContent(v);
		if (mSlidingMenu.getParent() == null)
			super.setContentView(mSlidingMenu);
	}

	/**
	 * Unchecked here; the library throws IllegalStateException unless both views are set in
	 * onCreate.
	 */
	public void setBehindContentView(View v) {
		mSlidingMenu.setMenu(v);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void onBackPressed() {
		if (mSlidingMenu.isMenuShowing())
			mSlidingMenu.showContent();
		else
			super.onBackPressed();
	}
}
