/*
 * Holds the single EventTrack for the process. getEventTrack returns null before init and after
 * uninit, so callers must check for null.
 */
package com.alibaba.tcms.track;

import android.content.Context;

public class EventTrackManager {
    private static volatile EventTrack sEventTrack;

    public static void init(Context context) {
        // Using the application context keeps this static field from holding an Activity.
        sEventTrack = new EventTrack(context.getApplicationContext());
    }

    public static void uninit() {
        sEventTrack = null;
    }

    public static EventTrack getEventTrack() {
        return sEventTrack;
    }
}
