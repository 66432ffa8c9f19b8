/*
 * Static helpers shared by the SDK: UTF-8 URL encoding, token expiry arithmetic, mapping error
 * strings and exceptions onto ZohoErrorCodes constants by name, string-resource lookup, thread and
 * network checks, the app version code, and sorting of comma-separated scope lists.
 */
package com.zoho.accounts.externalframework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

class Util {
    static final String RESOURCE_TYPE_STRING = "string";

    static String encode(String s) {
        // The result stays null only if UTF-8 is reported unsupported.
        String encodedStr = null;
        try {
            encodedStr = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedStr;
    }

    static long getExpiresIn(final JSONObject json) throws JSONException {
        long ret;
        try {
            // This prefers expires_in_sec and falls back to expires_in, both in seconds; if
            // neither key exists, the fallback's JSONException reaches the caller. The result is
            // an absolute time, e.g. 3600 gives now plus 3,600,000 ms.
            ret = json.getLong("expires_in_sec")  * 1000;
        } catch (JSONException e) {
             ret = json.getLong("expires_in") * 1000;
        }
        return System.currentTimeMillis() + ret;
    }

    static ZohoErrorCodes getErrorCodeWithTrace(Exception e){
        ZohoErrorCodes[] allCodes = ZohoErrorCodes.values();
        for (ZohoErrorCodes f : allCodes) {
            // The message is matched case-insensitively against constant names; a null message
            // matches nothing and yields general_error.
            if (f.getName().equalsIgnoreCase(e.getMessage())) {
                // The trace is stored on the shared enum constant, so every holder of that
                // constant sees the latest trace.
                f.setTrace(e);
                return f;
            }
        }
        ZohoErrorCodes def = ZohoErrorCodes.general_error;
        def.setTrace(e);
        return def;
    }

    public static int getStringID(String name, Context context) {
        // Returns 0 when no string resource with that name exists in the app's package.
        return context.getResources().getIdentifier(name, RESOURCE_TYPE_STRING, context.getPackageName());
    }



    static boolean isMainThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Looper.getMainLooper().isCurrentThread();
        } else {
            //noinspection deprecation
            return Thread.currentThread() == Looper.getMainLooper().getThread();
        }
    }

    static ZohoErrorCodes getErrorCode(String str) {
        ZohoErrorCodes[] allCodes = ZohoErrorCodes.values();
        for (ZohoErrorCodes f : allCodes) {
            if (f.getName().equalsIgnoreCase(str)) {
                return f;
            }
        }
        return ZohoErrorCodes.general_error;
    }

    public static int getAppVersionCode(Context context) {
        String packageName = context.getPackageName();
        // The version code stays 0 when the package info lookup fails.
        int versionCode = 0;
        if (context != null) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
            // Any active network info counts as connected; a missing service or any exception
            // gives false.
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    protected static String getOrderedScopes(String inScopes) {
        if(inScopes != null && inScopes.contains(",")){
            StringBuilder scopes = new StringBuilder();
            TreeSet<String> orderedScopes = new TreeSet<>();
            // The TreeSet sorts the scopes and drops duplicates, e.g. "b,a,b" becomes "a,b" once
            // the leading comma is cut after joining. Input without a comma, including null, is
            // returned unchanged.
            orderedScopes.addAll(Arrays.asList(inScopes.split(",")));
            for(String scope : orderedScopes){
                scopes.append(",").append(scope);
            }
            return scopes.toString().substring(1);
        } else {
            return inScopes;
        }
    }

}
