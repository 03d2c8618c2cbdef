package com.landavia.mobile.user.wheelview;

/**
 * Supplies the wheel's items by index; getCount bounds the indexes valid for getItem.
 */
public interface WheelAdapter {
	/**
	 * 获取选择项的个数
	 * @return 选择的个数
	 */
	int getCount();

	/**
	 * 获取项目
	 * @param index 项目的索引
	 * @return 索引对应的项目
	 */
	String getItem(int index);

	/**
	 * 显示字符串的最大长度
	 */
	int getMaximumLength();
}
