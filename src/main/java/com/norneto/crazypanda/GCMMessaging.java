/*
 * Keeps the push registration id in the private "gcm" preferences. register() fetches an id on a
 * new thread and saves it with apply(), and getGCMId() reads it back. Until that thread has
 * finished the id is null, so callers must wait or poll for it.
 */
package com.norneto.crazypanda;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMMessaging {
    private static final String PREFS_NAME = "gcm";
    private static final String PROPERTY_REG_ID = "registration_id";

    public static String getGCMId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, null);
    }

    public static void register(final Context context, final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regid = GoogleCloudMessaging.getInstance(context).register(senderId);
                    preferences(context).edit().putString(PROPERTY_REG_ID, regid).apply();
                } catch (IOException e) {
                    // A failed request is only logged, and the stored id keeps its old value.
                    Log.i("", "" + e.toString());
                }
            }
        }).start();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
