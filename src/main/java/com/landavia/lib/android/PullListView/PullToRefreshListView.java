/*
 * Fills the base with a ListView and decides from the first row's position when a pull may start.
 * It also reports when the list reaches its end. The last-item check runs on each scroll callback
 * and fires once for each arrival at the end.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView under a pull-to-refresh header. The header is outside the list, so item positions
 * are adapter positions.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Fires when the last item comes into view on a list scrolled away from its top.
			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
				// The list is at its end when the visible rows reach the total; for example, first
				// 15 plus 5 visible is 20 of 20. canScrollVertically(-1) leaves out a list that
				// fits on screen.
				boolean visible = totalCount > 0 && first + visibleCount >= totalCount
						&& view.canScrollVertically(-1);
				// It fires only on the change from not visible to visible, so scrolling within the
				// end does not repeat the call.
				if (visible && !mLastItemVisible && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
				mLastItemVisible = visible;
			}
		});
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = mRefreshableView;
		// An empty list is always ready. Otherwise the first row must be shown with its top not
		// above the top padding, so a first row that is partly scrolled off blocks the pull.
		return lv.getChildCount() == 0
				|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	public ListView getListView() {
		return mRefreshableView;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}
}
