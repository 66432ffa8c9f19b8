package com.zoho.accounts.externalframework;

/**
 * Constant names must equal the server's error strings, since lookups match on name() ignoring
 * case.
 */
public enum ZohoErrorCodes {

    NETWORK_ERROR("Internet Interrupted"),

    /**
     * No error while login
     */
    OK("OK"),

    /**
     * User cancelled the Login
     */
    user_cancelled("User cancelled"),

    /**
     * No token or code in redirection
     */
    nodata("No data in redirection"),

    /**
     * The client is not authorized to request an authorization code using this method.
     */
    unauthorized_client("OAuth Client is Invalid"),

    /**
     * The clientId and/or redirectUri don't match a client and redirectUri pair the authorization server has record of.
     */
    invalid_client("Invalid Client ID (or) client Credentials did not match"),

    /**
     * If the redirect uri is invalid.
     */
    invalid_redirect_uri("Invalid Redirect Url configured"),

    /**
     * The invalid client secret
     */
    invalid_client_secret("Client Secret did not match"),

    /**
     * Code expired (or) Invalid Refresh Token
     */
    invalid_code("Code Expired (or) Invalid Refresh Token"),

    /**
     * Code expired (or) Invalid Refresh Token
     */
    INVALID_OAUTHTOKEN("Code Expired (or) Invalid Refresh Token"),

    /**
     * If multiple tokens request failed with same refresh token
     */
    access_denied("Multiple requests failed with same Refresh Token"),

    /**
     * Requested scopes are invalid, unknown, or malformed.
     */
    invalid_scope("Invalid Scopes"),

    /**
     * Requested scopes are invalid, unknown, or malformed.
     */
    INVALID_OAUTHSCOPE("Invalid Scopes"),

    /**
     * Something went wrong!
     */
    general_error("Something went wrong"),

    /**
     * The Exception/Error when scope enhancement is failed.
     */
    scope_enhancement_failed("Scope enhancement Failed"),

    /**
     * If there is any error while getting token from accounts
     */
    remote_token_error("Error when getting remote token"),

    /**
     * Check the fcm token
     */
    invalid_fcm_token("FCM token is invalid"),

    /**
     * Invalid code exception is occurred
     */
    invalid_mobile_code("Refresh token revoked from web, Logout!"),

    /**
     * No user present in app
     */
    no_user("No User present"),


    invalid_grant("Invalid grant type"),

    token_limit_reached("Refresh token limit reached"),

    invalid_json_response("Invalid Json Response"),

    refresh_token_limit_reached("Limit for refresh token reached"),

    access_token_limit_reached("Limit for access token reached"),

    invalid_client_type("Invalid client type"),
    /**
     * Authtoken invalidated
     */
    invalid_authtoken("Authtoken invalidated"),

    /**
     * Invalid operaton for scope
     */
    invalid_operation_type("Scope does has an invalid operation"),

    /**
     * Scope already enhanced
     */
    scope_already_enhanced("Scope already enhanced"),

    /**
     * Indicates there is no Internet available to perform the requested operation
     */
    no_internet_connection("No Internet Connection");

    private String description = null;

    /**
     * Each constant is a singleton, so this trace is shared by all uses and holds the last one
     * set.
     */
    private Throwable trace = new Exception("No Exception");

    private ZohoErrorCodes(String desc) {
        this.description = desc;
    }

    public void setTrace(Throwable exception) {
        this.trace = exception;
    }


    String getName() {
        return name();
    }

    public String getDescription() {
        return description;
    }

}
