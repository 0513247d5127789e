/*
 * Turns an incoming push message into a system notification. onHandleIntent runs on the
 * IntentService worker thread, reads the message extras, prefixes any image path with the base URL
 * and packs the routing ids into NotificationData. buildNotification then picks a big-text or
 * big-picture style and attaches a PendingIntent from createPendingIntent, which opens
 * MainActivity with that packed string as the "payload" extra. NotificationData is shared state,
 * so it must be set before buildNotification runs.
 */
package com.norneto.crazypanda;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GcmMessageHandler extends IntentService {
    /**
     * Image paths from the message are relative to this prefix; onHandleIntent appends them to it.
     */
    private String baseURL="http://push-media.example/demo/Slim/slim-skeleton/";

    /**
     * Comma-joined ids read by createResultIntent; they are only valid after onHandleIntent has
     * filled them for the current message.
     */
    private String NotificationData;

    private NotificationManager mNotificationManager;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the intent carries no extras, the first getString throws, the catch logs it and the
        // finally still releases the wake lock.
        Bundle extras = intent.getExtras();
        try {
            GoogleCloudMessaging.getInstance(this);
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            String title = extras.getString("title");
            String message = extras.getString("message");
            String itemid = extras.getString("itemid");
            String locationid = extras.getString("locationid");
            String catid = extras.getString("catid");
            String subcatid = extras.getString("subcatid");
            String pageTitle = extras.getString("name", "PushNotification");
            String imagepath = extras.getString("imagepath",null);

            // Spaces are escaped so the URL parses, e.g. "img/a b.jpg" becomes the prefix plus
            // "img/a%20b.jpg". A missing or empty path becomes "", which buildNotification reads
            // as no image.
            if (imagepath != null && !imagepath.isEmpty()) {
                imagepath = baseURL + imagepath.replace(" ", "%20");
            } else {
                imagepath = "";
            }

            // Missing extras appear as the text null, e.g. locationid 3, catid 7, no subcatid,
            // itemid 12 and no name give "3,7,null,12,PushNotification".
            NotificationData = locationid +","+  catid+","+  subcatid +","+ itemid+","+pageTitle;
            // Messages without a title are dropped without any notification.
            if (title != null) {
                Notification notification = buildNotification(title, message,imagepath);
                notification.defaults |= Notification.DEFAULT_ALL;
                // Id 0 is reused for every message, so each new notification replaces the one
                // still shown.
                mNotificationManager.notify(0, notification);
            }
        } catch (Exception e) {
            Log.i("", "" + e.toString());
        } finally {
            // Releases the wake lock taken by the WakefulBroadcastReceiver that started this
            // service. It runs on success and failure alike, so the device can sleep again.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @SuppressLint("NewApi")
    private Notification buildNotification(String title, String msg,String Imagepath) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        Intent resultIntent = createResultIntent();
        PendingIntent resultPendingIntent = createPendingIntent(resultIntent);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)


                .setPriority(Notification.PRIORITY_MAX);


        // An empty path, as set by onHandleIntent, chooses the text style; anything else is
        // fetched as an image.
        if (Imagepath.equals("")) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(title);
            bigStyle.bigText(msg);

            notificationBuilder.setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(bigStyle);

        } else {

            Bitmap remote_picture = null;
            // The download runs synchronously on the service's worker thread, so the notification
            // waits for it. An IOException leaves remote_picture null, and the picture style is
            // then shown without a bitmap; other failures propagate to the catch in
            // onHandleIntent.
            try (InputStream picture = (InputStream) new URL(Imagepath).getContent()) {
                remote_picture = BitmapFactory.decodeStream(picture);
                Log.i("", "pushData.ImageUrl   " + Imagepath);
            }catch (IOException e) {
                e.printStackTrace();
            }

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(msg);
            if (remote_picture != null)
                bigPictureStyle.bigPicture(remote_picture);

            notificationBuilder.setContentTitle(title)
                    .setContentText(msg)
                    .setStyle(bigPictureStyle);
        }
        return notificationBuilder.build();
    }

    private Intent createResultIntent() {

        Intent resultIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking another
        // copy on them.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("payload", NotificationData);
        return resultIntent;
    }

    private PendingIntent createPendingIntent(Intent resultIntent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the parent activities declared in the manifest for MainActivity, so Back from the
        // opened screen follows that chain.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any pending intent
        // already issued, so the latest payload is the one delivered.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
