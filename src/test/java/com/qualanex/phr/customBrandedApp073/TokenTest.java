/*
 * Checks how the library hands out access tokens. The cases are the stored token while it is
 * valid, a refresh once it has expired, the worker variant that counts tokens as expiring early,
 * refused and unanswered refreshes, and scope enhancement. Tests set server.expiresInSeconds
 * before signIn to fix the lifetime of the first token, then restore it so that refreshes get an
 * hour. Blocking getToken calls go through Host.offMainThread because they wait on the network.
 */
package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zoho.accounts.externalframework.ChromeTabActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoToken;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBrowser;

public class TokenTest extends SignInTestBase {

    /**
     * Both values are in milliseconds: HOUR is 3,600,000 ms, and WORKER_MARGIN is 420,000 ms, or
     * seven minutes.
     */
    private static final long HOUR = 3_600_000, WORKER_MARGIN = 420_000;

    @Test
    public void givesTheStoredTokenWhileItIsValid() throws Exception {
        ZohoToken login = signIn();
        assertEquals(login.getToken(), sdk.getToken().getToken());
        Recorder recorder = new Recorder();
        sdk.getToken(recorder);
        assertEquals(login.getToken(), recorder.token.getToken());
        // getExpiresIn gives the time left, which is an hour minus the moments since sign-in, so
        // it must exceed 59 minutes.
        assertTrue(recorder.token.getExpiresIn() > HOUR - 60_000);
    }

    @Test
    public void refreshesAnExpiredTokenAndStoresIt() throws Exception {
        // A lifetime of 0 makes the login token expire at once. The 5 ms sleep makes sure the
        // clock has passed that expiry.
        server.expiresInSeconds = 0;
        ZohoToken login = signIn();
        server.expiresInSeconds = 3600;
        Thread.sleep(5);

        ZohoToken refreshed = Host.offMainThread(() -> sdk.getToken());
        assertNotEquals(login.getToken(), refreshed.getToken());
        assertEquals(refreshed.getToken(), sdk.getToken().getToken());

        // The library's network log (showLogs is on) keeps tokens and the client secret out.
        String logged = ShadowLog.getLogsForTag("NetworkZohoExternalSDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(logged.contains("/oauth/v2/token"));
        for (String secret : new String[] {login.getToken(), refreshed.getToken(), sdk.getClientSecret()}) {
            assertFalse(logged.contains(secret));
        }
    }

    @Test
    public void callbackRefreshesInTheBackgroundAndAnswersOnTheCallingThread() throws Exception {
        server.expiresInSeconds = 0;
        ZohoToken login = signIn();
        Thread.sleep(5);

        Recorder onMain = new Recorder();
        // Called on the main thread, the callback form refreshes in the background and answers on
        // the main looper's thread, so the looper has to be run through Host.await.
        sdk.getToken(onMain);
        Host.await(() -> onMain.done);
        assertNotEquals(login.getToken(), onMain.token.getToken());
        assertSame(Looper.getMainLooper().getThread(), onMain.thread);

        Thread.sleep(5);
        Recorder elsewhere = new Recorder();
        Thread caller = Host.offMainThread(() -> {
            sdk.getToken(elsewhere);
            return Thread.currentThread();
        });
        // No wait is needed here: the callback recorded the caller's own thread, and that thread
        // ran only the callable, so the answer came before offMainThread returned.
        assertNotNull(elsewhere.token.getToken());
        assertSame(caller, elsewhere.thread);
    }

    @Test
    public void workerModeCountsTheTokenExpiredSevenMinutesEarly() throws Exception {
        // A 300 s token is still valid for getToken, but it falls inside the seven-minute margin,
        // so getTokenForWMS refreshes it. The new hour then reports at most 3,600,000 - 420,000 =
        // 3,180,000 ms, within a minute below that.
        server.expiresInSeconds = 300;
        ZohoToken login = signIn();
        server.expiresInSeconds = 3600;
        assertEquals(login.getToken(), sdk.getToken().getToken());

        ZohoToken worker = Host.offMainThread(() -> sdk.getTokenForWMS());
        assertNotEquals(login.getToken(), worker.getToken());
        assertTrue(worker.getExpiresIn() <= HOUR - WORKER_MARGIN && worker.getExpiresIn() > HOUR - WORKER_MARGIN - 60_000);

        Recorder recorder = new Recorder();
        // The callback form returns the token that was just refreshed instead of refreshing again.
        sdk.getTokenForWMS(recorder);
        assertEquals(worker.getToken(), recorder.token.getToken());
        assertTrue(recorder.token.getExpiresIn() <= HOUR - WORKER_MARGIN);
    }

    @Test
    public void aRefusedRefreshGivesNoTokenAndTheServersCode() throws Exception {
        server.expiresInSeconds = 0;
        signIn();
        // The restarted server no longer knows the refresh token. The blocking getToken therefore
        // returns a ZohoToken with a null token and the server's invalid_code, not null.
        restartServer();

        ZohoToken token = Host.offMainThread(() -> sdk.getToken());
        assertNull(token.getToken());
        assertEquals(ZohoErrorCodes.invalid_code, token.getStatus());
    }

    @Test
    public void aRefreshThatGotNoAnswerDoesNotHoldUpTheNextOne() throws Exception {
        server.expiresInSeconds = 0;
        signIn();
        // The first refresh meets a stopped server and gives general_error. After the restart the
        // next refresh reaches the server and gets invalid_code, so the failed attempt left
        // nothing pending that would block it.
        server.stop();
        assertEquals(ZohoErrorCodes.general_error, Host.offMainThread(() -> sdk.getToken()).getStatus());

        restartServer();
        assertEquals(ZohoErrorCodes.invalid_code, Host.offMainThread(() -> sdk.getToken()).getStatus());
    }

    @Test
    public void enhancesTheScopesOncePerAppVersion() throws Exception {
        ZohoToken login = signIn();
        Recorder recorder = new Recorder();
        // The first call opens a tab for consent, which the wait detects as a started activity. A
        // second call with the same version value is answered at once with scope_already_enhanced
        // and opens no tab.
        sdk.checkAndEnhanceToken("photo.READ", 0xFF000000, recorder);
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Host.startNext(ChromeTabActivity.class);
        String redirect = StandInBrowser.open(Host.nextStarted().getDataString());
        // For an enhancement, the redirect from the browser ends with ?scope_enhanced=true.
        assertTrue(redirect, redirect.endsWith("?scope_enhanced=true"));
        Host.openLink(redirect);
        Host.await(() -> recorder.done);
        assertNotNull(recorder.token.getToken());
        assertNotEquals(login.getToken(), recorder.token.getToken());

        Recorder again = new Recorder();
        sdk.checkAndEnhanceToken("photo.READ", 0xFF000000, again);
        assertEquals(ZohoErrorCodes.scope_already_enhanced, again.error);
    }

    @Test
    public void aRefusedEnhancementTokenReachesTheCallback() throws Exception {
        signIn();
        // The restarted server no longer knows the token, so the enhancement fails and
        // onTokenFetchFailed receives invalid_code.
        restartServer();
        Recorder recorder = new Recorder();
        sdk.checkAndEnhanceToken("photo.READ", 0xFF000000, recorder);
        Host.await(() -> recorder.done);
        assertEquals(ZohoErrorCodes.invalid_code, recorder.error);
    }
}
