/*
 * Holds one OAuth token record, made of scopes, access and refresh tokens, type and expiry time,
 * built from and written back to the JSON kept in shared preferences. The constructor reads the
 * keys toString writes, so a token survives a save and reload. hasExpired and getMillisRemaining
 * compare the stored expiry with the current clock.
 */
package com.zoho.accounts.externalframework;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class IAMOAuth2Token {
    private String scopes;
    private String authToken;
    private String refreshToken;
    private String type;
    /**
     * A point in time in milliseconds, compared directly with System.currentTimeMillis despite the
     * expires_in key; the default of -1 always reads as expired.
     */
    private long validUpto = -1;
    private Context context;


    /**
     * org.json's put removes a key whose value is null, so a null field is left out and the
     * constructor stops parsing at that key.
     */
    @Override
    public String toString() {
        JSONObject deliveryObj = new JSONObject();

        try {
            deliveryObj.put("scopes", scopes);
            deliveryObj.put("access_token", authToken);
            deliveryObj.put("refresh_token", refreshToken);
            deliveryObj.put("token_type", type);
            deliveryObj.put("expires_in", validUpto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deliveryObj.toString();
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValidUpto(long validUpto) {
        this.validUpto = validUpto;
    }

    public String getToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getType() {
        return type;
    }

    public long getValidUpto() {
        return validUpto;
    }

    public IAMOAuth2Token(String deliverString) {
        // On malformed or missing (null) JSON the fields parsed so far are kept and the rest stay
        // null or -1, so a failed parse reads as expired.
        try {
            JSONObject jsonObject = new JSONObject(deliverString);
            scopes = jsonObject.getString("scopes");
            authToken = jsonObject.getString("access_token");
            validUpto = jsonObject.getLong("expires_in");
            refreshToken = jsonObject.getString("refresh_token");
            type = jsonObject.getString("token_type");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with validUpto five minutes ahead, worker mode already reports expired because
     * 420000 ms are subtracted, while normal mode does not.
     */
    boolean hasExpired(boolean isWorkerMode) {
        long offSet=isWorkerMode?AccountsHandler.OFFSET_FOR_WMS:0;
        return (validUpto - offSet < System.currentTimeMillis());
    }

    /**
     * Negative once the expiry has passed, and far below zero for the -1 default.
     */
    public long getMillisRemaining() {
        return validUpto - System.currentTimeMillis();
    }

    public String getScopes() {
        return scopes;
    }
}
