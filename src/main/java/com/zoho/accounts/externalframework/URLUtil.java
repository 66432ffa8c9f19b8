/*
 * Builds the accounts-server URLs for the OAuth flow: the browser login and extra-scope pages with
 * query parameters, and plain endpoint URLs for token, scope enhancement and revoke. Every URL
 * starts from getAccountsURL, which prefers the base URL stored in ZohoSDK and falls back to the
 * accounts_url string resource.
 */
package com.zoho.accounts.externalframework;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class URLUtil {

    static String getIAMOAuthURL(Context context, Map<String, String> params) {
        String accountsURL = getAccountsURL(context);
        ZohoSDK sdk = ZohoSDK.getInstance(context);
        // The state is a random UUID string, Base64-encoded and cut to 20 characters. The
        // 36-character UUID encodes to 48 characters plus a trailing newline under DEFAULT, so the
        // cut always has room and drops the newline.
        String state = UUID.randomUUID().toString();
        String encodedState = new String(Base64.encode(state.getBytes(), Base64.DEFAULT));
        encodedState = encodedState.substring(0,20);
        Map<String, String> map = new HashMap<>();
        map.put("scope", sdk.getScopes());
        map.put("client_id", sdk.getClientID());
        map.put("redirect_uri", getRedirectURL(context));
        map.put("response_type", "code");
        map.put("state", encodedState);
        map.put("access_type", "offline");
        map.put("newmobilepage", "true");
        map.put("logout","true");
        // Caller parameters go in last, so they override defaults such as scope or state.
        if (params != null && !params.isEmpty()) {
            map.putAll(params);
        }

        Uri uri = Uri.parse(accountsURL + "/oauth/v2/auth");
        String url = appendParamMap(uri, map).toString();
        Log.networkLog(url);
        return url;
    }

    static String addExtraScopesURL(Context context, Map<String, String> params) {
        String accountsURL = getAccountsURL(context);
        ZohoSDK sdk = ZohoSDK.getInstance(context);
        Map<String, String> map = new HashMap<>();
        map.put("client_id", sdk.getClientID());
        map.put("redirect_uri", getRedirectURL(context));
        // This follows the same pattern as the login URL but asks for update_scopes, with no
        // default state, scope or access_type.
        map.put("response_type", "update_scopes");
        map.put("logout","true");
        if (params != null && !params.isEmpty()) {
            map.putAll(params);
        }


        Uri uri = Uri.parse(accountsURL + "/oauth/v2/token/addextrascope");
        String url = appendParamMap(uri, map).toString();
        Log.networkLog(url);
        return url;
    }

    static String getIAMOAuthTokenURL(final Context context) {
        return getAccountsURL(context) + "/oauth/v2/token";
    }

    static String getEnhanceTokenURL(Context context) {
        return getAccountsURL(context) + "/oauth/v2/token/scopeenhance";
    }

    static String getIAMRevokeURL(Context context) {
        return getIAMOAuthTokenURL(context) + "/revoke";
    }

    static String getAccountsURL(final Context context) {
        ZohoSDK sdk = ZohoSDK.getInstance(context);
        String cacheAccountsURL = sdk.getAccountsBaseURL();
        // An empty cached URL is treated like a missing one and falls through to the resource.
        if (cacheAccountsURL != null && !cacheAccountsURL.isEmpty()) {
            return cacheAccountsURL;
        }

        int resID = Util.getStringID("accounts_url", context);
        if (resID != 0) {
            return Uri.parse(context.getResources().getString(resID)).toString();
        } else {
            Log.e("accounts_url not defined in strings.xml");
        }
        // This is reached only when the resource is missing, after logging an error.
        return null;
    }

    static String getRedirectURL(Context context) {
        int resId = Util.getStringID("redir_url", context);
        return context.getResources().getString(resId);

    }

    /**
     * Each map entry becomes one encoded query parameter; with a HashMap the parameter order is
     * unspecified.
     */
    public static Uri appendParamMap(Uri uri, Map<String ,String> paramMap){
        Uri.Builder builder = uri.buildUpon();
        for(String key : paramMap.keySet())
            builder.appendQueryParameter(key, paramMap.get(key));
        return builder.build();
    }
}
