/*
 * Sends HTTP requests through a fresh AsyncHttpClient for each call and returns that client to the
 * caller. When an access token is given, it goes in an x-access-token header. Every request uses a
 * TLS socket factory built by getSslContext with strict hostname checking. POST requests also
 * carry the deviceType form field; GET requests send their parameters unchanged.
 */
package com.bralenor.attend.android.Utilities;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

/**
 * Base web service
 */
public class BaseWebService {
    /**
     * Sent as the deviceType parameter on every POST made here.
     */
    private static String deviceType = "0";

    public static AsyncHttpClient HttpPostRequest(String accessToken, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // A null params object is replaced so that deviceType can still be added; a non-null one
        // is changed in place.
        if (params == null)
            params = new RequestParams();
        params.add("deviceType", deviceType);
        AsyncHttpClient client = new AsyncHttpClient();

        // A null or empty token sends no header at all, not an empty one.
        if (!CommonUtil.isNullOrEmpty(accessToken)) {
            client.addHeader("x-access-token", accessToken);
        }
        // STRICT_HOSTNAME_VERIFIER rejects a certificate whose names do not match the requested
        // host.
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));
        client.post(url, params, handler);
        return client;
    }

    /**
     * Unlike POST, adds no deviceType, and params may be null, as CheckURL passes.
     */
    public static AsyncHttpClient HttpGetRequest(String accessToken, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (!CommonUtil.isNullOrEmpty(accessToken)) {
            client.addHeader("x-access-token", accessToken);
        }
        client.setSSLSocketFactory(new SSLSocketFactory(getSslContext(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));

        client.get(url, params, handler);
        return client;
    }

    /**
     * Each call builds a new context; the null key managers mean no client certificate is
     * presented.
     */
    public static SSLContext getSslContext() {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Default trust managers, so server certificates are validated
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sc;
    }
}
