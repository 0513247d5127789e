/*
 * Exposes native actions to the JavaScript of the page that MainActivity loads into its WebView,
 * where this object is registered under the name Android. Calls arrive on a WebView background
 * thread, so methods that touch the WebView, the activity or toasts post their work through
 * runOnUiThread. It forwards analytics calls to GoogleAnalytic, hands the page the push payload
 * given at construction and the messaging registration id, and can clear history, close the
 * activity or restart it.
 */
package com.norneto.crazypanda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class JavaScriptInterface {
    private Context context;
    /**
     * Payload string packed by GcmMessageHandler, or null when the activity was not opened from a
     * notification.
     */
    String pushDetail;
    private Activity activity;
    private WebView wvView;
    String setData;

    public JavaScriptInterface(final Activity activity, Context context, WebView wvView, String pushDetail) {
        this.activity = activity;
        this.context = context;
        this.wvView = wvView;
        this.pushDetail = pushDetail;
    }

    @JavascriptInterface
    public void SendScreenEvent(String Category, String Action, String Label) {
        GoogleAnalytic.SendEvent(context, Category, Action, Label);
    }

    @JavascriptInterface
    public void SendScreenName(String ScreenName) {
        GoogleAnalytic.sendScreenName(context, ScreenName);
    }

    @JavascriptInterface
    public void clearHistory(final String clearhistory) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Code 1 clears the back history, 2 closes the activity, and any other value
                    // does nothing.
                    if (clearhistory.equals("1")) {
                        wvView.clearHistory();
                    }
                    if(clearhistory.equals("2")){
                        activity.finish();
                    }
                }
            });
        } catch (Exception e) {
            Log.i("", "" + e.toString());
        }
    }

    @JavascriptInterface
    public void setSignOut() {
        // CLEAR_TOP removes activities above an existing MainActivity; NEW_TASK lets startActivity
        // run from a non-activity context.
        Intent newIntent = new Intent(context, MainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

    @JavascriptInterface
    public String getPushDetail() {
        return pushDetail;
    }

    @JavascriptInterface
    public void makecall() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.makeCall(context, "+915550100123");

            }
        });
    }

    @JavascriptInterface
    public String getGCMID() {
        String regid = GCMMessaging.getGCMId(context);
        // With no id yet, the page gets an empty string and registration is requested on the UI
        // thread, so the page must call again later to obtain the id.
        if (regid == null) {
            regid = "";
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "GCM Registration falied,please try again", Toast.LENGTH_LONG).show();
                        GCMMessaging.register(context, MainActivity.GOOGLE_PROJECT_NUMBER);
                    }
                });
            } catch (Exception e) {
                Log.i("", "" + e.toString());
            }
        }
        return regid;
    }
}
