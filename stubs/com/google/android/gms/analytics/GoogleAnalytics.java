// Stand-in for Google Play services' GoogleAnalytics, which no registry here serves whole and whose
// server can't be reached: newTracker() reads the tracking id from the tracker's XML settings.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // Each call builds a new instance here, whereas Play services' getInstance returns one
        // shared instance.
        return new GoogleAnalytics(context.getApplicationContext());
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
