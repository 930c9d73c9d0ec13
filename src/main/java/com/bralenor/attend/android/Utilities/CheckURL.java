/*
 * Checks that a server answers by issuing an unauthenticated GET to its status endpoint under the
 * given base URL.
 */
package com.bralenor.attend.android.Utilities;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class CheckURL extends BaseWebService {

    public static AsyncHttpClient checkUrl(String url, AsyncHttpResponseHandler handler) {
        if (CommonUtil.isNullOrEmpty(url)) {
            // No request is made for a null or empty URL, so callers must handle a null client.
            return null;
        } else {
            // A base of X becomes X/api/v1/server/status; no token header is sent.
            return BaseWebService.HttpGetRequest(null, url + "/api/v1/server/status", null, handler);
        }
    }

}
