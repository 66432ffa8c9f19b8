/*
 * Checks how the library ends a session through revoke, clearUserData and checkAndLogout, each
 * against a SignInServer on the accounts_url port. Outcome records which logout callback fired.
 * Most tests wait on its said field through Host.await, so callbacks that go through the main
 * looper can land. The stored refresh token is read from the library's preferences and replayed
 * straight to the server, which shows whether the server still honours it, independent of the
 * library's local state. The last test puts and gets a photo with NetworkingUtil, using the access
 * token from signIn.
 */
package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoSDK;
import com.zoho.accounts.externalframework.ZohoToken;
import com.zoho.accounts.externalframework.listener.CheckAndLogoutListener;
import com.zoho.accounts.externalframework.networking.IAMResponse;
import com.zoho.accounts.externalframework.networking.NetworkingUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogoutTest extends SignInTestBase {

    /** Records what the logout listeners are told. */
    static class Outcome implements ZohoSDK.OnLogoutListener, CheckAndLogoutListener {
        /**
         * Null means no callback has fired yet. Both fields are volatile because they are written
         * by callbacks and read in lambdas polled on the main thread.
         */
        volatile String said;
        volatile ZohoToken retained;

        @Override
        public void onLogoutSuccess() {
            said = "logged out";
        }

        @Override
        public void onLogoutFailed() {
            said = "logout failed";
        }

        @Override
        public void retainUser(ZohoToken zohoToken) {
            retained = zohoToken;
            said = "retained";
        }

        @Override
        public void logoutUser() {
            said = "logout user";
        }
    }

    private String storedRefreshToken() throws Exception {
        // This only works after signIn. The library keeps its token data as JSON under this key in
        // iamextnlib.properties, and the refresh_token field is taken from that JSON.
        String data = app.getSharedPreferences("iamextnlib.properties", Context.MODE_PRIVATE).getString("com.zoho.accounts.data", null);
        return new JSONObject(data).getString("refresh_token");
    }

    /** Asks the sign-in server for a new access token, as another copy of the app would. */
    private String refreshAtServer(String refreshToken) throws Exception {
        // A refresh_token grant is posted straight to /oauth/v2/token, bypassing the library, so
        // the body reflects only what the server thinks of the token.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.accounts_url) + "/oauth/v2/token").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("grant_type=refresh_token&refresh_token=" + refreshToken).getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void revokeRemovesTheTokenOnceTheServerAccepts() throws Exception {
        signIn();
        String refreshToken = storedRefreshToken();
        Outcome outcome = new Outcome();
        sdk.revoke(outcome);
        Host.await(() -> outcome.said != null);
        assertEquals("logged out", outcome.said);
        assertFalse(sdk.isUserSignedIn());
        // Replaying the old refresh token now returns a body containing invalid_mobile_code, which
        // shows the revoke reached the server.
        assertTrue(refreshAtServer(refreshToken).contains("invalid_mobile_code"));
    }

    @Test
    public void revokeFailsAndKeepsTheUserWhenTheServerIsDown() throws Exception {
        signIn();
        // With the server stopped the revoke request cannot succeed, so onLogoutFailed fires and
        // the local token is kept.
        server.stop();
        Outcome outcome = new Outcome();
        sdk.revoke(outcome);
        Host.await(() -> outcome.said != null);
        assertEquals("logout failed", outcome.said);
        assertTrue(sdk.isUserSignedIn());
    }

    @Test
    public void revokeSendsNothingWithNobodySignedIn() throws Exception {
        Outcome outcome = new Outcome();
        sdk.revoke(outcome);
        // No callback is expected, so there is nothing to await. The sleep followed by one looper
        // idle gives any stray callback a chance to land before said is checked to still be null,
        // and the library's first log entry under ZohoExternalSDK is expected to say there is no
        // user.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome.said);
        assertEquals("No user to revoke", ShadowLog.getLogsForTag("ZohoExternalSDK").get(0).msg);
    }

    @Test
    public void clearUserDataKeepsTheRefreshTokenValidAtTheServer() throws Exception {
        signIn();
        String refreshToken = storedRefreshToken();
        // clearUserData drops only the local data: the same refresh token still earns an
        // access_token at the server.
        sdk.clearUserData();
        assertFalse(sdk.isUserSignedIn());
        assertTrue(refreshAtServer(refreshToken).contains("access_token"));
    }

    @Test
    public void checkAndLogoutRetainsAUserWhoseTokenTheServerHonours() throws Exception {
        ZohoToken login = signIn();
        Outcome outcome = new Outcome();
        sdk.checkAndLogout(outcome);
        Host.await(() -> outcome.said != null);
        assertEquals("retained", outcome.said);
        // The retained token is a freshly issued access token, not the one from login. Its
        // remaining life is at most one hour, 3,600,000 ms.
        assertEquals(ZohoErrorCodes.OK, outcome.retained.getStatus());
        assertNotNull(outcome.retained.getToken());
        assertFalse(login.getToken().equals(outcome.retained.getToken()));
        assertTrue(outcome.retained.getExpiresIn() <= 3_600_000);
    }

    @Test
    public void checkAndLogoutRetainsTheUserOnOtherErrors() throws Exception {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, checkAndLogout answers at once with no_internet_connection, so
        // retained is read without waiting. The saved network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Outcome offline = new Outcome();
        sdk.checkAndLogout(offline);
        assertEquals(ZohoErrorCodes.no_internet_connection, offline.retained.getStatus());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A stopped server gives general_error. After restartServer the server knows no tokens,
        // which gives invalid_code. In all three cases the user is retained and stays signed in.
        server.stop();
        Outcome serverDown = new Outcome();
        sdk.checkAndLogout(serverDown);
        Host.await(() -> serverDown.said != null);
        assertEquals(ZohoErrorCodes.general_error, serverDown.retained.getStatus());

        restartServer();
        Outcome unknownToken = new Outcome();
        sdk.checkAndLogout(unknownToken);
        Host.await(() -> unknownToken.said != null);
        assertEquals(ZohoErrorCodes.invalid_code, unknownToken.retained.getStatus());
        assertTrue(sdk.isUserSignedIn());
    }

    @Test
    public void checkAndLogoutLogsOutATokenRevokedElsewhere() throws Exception {
        signIn();
        // server.revoke makes the server refuse this refresh token. The library then calls
        // logoutUser and clears the sign-in, and the wait covers both because they need not land
        // together.
        server.revoke(storedRefreshToken());
        Outcome outcome = new Outcome();
        sdk.checkAndLogout(outcome);
        Host.await(() -> outcome.said != null && !sdk.isUserSignedIn());
        assertEquals("logout user", outcome.said);
    }

    @Test
    public void photoIsStoredAndReturnedOnlyWithAValidToken() throws Exception {
        String token = signIn().getToken();
        String url = app.getString(R.string.accounts_url) + "/photo";
        // These are arbitrary bytes that are only compared after the round trip.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        NetworkingUtil networking = NetworkingUtil.getInstance(app);
        IAMResponse[] response = new IAMResponse[1];
        VolleyError[] error = new VolleyError[1];

        networking.putImage(url, token, photo, put -> response[0] = put, e -> error[0] = e);
        Host.await(() -> response[0] != null || error[0] != null);
        // This is cleared so the next wait ends only on the get's answer, not on the put's earlier
        // response.
        response[0] = null;
        networking.getImage(url, token, got -> response[0] = got, e -> error[0] = e);
        Host.await(() -> response[0] != null || error[0] != null);
        assertArrayEquals(photo, response[0].getData());

        // An unknown token makes the server answer 401, which arrives as a VolleyError carrying
        // that status code.
        networking.getImage(url, "not-a-token", got -> response[0] = null, e -> error[0] = e);
        Host.await(() -> error[0] != null);
        assertEquals(401, error[0].networkResponse.statusCode);
    }
}
