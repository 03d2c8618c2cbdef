/*
 * Reuses BuyingActivity's request and flow but loads the testPaperUrl field of the same
 * getSunCenterInfo reply.
 */
package com.landavia.mobile.user.settings;

import com.landavia.mobile.user.services.JsonToModel;

import org.json.JSONObject;

/** 试纸: the centre's test-strip page (getSunCenterInfo's testPaperUrl). */
public class TestPaperActivity extends BuyingActivity {
	@Override
	protected String pageUrl(JSONObject response) {
		return JsonToModel.getSunCenterInfo(response).getTestPaperUrl();
	}
}
