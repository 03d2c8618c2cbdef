/*
 * Watches every touch before the views get it: downX remembers a press near the left edge and the
 * release decides whether the screen closes; onCreateDialog builds the shared loading dialog.
 */
package com.landavia.mobile.user.swipeback;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.WaitingDialog;

/**
 * Base of the app's screens: a swipe from the left edge to the right finishes the screen,
 * and dialog 15 is the shared loading dialog.
 */
public class SwipeBackActivity extends FragmentActivity {

	private boolean swipeBackEnable = true;
	private float downX = -1;

	public void setSwipeBackEnable(boolean enable) {
		swipeBackEnable = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeBackEnable) {
			int width = getWindow().getDecorView().getWidth();
			float edge = 24 * getResources().getDisplayMetrics().density;
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Presses more than 24dp from the left edge reset downX to -1, so their release is
				// ignored.
				downX = ev.getX() <= edge ? ev.getX() : -1;
			} else if (ev.getAction() == MotionEvent.ACTION_UP && downX >= 0) {
				// Only the release point counts, not the path; e.g. width 1080 and density 3 give
				// a 72px edge and need a swipe of more than 360px.
				boolean swiped = ev.getX() - downX > width / 3;
				downX = -1;
				if (swiped) {
					finish();
					// Consuming the release keeps views under the finger from receiving it.
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 15) {
			WaitingDialog dialog = new WaitingDialog(this, R.style.LoadingDialogStyle);
			dialog.setContentView(R.layout.loading_dialog);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
