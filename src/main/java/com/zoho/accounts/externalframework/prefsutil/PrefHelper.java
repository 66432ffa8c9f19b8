/*
 * Thin wrapper over one private SharedPreferences file, whose name each subclass sets in
 * SHARED_PREF after this constructor runs. Every call looks the file up by name, and writes use
 * commit, so they finish before returning.
 */
package com.zoho.accounts.externalframework.prefsutil;

import android.content.Context;

import java.util.List;

public abstract class PrefHelper {
    private Context context;
    /**
     * Null until the subclass constructor assigns it.
     */
    String SHARED_PREF;

    public PrefHelper(Context context) {
        this.context = context;
    }

    public void setIntoStoredPref(String key,String value) {
        context.getSharedPreferences(SHARED_PREF,Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public void setInt(String key, int value ) {
        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public String getFromStoredPref(String key,String defValue){
        return context.getSharedPreferences(SHARED_PREF,Context.MODE_PRIVATE).getString(key, defValue);
    }

    public String getFromStoredPref(String key){
        return context.getSharedPreferences(SHARED_PREF,Context.MODE_PRIVATE).getString(key, null);
    }

    private void clear() {
        context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public void migrateIfNeeded(PrefHelper oldPref, List<String> keysToGetMigrated) {
        // Runs once per target store: the MIGRATED marker blocks repeats, and an empty key list
        // does nothing and sets no marker.
        if(!keysToGetMigrated.isEmpty() && getFromStoredPref("MIGRATED") == null) {
            for (String key : keysToGetMigrated) {
                String value = oldPref.getFromStoredPref(key);
                if(value != null) {
                    setIntoStoredPref(key, value);
                }
            }
            setIntoStoredPref("MIGRATED", "MIGRATED");
            // Clears every key of the old store, not only the migrated ones; for example, keys [a]
            // with old {a=x, b=y} give the new store a=x and leave the old store empty.
            oldPref.clear();
        }
    }
}
