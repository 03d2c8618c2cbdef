/*
 * Builds a scrollable row of text tabs from a ViewPager's adapter and keeps the highlighted tab in
 * step with the pager. setViewPager registers this strip as a page listener, rebuilds one tab per
 * page and highlights the current one. A tab click moves the pager, and the pager's onPageSelected
 * callback then moves the highlight through select. Every page event is then passed on to the
 * listener given to setOnPageChangeListener.
 */
package com.landavia.mobile.user.SpecialView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.mobile.user.R;

/**
 * Tab row over a ViewPager: one tab per page, titled by the adapter's page titles.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private LinearLayout tabsContainer;
	/**
	 * Receives every page event after this strip has handled it; while it is null, the events stop
	 * here.
	 */
	private ViewPager.OnPageChangeListener delegatePageListener;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the strip's width when the tabs are narrower, so the weighted
		// tabs share the full width.
		setFillViewport(true);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(final ViewPager pager) {
		pager.addOnPageChangeListener(this);
		// Clears tabs from an earlier adapter so that child i is always the tab for page i, which
		// select relies on.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copies the loop index into a final local so each click listener keeps its own page
			// number.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 0, 24, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// The pager may already be on a page other than 0, so the highlight starts from its
		// current item.
		select(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	/**
	 * Colours the tab at position with bar_bg and every other tab with text_dark; a position with
	 * no tab leaves all of them text_dark.
	 */
	private void select(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextColor(getResources().getColor(i == position ? R.color.bar_bg : R.color.text_dark));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (delegatePageListener != null) {
			delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (delegatePageListener != null) {
			delegatePageListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (delegatePageListener != null) {
			delegatePageListener.onPageScrollStateChanged(state);
		}
	}
}
