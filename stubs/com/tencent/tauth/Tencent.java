package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the QQ open SDK's entry: no client, no sign-in; each Qzone share is kept in {@link #sent} and reported complete. */
public class Tencent {
	public static final List<Bundle> sent = new CopyOnWriteArrayList<Bundle>();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Completes at once here; the SDK reports after QQ returns.
	 */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		sent.add(params);
		listener.onComplete(params);
	}
}
