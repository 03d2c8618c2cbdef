/*
 * Draws a grey full ring with a coloured arc on top. setProgress redraws and notifies the
 * listener, while reset redraws without notifying.
 */
package com.landavia.mobile.user.SpecialView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled clockwise from the top by progress/max; the listener hears each step and the maximum. */
public class CircleProgressBar extends View {
	private int max = 100, progress;
	private OnProgressListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setAbOnProgressListener(OnProgressListener listener) {
		this.listener = listener;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
		if (listener != null) {
			// Progress at or past max counts as complete and goes to onComplete instead of
			// onProgress.
			if (progress >= max) {
				listener.onComplete(progress);
			} else {
				listener.onProgress(progress);
			}
		}
	}

	public void reset() {
		progress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a twelfth of the smaller side, and the oval is inset by it so the ring
		// stays inside the view; for example, a 120 px view gives a 10 px stroke.
		float w = Math.min(getWidth(), getHeight()) / 12f;
		paint.setStrokeWidth(w);
		oval.set(w, w, getWidth() - w, getHeight() - w);
		paint.setColor(0xFFDDDDDD);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF2E9E6B);
		// The sweep starts at the top (-90°) and is capped at a full circle; for example, 25 of
		// 100 sweeps 90°.
		canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, paint);
	}
}
