/*
 * Records 16-bit mono audio at 44100 Hz on its own thread, or reads samples from input.pcm when
 * READ_PCM is set, and hands each block to the native Utility.judeFrame, which fills a FrameState.
 * A SUCCESS message to the main handler carries the frame payload, and other states send FAIL,
 * NOTFUND or TWODATA. Samples the detector marks as the start of a frame are carried to the front
 * of tempData for the next pass. The static flags are shared with callers: changed forces the
 * recorder to be rebuilt, and isMatch controls appending to match.txt. setMainHandler must come
 * before start(), because several states use the handler without a null check, and halt() ends the
 * loop.
 */
package com.gartavik.audiostream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 从麦克风录音，识别数据帧，并把结果通过Handler发送给主线程。
 */
public class StreamReceiver extends Thread {

	private static final String TAG = "gikiosk";
	private static final int rateHz = 44100;
	/**
	 * Values put in Message.what: SUCCESS carries the payload, FAIL follows a CRC error, NOTFUND
	 * follows STATE_ERROR and TWODATA follows STATE_ONEFRAME.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int NOTFUND = 3;
	private static final int TWODATA = 4;
	public static boolean DEBUG = false;
	/**
	 * When set, the next pass stops, releases and recreates the recorder, and run() clears it
	 * again.
	 */
	public static boolean changed = false;
	/**
	 * Grows for the life of the process, and each write() appends its whole current content to
	 * match.txt.
	 */
	public static StringBuffer errorString = new StringBuffer(1024);
	/**
	 * While false, every frame result appends errorString to match.txt.
	 */
	public static Boolean isMatch = false;
	// 控制是否写音频流。如果为true，存在/data/files/下的recordingXXXX.pcm里。
	public static boolean WRITE_PCM = false;
	// 控制是否从/data/files/input.pcm读取音频流代替录音。
	public static boolean READ_PCM = false;
	private DataOutputStream pcmfile;
	private DataInputStream inpcmfile;
	/**
	 * Decremented once per pass, so STATE_ERROR results are logged and written only on the first
	 * 49 passes.
	 */
	private int pageNumber = 50;

	private File fpath;
	private File audioFile;

	private Handler mainHandler = null;

	/**
	 * Checked once per pass, so after halt() the pass in progress still finishes.
	 */
	private boolean running = false;
	public static int delay = 0;

	public StreamReceiver() {
		println("StreamReceiver.StreamReceiver StreamReceiver...");
	}

	/**
	 * When isMatch is false, adds the device model and OS release to errorString and appends it to
	 * match.txt.
	 */
	public void setMainHandler(Handler h) {
		if (!isMatch) {
			errorString.append("手机型号： " + android.os.Build.MODEL + " "
					+ android.os.Build.VERSION.RELEASE + ",android 版本号："
					+ android.os.Build.VERSION.SDK + ";");
			this.write(errorString.toString(), "match.txt");
		}
		mainHandler = h;
	}

	public boolean isRunning() {
		return running;
	}

	public void halt() {
		running = false;
	}

