package com.landavia.mobile.user.SpecialView;

public interface OnProgressListener {
	/**
	 * onProgress reports a running count; onComplete reports the final total.
	 */
	public void onProgress(int processed);
	public void onComplete(int total); 
}
