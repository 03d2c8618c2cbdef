/*
 * Loads the booking page straight away, with the user's id in its query, so no server reply is
 * awaited; BuyingActivity supplies the bridges.
 */
package com.landavia.mobile.user.health;

import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.settings.BuyingActivity;

/** 我的医生 / 预约挂号: the booking page, with the add-doctor, booking and dial bridges. */
public class UserRegistration extends BuyingActivity {
	@Override
	protected void request() {
		mWebView.loadUrl("http://www.healthapp.example/guaHao/index?userID=" + User.getId());
	}
}
