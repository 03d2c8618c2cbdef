/*
 * Draws a line chart over horizontal colour bands and lets a finger drag a vertical marker that
 * reports the data point under it. An adapter supplies both the data points and the axis ranges:
 * the first and last X area values span the full width, and the first and last Y area values span
 * the full height. Each draw first recomputes the two scale factors, and every helper then
 * converts values to pixels through getXRealValue and getYRealValue. Touch events move the marker,
 * notify the listener and post a redraw. Nothing is drawn or handled until a non-empty adapter is
 * set.
 */
package com.landavia.mobile.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.landavia.lib.android.utils.UtilsMethod;

/**
 * 表格
 */
public class ChartView extends View {

	/**
	 * 画笔
	 */
	private Paint mPaint;
	private TextPaint mTextPaint;
	private Rect mRect; // 视图可用区域
	/**
	 * 计算所用的坐标
	 */
	private float mScaleX, mScaleY;

	/**
	 * Must report at least one X area and one Y area value; isEmpty gates both drawing and touch
	 * handling on this.
	 */
	private ChartViewBaseAdapter mAdapter;

	/**
	 * Raw X pixel of the latest touch, used both for the marker line and for matching data points.
	 */
	private float mTouchMovePointX = 0; // 鼠标或移动试，选择的时间轴上的值
	/**
	 * True from a down event until the next up, cancel or notifyDataChange; the marker line is
	 * drawn only while it is set.
	 */
	private boolean isTouchMove = false;
	/**
	 * 是否可进行触摸移动
	 */
	private boolean isTouchable = true;
	/**
	 * 坐标变对应的值
	 */
	private onTouchMoveListener mListener;

	public boolean isTouchable() {
		return isTouchable;
	}

	/**
	 * 设置支持使点进动
	 * 
	 * @param isTouchable
	 */
	public void setTouchable(boolean isTouchable) {
		this.isTouchable = isTouchable;
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setColor(0xffaaaaaa);
		mTextPaint.setTextSize(UtilsMethod.getRawSize(getContext(),
				TypedValue.COMPLEX_UNIT_DIP, 14));
		mTextPaint.drawableState = getDrawableState();
		mRect = new Rect();
		// A do-nothing listener is installed so onTouchEvent and checkSelectionPoint can call
		// mListener before a real one is set.
		setListener(new onTouchMoveListener() {

			@Override
			public void onMove(int x, String valut, String time) {
			}

			@Override
			public void onEnd() {

			}

			@Override
			public void onBegin() {

			}
		});
	}

	/**
	 * The order sets the layering: bands, then axis labels, then the larger outer dots, the
	 * connecting lines over them, the white inner dots, and the touch marker on top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isEmpty())
			return;
		// Must run first, because it sizes mRect and sets mScaleX and mScaleY, which every later
		// step reads.
		initDrawParams(canvas);
		// 绘制y轴背景
		drawBackgroundY(canvas);
		// 绘制X坐标
		drawCoordinatesX(canvas);
		// 绘制Y坐标
		drawCoordinatesY(canvas);
		// 绘制点外圆
		drawPointExcircle(canvas);
		// 画线
		drawLines(canvas);
		// 画点
		drawPointCircle(canvas);
		drawTouchMoveLine(canvas);
	}

	private void drawTouchMoveLine(Canvas canvas) {
		if (isTouchMove) {
			mPaint.setColor(0xffffb400);
			canvas.drawLine(mTouchMovePointX, mRect.top, mTouchMovePointX,
					mRect.bottom, mPaint);
		}
	}

	/**
	 * 绘制数据点
	 * 
	 * @param canvas
	 */
	private void drawPointCircle(Canvas canvas) {
		mPaint.setColor(Color.WHITE);
		drawPoints(canvas, 5);
	}

