package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import com.zoho.accounts.externalframework.WebViewActivity;
import com.zoho.accounts.externalframework.ZohoErrorCodes;
import com.zoho.accounts.externalframework.ZohoToken;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Recorder recorder = new Recorder();
        sdk.presentLoginScreen(app, recorder, null);
        openChromeTabActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        String redirect = StandInBrowser.open(shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        await(() -> recorder.done);
        assertNotNull(recorder.token.getToken());
        assertTrue(sdk.isUserSignedIn());
        assertTrue(activity.isFinishing());
    }
}
