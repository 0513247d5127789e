/*
 * Launches the app from its launcher intent under Robolectric, using MainActivityTest's helpers.
 * It prints the URL the web view last loaded and whether an object is bound to the page under the
 * name Android. It asserts nothing, so it only reports what a start produces.
 */
package com.norneto.crazypanda;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does: mvn -q test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norneto.crazypanda");
        WebView webView = MainActivityTest.webView(MainActivityTest.start(launcher));
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge bound as Android: " + (shadowOf(webView).getJavascriptInterface("Android") != null));
    }
}
