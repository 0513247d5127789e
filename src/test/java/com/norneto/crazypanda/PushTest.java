/*
 * Robolectric tests of the push path. receive() sends the push broadcast with a fixed set of
 * extras, lets the main looper deliver it, and builds the intent service the receiver started,
 * leaving each test to call handleIntent(). The tests then read the posted notification from the
 * notification manager, or fire its content intent to start MainActivity and check what its bridge
 * reports.
 */
package com.norneto.crazypanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push message as the push service does and starts the handler it reaches. */
    private IntentServiceController<GcmMessageHandler> receive(Intent push) {
        // Every push carries the same message and id extras, and callers add title or imagepath.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.norneto.crazypanda")
                .putExtra("message", "Half price today").putExtra("itemid", "I4").putExtra("locationid", "L1")
                .putExtra("catid", "C2").putExtra("subcatid", "S3").putExtra("name", "Deals"));
        // The broadcast reaches the receiver only when the main looper runs, and only then has the
        // service been started.
        shadowOf(Looper.getMainLooper()).idle();
        // create() runs only onCreate, and the intent is handled when the test calls
        // handleIntent().
        return Robolectric.buildIntentService(GcmMessageHandler.class, shadowOf(app).getNextStartedService()).create();
    }

    @Test
    public void pushMessageBecomesANotification() {
        receive(new Intent()).handleIntent();
        assertEquals(0, shadowOf(notifications).size());

        receive(new Intent().putExtra("title", "Sale")).handleIntent();
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // Without an image, the message shows as big text.
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void pushWithAnImageShowsThePicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG gives real image bytes for the handler to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Android's URL.getContent() gives any type back as a stream; the JDK that runs Robolectric does so
        // for this type, while for image/* it returns an image producer.
        String media = MainActivityTest.serve("/push media/banner.png", "application/octet-stream", png.toByteArray());

        IntentServiceController<GcmMessageHandler> handler =
                receive(new Intent().putExtra("title", "Sale").putExtra("imagepath", "push media/banner.png"));
        // Set after create() and before handleIntent(), this points the image fetch at the local
        // server.
        ReflectionHelpers.setField(handler.get(), "baseURL", media);
        handler.handleIntent();
        Notification notification = shadowOf(notifications).getNotification(0);
        // With a picture, the message moves to the summary text of the picture style.
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tappingTheNotificationHandsThePushToThePage() throws Exception {
        receive(new Intent().putExtra("title", "Sale")).handleIntent();
        // Sending the content intent records the activity start it carries, and that intent then
        // launches MainActivity.
        shadowOf(notifications).getNotification(0).contentIntent.send();

        MainActivity activity = MainActivityTest.start(shadowOf(app).getNextStartedActivity());
        // The expected value joins location, category, subcategory, item id and name with commas.
        assertEquals("L1,C2,S3,I4,Deals", MainActivityTest.bridge(activity).getPushDetail());
    }
}
