// Stand-in for the sliding menu library's SlidingMenu (com.slidingmenu.lib): the content lies over a left
// menu and a right (secondary) menu; showing a menu slides the content aside, a tap on the content left
// in view slides it back.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, RIGHT = 1, LEFT_RIGHT = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private int mode = LEFT, offset, showing;
	private View menu, secondary, content;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		offset = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Width of the content left in view while a menu shows. */
	public void setBehindOffset(int px) {
		offset = px;
	}

	public void setMenu(View v) {
		menu = put(menu, v, Gravity.LEFT);
	}

	public void setSecondaryMenu(View v) {
		secondary = put(secondary, v, Gravity.RIGHT);
	}

	public void setContent(View v) {
		if (content != null)
			removeView(content);
		content = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private View put(View old, View v, int gravity) {
		if (old != null)
			removeView(old);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT)
			lp.rightMargin = offset;
		else
			lp.leftMargin = offset;
		v.setVisibility(GONE);
		addView(v, 0, lp);
		return v;
	}

	public void setOnOpenListener(OnOpenListener l) {
		openListener = l;
	}

	public void setOnCloseListener(OnCloseListener l) {
		closeListener = l;
	}

	public void toggle() {
		// With the secondary menu showing, this opens the main menu. The library's toggle shows
		// the content whenever any menu is open.
		if (showing == 1)
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		show(mode == RIGHT ? 0 : 1);
	}

	public void showSecondaryMenu() {
		show(mode == LEFT ? 0 : 2);
	}

	public void showContent() {
		show(0);
	}

	public boolean isMenuShowing() {
		return showing != 0;
	}

	private void show(int which) {
		int old = showing;
		showing = which;
		if (menu != null)
			menu.setVisibility(which == 1 ? VISIBLE : GONE);
		if (secondary != null)
			secondary.setVisibility(which == 2 ? VISIBLE : GONE);
		int shift = getWidth() > 0 ? getWidth() - offset : getResources().getDisplayMetrics().widthPixels - offset;
		// The content jumps into place; the library slides it.
		content.setTranslationX(which == 1 ? shift : which == 2 ? -shift : 0);
		if (old == 0 && which != 0 && openListener != null)
			openListener.onOpen();
		else if (old != 0 && which == 0 && closeListener != null)
			closeListener.onClose();
	}

	private boolean onContent(MotionEvent ev) {
		float x = ev.getX() - content.getTranslationX();
		return showing != 0 && x >= 0 && x < content.getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a tap on the content closes a menu here; the library also lets the content be
		// dragged.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && onContent(ev))
			showContent();
		return showing != 0;
	}
}
