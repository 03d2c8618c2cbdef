package com.landavia.mobile.user.wheelview;

/**
 * Receives the previous and the current item index each time the wheel's selection changes.
 */
public interface XOnChangedListener {
	/**
	 * 滚动改变时调用.
	 * 
	 * @param that WheelView 对象.
	 * @param old 上一次的索引项.
	 * @param newItem 当前的索引项.
	 */
	public void onChanged(WheelView that, int old, int newItem);
}
