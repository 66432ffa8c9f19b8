package com.qualanex.phr.customBrandedApp073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeOnTheLocalPage() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        String url = StartApp.loadedUrl(activity.getBridge());
        assertEquals("http://localhost", url);
        // Asked with the root path, as the WebView requests it.
        String page = StartApp.serve(activity.getBridge(), url + "/");
        // The page is the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains("This page stands for the web app"));
        assertTrue(page, page.contains("Capacitor"));
    }
}
