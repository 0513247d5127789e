/*
 * Robolectric tests that drive MainActivity as its web page and the system would. start() builds
 * and resumes the activity, and webView() and bridge() fetch its web view and the object bound to
 * the page as Android. Each test then calls bridge methods, the WebViewClient or the back-key
 * listener, and checks the intents, toasts, dialogs and log lines Robolectric records. serve()
 * runs a local HTTP server so fetches get fixed content, and ShadowJsoup sends the store page
 * fetch there. Push registration runs on a background thread, so tests poll for the stored id
 * rather than reading it at once.
 */
package com.norneto.crazypanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, postCreate, resume and visible, so the page load and startup
     * work have already run when this returns.
     */
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.loadurl);
    }

    static JavaScriptInterface bridge(MainActivity activity) {
        // Gives null when nothing was bound under the name Android, and the cast expects the bound
        // object to be a JavaScriptInterface.
        return (JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /** Serves body at path on this machine; returns the server's address. */
    static String serve(String path, String type, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the returned address reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches every request path that starts with path, and each answer is a 200
        // carrying the whole body with the given Content-Type.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body gives length 0, which HttpServer takes as chunked transfer rather than
            // as no body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about 5 seconds, and then returns the stored id,
     * or null if none appeared in time.
     */
    private String awaitRegistration() throws InterruptedException {
        for (int i = 0; i < 100 && GCMMessaging.getGCMId(app) == null; i++) {
            Thread.sleep(50);
        }
        return GCMMessaging.getGCMId(app);
    }

    @Test
    public void launcherStartOpensTheBundledWebApp() throws Exception {
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage("com.norneto.crazypanda"));
        WebView webView = webView(activity);

        assertEquals("file:///android_asset/crazypanda/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        assertEquals(app.getResources().getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
        assertEquals(app.getResources().getColor(R.color.colorPrimary), activity.getWindow().getNavigationBarColor());
        // Opening the asset throws if the page is not packaged, so this also checks that the
        // loaded file exists.
        activity.getAssets().open("crazypanda/www/index.html").close();
    }

    @Test
    public void startRegistersForPushOnceAndThePageGetsTheId() throws Exception {
        // The first start begins registration on a background thread, and awaitRegistration waits
        // for the id it stores.
        start(null);
        String regid = awaitRegistration();
        assertNotNull(regid);
        // A second start must reuse the stored id. register() returns a fresh id on each call
        // here, so a second registration during the 500 ms wait would change the id and fail the
        // check.
        JavaScriptInterface android = bridge(start(null));
        Thread.sleep(500);
        assertEquals(regid, android.getGCMID());

        // commit() removes the id at once. The bridge then returns an empty string, shows the
        // toast and starts a new registration, which awaitRegistration sees.
        app.getSharedPreferences("gcm", 0).edit().clear().commit();
        assertEquals("", android.getGCMID());
        assertEquals("GCM Registration falied,please try again", ShadowToast.getTextOfLatestToast());
        assertNotNull(awaitRegistration());
    }

    @Test
    public void screenNamesAndEventsReachTheTracker() {
        JavaScriptInterface android = bridge(start(null));
        android.SendScreenName("Home");
        android.SendScreenEvent("Movie", "Play", "Trailer");

        // Each hit is logged under the GoogleAnalytics tag in the order sent, so the screen view
        // comes first and the event second.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
        assertEquals(2, hits.size());
        // The substring depends on the tracker writing screenName just before the builder's
        // hitType in its ordered map.
        assertTrue(hits.get(0).msg.contains("screenName=Home, hitType=screenview"));
        assertTrue(hits.get(1).msg.contains("hitType=event, category=Movie, action=Play, label=Trailer"));
    }

    @Test
    public void pageClearsHistoryClosesSignsOutAndCalls() {
        MainActivity activity = start(null);
        JavaScriptInterface android = bridge(activity);
        // clearHistory("1") only clears the web view history, while "2" finishes the activity.
        android.clearHistory("1");
        assertTrue(shadowOf(webView(activity)).wasClearHistoryCalled());
        assertFalse(activity.isFinishing());
        android.clearHistory("2");
        assertTrue(activity.isFinishing());

        android.setSignOut();
        // setSignOut must restart MainActivity with exactly these two flags and no others.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());

        android.makecall();
        assertEquals("tel:+915550100123", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageLinksCallOrOpenOutside() {
        WebView webView = webView(start(null));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.shouldOverrideUrlLoading(webView, "sms://call?phoneno=5550100");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        client.shouldOverrideUrlLoading(webView, "sms://call?phoneno=");
        assertEquals("Invalid contact number from server", ShadowToast.getTextOfLatestToast());

        // A link prefixed with unsafe: is URL-decoded and opened outside the app with ACTION_VIEW,
        // and the client returns true to mark it handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unsafe:https%3A%2F%2Fexample.org%2Fshow%3Fid%3D7"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/show?id=7", view.getDataString());
        // With checkActivities(true), a start that no activity can handle throws. The magnet link,
        // which nothing here opens, therefore reaches the app's fallback dialog.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "magnet:?xt=urn:btih:abc");
        assertEquals("Please download the Torrent App",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backKeyCallsThePageWithHistoryAndFinishesWithout() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        // The back-key listener is read from View's private listener fields, because View has no
        // getter for it.
        View.OnKeyListener backKey = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Two history entries make canGoBack true, so back loads the page's callFromAndroid()
        // instead of finishing.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/crazypanda/www/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/crazypanda/www/index.html#next");
        assertTrue(backKey.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:callFromAndroid()", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // With the history cleared, back has nowhere to go and finishes the activity.
        webView.clearHistory();
        backKey.onKey(webView, KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /** Points the app's store page fetch at a page served on this machine. */
    @Implements(Jsoup.class)
    public static class ShadowJsoup {
        static String storePage;

        @Implementation
        protected static Connection connect(String url) {
            // Ignores url, so whatever store address the app asks for, it fetches storePage.
            return HttpConnection.connect(storePage);
        }
    }

    private void serveStoreVersion(String version) throws Exception {
        // For "1.1" this gives <div itemprop="softwareVersion"> 1.1 </div>, with spaces around the
        // version that the reader must trim.
        String page = "<div itemprop=\"softwareVersion\"> " + version + " </div>";
        ShadowJsoup.storePage = serve("/", "text/html", page.getBytes("UTF-8"));
    }

    @Test
    @Config(shadows = ShadowJsoup.class, instrumentedPackages = "org.jsoup")
    public void startOffersTheUpdateOnlyForANewerStoreVersion() throws Exception {
        // Starts with store versions 1.0 and 0.9 must show no dialog, and the start with 1.1 must
        // show one.
        serveStoreVersion("1.0");
        start(null);
        serveStoreVersion("0.9");
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        serveStoreVersion("1.1");
        start(null);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("LATER", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handler runs through a main-looper message, so the looper is idled
        // before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.norneto.crazypanda", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
