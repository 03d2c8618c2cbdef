package com.landavia.lib.android.network;

/**
 * Receives the request id and the local path of the downloaded file.
 */
public interface FileLoaderListener {
	/** 
	 * 下载文件接口
	 * @param requestId
	 * @param filePath
	 */
	void onFileLoadComplete(int requestId, String filePath);
}