	/**
	 * 绘制数据的点的背景
	 * 
	 * @param canvas
	 */
	private void drawPointExcircle(Canvas canvas) {
		mPaint.setColor(0xff2d7889);
		mPaint.setStrokeWidth(3f);
		drawPoints(canvas, 8);
	}

	/**
	 * 视图初始化
	 */
	private void initDrawParams(Canvas canvas) {
		mRect.top = 0;
		mRect.left = 0;
		mRect.right = getMeasuredWidth();
		mRect.bottom = getMeasuredHeight();
		// 画笔初始化
		mPaint.setColor(Color.BLACK);
		// Reset each frame because drawPointExcircle leaves the width at 3. The scales map the end
		// area values onto the edges: a 300 px wide view with X areas 0 to 24 gives 300/24 = 12.5
		// px per unit. A 400 px high view with Y areas 0 to 200 gives (0 - 400)/200 = -2, and the
		// negative sign puts larger values higher.
		mPaint.setStrokeWidth(1);
		// 计算x方向上的缩放比
		mScaleX = calculateScale(mAdapter.getAreaX(mAdapter.getAreaXSize() - 1),
				mAdapter.getAreaX(0), getOriginX(), mRect.right);
		// 计算Y方向上的缩放比
		mScaleY = calculateScale(mAdapter.getAreaY(mAdapter.getAreaYSize() - 1),
				mAdapter.getAreaY(0), getOriginY(), mRect.top);
		// 初始化背景颜色
		canvas.drawColor(mAdapter.getColor(mAdapter.getAreaYSize() - 1));
	}

	/**
	 * 取得选中点显示的文字
	 */
	private String getLable(int selectionPoint) {
		return mAdapter.getValue(selectionPoint);
	}

	/**
	 * 是否为空
	 * 
	 * @return
	 */
	private final boolean isEmpty() {
		// Empty when no adapter is set or either axis range has no entries; the view then stays
		// blank and touches are not consumed.
		return isAdapterNull() || mAdapter.getAreaXSize() == 0
				|| mAdapter.getAreaYSize() == 0;
	}

	private boolean isAdapterNull() {
		return mAdapter == null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (isEmpty() || !isTouchable()) // 不可移动
			return result;// 返回不处理
		switch (event.getAction()) {
		// ACTION_DOWN has no break and falls through to the move case, so the first touch both
		// shows the marker and reports the point under the finger.
		case MotionEvent.ACTION_DOWN:
			initTouchMove();
			mListener.onBegin();
		case MotionEvent.ACTION_MOVE:
			setTouchPointX(event); // 取得当前点击时选项
			checkSelectionPoint();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			resetTouchMove();
			mListener.onEnd();
			break;
		}
		// Every handled event, including up, requests a redraw, so the marker appears, moves or
		// disappears.
		postInvalidate();
		result = true;
		return result;
	}

	private void initTouchMove() {
		isTouchMove = true;
	}

