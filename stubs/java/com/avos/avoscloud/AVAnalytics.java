// Stand-in for the LeanCloud analytics (a cloud service that can't be had here): keeps what it is given.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVAnalytics {
    public static boolean crashReportEnabled;
    public static final List<Intent> appOpenedIntents = new ArrayList<Intent>();
    public static final List<Map<String, String>> events = new ArrayList<Map<String, String>>();

    public static void enableCrashReport(Context context, boolean enable) {
        crashReportEnabled = enable;
    }

    public static void trackAppOpened(Intent intent) {
        appOpenedIntents.add(intent);
    }

    /**
     * The real SDK reports the event to its cloud; here it is only copied into events, with the id
     * and duration added as entries.
     */
    public static synchronized void onEventDuration(Context context, String eventId, Map<String, String> params, long duration) {
        Map<String, String> event = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        event.put("eventId", eventId);
        event.put("duration", String.valueOf(duration));
        events.add(event);
    }
}
