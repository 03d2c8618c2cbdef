/*
 * Sends one multipart POST with text fields and at most one image file, building the whole body in
 * a byte array by hand. request writes each field part, then the file part named Filedata, then
 * the closing boundary. It sends the body through the base class's client with a proxy and any
 * stored PHPSESSID cookie, then keeps the PHPSESSID the server returns. A non-200 status or an I/O
 * error becomes a NetworkException.
 */
package com.landavia.lib.android.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;

public class NetworkImage extends AbsNetwork {
    /**
     * Computed once at class load from the clock, so every upload in the process uses the same
     * boundary. MP_BOUNDARY opens each part and END_MP_BOUNDARY closes the body.
     */
    private final static String BOUNDARY = getBoundry();
    private static final String MP_BOUNDARY = "--" + BOUNDARY;
    private static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";

    private NetworkParameters params;
    private String imgPath;

    public NetworkImage(String url, NetworkParameters params, String imgPath) {
        this.url = url;
        this.params = params;
        this.imgPath = imgPath;

    }

    @Override
    protected String request() throws NetworkException {
        HttpPost httpPost = null;
        try {
            String result;
            HttpClient httpClient = getNewHttpClient();
            httpPost = new HttpPost(url);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, NetStateManager.getAPN());// 代理
            paramToUpload(baos, params);
            // The boundary in this header must match the one written into the body, which is why
            // both come from BOUNDARY.
            httpPost.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // With a null imgPath this writes nothing, and the body holds only text fields.
            imageContentToUpload(baos, imgPath);
            // The closing boundary ends the body with or without a file part.
            baos.write(END_MP_BOUNDARY.getBytes());
            ByteArrayEntity formEntity = new ByteArrayEntity(baos.toByteArray());
            baos.close();
            if (hasSession()) {
                // Sends the stored session id so the server can tie this upload to the earlier
                // session.
                httpPost.setHeader("Cookie", "PHPSESSID=" + getSessionId());
            }
            httpPost.setEntity(formEntity);
            synchronized (httpClient) {
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before the status check, so a non-200 exception carries the
                // server's text along with the code.
                result = readHttpResponse(response);
                if (statusCode != HttpStatus.SC_OK) {
                    throw new NetworkException(result, statusCode);
                }
            }
            // The cast assumes getNewHttpClient returns an AbstractHttpClient. The first PHPSESSID
            // cookie found replaces the stored session id.
            CookieStore mCookieStore = ((AbstractHttpClient) httpClient).getCookieStore();
            List<Cookie> cookies = mCookieStore.getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                if ("PHPSESSID".equals(cookies.get(i).getName())) {
                    setSessionId(cookies.get(i).getValue());
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            throw new NetworkException(e);
        } finally {
            if (httpPost != null) {
                // Runs on success and on failure, so the request is released either way.
                httpPost.abort();
            }
        }
    }

    /**
     * Writes each field as a boundary line, a form-data header naming the key, a blank line, then
     * the value and CRLF. getBytes uses the platform default charset.
     */
    private void paramToUpload(OutputStream baos, NetworkParameters params) throws NetworkException {
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> item = iter.next();
            StringBuilder temp = new StringBuilder(10);
            temp.setLength(0);
            temp.append(MP_BOUNDARY).append("\r\n");
            temp.append("content-disposition: form-data; name=\"").append(item.getKey()).append("\"\r\n\r\n");
            temp.append(item.getValue()).append("\r\n");
            try {
                byte[] res = temp.toString().getBytes();
                baos.write(res);
            } catch (IOException e) {
                throw new NetworkException(e);
            }
        }
    }

    /**
     * 根据路径获取名称
     */
    private static String getName(String imgPath) {
        int separatorIndex = imgPath.lastIndexOf(File.separator);
        // For example, "/sdcard/pic/a.jpg" gives "a.jpg". A path with no separator is returned
        // unchanged.
        return (separatorIndex >= 0) ? imgPath.substring(separatorIndex + 1, imgPath.length()) : imgPath;
    }

    /**
     * 读取图片为字节数组,用于上传图片
     * 
     * @throws NetworkException
     */
    private void imageContentToUpload(OutputStream out, String imgPath) throws NetworkException {
        if (imgPath != null) {
            StringBuilder temp = new StringBuilder();
            temp.append(MP_BOUNDARY).append("\r\n");
            temp.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"").append(getName(imgPath))
                    .append("\"\r\n");
            Log.e("Xxx", "name : " + getName(imgPath));
            temp.append("Content-Type: ").append("image/jpeg").append("\r\n\r\n");

            FileInputStream input = null;
            try {
                try {
                    byte[] res = temp.toString().getBytes();
                    out.write(res);
                    input = new FileInputStream(imgPath);
                    int count = 0;
                    // Copies the file in 51200-byte chunks straight into the body buffer, so the
                    // whole image ends up held in memory.
                    byte[] buffer = new byte[1024 * 50];
                    while ((count = input.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // This CRLF ends the file data before the closing boundary that request
                    // writes.
                    out.write("\r\n".getBytes());
                } catch (IOException e) {
                    throw new NetworkException(e);
                }

            } finally {
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException e) {
                        // A failure to close the file is also reported as a NetworkException.
                        throw new NetworkException(e);
                    }
            }
        }
    }

    /**
     * Builds 11 characters from the clock plus t for t = 1 to 11. The remainder mod 3 picks the
     * kind. For 1 it appends 'A' plus time mod 26, so a value of 2 gives 'C'. For 2 it appends a
     * lowercase letter the same way. For 0 the int result is appended as one digit from 0 to 8.
     */
    private static String getBoundry() {
        StringBuffer _sb = new StringBuffer();
        for (int t = 1; t < 12; t++) {
            long time = System.currentTimeMillis() + t;
            if (time % 3 == 0) {
                _sb.append((char) time % 9);
            } else if (time % 3 == 1) {
                _sb.append((char) (65 + time % 26));
            } else {
                _sb.append((char) (97 + time % 26));
            }
        }
        return _sb.toString();
    }
}
