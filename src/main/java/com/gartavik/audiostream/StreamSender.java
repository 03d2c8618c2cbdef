/*
 * Encodes a byte payload as a frame: a 0x01 marker, two length bytes from the native
 * intToTwoBytes, the payload and a crc_8 byte over everything before it. The native difman2pcm
 * turns that frame into 16-bit samples, which are kept in audioData. The run() thread streams to a
 * stereo AudioTrack at 44100 Hz and writes in chunks no larger than the minimum buffer size. After
 * each sendData it plays the newest payload once, and on other passes it plays the encoding of 100
 * zero bytes. The payload buffer, its length and the changed flag are shared under the object
 * lock.
 */
package com.gartavik.audiostream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

/**
 * 把数据编码成音频，并通过AudioTrack循环播放。
 */
public class StreamSender extends Thread {

	/**
	 * Cap on encoded samples, and anything longer is cut off.
	 */
	public static final int MAX_SEND_LEN = 16384;
	private static final String TAG = "StreamSender";
	private static final int rateHz = 44100;
	private static boolean DEBUG = true;
	private short[] audioData = new short[MAX_SEND_LEN];
	private int audioData_len = 0;

	private boolean running = false;
	/**
	 * Set by sendData and cleared by run() once it has copied the payload.
	 */
	private boolean changed = false;
	private int playbufsize = 0;

	public StreamSender() {
		Log.d(TAG, "StreamSender...");
	}

	/**
	 * A 5-byte payload gives a 9-byte frame, with the payload at indexes 3 to 7 and the CRC at
	 * index 8.
	 */
	public synchronized void sendData(byte[] data) {

		int difdata_len = data.length + 4;
		byte[] dt = Utility.intToTwoBytes(data.length);
		Log.d(TAG, "data len  " + data.length);
		// When the native length conversion returns null, nothing is queued and the previous
		// payload stays.
		if (dt == null) {
			Log.d(TAG, "int To Two Bytes NULL");
		} else {
			Log.d(TAG, "int To Two Bytes " + dt[1] + " " + dt[0]);
			byte[] bt = new byte[difdata_len];

			bt[0] = 0x01;
			bt[1] = dt[0];
			bt[2] = dt[1];
			System.arraycopy(data, 0, bt, 3, data.length);
			bt[difdata_len - 1] = Utility.crc_8(bt, difdata_len - 1);

			short[] st = Utility.difman2pcm(bt);
			Log.d(TAG, "st len =  " + st.length);
			int len = st.length; // 新录音缓冲区长度
			// 20000 encoded samples send only the first 16384.
			if (len < audioData.length) {
				audioData_len = len;
			} else {
				audioData_len = MAX_SEND_LEN;
			}
			System.arraycopy(st, 0, audioData, 0, audioData_len);
			// run() takes the new data and clears this flag on its next pass, then plays it once.
			changed = true; // 标记录音数据更新
			println("sendData len = " + audioData_len);
		}
	}

	/**
	 * Cached after the first successful call. AudioTrack reports this minimum in bytes, but run()
	 * uses it as a sample chunk size.
	 */
	public int getMinBufferSize() {

		if (playbufsize <= 0) {
			playbufsize = AudioTrack.getMinBufferSize(rateHz,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			println("getMinBufferSize = " + playbufsize);
		}
		return playbufsize;
	}

	private synchronized short[] getZeroData() {
		System.out.println("getZeroData_runing");

		byte[] zdata = new byte[100];
		for (int i = 0; i < 100; i++) {
			zdata[i] = 0;
		}
		return Utility.difman2pcm(zdata);
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void halt() {
		running = false;
	}

	public void run() {
		System.out.println("runing");
		running = true;
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		int playBufSize = getMinBufferSize();
		int cufsize = 0;

		if (playBufSize > 0) {
			short[] zerodata = getZeroData();

			// The track buffer is twice the reported minimum.
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, rateHz,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, playBufSize * 2,
					AudioTrack.MODE_STREAM);

			audioTrack.play();

			while (running) {
				if (changed) {
					// The payload is taken and the flag cleared under the lock sendData holds, so a
					// newer payload neither changes this one mid-write nor is lost.
					int curlen;
					short[] audioData;
					synchronized (this) {
						curlen = audioData_len;
						audioData = Arrays.copyOf(this.audioData, curlen);
						changed = false;
					}
					int k = 0;
					int bufsize = 0;

					// With 5000 samples and a chunk of 2048, the writes are 2048, 2048 and 904.
					while (curlen > 0) {
						if (curlen >= playBufSize) {
							bufsize = playBufSize;
							audioTrack.write(audioData, k, bufsize);
						} else {
							bufsize = curlen;
							audioTrack.write(audioData, k, bufsize);
						}
						println("pos = " + k + " i = " + curlen);

						curlen -= bufsize;
						k += bufsize;
					}
					println("send data success ....");
				} else {
					// 没有新数据时播放空数据
					cufsize = zerodata.length;
					int k = 0;
					int bufsize = 0;
					while (cufsize > 0) {
						if (cufsize >= playBufSize) {
							bufsize = playBufSize;
							audioTrack.write(zerodata, k, bufsize);
						} else {
							bufsize = cufsize;
							audioTrack.write(zerodata, k, bufsize);
						}
						cufsize -= bufsize;
						k += bufsize;
					}
				}
				// A 50 ms pause between passes, so a newer payload waits up to this long.
				SystemClock.sleep(50);
			}

			if (audioTrack != null) {
				println("audioTrack stop!!!");
				audioTrack.stop();
				audioTrack.release();
			}
		} else {
			println("Don't Get Min BufferSize!!!");
		}
	}

	private static void println(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

}
