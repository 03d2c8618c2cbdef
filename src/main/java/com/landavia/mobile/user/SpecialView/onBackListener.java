package com.landavia.mobile.user.SpecialView;

public interface onBackListener {
    /**
     * Toolbar back button click; the activities here finish themselves in it.
     */
    public void onToolbarBackClick();
}
