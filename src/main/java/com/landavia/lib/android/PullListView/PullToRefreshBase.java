/*
 * Stacks a text header above a child view made by the subclass and turns a downward drag at the
 * child's top into a refresh. Touches are watched in onInterceptTouchEvent; once a pull is seen,
 * this layout takes over the gesture and onTouchEvent grows the header with the finger. A release
 * far enough down calls the listener, and the header stays open until noticeRefreshComplete closes
 * it.
 */
package com.landavia.lib.android.PullListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header line above a refreshable view. Pulling down while the view is at its top shows the
 * header; letting go past the threshold starts a refresh, which lasts until noticeRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	protected final T mRefreshableView;
	private final TextView mHeader;
	private final int mThreshold;
	private final int mTouchSlop;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mStartY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The release threshold is 60 dp in pixels, and it is also the header height while
		// refreshing; for example, 120 px at density 2.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText("下拉刷新");
		// The header starts at height 0, so it stays hidden until a pull or a refresh sets its
		// height.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// This runs inside the constructor, so a subclass's own fields are not yet initialised
		// when createRefreshableView is called.
		mRefreshableView = createRefreshableView(context, attrs);
		// A height of 0 with weight 1 lets the child fill whatever space the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Starts a refresh once the current call has returned, so a listener set after it is used. */
	public final void aotoRefresh() {
		post(new Runnable() {
			@Override
			public void run() {
				startRefresh();
			}
		});
	}

	public final void noticeRefreshComplete() {
		mRefreshing = false;
		setHeader(0, "下拉刷新");
	}

	private void startRefresh() {
		mRefreshing = true;
		setHeader(mThreshold, "正在刷新...");
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void setHeader(int height, String text) {
		mHeader.getLayoutParams().height = height;
		mHeader.setText(text);
		mHeader.requestLayout();
	}

	/**
	 * Both touch callbacks share this method. A down records the start and clears the pull. A move
	 * becomes a pull only when no refresh is running, the finger has gone down more than the touch
	 * slop, and the child is at its top. It returns whether a pull is in progress.
	 */
	private boolean trackPull(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mStartY = ev.getY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mPulling && !mRefreshing
				&& ev.getY() - mStartY > mTouchSlop && isReadyForPull()) {
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!trackPull(ev)) {
			// When not pulling, only the down is claimed, so the later events of the gesture keep
			// coming to this view.
			return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
		}
		// The header grows at half the finger's travel and never below 0; for example, a 300 px
		// drag gives 150 px, which is past a 120 px threshold.
		int height = Math.max(0, (int) (ev.getY() - mStartY) / 2);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setHeader(height, height >= mThreshold ? "松开刷新" : "下拉刷新");
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// A cancel, or a release short of the threshold, closes the header. Only an up at or
			// past the threshold starts a refresh.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && height >= mThreshold) {
				startRefresh();
			} else {
				setHeader(0, "下拉刷新");
			}
			break;
		}
		return true;
	}
}
