/*
 * init keeps only the application context of what it is given, in a static field, and does nothing
 * else.
 */
package com.sollania.sdk.analytics;

import android.content.Context;

/**
 * Stand-in: the telemetry service behind analytics is not part of this project. This keeps the
 * application context and sends nothing.
 */
public class Analytics {

    private static Context context;

    public static void init(Context context) {
        Analytics.context = context.getApplicationContext();
    }
}
