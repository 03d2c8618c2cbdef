/*
 * Receives a request's outcome: JSON on success, an error code and message, or completion.
 */
package com.landavia.lib.android.network;

import org.json.JSONObject;

public interface NetworkListener {
    void onDao(int id, JSONObject json);

    void onError(int id, int errCode, String errMsg);

    void onComplete(int id);
}
