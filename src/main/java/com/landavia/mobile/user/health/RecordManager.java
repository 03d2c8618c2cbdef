/*
 * Adapts the listener type; playback is inherited unchanged.
 */
package com.landavia.mobile.user.health;

import android.content.Context;

/**
 * The voice player for the chats that listen with health.AudioCompletionListener.
 */
public class RecordManager extends com.landavia.mobile.user.audio.RecordManager {

	private RecordManager(AudioCompletionListener listener) {
		// The method reference forwards the parent's completion callback to this listener's
		// onAuidoPlayComplete.
		super(listener::onAuidoPlayComplete);
	}

	public static RecordManager getRecordManager(Context context, AudioCompletionListener listener) {
		return new RecordManager(listener);
	}
}
