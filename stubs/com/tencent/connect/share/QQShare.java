package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the QQ open SDK's share to a QQ chat: no client; each share is kept in {@link #sent} and reported complete. */
public class QQShare {
	public static final String SHARE_TO_QQ_TITLE = "title", SHARE_TO_QQ_TARGET_URL = "targetUrl",
			SHARE_TO_QQ_SUMMARY = "summary", SHARE_TO_QQ_KEY_TYPE = "req_type", SHARE_TO_QQ_IMAGE_URL = "imageUrl",
			SHARE_TO_QQ_APP_NAME = "appName";
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
	public static final List<Bundle> sent = new CopyOnWriteArrayList<Bundle>();

	public QQShare(Context context, QQToken token) {
	}

	/**
	 * Records and completes at once; the SDK opens QQ and reports its result later.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		sent.add(params);
		listener.onComplete(params);
	}
}
