/*
 * Supplies the item count and text labels that ChoiceListView lists.
 */
package com.landavia.mobile.user.SpecialView;

/**
 *
 * @Description: 选择器的适配器
 *
 */
public interface ChoiceAdapter {

	public int getCount();
	
	public String getItem(int position);
	
}
