package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zoho.accounts.externalframework.ChromeTabActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoSDK;
import com.zoho.accounts.externalframework.ZohoToken;
import com.zoho.accounts.externalframework.ZohoTokenCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        server = new SignInServer(accountsPort());
        sdk = ZohoSDK.getInstance(app);
        sdk.init("profile.READ", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected int accountsPort() {
        return Uri.parse(app.getString(R.string.accounts_url)).getPort();
    }

    /** Runs the main looper, as Android's runs while network results arrive, until done. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The intent of the activity that was started last, which Robolectric records. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Creates the ChromeTabActivity that the library started; with the browser bound, it launches the tab. */
    protected ActivityController<ChromeTabActivity> openChromeTabActivity() {
        ActivityController<ChromeTabActivity> controller = Robolectric.buildActivity(ChromeTabActivity.class, nextStarted()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands a redirect to the app as Android would: to the activity whose intent filter takes it. */
    protected void deliver(String redirect) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
    }

    /** Signs in through the library's login in the browser tab; returns the token it gave. */
    protected ZohoToken signIn() throws Exception {
        StandInBrowser.install(app);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        openChromeTabActivity();
        deliver(StandInBrowser.open(nextStarted().getDataString()));
        await(() -> recorder.done);
        shadowOf(app).clearNextStartedActivities();
        return recorder.token;
    }

    /** Runs call on a thread other than the main one, as blocking token calls must, and returns its result. */
    protected static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        await(task::isDone);
        return task.get();
    }

    /** Restarts the sign-in server, which then knows none of the tokens it issued before. */
    protected void restartServer() throws Exception {
        server.stop();
        server = new SignInServer(accountsPort());
    }

    /** Records the outcome that a ZohoTokenCallback is told. */
    protected static class Recorder implements ZohoTokenCallback {
        volatile boolean done;
        volatile ZohoToken token;
        volatile ZohoErrorCodes error;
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
