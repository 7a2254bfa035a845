// Stand-in for the maker's analytics library: the analytics service is not here, so nothing is
// recorded or sent.
package com.lanrano.analytics;

import android.content.Context;

public class Analytics {

    public static void init(Context context, String appId, boolean debug, int osVersion) {}

    public static void startAnalytics(Context context) {}

    public static void stopAnalytics(Context context) {}
}
