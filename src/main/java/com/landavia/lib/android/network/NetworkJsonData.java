/*
 * Builds a new client for each request and sends the session cookie if one is known. After a 200
 * answer it takes any PHPSESSID from the client's cookie store as the new shared session. Non-200
 * answers and I/O errors become NetworkException, and the client is shut down in every case.
 */
package com.landavia.lib.android.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the parameters as a UTF-8 form POST and returns the answer's body.
 */
public class NetworkJsonData extends AbsNetwork {
	private NetworkParameters params;

	public NetworkJsonData(String url, NetworkParameters params, String httpMethod) {
		this.url = url;
		this.params = params;
	}

	@Override
	protected String request() throws NetworkException {
		HttpPost httpPost = null;
		HttpClient httpClient = getNewHttpClient();
		try {
			// A null proxy from getAPN leaves the client on a direct route.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, NetStateManager.getAPN());
			httpPost = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, String> item : params.entrySet()) {
					pairs.add(new BasicNameValuePair(item.getKey(), item.getValue()));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			// The cookie is set by hand because each call uses a new client whose cookie store is
			// empty.
			if (hasSession()) {
				httpPost.setHeader("Cookie", "PHPSESSID=" + getSessionId());
			}
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so a failing answer's text goes into the
			// exception.
			String result = readHttpResponse(response);
			if (statusCode != HttpStatus.SC_OK) {
				throw new NetworkException(result, statusCode);
			}
			// Since the client is new, its store holds only cookies from this response. The first
			// PHPSESSID found replaces the shared id.
			for (Cookie cookie : ((AbstractHttpClient) httpClient).getCookieStore().getCookies()) {
				if ("PHPSESSID".equals(cookie.getName())) {
					setSessionId(cookie.getValue());
					break;
				}
			}
			return result;
		} catch (IOException e) {
			throw new NetworkException(e);
		} finally {
			if (httpPost != null) {
				// Runs on success and on failure: abort releases the request, and shutdown then
				// closes the client's connections.
				httpPost.abort();
			}
			httpClient.getConnectionManager().shutdown();
		}
	}
}
