/*
 * Draws the adapter's items as a vertical list centred on mCurrentItem, between two lines marking
 * the middle row. A drag shifts every row by mScroll; on release the scroll is rounded to whole
 * rows, clamped and committed through setCurrentItem, which notifies change listeners. Scroll
 * listeners hear the start and finish of each gesture.
 */
package com.landavia.mobile.user.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮: 竖排的选项, 中间一行为当前项; 上下拖动, 松开后停在最近的一项.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 3;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<XOnChangedListener> mChangingListeners = new ArrayList<XOnChangedListener>();
	private final List<XOnScrollListener> mScrollingListeners = new ArrayList<XOnScrollListener>();
	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private float mScroll, mLastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		// Resets to the first item without notifying change listeners; requestLayout re-measures
		// for the new longest item.
		mCurrentItem = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 设置当前项, 项目改变时通知 XOnChangedListener. */
	public void setCurrentItem(int index) {
		// Out-of-range or unchanged indexes return silently, so listeners fire only for a real
		// change.
		if (mAdapter == null || index < 0 || index >= mAdapter.getCount() || index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidate();
		for (XOnChangedListener l : mChangingListeners)
			l.onChanged(this, old, index);
	}

	public void addChangingListener(XOnChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(XOnScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private float itemHeight() {
		// A row is twice the text size, e.g. 18sp at scaledDensity 2 gives 36px text and 72px
		// rows.
		return mPaint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the width of "0" times the longest item plus 2, counting at least 4 characters;
		// height fits three rows.
		int chars = mAdapter == null ? 4 : Math.max(mAdapter.getMaximumLength(), 4);
		setMeasuredDimension(resolveSize((int) (mPaint.measureText("0") * (chars + 2)), widthMeasureSpec),
				resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = itemHeight(), center = getHeight() / 2f;
		mPaint.setColor(0xff2d7889);
		canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, mPaint);
		canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, mPaint);
		if (mAdapter == null)
			return;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Row i sits (i - mCurrentItem) rows from the middle, shifted by the live drag.
			float y = center + (i - mCurrentItem) * h + mScroll;
			if (y < -h || y > getHeight() + h)
				continue;
			mPaint.setColor(i == mCurrentItem ? 0xff333333 : 0xffaaaaaa);
			// Adding a third of the text size to the baseline roughly centres the text on y.
			canvas.drawText(mAdapter.getItem(i), getWidth() / 2f, y + mPaint.getTextSize() / 3, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			for (XOnScrollListener l : mScrollingListeners)
				l.onScrollingStarted(this);
			break;
		case MotionEvent.ACTION_MOVE:
			mScroll += event.getY() - mLastY;
			mLastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Dragging down (positive mScroll) moves to earlier items; e.g. rows of 72px and a
			// drag of -160px round to -2, selecting two items further on.
			int item = mCurrentItem - Math.round(mScroll / itemHeight());
			mScroll = 0;
			// The clamp keeps the index inside the list; with an empty adapter it gives 0, which
			// setCurrentItem rejects.
			setCurrentItem(Math.max(0, Math.min(mAdapter.getCount() - 1, item)));
			invalidate();
			for (XOnScrollListener l : mScrollingListeners)
				l.onScrollingFinished(this);
			break;
		}
		return true;
	}
}
