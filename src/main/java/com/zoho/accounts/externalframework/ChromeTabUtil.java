/*
 * Binds to a browser's custom tabs service for the given activity and, once connected, lets the
 * caller open the URL in a custom tab with the chosen toolbar colour. Binding starts in the
 * constructor. The connection callback stores the client, notifies the ServiceCallback, warms the
 * browser up and hints the URL through a session that is created lazily and reused by the launch.
 * When binding fails or no browser activity is found, the URL opens in WebViewActivity instead;
 * ChromeTabActivity calls unBind from onDestroy.
 */
package com.zoho.accounts.externalframework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

class ChromeTabUtil {

    /**
     * Preferred browser package, chosen when it supports custom tabs or when no package does.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private String url;
    private int color;
    private Activity activity;
    private CustomTabsSession session;
    private CustomTabsClient tabClient;
    private CustomTabsServiceConnection connection;
    private ServiceCallback callback;

    interface ServiceCallback {
        void connected(CustomTabsClient tabClient);

        void disconnected();
    }

    /**
     * The activity must be a ChromeTabActivity, because a failed bind casts it to that type.
     */
    ChromeTabUtil(Activity activity, String url, int color, ServiceCallback serviceCallback) {
        this.activity = activity;
        this.url = url;
        this.color = color;
        this.callback = serviceCallback;
        bind();
    }


    /**
     * Created on first use once a client exists and cached afterwards; without a client it is
     * reset to null, and the tab then opens without a session.
     */
    private CustomTabsSession getSession() {
        if (tabClient == null) {
            session = null;
        } else if (session == null) {
            session = tabClient.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                }
            });
        }
        return session;
    }

    private void bind() {
        if (tabClient != null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, final CustomTabsClient customTabsClient) {
                tabClient = customTabsClient;
                // The callback runs before warmup and session creation, so its launch creates the
                // session and the mayLaunchUrl hint below reuses it.
                callback.connected(tabClient);
                customTabsClient.warmup(0L);
                CustomTabsSession tabSession = getSession();
                if (tabSession != null && url != null) {
                    tabSession.mayLaunchUrl(Uri.parse(url), null, null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                tabClient = null;
                callback.disconnected();
            }
        };
        ArrayList<String> packageNames = getCustomTabsPackages(activity.getApplicationContext());
        // Example: packages [a, b] without the preferred one select a; an empty list, or one that
        // contains the preferred package, selects the preferred package.
        String selectedPackageName = packageNames.size() == 0 || packageNames.contains(CUSTOM_TAB_PACKAGE_NAME) ? CUSTOM_TAB_PACKAGE_NAME : packageNames.get(0);
        // On a failed bind the activity closes without a cancellation report and the URL opens in
        // WebViewActivity; unBind catches the error unbindService may throw when nothing is bound.
        if (!CustomTabsClient.bindCustomTabsService(activity.getApplicationContext(), selectedPackageName, connection)) {
            unBind();
            connection = null;
            ((ChromeTabActivity) activity).setUserClosing();
            activity.finish();
            launchWebView(activity.getApplicationContext(), url);
        }
    }

    /**
     * Does nothing without a connection; errors from unbindService are caught and printed, and the
     * client and session are cleared either way.
     */
    void unBind() {
        if (connection == null) {
            return;
        }
        try {
            activity.getApplicationContext().unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tabClient = null;
        session = null;
    }

    private CustomTabsIntent buildCustomTabsIntent() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());
        builder.setShowTitle(true);
        builder.setToolbarColor(color);
        return builder.build();
    }

    void launchChromeTab() {
        launchChromeTab(false);
    }

    void launchChromeTab(boolean fallback) {
        try {
            if (!fallback) {
                CustomTabsIntent intent = buildCustomTabsIntent();
                intent.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.launchUrl(activity, Uri.parse(url));
            } else {
                launchWebView(activity.getApplicationContext(), url);
            }
        } catch (ActivityNotFoundException exception) {
            // No activity to show the tab falls back to WebViewActivity.
            launchWebView(activity.getApplicationContext(), url);
        }

    }


    /**
     * Started from the application context, which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required.
     */
    private void launchWebView(Context context, String url) {

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.zoho.accounts.url", url);
        context.startActivity(intent);

    }


    /**
     * Lists packages that both handle a VIEW intent for a sample https address and expose a custom
     * tabs connection service. From Android M, MATCH_ALL includes every handler, not only the
     * default one.
     */
    private static ArrayList<String> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zoho.com"));
        List<ResolveInfo> resolvedActivityList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolvedActivityList = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        } else {
            resolvedActivityList = pm.queryIntentActivities(intent, 0);
        }
        ArrayList<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }
        return packagesSupportingCustomTabs;
    }
}
