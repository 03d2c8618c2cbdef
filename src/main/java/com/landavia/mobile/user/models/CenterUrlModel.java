/*
 * Holds three URL strings and a confirmation code; each URL has a getter and a setter, while the
 * code can only be set, not read back through this class.
 */
package com.landavia.mobile.user.models;

public class CenterUrlModel {
	
	private String sunCoreIIUrl;
	private String testPaperUrl;
	private String docConfirmCode;
	private String sunCenterUrl;

	public String getSunCoreIIUrl() {
		return sunCoreIIUrl;
	}

	public void setSunCoreIIUrl(String sunCoreIIUrl) {
		this.sunCoreIIUrl = sunCoreIIUrl;
	}

	public String getTestPaperUrl() {
		return testPaperUrl;
	}

	public void setTestPaperUrl(String testPaperUrl) {
		this.testPaperUrl = testPaperUrl;
	}

	public void setDocConfirmCode(String docConfirmCode) {
		this.docConfirmCode = docConfirmCode;
	}

	public String getSunCenterUrl() {
		return sunCenterUrl;
	}

	public void setSunCenterUrl(String sunCenterUrl) {
		this.sunCenterUrl = sunCenterUrl;
	}

}
