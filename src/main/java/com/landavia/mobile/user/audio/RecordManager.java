/*
 * Holds at most one MediaPlayer at a time: every start releases the previous one, and every
 * ending, whether natural, failed or forced by destroy, goes through stopPlay.
 */
package com.landavia.mobile.user.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放语音消息:startPlay 先停掉正在播放的,播放结束时通知 AudioCompletionListener。
 */
public class RecordManager implements MediaPlayer.OnCompletionListener {

	private AudioCompletionListener mListener;
	private MediaPlayer mPlayer;

	protected RecordManager(AudioCompletionListener listener) {
		mListener = listener;
	}

	public static RecordManager getRecordManager(Context context, AudioCompletionListener listener) {
		return new RecordManager(listener);
	}

	public void startPlay(String localFilePath) {
		stopPlay();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		try {
			mPlayer.setDataSource(localFilePath);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// A file that cannot be set or prepared is treated as finished playback, so the player
			// is released and the listener still hears of the end.
			onCompletion(mPlayer);
		}
	}

	public void stopPlay() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
		if (mListener != null) {
			mListener.onAuidoPlayComplete();
		}
	}

	public void destroy() {
		stopPlay();
		// With the listener cleared, any later completion only releases the player.
		mListener = null;
	}
}
