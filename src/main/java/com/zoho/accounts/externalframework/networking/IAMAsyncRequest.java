/*
 * Volley request that hands a successful IAMResponse to a caller-supplied SuccessListener, while
 * failures go to the Volley error listener passed up to IAMRequest.
 */
package com.zoho.accounts.externalframework.networking;

import com.android.volley.Response;

import java.util.Map;

public class IAMAsyncRequest extends IAMRequest {

    /**
     * May be null; the response is then dropped without notice.
     */
    private SuccessListener successListener;

    IAMAsyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers, Response.ErrorListener errorListener, SuccessListener successListener) {
        // No body, so IAMRequest falls back to Volley's default body.
        this(method, url, params, headers, null, errorListener, successListener);
    }

    IAMAsyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers, byte[] body, Response.ErrorListener errorListener, SuccessListener successListener) {
        super(method, url, params, headers, body, errorListener);
        this.successListener = successListener;
    }

    @Override
    void deliverIAMResponse(IAMResponse iamResponse) {
        if (successListener != null) {
            successListener.onSuccess(iamResponse);
        }
    }
}
