/*
 * Reads the system's default proxy host and port.
 */
package com.landavia.lib.android.network;

import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * The proxy a WAP access point asks for. Without APN access the system proxy setting stands for it.
 */
public class NetStateManager {

	@SuppressWarnings("deprecation")
	public static HttpHost getAPN() {
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		// Returns null when either the host or the port is unset, which leaves the client with no
		// proxy.
		return TextUtils.isEmpty(host) || port <= 0 ? null : new HttpHost(host, port);
	}
}
