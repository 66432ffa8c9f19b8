/*
 * PrefHelper whose reads and writes go to the private iamlib.properties preferences file.
 */
package com.zoho.accounts.externalframework.prefsutil;

import android.content.Context;

public class OldSharedPref extends PrefHelper {
    public OldSharedPref(Context context) {
        super(context);
        SHARED_PREF = "iamlib.properties";
    }
}
