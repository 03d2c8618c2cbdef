/*
 * Declares one no-argument callback, onAuidoPlayComplete, for listeners to implement.
 */
package com.landavia.mobile.user.health;

public interface AudioCompletionListener {
	public void onAuidoPlayComplete();
}
