/*
 * Hosts a browser page for account flows: it opens the URL from its intent in a custom tab and
 * finishes itself when the user comes back. On destroy it reports a cancellation to the registered
 * token callback unless the closing was marked as not the user's. ChromeTabUtil binds the custom
 * tabs service and calls back here to launch the tab; setUserClosing and finishActivity clear the
 * cancel flag before the activity goes away.
 */
package com.zoho.accounts.externalframework;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;

public class ChromeTabActivity extends AppCompatActivity {

    private ChromeTabUtil chromeTabUtil = null;
    /**
     * isUserClosing starts true, so any close not marked otherwise counts as a cancellation;
     * isReturning marks that the tab has been opened.
     */
    private boolean isUserClosing = true, isReturning = false;

    void setUserClosing() {
        isUserClosing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chrome_tab);

        Intent intent = getIntent();
        // addExtraScopes sends neither extra, so a first start uses these defaults.
        isUserClosing = intent.getBooleanExtra("isUserClosing", true);
        isReturning = intent.getBooleanExtra("isReturning", false);

        // A start carrying isReturning, as sent by finishActivity, only closes this screen.
        if (isReturning) {
            finish();
        } else {
            String url = intent.getStringExtra("com.zoho.accounts.url");
            if (url != null && !url.isEmpty()) {
                int color = intent.getIntExtra("com.zoho.accounts.color", -1);
                chromeTabUtil = new ChromeTabUtil(this, url, color, new ChromeTabUtil.ServiceCallback() {
                    @Override
                    public void connected(CustomTabsClient tabClient) {
                        ZohoSDK.setChromeTabActivity(ChromeTabActivity.this);
                        chromeTabUtil.launchChromeTab();
                        // Set after launching, so the onResume that follows the user's return from
                        // the tab finishes the activity.
                        isReturning = true;
                    }

                    @Override
                    public void disconnected() {

                    }
                });
            } else {
                finish();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(isReturning){
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chromeTabUtil != null) {
            chromeTabUtil.unBind();
        }
        // Drops the static reference so it does not outlive this activity.
        ZohoSDK.setChromeTabActivity(null);
        if (isUserClosing) {
            ZohoTokenCallback zohoTokenCallback = ZohoSDK.getTokenCallback();
            if (zohoTokenCallback != null) {
                zohoTokenCallback.onTokenFetchFailed(ZohoErrorCodes.user_cancelled);

            }
        }
    }

    /**
     * Starts this activity again with FLAG_ACTIVITY_CLEAR_TOP, which removes the tab above it, and
     * with isReturning set so the started instance finishes at once. Clearing isUserClosing first
     * keeps this instance's onDestroy from reporting a cancellation.
     */
    void finishActivity() {
        isUserClosing=false;
        Intent loadChromeTab = new Intent(this, ChromeTabActivity.class);
        loadChromeTab.putExtra("isUserClosing", false);
        loadChromeTab.putExtra("isReturning", true);
        loadChromeTab.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loadChromeTab);
    }

}
