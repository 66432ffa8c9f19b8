/*
 * Volley request for blocking calls: its RequestFuture receives the success and, through
 * IAMRequest's constructor, any error, so a caller waiting on the future gets one or the other.
 */
package com.zoho.accounts.externalframework.networking;

import com.android.volley.toolbox.RequestFuture;

import java.util.Map;

public class IAMSyncRequest extends IAMRequest {
    private RequestFuture<IAMResponse> future;

    IAMSyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers, RequestFuture<IAMResponse> future) {
        this(method, url, params, headers, null, future);
    }

    IAMSyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers, byte[] body, RequestFuture<IAMResponse> future) {
        super(method, url, params, headers, body, future);
        this.future = future;
    }

    @Override
    void deliverIAMResponse(IAMResponse iamResponse) {
        // With a null future a success is dropped.
        if (future != null) {
            future.onResponse(iamResponse);
        }
    }
}
