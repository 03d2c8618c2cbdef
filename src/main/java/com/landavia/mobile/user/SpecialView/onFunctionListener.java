package com.landavia.mobile.user.SpecialView;

public interface onFunctionListener {
    /**
     * Toolbar function button click; UpdateAdvice submits the reply in it.
     */
    public void onToolbarFunctionClick();
}
