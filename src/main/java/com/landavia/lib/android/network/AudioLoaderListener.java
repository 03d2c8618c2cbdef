/*
 * Callback taking a request id and an audio URI string.
 */
package com.landavia.lib.android.network;

public interface AudioLoaderListener {
	
	void onAuidoLoadComplete(int requestId, String audioUri);
}
