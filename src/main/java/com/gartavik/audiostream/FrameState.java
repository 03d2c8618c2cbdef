/*
 * Holds the decoding state of one frame: a state code, an index, which half of a data unit comes
 * next, and the bits received so far as a string of characters. appendDifmans adds to the bit
 * string, getDifmans turns it into bytes through Utility.bin2byte, and getMsgLength reads the
 * length field from it. mData is never assigned in this class, so with an empty bit string
 * getDifmans returns null and getMsgLength returns 0.
 */
package com.gartavik.audiostream;

public class FrameState {
	public static final int STATE_INITIALIZE = 0;
	public static final int STATE_ONEFRAME = 1;
	public static final int STATE_NONE = 3;
	public static final int STATE_SUCCESS = 5;
	public static final int STATE_CRCERROR = 8;
	public static final int STATE_ERROR = 9;

	public static final int STATE_DATA_L = 0;
	public static final int STATE_DATA_H = 1;
	private String mMsgs = "";
	private int mState = STATE_INITIALIZE;
	private int mIndex = -1;
	private int mDataState = STATE_DATA_L;
	private byte mRX_BIT = 0;
	private byte[] mData = null;

	/**
	 * The bit string is not cleared here; it is already empty from its initializer.
	 */
	public FrameState(int state, int index) {
		mState = state;
		mIndex = index;
		mDataState = STATE_DATA_L;
		mRX_BIT = 0;
	}

	public FrameState() {
		mState = STATE_INITIALIZE;
		mIndex = -1;
		mDataState = STATE_DATA_L;
		mRX_BIT = 0;
	}

	/**
	 * Clears the bit string as well as the counters, which the constructors do not have to do.
	 */
	public void reset() {
		mState = STATE_INITIALIZE;
		mIndex = -1;
		mMsgs = "";
		mDataState = STATE_DATA_L;
		mRX_BIT = 0;
	}

	public void appendDifmans(String difmans) {
		mMsgs += difmans;
	}
	
	public void resetDifmans() {
		mMsgs = "";
	}

	public byte[] getDifmans() {
		if (mMsgs.length() <= 0) {
			return mData;
		}
		return Utility.bin2byte(mMsgs);
	}

	public String getDifman() {
		return mMsgs;
	}

	public void setDataState(int dataState) {
		mDataState = dataState;
	}

	public int getDataState() {
		return mDataState;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	// length is the 16 bits after the first 8 bits of the bit string, sent LSB first
	public int getMsgLength() {
		
		
		// Fewer than 24 bits means the 8-bit lead and the 16-bit length field are not both present
		// yet. parseInt throws NumberFormatException if those 16 characters contain anything other
		// than 0 or 1.
		if (mMsgs.length() < 24) {
			if (mData == null || mData.length <= 0) {
				return 0;
			}
			return mData.length;
		}
		return Integer.parseInt(
				Utility.StrLSBtoMSB(mMsgs.substring(8, 16 + 8)), 2);
	}
}
