// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (baoyz SwipeMenuListView 1.3): a ListView whose
// rows, swiped left, show the menu the creator built; a tap on a menu item reaches the listener, and a false
// answer closes the menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private Row mTouchRow, mOpenRow;
	private float mDownX, mDownY;
	private boolean mSwiping;
	private final int mTouchSlop;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Passes on count, items, ids and observers but not view types, so all rows are one type
		// here. The library's adapter keeps the wrapped adapter's view types.
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
				row.position = position;
				row.scrollTo(0, 0);
				row.setContent(adapter.getView(position, row.content, parent));
				return row;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			View v = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
			mTouchRow = v instanceof Row ? (Row) v : null;
			if (mOpenRow != null && mOpenRow != mTouchRow) {
				mOpenRow.scrollTo(0, 0);
				mOpenRow = null;
			}
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwiping && !(ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev))) {
			return super.onTouchEvent(ev);
		}
		int menuWidth = mTouchRow.menuView.getWidth();
		int scroll = (int) Math.max(0, Math.min(menuWidth, (mTouchRow == mOpenRow ? menuWidth : 0) + mDownX - ev.getX()));
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			mTouchRow.scrollTo(scroll, 0);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mOpenRow = scroll > menuWidth / 2 ? mTouchRow : null;
			// The row jumps open or shut; the library slides it with an animation.
			mTouchRow.scrollTo(mOpenRow != null ? menuWidth : 0, 0);
			mSwiping = false;
		}
		return true;
	}

	/** Starts a swipe on a sideways move past the touch slop; the list's own press is cancelled then. */
	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (!mSwiping && mTouchRow != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mSwiping = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		return mSwiping;
	}

	/** One row: the adapter's view, with the menu laid out beyond its right edge. */
	private class Row extends ViewGroup {
		View content;
		final LinearLayout menuView;
		int position;

		Row(Context context) {
			super(context);
			final SwipeMenu menu = new SwipeMenu(context);
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			menuView = new LinearLayout(context);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView title = new TextView(context);
				title.setText(item.getTitle());
				title.setTextSize(item.getTitleSize());
				title.setTextColor(item.getTitleColor());
				title.setBackground(item.getBackground());
				title.setGravity(Gravity.CENTER);
				title.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnMenuItemClickListener == null || !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
							scrollTo(0, 0);
							mOpenRow = null;
						}
					}
				});
				menuView.addView(title, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
		}

		void setContent(View view) {
			if (view != content) {
				if (content != null) {
					removeView(content);
				}
				content = view;
				addView(view, 0);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			content.layout(0, 0, r - l, b - t);
			menuView.layout(r - l, 0, r - l + menuView.getMeasuredWidth(), b - t);
		}
	}
}
