/*
 * Touch events drive a MediaRecorder: ACTION_DOWN creates and starts it, ACTION_UP or
 * ACTION_CANCEL stops and releases it, and only ACTION_UP can pass the file on. mRecorder also
 * serves as the recording flag, since it is null whenever nothing is recording.
 */
package com.landavia.mobile.user.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * 按住录音(AMR-NB,写入 setSavePath 的路径),松开结束并交给 OnFinishedRecordListener;
 * 失败或不足一秒的录音不交出。
 */
public class RecordButton extends Button {

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath);
	}

	/**
	 * The shortest recording handed on, in uptime milliseconds; a 900 ms press only shows the
	 * too-short toast.
	 */
	private static final int MIN_TIME = 1000;
	private String mSavePath;
	private OnFinishedRecordListener mListener;
	private MediaRecorder mRecorder;
	private long mStartTime;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSavePath(String path) {
		mSavePath = path;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
			finishRecord(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			finishRecord(false);
			break;
		}
		// Always returns true, so this button receives the whole gesture, including the UP or
		// CANCEL that ends the recording.
		return true;
	}

	private void startRecord() {
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mSavePath);
			mRecorder.prepare();
			mRecorder.start();
			mStartTime = SystemClock.uptimeMillis();
			setText("松开 结束");
		} catch (Exception e) {
			// A failed setup leaves mRecorder null, so the next UP or CANCEL returns early instead
			// of stopping a recorder that never started.
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void finishRecord(boolean send) {
		if (mRecorder == null) {
			return;
		}
		boolean ok = true;
		try {
			// stop throws a RuntimeException when nothing usable was recorded, such as after a
			// very short press; the recorder is still released, but the file is not handed on.
			mRecorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		mRecorder.release();
		mRecorder = null;
		setText("按住 说话");
		if (!send) {
			return;
		}
		// The time check comes first, so a too-short recording is dropped even when stop
		// succeeded. Handing the file on needs a clean stop, an existing file and a listener.
		if (SystemClock.uptimeMillis() - mStartTime < MIN_TIME) {
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
		} else if (ok && new File(mSavePath).exists() && mListener != null) {
			mListener.onFinishedRecord(mSavePath);
		}
	}
}
