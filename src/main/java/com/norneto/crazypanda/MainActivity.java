/*
 * Hosts the app as a local web page in a WebView and bridges that page to the device. onCreate
 * takes any push payload from the launching intent and requests messaging registration when no id
 * is stored. It then configures and loads the WebView with a JavaScriptInterface, routes every
 * link the page opens to other apps or to makeCall, and maps the Back key to the page's own
 * handler. Last, it checks the store listing for a newer version and offers an update dialog
 * through showPopUp.
 */
package com.norneto.crazypanda;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jsoup.Jsoup;

public class MainActivity extends AppCompatActivity  {

    public static final String GOOGLE_ACCOUNT_GCM = "account@";
    public static final String GOOGLE_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    /**
     * Dialog types for showPopUp; they pick the button labels and what the positive button does.
     */
    private static final int UPDATE = 1;
    private static final int MESSAGE = 2;
    private static final String APP_LINK = "market://details?id=com.norneto.crazypanda";
    private static final String package_name = "com.norneto.crazypanda";
    String pushDetail;
    WebView wvView;
    Context context;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The payload is only present when the activity is opened from a notification built by
            // GcmMessageHandler; otherwise pushDetail stays null.
            pushDetail = bundle.getString("payload", null);
        }
        wvView = (WebView) findViewById(R.id.loadurl);
        this.context = MainActivity.this;
        String regid = GCMMessaging.getGCMId(context);
        if (regid == null) {
            GCMMessaging.register(this, GOOGLE_PROJECT_NUMBER);
        }
        wvView.getSettings().setJavaScriptEnabled(true);
        // Created after pushDetail is read, so the page can fetch the payload through
        // getPushDetail.
        JavaScriptInterface jsInterface = new JavaScriptInterface(this, this, wvView, pushDetail);
        WebSettings settings = wvView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        wvView.loadUrl("file:///android_asset/crazypanda/www/index.html");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wvView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wvView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wvView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The page's scripts reach the interface as Android, e.g. Android.getPushDetail().
        wvView.addJavascriptInterface(jsInterface, "Android");


        wvView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Removes any "unsafe:" text before the scheme is checked.
                String cleanUrl = urlNewString.replace("unsafe:", "");

                if (cleanUrl.startsWith("sms://call")) {
                    String PhoneNo = cleanUrl.replace("sms://call?phoneno=", "").trim();
                    makeCall(MainActivity.this, PhoneNo);
                } else {
                    try {
                        // Every other link is percent-decoded and handed to whichever app handles
                        // it. If no app handles it, a message dialog with only an OK button is
                        // shown.
                        Uri uri = Uri.parse(URLDecoder.decode(cleanUrl, "UTF-8"));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        context.startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        showPopUp("Please download the Torrent App", MESSAGE, true, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true for every link means link clicks never navigate the WebView
                // itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        wvView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every event except a non-back key press is consumed
                boolean consumed = true;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (wvView.canGoBack()) {

                            // With history present, Back calls the page's callFromAndroid function
                            // and leaves navigation to the script rather than calling goBack.
                            wvView.loadUrl("javascript:callFromAndroid()");
                        } else {
                            finish();
                        }
                    } else {
                        consumed = false;
                    }
                }
                return consumed;
            }
        });
        // The version check makes a network request synchronously during onCreate, so the first
        // screen waits for it, up to the 30-second timeout.
        if (web_update()) {
            showPopUp("A new version of the app is available", UPDATE, true, true);
        }
    }

    public static void makeCall(Context context, String contactNumber) {
        Log.e("", "calling..." + contactNumber);

        // Null or blank numbers show a toast instead of starting a call. ACTION_CALL dials
        // straight away and needs the CALL_PHONE permission.
        if (contactNumber != null && contactNumber.trim().length() > 0) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + contactNumber));
            context.startActivity(callIntent);
        } else {
            Toast.makeText(context, "Invalid contact number from server", Toast.LENGTH_LONG).show();
        }
    }

    private void showPopUp(String message, int type, boolean PositiveButton, boolean NegativeButton) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Tamil Torrent");
        alertDialogBuilder.setMessage(message);

        String OkBtn = "OK";
        String cancelButton = "CANCEL";
        // Only UPDATE changes the labels; MESSAGE and any other type keep OK and CANCEL.
        if (type == UPDATE) {
            OkBtn = "UPDATE";
            cancelButton = "LATER";
        } else if (type == MESSAGE) {
            OkBtn = "OK";
            cancelButton = "CANCEL";
        }

        if (PositiveButton) {
            alertDialogBuilder.setPositiveButton(OkBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Only an UPDATE dialog acts on its positive button, by opening the store
                    // listing; for other types the button just closes the dialog.
                    if (type == UPDATE) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);

                    }

                }
            });
        }

        if (NegativeButton) {
            alertDialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        alertDialogBuilder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean web_update() {
        String curVersion, newVersion;
        boolean updateAvailable = false;

        // Lifts the thread policy so the network fetch below can run on the calling thread, which
        // is the UI thread when called from onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            curVersion = context.getPackageManager().getPackageInfo(package_name, 0).versionName;
            Log.i("", "web_update-->" + curVersion + ":curVersion:");
            // Reads the version text from the store page's softwareVersion element. A failed
            // request, a missing element or an unparsable version ends in the catch and reports no
            // update.
            newVersion = Jsoup
                    .connect("https://play.google.com/store/apps/details?id=" + package_name + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com").get()
                    .select("div[itemprop=softwareVersion]").first().ownText();

            Log.i("", "web_update-->" + curVersion + ":newVersion:" + newVersion);
            // Only a store version with a larger value sets the result; an equal or older one
            // leaves it false.
            if (value(curVersion) < value(newVersion)) {
                updateAvailable = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateAvailable;
    }

    // Turns a dotted version into a number, each segment weighted by 100
    private long value(String version) {
        version = version.trim();
        if (version.contains(".")) {
            final int index = version.lastIndexOf(".");
            // Splits at the last dot and recurses, so "1.2.3" becomes value("1.2") * 100 + 3 = (1
            // * 100 + 2) * 100 + 3 = 10203.
            return value(version.substring(0, index)) * 100 + value(version.substring(index + 1));
        } else {
            // A non-numeric segment throws NumberFormatException, which web_update catches.
            return Long.valueOf(version);
        }
    }
}
