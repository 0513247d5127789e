/*
 * Points each received push intent at GcmMessageHandler and starts it through startWakefulService,
 * which takes a wake lock for it.
 */
package com.norneto.crazypanda;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, GcmMessageHandler.class));
    }
}
