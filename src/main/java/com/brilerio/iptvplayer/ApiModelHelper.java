/*
 * Thin static wrappers around three platform calls: building a NotificationChannel, starting a
 * foreground service from MainActivity, and fetching the activity's back dispatcher, all of which
 * exist only on newer API levels.
 */
package com.brilerio.iptvplayer;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

final class ApiModelHelper {
    /**
     * The private constructor keeps the helper static-only, so it is never instantiated.
     */
    private ApiModelHelper() {}

    static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
