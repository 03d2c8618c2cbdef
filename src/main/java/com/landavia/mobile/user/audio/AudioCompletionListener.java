package com.landavia.mobile.user.audio;

public interface AudioCompletionListener {
	
	/**
	 * Called with no arguments when audio playback finishes.
	 */
	public void onAuidoPlayComplete();

}
