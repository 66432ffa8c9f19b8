/*
 * PrefHelper whose reads and writes go to the private iamextnlib.properties preferences file.
 */
package com.zoho.accounts.externalframework.prefsutil;

import android.content.Context;

public class NewSharedPref extends PrefHelper {
    public NewSharedPref(Context context) {
        super(context);
        SHARED_PREF = "iamextnlib.properties";
    }
}
