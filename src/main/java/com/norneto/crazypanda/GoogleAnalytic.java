/*
 * Sends screen-view and event hits to Google Analytics through one tracker. The tracker is created
 * lazily from the R.xml.analytics configuration on the first call of either method and is then
 * shared by both; once it exists, the context passed in later calls is not used.
 */
package com.norneto.crazypanda;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalytic {
    /**
     * Public and static, so any class can read or replace the shared tracker.
     */
    public static Tracker mTracker;
    static Tracker mUserTracker;

    public static void sendScreenName(final Context context, String ScreenName) {
        Log.i("GA2-->ScreenName-->", "" + ScreenName);
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
        }
        mTracker.setScreenName(ScreenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public static void SendEvent(Context context, String Category, String Action, String Label) {
        Log.i("GA_SendEvent--> ", Category + "--->" + Action + "--->" + Label);
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
        }
        mTracker.send(new HitBuilders.EventBuilder().setCategory(Category).setAction(Action).setLabel(Label).build());
    }
}
