/*
 * Shared parts of HTTP calls: a client with a 20 s connect timeout and a 30 s read timeout,
 * reading of the response body, and one static session id that every instance reads and writes
 * under the class lock.
 */
package com.landavia.lib.android.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Base of one HTTP call. The PHPSESSID session id is kept once for all calls.
 */
public abstract class AbsNetwork {
	/**
	 * The id is static, so one session serves every call in the process. Every accessor is
	 * synchronized on the class.
	 */
	private static String sSessionId;

	protected String url;

	protected abstract String request() throws NetworkException;

	protected HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		return new DefaultHttpClient(params);
	}

	protected String readHttpResponse(HttpResponse response) throws IOException {
		// A response with no body reads as an empty string. The body is decoded as UTF-8 unless
		// the entity names its own charset.
		return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	protected static synchronized boolean hasSession() {
		// An empty id counts as no session.
		return sSessionId != null && sSessionId.length() > 0;
	}

	protected static synchronized String getSessionId() {
		return sSessionId;
	}

	protected static synchronized void setSessionId(String sessionId) {
		sSessionId = sessionId;
	}
}
