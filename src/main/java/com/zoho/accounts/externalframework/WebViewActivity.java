package com.zoho.accounts.externalframework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the accounts URL in a WebView when no browser offers custom tabs; the redirect to the
 * app's redirect URL is handed to ZohoSDK.handleRedirection, as a redirect from the tab is.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, including the accounts pages themselves, keeps loading in the
                // WebView; false lets it continue.
                if (!url.startsWith(URLUtil.getRedirectURL(WebViewActivity.this))) {
                    return false;
                }
                // The intent is replaced before the call so the redirect reaches the library the
                // way one from the tab arrives.
                setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                ZohoSDK.getInstance(WebViewActivity.this).handleRedirection(WebViewActivity.this);
                return true;
            }
        });
        setContentView(webView);
        // The page to show comes in the starting intent's extra com.zoho.accounts.url.
        webView.loadUrl(getIntent().getStringExtra("com.zoho.accounts.url"));
    }
}
