/*
 * Value object handed to ZohoTokenCallback and to synchronous token callers, pairing an access
 * token with its remaining lifetime and a ZohoErrorCodes status, which is OK on success.
 */
package com.zoho.accounts.externalframework;

public final class ZohoToken {

    private String token;
    private long expiresIn;
    private ZohoErrorCodes status;


    public ZohoToken(String token, long expiresIn) {
        this(token, expiresIn, ZohoErrorCodes.OK);
    }

    public ZohoToken(String token, long expiresIn, ZohoErrorCodes status) {
        this.token = token;
        this.status = status;
        this.expiresIn = expiresIn;
    }

    public ZohoToken(ZohoErrorCodes error) {
        // Error tokens carry no token and -1 as expiry.
        this(null, -1, error);
    }
    @Override
    public String toString() {
        return "token='" + token + ", expiresIn=" +  expiresIn + ", status=" + status;
    }

    public ZohoErrorCodes getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public ZohoToken(IAMOAuth2Token iamoAuth2Token){
        this.token = iamoAuth2Token.getToken();
        this.expiresIn = iamoAuth2Token.getMillisRemaining();
        // The status is derived from the token alone: a null token gives general_error.
        this.status = this.token != null ? ZohoErrorCodes.OK : ZohoErrorCodes.general_error;
    }

}
