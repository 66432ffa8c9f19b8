/*
 * Process-wide entry point that creates one Volley request queue and submits IAM requests to it.
 * The async methods build an IAMAsyncRequest and return at once, reporting through SuccessListener
 * or the Volley error listener. The blocking get and post build an IAMSyncRequest, queue it and
 * wait on its RequestFuture. getImage and putImage add the OAuth Authorization header and delegate
 * to get and put.
 */
package com.zoho.accounts.externalframework.networking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkingUtil {

    /**
     * Static and set only in the constructor, so it is created once, from the first context passed
     * to getInstance.
     */
    private static RequestQueue requestQueue;
    public static final String OAUTH_PREFIX = "Zoho-oauthtoken ";
    public static final String AUTHORIZATION_HEADER = "Authorization";

    private static NetworkingUtil networkingUtil;

    private NetworkingUtil(Context context) {
        // The first getInstance call must pass a non-null context; otherwise no queue is created,
        // since the singleton is never rebuilt.
        if (context != null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    public static synchronized NetworkingUtil getInstance(Context context) {
        // Later contexts are ignored once the instance exists; synchronized keeps two threads from
        // both constructing it.
        if (networkingUtil == null) {
            networkingUtil = new NetworkingUtil(context);
        }
        return networkingUtil;
    }

    public void post(final String url, final Map<String, String> params, final Map<String, String> requestheaders, SuccessListener successListener, Response.ErrorListener errorListener) {
        IAMAsyncRequest request = new IAMAsyncRequest(Request.Method.POST, url, params, requestheaders, errorListener, successListener);
        requestQueue.add(request);
    }

    public void get(final String url, final Map<String, String> params, final Map<String, String> requestheaders, SuccessListener successListener, Response.ErrorListener errorListener) {
        IAMAsyncRequest request = new IAMAsyncRequest(Request.Method.GET, url, params, requestheaders, errorListener, successListener);
        requestQueue.add(request);
    }

    /**
     * PUT params are not put in the URL, and with a non-null image the Base64 body replaces the
     * form-encoded params.
     */
    public void put(final String url, final Map<String, String> params, final Map<String, String> requestheaders, byte[] image, SuccessListener successListener, Response.ErrorListener errorListener) {
        IAMAsyncRequest request = new IAMAsyncRequest(Request.Method.PUT, url, params, requestheaders, image, errorListener, successListener);
        requestQueue.add(request);
    }

    public void post(String url, SuccessListener successListener, Response.ErrorListener errorListener) {
        post(url, null, null, successListener, errorListener);
    }

    public void get(String url, SuccessListener successListener, Response.ErrorListener errorListener) {
        get(url, null, null, successListener, errorListener);
    }

    public IAMResponse get(final String url, final Map<String, String> params, final Map<String, String> requestheaders) {
        RequestFuture<IAMResponse> future = RequestFuture.newFuture();
        IAMSyncRequest request = new IAMSyncRequest(Request.Method.GET, url, params, requestheaders, future);
        requestQueue.add(request);
        try {
            // Blocks the calling thread for up to three minutes; Volley delivers results on the
            // main thread by default, so this should run off it.
            return future.get(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Interruption, a request error and the timeout all end here: the caller gets null and no
        // cause.
        return null;
    }

    public IAMResponse post(final String url, final Map<String, String> params, final Map<String, String> requestheaders) {
        RequestFuture<IAMResponse> future = RequestFuture.newFuture();
        IAMSyncRequest request = new IAMSyncRequest(Request.Method.POST, url, params, requestheaders, future);
        requestQueue.add(request);
        try {
            return future.get(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void getImage(final String url, String accessToken, SuccessListener successListener, Response.ErrorListener errorListener) {

        Map<String, String> headers = new HashMap<>();
        // Sent as "Zoho-oauthtoken <token>".
        headers.put(AUTHORIZATION_HEADER, NetworkingUtil.OAUTH_PREFIX + accessToken);

        Map<String, String> params = new HashMap<>();
        // For GET this becomes a query parameter through IAMRequest.buildUrl.
        params.put("photo_size", "thumb");

        get(url, params, headers, successListener, errorListener);
    }

    public void putImage(final String url, String accessToken, byte[] image, SuccessListener successListener, Response.ErrorListener errorListener){
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, NetworkingUtil.OAUTH_PREFIX + accessToken);
        // No params; the image bytes become the Base64-encoded request body.
        put(url, null, headers, image, successListener, errorListener);
    }
}
