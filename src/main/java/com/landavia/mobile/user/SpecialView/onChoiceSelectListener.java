package com.landavia.mobile.user.SpecialView;

/**
 *
 * @Description: 选择器的监听器
 *
 */
public interface onChoiceSelectListener {
    
    /**
     * Receives the zero-based row tapped; the dialog stays open afterwards.
     */
    public void onChangeSelection(int selection);

}
