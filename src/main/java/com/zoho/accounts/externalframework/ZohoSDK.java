/*
 * Singleton entry point that holds the OAuth client configuration and drives login, redirect
 * handling, scope enhancement, token access and logout. init stores the client ID, secret, scopes
 * and accounts URL and must run before presentLoginScreen, because URL building reads them back
 * from this instance. presentLoginScreen records the random state and opens ChromeTabActivity; the
 * redirect activity then calls handleRedirection, which checks that state and exchanges the code
 * for tokens on a worker thread. Tokens live as one JSON string under com.zoho.accounts.data in
 * NewSharedPref, whose presence means signed in.
 */
package com.zoho.accounts.externalframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zoho.accounts.externalframework.listener.CheckAndLogoutListener;
import com.zoho.accounts.externalframework.networking.IAMResponse;
import com.zoho.accounts.externalframework.networking.NetworkingUtil;
import com.zoho.accounts.externalframework.networking.SuccessListener;
import com.zoho.accounts.externalframework.prefsutil.NewSharedPref;
import com.zoho.accounts.externalframework.prefsutil.OldSharedPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZohoSDK {

    private Context mContext;
    private static ZohoSDK mInstance;
    private String clientID;
    private String clientSecret;
    private String scopes;
    private String accountsBaseURL;
    /**
     * Holds the state value sent with the pending login; handleRedirection consumes it, so null
     * means no login is awaiting a redirect.
     */
    private String loginState;
    /**
     * The callback is static, so one callback is shared by every caller; each presentLoginScreen
     * call replaces it, and redirect results go to whichever callback was set last.
     */
    private static ZohoTokenCallback tokenCallback;
    /**
     * ChromeTabActivity sets this so handleRedirection can close the browser screen after a
     * redirect.
     */
    private static ChromeTabActivity chromeTabActivity;


    private ZohoSDK(Context context) {
        mContext = context;
    }

    /**
     * Stores the application context rather than the caller's context, and refreshes it on every
     * call.
     */
    public static ZohoSDK getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ZohoSDK(context.getApplicationContext());
        } else {
            mInstance.setContext(context.getApplicationContext());
        }
        return mInstance;
    }

    static void setChromeTabActivity(ChromeTabActivity chromeTabActivity) {
        ZohoSDK.chromeTabActivity = chromeTabActivity;
    }


    static ZohoTokenCallback getTokenCallback() {
        return tokenCallback;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    public boolean isUserSignedIn() {
        // A user counts as signed in when the token JSON exists in storage; revoke success and
        // clearUserData both clear it.
        return new NewSharedPref(mContext).getFromStoredPref("com.zoho.accounts.data", null) != null;
    }

    /**
     * @param context               the Context from which presentLoginScreen is called.
     * @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     * @param params                optional parameters
     */
    public void presentLoginScreen(Context context, ZohoTokenCallback zohoTokenCallback, HashMap<String,String> params) {
        // Delegates with a black browser toolbar.
        presentLoginScreen(context,zohoTokenCallback,params,Color.BLACK);
    }

    /**
     * @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     */
    public static void setZohoTokenCallback(ZohoTokenCallback zohoTokenCallback) {
        tokenCallback = zohoTokenCallback;
    }

    /**
     * @param context               the Context from which presentLoginScreen is called.
     * @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     * @param params                optional parameters
     * @param color                 Browser toolbar color
     */
    public void presentLoginScreen(Context context, ZohoTokenCallback zohoTokenCallback, HashMap<String,String> params,int color) {

        // The callback is replaced before the URL is built, so the later redirect reports to this
        // caller.
        tokenCallback =  zohoTokenCallback;
        String url = URLUtil.getIAMOAuthURL(mContext, params);
        // The state is read back from the finished URL, so a state passed in params that overrides
        // the default is the one expected on redirect.
        loginState = Uri.parse(url).getQueryParameter("state");
        Intent intent = new Intent(context, ChromeTabActivity.class);
        intent.putExtra("com.zoho.accounts.url", url);
        intent.putExtra("com.zoho.accounts.color",color);
        // Android requires a new task for startActivity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Exchanges the authorization code for tokens. The three-argument post returns its IAMResponse
     * directly, so the exchange runs on a new thread, and every callback fires on that thread.
     */
    private void fetchOauthAndLogin(final String code, final String clientId, final String clientSecret, final String redirUrl) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("client_id", clientId);
                    map.put("redirect_uri", redirUrl);
                    map.put("client_secret", clientSecret);
                    map.put("code", code);
                    map.put("grant_type", "authorization_code");
                    String iamTokenURL  = URLUtil.getIAMOAuthTokenURL(mContext);
                    IAMResponse networkResponse = NetworkingUtil.getInstance(mContext).post(iamTokenURL, map,null);
                    JSONObject jsonResponse = networkResponse.getJsonResponse();
                    // Only a response holding both tokens counts as a login; anything else is
                    // mapped from its error field, or to general_error when that field is absent.
                    if(jsonResponse.has("access_token") && jsonResponse.has("refresh_token")) {
                        // Overwrites expires_in with an absolute expiry time in epoch
                        // milliseconds.
                        jsonResponse.put("expires_in", Util.getExpiresIn(jsonResponse));
                        String scopes = getScopes();
                        // The configured scopes are stored alongside the token.
                        jsonResponse.put("scopes", scopes);

                        NewSharedPref newSharedPref = new NewSharedPref(mContext);
                        newSharedPref.setIntoStoredPref("com.zoho.accounts.data", jsonResponse.toString());

                        IAMOAuth2Token iamoAuth2Token = new IAMOAuth2Token(jsonResponse.toString());

                        if(tokenCallback != null) {
                            ZohoToken zohoToken = new ZohoToken(iamoAuth2Token.getToken(), iamoAuth2Token.getMillisRemaining());
                            tokenCallback.onTokenFetchComplete(zohoToken);
                        }
                    } else {
                        ZohoErrorCodes errorCode = jsonResponse.has("error") ? Util.getErrorCode(jsonResponse.getString("error")) : ZohoErrorCodes.general_error;
                        if(tokenCallback != null) {
                            tokenCallback.onTokenFetchFailed(errorCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(tokenCallback != null) {
                        // The exception message is matched against error names, so an unmatched
                        // message yields general_error.
                        tokenCallback.onTokenFetchFailed(Util.getErrorCode(e.getMessage()));
                    }
                }
            }
        };
        thread.start();
    }



    /**
     * This method fetches the OAuth Token before the Activity is destroyed
     *
     */
    public void handleRedirection(Activity activity) {

        if(tokenCallback != null ) {
            // This fires before the intent is inspected, so the callback hears of the start even
            // when the redirect later fails.
            tokenCallback.onTokenFetchInitiated();
        }

        Intent intent = activity.getIntent();
            // With no intent data, no result callback fires, but the activities are still closed
            // below.
            if(intent != null && intent.getData() != null){
            Uri data = intent.getData();
            Log.e(data.toString());
                String error = data.getQueryParameter("error");
            if(error == null) {
                String enhancedVersion = data.getQueryParameter("scope_enhanced");
                // A scope-enhancement redirect records the current app version code, so
                // checkAndEnhanceToken will not enhance again for this version, and then asks for
                // a new token.
                if ("true".equals(enhancedVersion)) {
                    NewSharedPref newSharedPref = new NewSharedPref(mContext);
                    newSharedPref.setInt("enhanced_version", Util.getAppVersionCode(mContext));
                    getToken(tokenCallback, true);
                } else {
                    String returnedState = data.getQueryParameter("state");
                    String expectedState = loginState;
                    // The state is cleared before comparing, so each login state matches at most
                    // one redirect; a repeated or unsolicited redirect fails with general_error.
                    loginState = null;
                    if (expectedState == null || !expectedState.equals(returnedState)) {
                        Log.e("state mismatch in redirection");
                        if(tokenCallback != null) {
                            tokenCallback.onTokenFetchFailed(ZohoErrorCodes.general_error);
                        }
                    } else {
                        String code = data.getQueryParameter("code");
                        String clientID = getClientID();
                        String redirUrl = URLUtil.getRedirectURL(activity);
                        // The exchange runs asynchronously; this method goes on to finish the
                        // activities without waiting for it.
                        fetchOauthAndLogin(code, clientID, clientSecret, redirUrl);
                    }
                }
            } else {
                Log.e(error);
                ZohoErrorCodes errorCode = Util.getErrorCode(error);
                if(tokenCallback != null) {
                    tokenCallback.onTokenFetchFailed(errorCode);
                }
            }
        }

        // Both the browser screen and the redirect activity close whatever the outcome.
        if (ZohoSDK.chromeTabActivity != null) {
            chromeTabActivity.finishActivity();
        }
        activity.finish();
    }

    /**
     * @param newScopes                 newScopes to enhance
     * @param color                     Browser toolbar color
     * @param zohoTokenCallback         variableName to pass the callback.
     */
    public void checkAndEnhanceToken(String newScopes,int color, ZohoTokenCallback zohoTokenCallback) {
        int versionCode = Util.getAppVersionCode(mContext);
        NewSharedPref newSharedPref = new NewSharedPref(mContext);
        int enhanceVersion = newSharedPref.getInt("enhanced_version");

        // Enhancement runs when no version was recorded (0) or the app has been updated since. For
        // example, stored 12 with current 13 enhances, while stored 12 with current 12 reports
        // scope_already_enhanced.
        if (enhanceVersion != 0) {

            if (versionCode > enhanceVersion) {
                enhanceToken(mContext, newScopes, color, zohoTokenCallback);
            } else {
                notifyEnhanceTokenToApp(false,zohoTokenCallback);
            }
        } else {
            enhanceToken(mContext, newScopes, color,zohoTokenCallback);
        }

    }

    private void notifyEnhanceTokenToApp(boolean isColorChange,ZohoTokenCallback zohoTokenCallback) {
        // Reports scope_already_enhanced through the failure callback and rewrites the stored
        // version with the current version code.
        zohoTokenCallback.onTokenFetchFailed(ZohoErrorCodes.scope_already_enhanced);
        new NewSharedPref(mContext).setInt("enhanced_version",Util.getAppVersionCode(mContext));
    }

    private void enhanceToken(Context context,String newScopes, int color,ZohoTokenCallback zohoTokenCallback) {
        AccountsHandler.getInstance(mContext).enhanceScope(context,color,newScopes,zohoTokenCallback);
    }

    /**
     *  @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     */
    void getToken(ZohoTokenCallback zohoTokenCallback,boolean fetchNewToken) {
        // Passes fetchNewToken through, with false for the WMS flag that getTokenForWMS sets to
        // true.
        AccountsHandler.getInstance(mContext).getAuthToken(zohoTokenCallback, fetchNewToken, false );
    }

    /**
     * This method gives you the access token.
     * @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     *
    */
    public void getToken(ZohoTokenCallback zohoTokenCallback) {
        getToken(zohoTokenCallback,false);
    }

    public ZohoToken getToken() {
        // Returns the token directly instead of through a callback.
        return AccountsHandler.getInstance(mContext).getAuthToken(false, false);
    }

    /**
     * This method provides token for WMS.
     * @param zohoTokenCallback     ZohoTokenCallback interface object to listen for the token results.
     */
    public void getTokenForWMS(ZohoTokenCallback zohoTokenCallback) {
        AccountsHandler.getInstance(mContext).getAuthToken(zohoTokenCallback, false, true);
    }

    public ZohoToken getTokenForWMS() {
        return AccountsHandler.getInstance(mContext).getAuthToken(false, true);
    }


    /**
     * This method Logout the App and Revoke the refresh token.
     *
     * @param logoutListener    OnLogoutListener interface object to listen for the logout results.
     */
    public void revoke(final OnLogoutListener logoutListener) {
        // With no stored token, only a log line is written and the listener is never called.
        if (isUserSignedIn()) {
            NewSharedPref newSharedPref = new NewSharedPref(mContext);
            IAMOAuth2Token iamoAuth2Token = new IAMOAuth2Token(newSharedPref.getFromStoredPref("com.zoho.accounts.data"));
            Map<String, String> params = new HashMap<>();
            // The revoke endpoint receives the refresh token read from the stored JSON.
            params.put("token", iamoAuth2Token.getRefreshToken());
            String url = URLUtil.getIAMRevokeURL(mContext);
            NetworkingUtil.getInstance(mContext).post(url, params,null, new SuccessListener() {
                @Override
                public void onSuccess(IAMResponse response) {
                    NewSharedPref newSharedPref = new NewSharedPref(mContext);
                    // Stored data is cleared only after the server accepts the revoke; on error it
                    // is kept, so the user stays signed in.
                    newSharedPref.setIntoStoredPref("com.zoho.accounts.data", null);
                    if (logoutListener != null) {
                        logoutListener.onLogoutSuccess();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (logoutListener != null) {
                        logoutListener.onLogoutFailed();
                    }
                }
            });
        } else {
            Log.i("No user to revoke");
        }
    }

    //This is used to sign out user from only local session. The session in browser will be alive.
    public void clearUserData() {
        NewSharedPref newSharedPref = new NewSharedPref(mContext);
        newSharedPref.setIntoStoredPref("com.zoho.accounts.data", null);
    }

    public void checkAndLogout(CheckAndLogoutListener checkAndLogoutListener){
        AccountsHandler.getInstance(mContext).checkAndLogout(checkAndLogoutListener);
    }



    public String getClientSecret() {
        // Returns the secret URL-encoded in UTF-8 rather than as it was set.
        return Util.encode(clientSecret);
    }

    public void setClientSecret(String clientSecret) {
        // Writes go to the singleton, which is the only instance because the constructor is
        // private and getInstance creates it once.
        mInstance.clientSecret = clientSecret;
    }

    public void setAccountsBaseURL(String accountsBaseURL) {
        mInstance.accountsBaseURL = accountsBaseURL;
    }

    public String getAccountsBaseURL() {
        return mInstance.accountsBaseURL;
    }

    /**
     * Initialize the ZohoSDK library.
     *
     * @param clientID       ClientId to use for AuthToken requests.
     * @param clientSecret   ClientSecret to use for AuthToken requests.
     * @param accountsBaseURL    URL to use for AuthToken requests.
     */
    public void init(String clientID, String clientSecret, String accountsBaseURL, String scope, boolean showLogs) {
        List<String> prefList = new ArrayList<>();
        prefList.add("com.zoho.accounts.data");
        NewSharedPref newSharedPref = new NewSharedPref(mContext);
        OldSharedPref oldSharedPref = new OldSharedPref(mContext);
        // NewSharedPref takes over the token key from OldSharedPref when needed, before anything
        // reads it.
        newSharedPref.migrateIfNeeded(oldSharedPref, prefList);
        // Logging can only be switched on here; passing false leaves an earlier setting in place.
        if (showLogs) {
            Log.setDebugMode();
        }

        setClientID(clientID);
        setClientSecret(clientSecret);
        setScopes(scope);
        setAccountsBaseURL(accountsBaseURL);
    }

    public void init(String clientID, String clientSecret, String scope, boolean showLogs) {
        List<String> prefList = new ArrayList<>();
        prefList.add("com.zoho.accounts.data");
        NewSharedPref newSharedPref = new NewSharedPref(mContext);
        OldSharedPref oldSharedPref = new OldSharedPref(mContext);
        newSharedPref.migrateIfNeeded(oldSharedPref, prefList);
        if (showLogs) {
            Log.setDebugMode();
        }

        setClientID(clientID);
        setClientSecret(clientSecret);
        setScopes(scope);
        // The accounts URL comes from the accounts_url string resource; if that resource is
        // absent, getStringID yields 0 and getString throws.
        setAccountsBaseURL(mContext.getResources().getString(Util.getStringID("accounts_url", mContext)));
    }

    public void init(String scope, boolean showLogs){
        // Reads the client ID, secret and accounts URL from the c_id, c_secret and accounts_url
        // string resources; any missing one makes getString throw.
        init(mContext.getResources().getString(Util.getStringID("c_id",mContext)),mContext.getResources().getString(Util.getStringID("c_secret",mContext)),mContext.getResources().getString(Util.getStringID("accounts_url",mContext)),scope,showLogs);
    }

    public String getClientID() {
        // Returns the ID URL-encoded in UTF-8.
        return Util.encode(mInstance.clientID);
    }

    public void setClientID(String clientID) {
        mInstance.clientID = clientID;
    }

    public String getScopes() {
        // Scopes are returned as set, unlike the ID and secret, which come back encoded.
        return mInstance.scopes;
    }

    public void setScopes(String scopes) {
        mInstance.scopes = scopes;
    }


    /**
     *This method gives the callback of the result of Logout request.
     */
    public interface OnLogoutListener {
        /**
         * Called after the server accepted the revoke and the stored token was cleared.
         */
        void onLogoutSuccess();

        /**
         * Called on a network error; the stored token is kept.
         */
        void onLogoutFailed();
    }


}
