package com.qualanex.phr.customBrandedApp073;

import android.app.Application;
import android.net.Uri;

import com.zoho.accounts.externalframework.ChromeTabActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoSDK;
import com.zoho.accounts.externalframework.ZohoToken;
import com.zoho.accounts.externalframework.ZohoTokenCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignInServer;
import standin.StandInBrowser;

/** The app's side of the sign-in jobs: the stand-in server where accounts_url points, and the library set up from the app's settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignInTestBase {

    protected Application app;
    protected SignInServer server;
    protected ZohoSDK sdk;

    @Before
    public void setUpSignIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test, on the port of accounts_url, knowing no tokens from other
        // tests.
        server = new SignInServer(accountsPort());
        sdk = ZohoSDK.getInstance(app);
        // true turns on the library's logs, which TokenTest reads.
        sdk.init("profile.READ", true);
    }

    @After
    public void stopServer() {
        // Some tests stop the server themselves, so stop must tolerate a second call.
        server.stop();
    }

    protected int accountsPort() {
        return Uri.parse(app.getString(R.string.accounts_url)).getPort();
    }

    /** Signs in through the library's login in the browser tab; returns the token it gave. */
    protected ZohoToken signIn() throws Exception {
        StandInBrowser.install(app);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        Host.startNext(ChromeTabActivity.class);
        // The intent after the tab's is the browser's, whose URL is the login page.
        Host.openLink(StandInBrowser.open(Host.nextStarted().getDataString()));
        Host.await(() -> recorder.done);
        // The library brings its tab activity back to close it.
        Host.startNext(ChromeTabActivity.class);
        return recorder.token;
    }

    /** Restarts the sign-in server, which then knows none of the tokens it issued before. */
    protected void restartServer() throws Exception {
        server.stop();
        // Same port, so the library still reaches it through accounts_url.
        server = new SignInServer(accountsPort());
    }

    /** Records the outcome that a ZohoTokenCallback is told. */
    protected static class Recorder implements ZohoTokenCallback {
        /**
         * Volatile: the callback may run on another thread than the one waiting.
         */
        volatile boolean done;
        volatile ZohoToken token;
        volatile ZohoErrorCodes error;
        /**
         * The thread the answer arrived on, for the checks on where callbacks run.
         */
        volatile Thread thread;

        @Override
        public void onTokenFetchInitiated() {
        }

        @Override
        public void onTokenFetchFailed(ZohoErrorCodes errorCode) {
            error = errorCode;
            thread = Thread.currentThread();
            done = true;
        }

        @Override
        public void onTokenFetchComplete(ZohoToken zohoToken) {
            token = zohoToken;
            thread = Thread.currentThread();
            done = true;
        }
    }
}
