/*
 * Hands out OAuth access tokens from a token kept in memory and in shared preferences. It
 * refreshes that token at the token endpoint when it has expired or a new one is forced, and it
 * also runs the scope-enhancement and check-and-logout flows. getInstance must be called first,
 * because it sets the shared context and reloads currentToken, which every other method reads.
 * Callback requests refresh on an AsyncTask when called on the main thread and inline otherwise,
 * while the synchronous overloads refresh on the calling thread. Refreshes are serialized by a
 * lock, re-check expiry inside it, and persist the new token before reloading it.
 */
package com.zoho.accounts.externalframework;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zoho.accounts.externalframework.listener.CheckAndLogoutListener;
import com.zoho.accounts.externalframework.networking.IAMResponse;
import com.zoho.accounts.externalframework.networking.NetworkingUtil;
import com.zoho.accounts.externalframework.prefsutil.NewSharedPref;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class AccountsHandler {

    /**
     * Shared singleton, created on the first getInstance call and kept for every later call.
     */
    private static AccountsHandler accountsHandler = null;
    /**
     * Replaced on every getInstance call, so network and preference work uses the context of the
     * latest caller.
     */
    private static Context mContext;
    /**
     * Guards the callback path so only one thread at a time decides to refresh and then refreshes
     * or starts the background refresh.
     */
    private final Object lock = new Object();
    /**
     * In-memory copy of the stored token, rebuilt from the stored JSON by getInstance and by each
     * successful refresh; refreshAccessToken also updates it in place before saving.
     */
    private static IAMOAuth2Token currentToken;
    /**
     * Serializes the network refresh itself, including calls from the synchronous overloads, which
     * never take the object lock.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * Worker-mode margin of 420000 ms: tokens count as expired this much early and report this
     * much less remaining time.
     */
    final static long OFFSET_FOR_WMS = TimeUnit.MINUTES.toMillis(7);

    /**
     * Each call re-reads the stored token JSON, so the current token is always the last one
     * persisted, even one saved in an earlier session.
     */
    public static AccountsHandler getInstance(Context context) {
        if (accountsHandler == null)
            accountsHandler = new AccountsHandler();
        mContext = context;

        NewSharedPref sharedPref = new NewSharedPref(context);
        String currentData = sharedPref.getFromStoredPref("com.zoho.accounts.data", null);
        currentToken = new IAMOAuth2Token(currentData);

        return accountsHandler;
    }

    /**
     * Calls onTokenFetchInitiated, then onTokenFetchComplete once, either at once from the cached
     * token or after a refresh. A failed refresh arrives as a token with a null value, validity -1
     * and an error code mapped from the exception message, and a missing refresh token arrives as
     * null. A null callback gets no calls.
     */
    public void getAuthToken(final ZohoTokenCallback  zohoTokenCallback, final boolean createNew, final boolean isWorkerMode) {
        if(zohoTokenCallback!=null)
            zohoTokenCallback.onTokenFetchInitiated();

        // Fast path without locking; the check is repeated under the lock because another thread
        // may have refreshed in the meantime.
        if (!isTokenExpired(createNew, isWorkerMode)) {
            String token = currentToken.getToken();
            long validTime = offSetIfNeeded(currentToken.getMillisRemaining(), isWorkerMode);
            ZohoToken tokenData = new ZohoToken(token, validTime);
            sendTokenToApp(tokenData, zohoTokenCallback);
        } else {
            synchronized (lock) {
                if (!isTokenExpired(createNew, isWorkerMode)) {
                    String token = currentToken.getToken();
                    long validTime = offSetIfNeeded(currentToken.getMillisRemaining(), isWorkerMode);
                    ZohoToken tokenData = new ZohoToken(token, validTime);
                    sendTokenToApp(tokenData, zohoTokenCallback);
                    return;
                }

                // Network work may not run on Android's main thread, so there the refresh moves to
                // an AsyncTask and its result is delivered back on the main thread in
                // onPostExecute.
                if (Util.isMainThread()) {
                    new AsyncTask<Void, Void, ZohoToken>() {
                        @Override
                        protected ZohoToken doInBackground(Void... params) {
                            try {
                                return refreshAccessToken(createNew, currentToken, isWorkerMode);
                            } catch (Exception e) {
                                return new ZohoToken(null, -1, Util.getErrorCode(e.getMessage()));
                            }
                        }

                        @Override
                        protected void onPostExecute(ZohoToken token) {
                            sendTokenToApp(token, zohoTokenCallback);
                            super.onPostExecute(token);
                        }
                    }.execute();
                } else {
                    // Off the main thread the refresh runs inline while the lock is held, so
                    // waiting callers then find the fresh token at the re-check.
                    ZohoToken tokenData;
                    try {
                        tokenData = refreshAccessToken(createNew, currentToken, isWorkerMode);
                    } catch (Exception e) {
                        ZohoErrorCodes errorCode = Util.getErrorCode(e.getMessage());
                        tokenData = new ZohoToken(null, -1, errorCode);
                    }
                    sendTokenToApp(tokenData, zohoTokenCallback);
                }
            }
        }
    }

    private void sendTokenToApp(ZohoToken tokenData, ZohoTokenCallback zohoTokenCallback) {
        if(zohoTokenCallback!=null)
            zohoTokenCallback.onTokenFetchComplete(tokenData);
    }

    /**
     * Passes the stored token's own scopes, so the scope comparison in refreshTokenIfNeeded cannot
     * fail and only expiry or createNew decides.
     */
    public ZohoToken getAuthToken(boolean createNew, boolean isWorkerMode) {
        return getAuthToken(currentToken.getScopes(), createNew, isWorkerMode);
    }

    public ZohoToken getAuthToken(final String scopes, final boolean createNew, final boolean isWorkerMode) {
        return refreshTokenIfNeeded(scopes, createNew,isWorkerMode);
    }

    /**
     * createNew forces a refresh whatever the stored expiry; a null current token counts as not
     * expired.
     */
    private boolean isTokenExpired(boolean createNew, boolean isWorkerMode) {
        return createNew || (currentToken != null && currentToken.hasExpired(isWorkerMode));
    }

    /**
     * Returns the cached token when it is still valid and its scopes match, and otherwise
     * refreshes on the calling thread. A valid token whose scopes differ gives general_error
     * instead of a refresh, and null scopes skip the comparison.
     */
    private ZohoToken refreshTokenIfNeeded(String scopes, boolean createNew, boolean isWorkerMode) {
        // Example: requested "b,a" orders to "a,b", and a stored "A,B" stays "A,B"; the two
        // compare equal ignoring case.
        String orderedScope = getOrderedScopes(scopes);
        if (!(createNew || (currentToken != null && currentToken.hasExpired(isWorkerMode)))) {
            // requested scopes must match the stored token's scopes, ignoring order and case

            if(scopes!=null && (!getOrderedScopes(currentToken.getScopes()).equalsIgnoreCase(orderedScope)))
                return new ZohoToken(null,-1, ZohoErrorCodes.general_error);
            return new ZohoToken(currentToken.getToken(), offSetIfNeeded(currentToken.getMillisRemaining(), isWorkerMode));
        }

        // Any failure becomes an error token with validity -1, its code mapped from the exception
        // message, which for server replies is the server's error string.
        try {
            return refreshAccessToken(createNew, currentToken, isWorkerMode);
        } catch (Exception e) {
            e.printStackTrace();
            return new ZohoToken(null, -1, Util.getErrorCode(e.getMessage()));
        }

    }


    /**
     * Sorts and removes duplicates from comma-separated scopes so lists that differ only in order
     * compare equal: "c,a,b,a" becomes "a,b,c". Input without a comma, null included, comes back
     * unchanged, and parts are not trimmed, so "a, b" keeps " b" with its leading space.
     */
    private String getOrderedScopes(String scopes) {
        if (scopes != null && scopes.contains(",")) {
            StringBuilder sb = new StringBuilder();
            TreeSet<String> treeSet = new TreeSet<>();
            String[] split = scopes.split(",");
            treeSet.addAll(Arrays.asList(split));
            for (String scope : treeSet) {
                sb.append(",").append(scope);
            }
            // Every part was appended after a comma, so the first character is dropped.
            scopes = sb.toString().substring(1);
        }
        return scopes;
    }

    /**
     * Exchanges the stored refresh token for a new access token and returns it with its remaining
     * time. It returns null without sending a request when no refresh token is stored.
     * preIAMToken, which callers pass as currentToken, is updated in place, saved, and then
     * reloaded from storage.
     */
    ZohoToken refreshAccessToken(boolean createNew, IAMOAuth2Token preIAMToken, boolean isWorkerMode) throws Exception {
        ZohoSDK zohoSDK=ZohoSDK.getInstance(mContext);
        String refreshToken = preIAMToken.getRefreshToken();
        if (refreshToken == null) {
            return null;
        }
        reentrantLock.lock();
        try {
            // Re-checked under the lock: unless createNew is set, a caller that waited while
            // another thread refreshed gets the new token without a second request.
            if (isTokenExpired(createNew, isWorkerMode)) {
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("client_id", zohoSDK.getClientID());
                paramsMap.put("client_secret", zohoSDK.getClientSecret());
                paramsMap.put("refresh_token", refreshToken);
                paramsMap.put("redirect_uri",URLUtil.getRedirectURL(mContext));
                paramsMap.put("grant_type", "refresh_token");
                NetworkingUtil networkingUtil = NetworkingUtil.getInstance(mContext);
                JSONObject serverResponse = networkingUtil.post(URLUtil.getIAMOAuthTokenURL(mContext), paramsMap, null).getJsonResponse();
                // A reply without access_token becomes an exception carrying the server's error
                // string, or an empty message when there is none, which callers map to an error
                // code.
                if (!serverResponse.has("access_token")) {
                    String error = "";
                    if (serverResponse.has("error"))
                        error = serverResponse.getString("error");
                    throw new Exception(error);
                }
                String newToken = serverResponse.getString("access_token");
                preIAMToken.setAuthToken(newToken);
                // Stored as validUpto, which hasExpired compares directly with the current time in
                // milliseconds.
                long validity = Util.getExpiresIn(serverResponse);
                preIAMToken.setValidUpto(validity);
                NewSharedPref newSharedPref = new NewSharedPref(mContext);
                newSharedPref.setIntoStoredPref("com.zoho.accounts.data", preIAMToken.toString());
                // Reading back what was written makes currentToken exactly the persisted JSON
                // form.
                String currentData = newSharedPref.getFromStoredPref("com.zoho.accounts.data", null);
                currentToken = new IAMOAuth2Token(currentData);
                return new ZohoToken(newToken,  offSetIfNeeded(preIAMToken.getMillisRemaining(), isWorkerMode));
            }
            // Reached when another thread refreshed first; returns that token instead of
            // requesting again.
            return new ZohoToken(currentToken.getToken(), offSetIfNeeded(currentToken.getMillisRemaining(), isWorkerMode));
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Example: with 600000 ms left, worker mode reports 180000 ms; with less than 420000 ms left
     * the result is negative.
     */
    private static long offSetIfNeeded(long millisRemaining, boolean isWorkerMode) {
        return isWorkerMode ? (millisRemaining - OFFSET_FOR_WMS) : millisRemaining;
    }

    /**
     * Fetches an enhancement token in the background and, on success, opens the
     * add-scopes page in a custom tab with the requested scopes.
     */
    void enhanceScope(final Context context, final int colour, final String scopes, final ZohoTokenCallback zohoTokenCallback) {
        //It will use only clientID, clientSecret & refreshToken(current).
        new AsyncTask<Void, Void, ZohoToken>() {
            // Any failure becomes an error token, so onPostExecute always receives a non-null
            // result.
            @Override
            protected ZohoToken doInBackground(Void... voids) {
                ZohoToken tokenData;
                try {
                    tokenData = getEnhancementToken();
                } catch (Exception e) {
                    tokenData = new ZohoToken(null, -1, Util.getErrorCode(e.getMessage()));
                }
                return tokenData;
            }

            @Override
            protected void onPostExecute(ZohoToken token) {
                super.onPostExecute(token);
                // A null token value means the request failed; the failure goes to
                // onTokenFetchFailed and no page opens.
                if (token.getToken() != null) {
                    HashMap<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("enhance_token", token.getToken());
                    paramsMap.put("scope", scopes);

                    addExtraScopes(context, zohoTokenCallback, paramsMap, colour);
                } else {
                    if (zohoTokenCallback != null)
                        zohoTokenCallback.onTokenFetchFailed(token.getStatus());
                }
            }
        }.execute();
    }

    private void addExtraScopes(Context context, ZohoTokenCallback zohoTokenCallback, HashMap<String, String> map, int colour) {
        // Registered statically so ChromeTabActivity can report a cancellation to this callback
        // when the page is closed by the user.
        ZohoSDK.setZohoTokenCallback(zohoTokenCallback);
        final String scopesUrl = URLUtil.addExtraScopesURL(mContext, map);
        Intent loadChromeTab = new Intent(context, ChromeTabActivity.class);
        loadChromeTab.putExtra("com.zoho.accounts.url", scopesUrl);
        loadChromeTab.putExtra("com.zoho.accounts.color", colour);
        // FLAG_ACTIVITY_NEW_TASK lets this start even when the given context is not an Activity.
        loadChromeTab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loadChromeTab);
    }

    /**
     * Requests a token with the update_scopes_token grant and the current refresh token, and
     * returns the reply's expires_in value as given. A reply without access_token throws with the
     * server's error string.
     */
    ZohoToken getEnhancementToken() throws Exception {
        ZohoSDK zohoSDK=ZohoSDK.getInstance(mContext);
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("grant_type", "update_scopes_token");
        paramsMap.put("client_id", zohoSDK.getClientID());
        paramsMap.put("client_secret", zohoSDK.getClientSecret());
        paramsMap.put("refresh_token", currentToken.getRefreshToken());
        NetworkingUtil networkingUtil = NetworkingUtil.getInstance(mContext);
        JSONObject serverResponse = networkingUtil.post(URLUtil.getEnhanceTokenURL(mContext), paramsMap, null).getJsonResponse();
        if (!serverResponse.has("access_token")) {
            String error = "";
            if (serverResponse.has("error"))
                error = serverResponse.getString("error");
            throw new Exception(error);
        } else {
            String token = serverResponse.getString("access_token");
            long expiresIn = serverResponse.getLong("expires_in");
            return new ZohoToken(token, expiresIn);
        }
    }


    /**
     * Tests whether the stored refresh token still works by requesting a new access token, and
     * tells the listener to keep the user or log them out. With no network it keeps the user with
     * no_internet_connection. When no user is signed in or no refresh token is stored, the
     * listener is not called at all. The new access token goes to the listener but is not stored.
     */
    void checkAndLogout(CheckAndLogoutListener checkAndLogoutListener) {
        if (!Util.isNetworkConnected(mContext)){
            checkAndLogoutListener.retainUser(new ZohoToken(ZohoErrorCodes.no_internet_connection));
            return;
        }

        ZohoSDK zohoSDK=ZohoSDK.getInstance(mContext);
        if (zohoSDK.isUserSignedIn()) {
            final String refreshToken = currentToken.getRefreshToken();
            if( refreshToken != null) {
                final HashMap<String, String> paramsMap = new HashMap<>();

                paramsMap.put("client_id", zohoSDK.getClientID());
                paramsMap.put("client_secret", zohoSDK.getClientSecret());
                paramsMap.put("refresh_token", refreshToken);
                paramsMap.put("redirect_uri", URLUtil.getRedirectURL(mContext));
                paramsMap.put("grant_type", "refresh_token");

                if (Util.isMainThread()) {
                    new AsyncTask<Void, Void, IAMResponse>() {
                        @Override
                        protected IAMResponse doInBackground(Void... params) {
                            NetworkingUtil networkingUtil = NetworkingUtil.getInstance(mContext);
                            return networkingUtil.post(URLUtil.getIAMOAuthTokenURL(mContext), paramsMap, null);
                        }

                        @Override
                        protected void onPostExecute(IAMResponse serverResponse) {
                            super.onPostExecute(serverResponse);
                            // No answer from the server counts as an error reply, which keeps the user.
                            JSONObject jsonObject = serverResponse != null ? serverResponse.getJsonResponse() : new JSONObject();
                            checkAndLogout(jsonObject, checkAndLogoutListener);
                        }
                    }.execute();
                } else {
                    NetworkingUtil networkingUtil = NetworkingUtil.getInstance(mContext);
                    IAMResponse serverResponse = networkingUtil.post(URLUtil.getIAMOAuthTokenURL(mContext), paramsMap, null);
                    JSONObject jsonObject = serverResponse != null ? serverResponse.getJsonResponse() : new JSONObject();
                    checkAndLogout(jsonObject, checkAndLogoutListener);
                }
            }
        }
    }

    /**
     * Only the invalid_mobile_code error revokes the session with no callback and logs the user
     * out; success and every other error, including an empty one, keep the user.
     */
    private void checkAndLogout(JSONObject serverResponse, CheckAndLogoutListener checkAndLogoutListener) {
        ZohoSDK zohoSDK=ZohoSDK.getInstance(mContext);
        if (serverResponse.has("access_token")) {
            try {
                String token = serverResponse.optString("access_token");
                // Subtracting the current time turns the expiry into remaining milliseconds, the
                // same measure getMillisRemaining gives.
                long expiry = Util.getExpiresIn(serverResponse) - System.currentTimeMillis();
                checkAndLogoutListener.retainUser(new ZohoToken(token, expiry));
            } catch (Exception e) {
                // A failure while reading the reply still keeps the user, with an error code built
                // from the exception trace.
                checkAndLogoutListener.retainUser(new ZohoToken(Util.getErrorCodeWithTrace(e)));
            }
        } else {
            String error = "";
            if (serverResponse.has("error")) {
                error = serverResponse.optString("error");
            }
            if (error.equals(ZohoErrorCodes.invalid_mobile_code.getName())) {
                zohoSDK.revoke(null);
                checkAndLogoutListener.logoutUser();
            } else {
                checkAndLogoutListener.retainUser(new ZohoToken(Util.getErrorCode(error)));
            }
        }
    }


}