	private void checkSelectionPoint() {
		boolean isFind = false;
		// Half the pixel gap between neighbouring X area values plus 2, in integer division: 300
		// px and 25 X values give 300/24 = 12, 12/2 = 6, 6 + 2 = 8 px either side of a point.
		int pointWeight = mRect.width() / (mAdapter.getAreaXSize() - 1) / 2 + 2;
		// Every point within that distance triggers onMove, so points close together can each
		// report for one event.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (Math.abs(mTouchMovePointX
					- getXRealValue(getOriginX(), mAdapter.getX(i))) < pointWeight) {
				mListener.onMove((int) mTouchMovePointX, getLable(i),
						mAdapter.getTime(i));
				isFind = true;
			}
		}
		// With no point in range, the listener still gets the position, with a fixed placeholder
		// label and the adapter's default time.
		if (!isFind) {
			mListener.onMove((int) mTouchMovePointX, "暂未检测",
					mAdapter.defaultTime());
		}
	}

	private void setTouchPointX(MotionEvent event) {
		mTouchMovePointX = event.getX();
	}

	/**
	 * 画线
	 * 
	 * @param canvas
	 */
	private void drawLines(Canvas canvas) {
		// Starts at 1 to join each point to the one before it; the lines reuse the colour and 3 px
		// stroke left by drawPointExcircle.
		for (int i = 1; i < mAdapter.getCount(); i++) {
			canvas.drawLine(
					getXRealValue(getOriginX(), mAdapter.getX(i - 1)),
					getYRealValue(getOriginY(), mAdapter.getY(i - 1)),
					getXRealValue(getOriginX(), mAdapter.getX(i)),
					getYRealValue(getOriginY(), mAdapter.getY(i)), mPaint);
		}
	}

	/**
	 * 画点
	 * 
	 * @param canvas
	 * @param radius
	 *            点的半径
	 */
	private void drawPoints(Canvas canvas, float radius) {
		// Radius 8 and then radius 5 in white leaves a 3 px coloured ring around each point.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			canvas.drawCircle(getXRealValue(getOriginX(), mAdapter.getX(i)),
					getYRealValue(getOriginY(), mAdapter.getY(i)), radius,
					mPaint);
		}
	}

	/**
	 * 画Y坐标
	 * 
	 * @param canvas
	 */
	private void drawCoordinatesY(Canvas canvas) {
		// The width of a three-digit string serves as a fixed label width, so each label's centre
		// sits half that width to the right of the Y axis.
		float width = FloatMath.ceil(Layout.getDesiredWidth("120", mTextPaint));
		// Adding the text size to the offset, with the +6 cancelling getYRealValue's -6, puts each
		// label's baseline one text height below its boundary, inside band i; index 0 gets no
		// label.
		float heigh = mTextPaint.getTextSize();
		mPaint.setColor(Color.BLACK);
		for (int i = 1; i < mAdapter.getAreaYSize(); i++) {
			canvas.drawText(mAdapter.getAreaYLable(i),
					// 计算屏幕点相对
					getOriginX() + width / 2,
					getYRealValue(getOriginY() + heigh, mAdapter.getAreaY(i))
							+ 6, mTextPaint);
		}
	}

	/**
	 * 画x坐标
	 * 
	 * @param canvas
	 */
	private void drawCoordinatesX(Canvas canvas) {
		mPaint.setColor(Color.BLACK);
		// Labels every second X area value and skips both ends: with 25 values it draws indices 2,
		// 4 … 22, and 24 is skipped as the last index.
		for (int i = 0; i < mAdapter.getAreaXSize(); i += 2) {
			if (i == 0 || i == mAdapter.getAreaXSize() - 1)
				continue;
			canvas.drawText("" + mAdapter.getAreaX(i),
					getXRealValue(getOriginX(), mAdapter.getAreaX(i)) // 计算屏幕点相对
					, getOriginY() - 5, mTextPaint);
		}
	}

	/**
	 * 画背景y轴
	 * 
	 * @param canvas
	 */
	private void drawBackgroundY(Canvas canvas) {
		// The fill style stays set on mPaint, so the circles drawn later are filled discs.
		mPaint.setStyle(Style.FILL);
		for (int i = 1; i < mAdapter.getAreaYSize(); i++) {
			mPaint.setColor(mAdapter.getColor(i));
			// Band i spans area i-1 (stopY, its bottom edge) to area i (startY, its top edge) and
			// uses colour i.
			float stopY = getYRealValue(getOriginY(), mAdapter.getAreaY(i - 1));
			float startY = getYRealValue(getOriginY(), mAdapter.getAreaY(i));
			// With Y areas 0 to 200 in a 400 px view, band 1 from 0 to 50 spans y 294 to 394. The
			// 6 px strip below area 0 keeps the colour cleared in initDrawParams.
			canvas.drawRect(getOriginX(), startY, mRect.right, stopY, mPaint);
		}
	}

	/**
	 * 计算x所在点的坐标
	 * 
	 * @param offset
	 *            原点x坐标
	 * @param value
	 *            当前值
	 * @return
	 */
	private final float getXRealValue(float offset, float value) {
		// Linear map from the first X area value at the left edge: with mScaleX 12.5 and a start
		// of 0, value 6 lands at 75 px.
		return offset + mScaleX * (value - mAdapter.getAreaX(0));
	}

	/**
	 * 计算y轴所在点的坐标
	 * 
	 * @param offset
	 *            原点y坐标
	 * @param value
	 *            当前值
	 * @return
	 */
	private final float getYRealValue(float offset, float value) {
		// The same mapping for Y, shifted 6 px up: with mScaleY -2, value 50 lands at 400 - 100 -
		// 6 = 294 px.
		return offset + mScaleY * (value - mAdapter.getAreaY(0)) - 6;
	}

	/**
	 * 计算比例尺
	 * 
	 * @param max
	 *            数组最大值
	 * @param min
	 *            数组最小值
	 * @param origin
	 *            原点坐标值
	 * @param end
	 *            末端坐标值
	 * @return
	 */
	private final float calculateScale(int max, int min, float origin, float end) {
		// Pixels per data unit; a reversed origin and end, as used for Y, gives a negative scale.
		return (end - origin) / (max - min);
	}

	/**
	 * 获取原点的y坐标值
	 * 
	 * @return
	 */
	private final float getOriginY() {
		return mRect.bottom;
	}

	/**
	 * 获取远点x坐标值
	 * 
	 * @return
	 */
	private final float getOriginX() {
		return mRect.left;
	}

	/**
	 * Hides the marker and requests a redraw; setAdapter alone stores the adapter without
	 * redrawing.
	 */
	public void notifyDataChange() {
		resetTouchMove();
		postInvalidate();
	}

	private void resetTouchMove() {
		this.isTouchMove = false;
	}

	public void setAdapter(ChartViewBaseAdapter adapter) {
		mAdapter = adapter;
	}

	public void setListener(onTouchMoveListener listener) {
		this.mListener = listener;
	}

	/**
	 * X、Y值对应的值
	 */
	public interface ChartViewBaseAdapter {
		/**
		 * 获取坐标值的个数
		 * 
		 * @return
		 */
		int getCount();

		/**
		 * 取得y值实际的坐标值
		 * 
		 * @param index
		 *            索引值
		 * @return
		 */
		float getY(int index);

		/**
		 * 取得x值实际的坐标值
		 * 
		 * @return
		 */
		float getX(int index);

		/**
		 * 显示Y轴文字
		 * 
		 * @param index
		 *            索引值
		 * @return
		 */
		String getValue(int index);

		/**
		 * 取得X轴时间
		 * 
		 * @param index
		 * @return
		 */
		String getTime(int index);

		/**
		 * 默认的时间格式
		 * 
		 * @return
		 */
		String defaultTime();

		/**
		 * 数据区域的个数
		 * 
		 * @return
		 */
		int getAreaYSize();

		/**
		 * 取得实际数据区域个数
		 * 
		 * @return
		 */
		int getAreaY(int index);

		/**
		 * 取得数据区域的颜色
		 * 
		 * @return
		 */
		int getColor(int index);

		/**
		 * 取得时间轴的长度
		 * 
		 * @return
		 */
		int getAreaXSize();

		/**
		 * 时间轴第某个个的值
		 * 
		 * @return
		 */
		int getAreaX(int index);

		/**
		 * 取得数据轴的标识
		 * 
		 * @return
		 */
		String getAreaYLable(int index);
	}

	/**
	 * 图像上进行手指滑动的点的数据
	 */
	public interface onTouchMoveListener {
		/**
		 * 当手指或鼠标移动时
		 */
		void onMove(int x, String valut, String time);

		/**
		 * 当鼠标点击开时
		 */
		void onBegin();

		/**
		 * 当鼠标弹起时
		 */
		void onEnd();
	}
}
