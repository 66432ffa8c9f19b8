/*
 * Runs one sign-in session from login to revoke under Robolectric and prints each outcome the
 * library reports. Each call gets its own Printer. The main thread then polls that Printer's
 * answered flag through Host.await, which keeps running the main looper so results posted there
 * are delivered. The browser steps go through browse(): it starts the library's tab activity,
 * StandInBrowser.open turns the tab's URL into the redirect, and Host.openLink hands that redirect
 * to the activity whose intent filter matches it. The SignInServer is stopped in the finally
 * block, so its port is released even when a step throws.
 */
package com.qualanex.phr.customBrandedApp073;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.zoho.accounts.externalframework.ChromeTabActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoSDK;
import com.zoho.accounts.externalframework.ZohoToken;
import com.zoho.accounts.externalframework.ZohoTokenCallback;
import com.zoho.accounts.externalframework.listener.CheckAndLogoutListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignInServer;
import standin.StandInBrowser;

/**
 * An example of the app's code calling the sign-in library, under Robolectric against the
 * stand-ins in stubs/: it prints what each call gives back.
 * Run with: mvn -q test-compile exec:exec -Drun.main=com.qualanex.phr.customBrandedApp073.SignInExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    /**
     * The class is handed to the JUnit runner rather than called directly, because the Robolectric
     * runner is what sets up the Android environment; the process exits with 0 only when the run
     * succeeds.
     */
    public static void main(String[] args) {
        Host.run(SignInExample.class);
    }

    /** Prints what the library answers, and notes that it did. */
    static class Printer implements ZohoTokenCallback, CheckAndLogoutListener, ZohoSDK.OnLogoutListener {
        private final String call;
        /**
         * This is volatile because a callback may set it on a thread other than the one polling it
         * in Host.await.
         */
        volatile boolean answered;

        Printer(String call) {
            this.call = call;
        }

        /**
         * Every outcome callback ends here, so a failure releases the wait on answered just as a
         * success does.
         */
        private void print(String outcome) {
            System.out.println(call + ": " + outcome);
            answered = true;
        }

        /**
         * This is left empty so that only a final outcome marks the call as answered.
         */
        @Override
        public void onTokenFetchInitiated() {
        }

        @Override
        public void onTokenFetchFailed(ZohoErrorCodes errorCode) {
            print("failed, " + errorCode);
        }

        @Override
        public void onTokenFetchComplete(ZohoToken zohoToken) {
            print(String.valueOf(zohoToken));
        }

        @Override
        public void retainUser(ZohoToken zohoToken) {
            print("retain the user, " + zohoToken);
        }

        @Override
        public void logoutUser() {
            print("log the user out");
        }

        @Override
        public void onLogoutSuccess() {
            print("logged out");
        }

        @Override
        public void onLogoutFailed() {
            print("logout failed");
        }
    }

    /** The tab that the library opened: the browser shows its page, and the redirect goes to the app. */
    private static void browse() throws Exception {
        Host.startNext(ChromeTabActivity.class);
        // The tab's intent carries the accounts URL as its data, and StandInBrowser.open returns
        // the URL the browser is redirected to after the login page.
        String redirect = StandInBrowser.open(Host.nextStarted().getDataString());
        System.out.println("The browser is led to " + redirect);
        Host.openLink(redirect);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the port of accounts_url, so the library's requests to that URL
        // reach it.
        SignInServer server = new SignInServer(Uri.parse(app.getString(R.string.accounts_url)).getPort());
        StandInBrowser.install(app);
        try {
            ZohoSDK sdk = ZohoSDK.getInstance(app);
            sdk.init("profile.READ", false);

            Printer login = new Printer("presentLoginScreen");
            sdk.presentLoginScreen(app, login, null);
            // This must come after presentLoginScreen, because that call records the tab activity
            // that browse() then starts.
            browse();
            Host.await(() -> login.answered);
            // The library brings its tab activity back to close it.
            Host.startNext(ChromeTabActivity.class);
            System.out.println("isUserSignedIn: " + sdk.isUserSignedIn());

            Printer token = new Printer("getToken");
            sdk.getToken(token);
            Host.await(() -> token.answered);

            Printer enhance = new Printer("checkAndEnhanceToken");
            sdk.checkAndEnhanceToken("photo.READ", 0xFF000000, enhance);
            // The enhancement can either answer at once, for example with scope_already_enhanced,
            // or start a tab for new consent. The wait ends on either, and browse() runs only when
            // a tab was started.
            Host.await(() -> shadowOf(app).peekNextStartedActivity() != null || enhance.answered);
            if (!enhance.answered) {
                browse();
                Host.await(() -> enhance.answered);
            }

            Printer check = new Printer("checkAndLogout");
            // The library answers with retainUser when the server still honours the stored refresh
            // token, and with logoutUser when it no longer does.
            sdk.checkAndLogout(check);
            Host.await(() -> check.answered);

            Printer revoke = new Printer("revoke");
            sdk.revoke(revoke);
            Host.await(() -> revoke.answered);
            // This prints false once revoke has succeeded, because the library drops the stored
            // token then. When the server could not be reached, the user stays signed in.
            System.out.println("isUserSignedIn: " + sdk.isUserSignedIn());
        } finally {
            server.stop();
        }
    }
}
