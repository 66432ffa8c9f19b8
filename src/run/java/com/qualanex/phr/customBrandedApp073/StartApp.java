package com.qualanex.phr.customBrandedApp073;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here, as a launcher would: MainActivity from
 * the launcher intent. Prints the URL that the bridge's WebView loaded and what the bridge's local
 * server serves for it. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Host.run(StartApp.class);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the whole start-up, so the bridge exists by the time getBridge is called.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String url = loadedUrl(activity.getBridge());
        System.out.println("Loaded URL: " + url);
        // The WebView asks for the root path of a URL that has none.
        System.out.println(serve(activity.getBridge(), url + "/"));
    }

    /** The URL that the bridge's WebView was told to load, once the main looper has run. */
    public static String loadedUrl(Bridge bridge) {
        // Runs whatever is still posted to the main looper, so a load posted there has happened
        // before the URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The URL Robolectric's WebView recorded; no page is actually loaded.
        return shadowOf(bridge.getWebView()).getLastLoadedUrl();
    }

    /** What the bridge's local server answers to the WebView's GET request for url. */
    public static String serve(Bridge bridge, String url) throws Exception {
        // A main-frame GET with no headers and no gesture, as the WebView's request for its first
        // page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // A null answer, for a URL the local server does not take, would throw at getData below.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(request);
        // The stream is closed after reading; the page is decoded as UTF-8.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
