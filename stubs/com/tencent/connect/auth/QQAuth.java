package com.tencent.connect.auth;

import android.content.Context;

/** Stand-in for the QQ open SDK's session: no sign-in, so the session is never valid. */
public class QQAuth {
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public boolean isSessionValid() {
		return false;
	}

	public QQToken getQQToken() {
		return new QQToken();
	}
}
