/*
 * Covers the library's login as the app sees it. The cases are the browser-tab path, the WebView
 * path when custom tabs cannot be bound, redirects with a wrong state or an error, a tab the user
 * closes, moving stored data out of an older preferences file, and getToken while nobody is signed
 * in. SignInTestBase gives each test a fresh server and an initialised sdk, and a Recorder
 * captures the callback outcome.
 */
package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import com.zoho.accounts.externalframework.ChromeTabActivity;
import com.zoho.accounts.externalframework.WebViewActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoToken;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.StandInBrowser;

public class SignInTest extends SignInTestBase {

    @Test
    public void signsInThroughTheBrowserTab() throws Exception {
        ZohoToken token = signIn();
        assertEquals(ZohoErrorCodes.OK, token.getStatus());
        assertNotNull(token.getToken());
        assertTrue(sdk.isUserSignedIn());
    }

    @Test
    public void signsInThroughTheWebViewWithoutCustomTabs() throws Exception {
        // Making the custom-tabs connection unbindable leads the library to start WebViewActivity
        // after its tab activity.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        Host.startNext(ChromeTabActivity.class);
        WebViewActivity activity = Host.startNext(WebViewActivity.class).get();
        // WebViewActivity's only view is the WebView it sets as content, so it is the first child
        // of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        String redirect = StandInBrowser.open(shadowOf(webView).getLastLoadedUrl());
        // Handing the redirect to the WebViewClient stands for the WebView navigating there. A
        // true result means the client took the URL instead of loading it, and the activity then
        // finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        Host.await(() -> recorder.done);
        assertNotNull(recorder.token.getToken());
        assertTrue(sdk.isUserSignedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesARedirectWithAnotherState() throws Exception {
        StandInBrowser.install(app);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        Host.startNext(ChromeTabActivity.class);
        String redirect = StandInBrowser.open(Host.nextStarted().getDataString());
        // Only the state value is swapped, for example state=abc&code=x becomes
        // state=forged&code=x. The library refuses this redirect with general_error right away,
        // without any wait, and stores no token.
        Host.openLink(redirect.replaceFirst("state=[^&]*", "state=forged"));
        assertEquals(ZohoErrorCodes.general_error, recorder.error);
        assertFalse(sdk.isUserSignedIn());
    }

    @Test
    public void reportsTheErrorInARedirect() throws Exception {
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        // A redirect carrying only error=access_denied, opened with no tab at all, is mapped to
        // ZohoErrorCodes.access_denied.
        Host.openLink(app.getString(R.string.redir_url) + "?error=access_denied");
        assertEquals(ZohoErrorCodes.access_denied, recorder.error);
    }

    @Test
    public void reportsTheUserClosingTheTab() {
        StandInBrowser.install(app);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        ActivityController<ChromeTabActivity> tab = Host.startNext(ChromeTabActivity.class);
        // The tab is resumed again with no redirect having arrived, as when the user comes back
        // from a closed browser, so the activity finishes. user_cancelled is checked after the tab
        // is destroyed.
        tab.pause().resume();
        assertTrue(tab.get().isFinishing());
        tab.pause().stop().destroy();
        assertEquals(ZohoErrorCodes.user_cancelled, recorder.error);
    }

    @Test
    public void initMovesTheOldTokenDataOnce() {
        SharedPreferences oldPrefs = app.getSharedPreferences("iamlib.properties", Context.MODE_PRIVATE);
        SharedPreferences newPrefs = app.getSharedPreferences("iamextnlib.properties", Context.MODE_PRIVATE);
        // The new file is emptied first, so init finds nothing already moved. It copies the old
        // value across and leaves the old file empty. On the second init the new file already
        // holds data, so "later data" is not copied.
        newPrefs.edit().clear().commit();
        oldPrefs.edit().putString("com.zoho.accounts.data", "old token data").commit();
        sdk.init("profile.READ", false);
        assertEquals("old token data", newPrefs.getString("com.zoho.accounts.data", null));
        assertTrue(oldPrefs.getAll().isEmpty());

        oldPrefs.edit().putString("com.zoho.accounts.data", "later data").commit();
        sdk.init("profile.READ", false);
        assertEquals("old token data", newPrefs.getString("com.zoho.accounts.data", null));
    }

    @Test
    public void signedOutGetTokenGivesNoToken() {
        assertFalse(sdk.isUserSignedIn());
        // With nobody signed in, the blocking getToken returns null itself rather than a
        // ZohoToken.
        assertNull(sdk.getToken());
    }
}