	public void run() {

		running = true;

		// If external storage is not mounted, run() returns before any recording starts.
		if (WRITE_PCM) {
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "StreamReceiver run pcm data not save sdcard!!!");
				return;
			}
			Log.d(TAG, "StreamReceiver run pcm data save sdcard");
			fpath = new File(android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/data/files/");
			fpath.mkdirs();
			try {
				audioFile = File.createTempFile("recording", ".pcm", fpath);
				pcmfile = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(audioFile)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (READ_PCM) {
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "StreamReceiver run pcm data not save sdcard!!!");
				return;
			}
			Log.d(TAG, "StreamReceiver run pcm data save sdcard");
			fpath = new File(android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/data/files/");
			fpath.mkdirs();
			try {
				// readShort reads big-endian samples, the same order writeShort uses for
				// recordings.
				String path = android.os.Environment
						.getExternalStorageDirectory().getPath();
				inpcmfile = new DataInputStream(new FileInputStream(path
						+ "/data/files/" + "input.pcm"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Determine the buffer size needed
		int working = AudioRecord.getMinBufferSize(rateHz,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		println("Buffer size min = " + working);

		// getMinBufferSize returns a negative error code when the format is unsupported, and then
		// run() does nothing more.
		if (working > 0) {
			// A minimum of 3584 becomes 14336, while 16384 or more is kept. The value is the
			// recorder size in bytes and also the sample count asked for per read.
			if (working < 16384)
				working *= 4;
			println("Buffer size 4*min = " + working);

			AudioRecord record = null;
			// The 64 spare slots give room for the leftover samples that are carried over to the
			// front of the buffer. More leftover samples make the next block only as long as the
			// room that is left.
			short tempData[] = new short[working + 64];
			// i counts the new samples of this pass, and activedata counts the carried-over
			// samples at the front of tempData.
			int i = 0;
			int activedata = 0;
			int x = 0;

			FrameState fs = new FrameState();

			while (running) {

				pageNumber--;

				if (changed || record == null) {

					if (record != null) {
						record.stop();
						record.release();
					}

					changed = false;

					if (android.os.Build.VERSION.SDK_INT >= 7) {
						record = new AudioRecord(
								MediaRecorder.AudioSource.MIC,
								rateHz,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, working);
						println("StreamReceiver run AudioRecord AudioSource VOICE_RECOGNITION ...");
					}

					// 初始化失败时重新创建MIC录音。
					if (android.os.Build.VERSION.SDK_INT < 7
							|| record.getState() == AudioRecord.STATE_UNINITIALIZED) {
						record = new AudioRecord(
								MediaRecorder.AudioSource.MIC,
								rateHz,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, working);
						println("StreamReceiver run AudioRecord AudioSource MIC ...");
					}

					// A recorder that is still uninitialized ends the loop, and run() finishes
					// without recording.
					if (record.getState() != AudioRecord.STATE_INITIALIZED) {
						record = null;
						break;
					}
					record.startRecording();
					println("StreamReceiver run startRecording...");
				}
				// 模拟发送，读取pcm文件
				if (READ_PCM) {
					// Reads stop failing quietly at end of file, so the remaining samples stay 0
					// and i is always the full block length.
					short[] audiodata = new short[Math.min(working, tempData.length - activedata)];// 每读block数据
					println("Buffer size min1 = " + working);
					println("Buffer size min2 = " + audiodata.length);
					int j = 0;
					for (j = 0; j < audiodata.length; j++) {
						try {
							audiodata[j] = inpcmfile.readShort();
						} catch (Exception e1) {
						}
					}
					i = audiodata.length;
					System.arraycopy(audiodata, 0, tempData, activedata, i);

				} else {

					// Record some audio data...

					println("Buffer size min3 = " + working);
					// New samples go after the carried-over ones. A result of 0 or a negative
					// error code skips all analysis for this pass.
					i = record.read(tempData, activedata, Math.min(working, tempData.length - activedata));

				}
				if (i > 0) {

					println("num size = " + (i + activedata));

					// The detector scans the carried-over samples together with the new ones.
					Utility.judeFrame(tempData, i + activedata, fs);
					Utility.short2String(tempData);

					// A complete frame holds the 0x01 marker, two length bytes, the
					// payload and a CRC byte. Skipping 3 bytes and dropping the last one leaves
					// the payload, for example 9 bytes give the 5 bytes at index 3 to 7.
					if (fs.getState() == FrameState.STATE_SUCCESS) {
						byte[] frame = fs.getDifmans();
						byte[] data = null;
						if (frame != null && mainHandler != null) {
							data = new byte[frame.length - 4];
							System.arraycopy(frame, 3, data, 0,
									frame.length - 4);
							Message msgs = mainHandler.obtainMessage();
							msgs.what = SUCCESS;
							Bundle b = new Bundle();
							b.putByteArray("com.android.streamreceiver", data);
							msgs.setData(b);
							mainHandler.sendMessage(msgs);
							System.out.println("StreamReceiverSUCCESS!");
						}

						if (!isMatch) {
							errorString.append("");
							this.write(errorString.toString(), "match.txt");
						}

						// The whole buffer is dropped after a delivered frame, and the 200 ms
						// pause follows.
						activedata = 0; // reset
						i = 0;
						fs.reset(); // reset
						SystemClock.sleep(200);

					} else if (fs.getState() == FrameState.STATE_ONEFRAME) {

						// Samples from fs.getIndex() to the end move to the front, so 1000 samples
						// with index 600 keep 400. An index of 0 leaves the buffer unchanged.
						if (activedata >= 0 && fs.getIndex() > 0) {
							activedata = i + activedata - fs.getIndex();
							System.arraycopy(tempData, fs.getIndex(), tempData,
									0, activedata);
						}
						Message msgs = mainHandler.obtainMessage();
						msgs.what = TWODATA;
						mainHandler.sendMessage(msgs);

						if (!isMatch) {
							errorString.append("");
							this.write(errorString.toString(), "match.txt");
						}

						System.out.println("StreamReceiverTwo!");
					} else if (fs.getState() == FrameState.STATE_NONE) {

						if (!isMatch) {
							errorString.append("");
							this.write(errorString.toString(), "match.txt");
						}
						System.out.println("StreamReceiverSTATE_NONE!");

					} else if (fs.getState() == FrameState.STATE_CRCERROR) {
						// A CRC error discards everything buffered and starts detection afresh.
						activedata = 0; // reset
						i = 0;
						fs.reset();

						Message msgs = mainHandler.obtainMessage();
						msgs.what = FAIL;
						mainHandler.sendMessage(msgs);
						System.out.println("StreamReceiverfail!");

						if (!isMatch) {
							errorString.append("");
							this.write(errorString.toString(), "match.txt");
						}

						SystemClock.sleep(200);
						Log.d(TAG,
								"StreamReceiver run Error!!!!!!!!!!!");
					} else if (fs.getState() == FrameState.STATE_ERROR) {

						// NOTFUND is sent on every error, but logging and the match.txt write stop
						// once pageNumber reaches 0.
						Message msgs = mainHandler.obtainMessage();
						msgs.what = NOTFUND;
						mainHandler.sendMessage(msgs);

						if (pageNumber > 0) {
							if (!isMatch) {
								errorString.append("");
								this.write(errorString.toString(), "match.txt");
							}

							System.out.println("StreamReceiverNOTFUND!");
						}
					}
					SystemClock.sleep(20);

					// 模拟接收，保存pcm文件
					if (WRITE_PCM) {
						try {
							for (x = 0; x < i; x++) {
								pcmfile.writeShort(tempData[x]);
							}
						} catch (Exception e) {
						}
					}

				}
			}

			// The dump files are closed only here, when a recorder exists.
			if (record != null) {
				println("record stop!!!");
				record.stop();
				record.release();
				if (WRITE_PCM) {
					try {
						pcmfile.close();
					} catch (Exception e) {
					}
				}
				if (READ_PCM) {
					try {
						inpcmfile.close();
					} catch (Exception e) {
					}
				}

			}
			println("StreamReceiver run sender terminated");
		}
	}

	/**
	 * Keeps the low 8 bits of each sample.
	 */
	private byte[] short2Byte(short[] sendTemp) {

		byte[] temp = new byte[sendTemp.length];
		for (int i = 0; i < sendTemp.length; i++) {
			temp[i] = (byte) sendTemp[i];
		}

		return temp;
	}

	/**
	 * 写字符串到文件
	 * 
	 * @param content
	 *            内容
	 * @param filename
	 *            文件名
	 */
	private void write(String content, String filename) {

		// Appends with writeUTF, which adds a two-byte length before modified UTF-8, so match.txt
		// is not plain text.
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			return;
		}

		// 获取SD路径
		File sdDir = Environment.getExternalStorageDirectory();
		RandomAccessFile rafile = null;
		File file = null;
		try {
			file = new File(sdDir.getCanonicalPath() + "/" + filename);
			rafile = new RandomAccessFile(file, "rw");
			rafile.seek(file.length());// 写入文件尾部
			rafile.writeUTF(content);
			rafile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs only while DEBUG is true.
	 */
	private static void println(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}
}
