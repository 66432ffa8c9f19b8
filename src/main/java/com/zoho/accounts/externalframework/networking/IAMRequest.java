/*
 * Base Volley request for the IAM networking layer: it builds the URL, supplies headers, form
 * params and an optional raw body, and wraps each network reply in an IAMResponse. GET params go
 * into the query string, while other methods leave them to getParams and getBody. Volley calls
 * getHeaders, getParams or getBody, parseNetworkResponse and deliverResponse in turn.
 * deliverResponse logs a masked copy and hands off to the subclass's deliverIAMResponse.
 * Credentials are masked only in the logged copies; the sent values are unchanged.
 */
package com.zoho.accounts.externalframework.networking;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.zoho.accounts.externalframework.Log;
import com.zoho.accounts.externalframework.URLUtil;
import com.zoho.accounts.externalframework.ZohoErrorCodes;

import java.util.HashMap;
import java.util.Map;

abstract class IAMRequest extends Request<IAMResponse> {

    private Map<String, String> headers;
    private Map<String, String> params;
    private byte[] body;

    IAMRequest(int method, String url, Map<String, String> params, Map<String, String> headers, byte[] body, Response.ErrorListener errorListener) {
        // buildUrl is static because it must run before super(); the original params are still
        // kept for getParams.
        super(method, IAMRequest.buildUrl(method, url, params), errorListener);
        this.headers = headers;
        this.params = params;
        this.body = body;
    }

    IAMRequest(int method, String url, Map<String, String> params, Map<String, String> headers, byte[] body, RequestFuture<IAMResponse> future) {
        // The future becomes Volley's error listener, so a failure completes it with an exception.
        super(method, IAMRequest.buildUrl(method, url, params), future);
        this.headers = headers;
        this.params = params;
        this.body = body;
    }

    private static String buildUrl(int method, String url, Map<String, String> params) {
        Uri parsedUri = Uri.parse(url);

        // Only GET puts params in the URL; for POST or PUT they travel through getParams and
        // getBody.
        if (method == Method.GET && (params != null && !params.isEmpty())) {
            parsedUri = URLUtil.appendParamMap(parsedUri, params);
        }

        Log.networkLog(IAMRequest.getMethodAsString(method) + " - " + parsedUri.toString());
        return parsedUri.toString();
    }

    private static String getMethodAsString(int method) {
        switch (method) {
            case Method.GET : return "GET";
            case Method.POST : return "POST";
            case Method.PUT : return "PUT";
            case Method.DELETE : return "DELETE";
            default:
                // Used only for the log line; any other Volley method logs as its number.
                return "???? " + method;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.putAll(super.getHeaders());

        if (this.params != null && !this.params.isEmpty()) {
            // Keep credentials out of the log
            Map<String, String> loggedParams = new HashMap<>(this.params);
            for (String key : new String[] {"client_secret", "refresh_token", "code", "token"}) {
                if (loggedParams.containsKey(key)) {
                    loggedParams.put(key, "****");
                }
            }
            Log.networkLog("PARAMS:\n" + loggedParams.toString());
            // Caller params are added last, so they override any same-named entry already in the
            // map.
            params.putAll(this.params);
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(super.getHeaders());

        if (this.headers != null && !this.headers.isEmpty()) {
            // Caller headers override Volley's defaults on key collision; nothing is logged when
            // the caller passed none.
            headers.putAll(this.headers);
            // Keep the access token out of the log
            Map<String, String> loggedHeaders = new HashMap<>(headers);
            if (loggedHeaders.containsKey(NetworkingUtil.AUTHORIZATION_HEADER)) {
                loggedHeaders.put(NetworkingUtil.AUTHORIZATION_HEADER, "****");
            }
            Log.networkLog("REQUEST HEADERS:\n" + loggedHeaders.toString());
        }
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            // A raw body is sent Base64-encoded, not as-is; with no body, Volley form-encodes
            // getParams instead.
            byte[] encoded = Base64.encode(body, Base64.DEFAULT);
            Log.networkLog(new String(encoded));
            return encoded;
        }
        return super.getBody();
    }

    @Override
    protected Response<IAMResponse> parseNetworkResponse(NetworkResponse response) {
        // Every reply that reaches here is treated as success; its bytes are not checked until a
        // caller reads them.
        return Response.success(new IAMResponse(response.data, response.headers), getCacheEntry());
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
    }

    @Override
    protected void deliverResponse(IAMResponse iamResponse) {
        if (iamResponse != null) {
            // Keep the tokens in the body out of the log
            Log.networkLog("RESPONSE " + iamResponse.getStringResponse().replaceAll("(\"(access|refresh)_token\"\\s*:\\s*\")[^\"]*", "$1****"));
            Log.networkLog("RESPONSE HEADER:\n" + iamResponse.getHeader());
            deliverIAMResponse(iamResponse);
        } else {
            // A null response becomes an error named by ZohoErrorCodes.invalid_json_response.
            deliverError(new VolleyError(ZohoErrorCodes.invalid_json_response.name()));
        }
    }

    /**
     * Subclasses route the successful response to their own listener or future.
     */
    abstract void deliverIAMResponse(IAMResponse iamResponse);
}
