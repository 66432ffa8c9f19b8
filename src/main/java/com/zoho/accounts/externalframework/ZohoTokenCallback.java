package com.zoho.accounts.externalframework;

public interface ZohoTokenCallback {

    /**
     * Called when a token request starts, before any success or failure callback.
     */
    void onTokenFetchInitiated();

    /**
     * Fires when Exception / Error occurs
     *
     * @param errorCode describes the cause of error
     */
    void onTokenFetchFailed(ZohoErrorCodes errorCode);

    /**
     * Fires when  IAMOAuth Token fetched successfully
     *
     * @param zohoToken the latest access token
     */
    void onTokenFetchComplete(ZohoToken zohoToken);

}
