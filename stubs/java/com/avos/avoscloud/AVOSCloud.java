// Stand-in for the LeanCloud SDK (a cloud service that can't be had here): keeps what it is given.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static Context applicationContext;
    public static String applicationId;
    public static String clientKey;

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context;
        applicationId = appId;
        clientKey = appKey;
    }
}
