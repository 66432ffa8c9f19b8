package com.qualanex.phr.customBrandedApp073;

import android.app.Activity;
import android.os.Bundle;

import com.zoho.accounts.externalframework.ZohoSDK;

/**
 * Receives the sign-in redirect (redir_url) and hands it to the sign-in library, which finishes it.
 */
public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself is passed; its launching intent carries the redirect URL as its
        // data.
        ZohoSDK.getInstance(this).handleRedirection(this);
    }
}
