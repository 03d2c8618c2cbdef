package com.landavia.mobile.user.wheelview;

/**
 * Brackets one scroll: started when it begins, finished once it ends.
 */
public interface XOnScrollListener {
	/**
	 * 滚动开始.
	 * 
	 * @param wheel WheelView 对象.
	 */
	public void onScrollingStarted(WheelView wheel);

	/**
	 * 滚动结束.
	 * 
	 * @param wheel WheelView 对象.
	 */
	public void onScrollingFinished(WheelView wheel);
}
