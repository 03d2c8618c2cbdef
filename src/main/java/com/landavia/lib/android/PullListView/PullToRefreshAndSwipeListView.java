/*
 * Replaces the parent's plain list with a SwipeMenuListView, so rows get swipe menus while pulling
 * and refreshing work as in the parent. The two setters pass straight through to that list.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * A pull-to-refresh list whose rows show a swipe menu (a SwipeMenuListView under the header).
 */
public class PullToRefreshAndSwipeListView extends PullToRefreshListView {

	public PullToRefreshAndSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// This is called from the base constructor, before this class's constructor body runs. It
		// must return a SwipeMenuListView, because both setters cast to it.
		return new SwipeMenuListView(context);
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		((SwipeMenuListView) mRefreshableView).setMenuCreator(creator);
	}

	public void setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener listener) {
		((SwipeMenuListView) mRefreshableView).setOnMenuItemClickListener(listener);
	}
}
