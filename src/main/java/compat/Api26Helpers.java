/*
 * Calls of APIs that exist from API 26 on; callers check the level first.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebSettings;

public abstract class Api26Helpers {
    // Nothing needs to be set up before a channel is made; kept as the callers' first step.
    public static void prepareChannel() {
    }

    // A high-importance channel, so that its notifications pop up. The id doubles as its name.
    public static NotificationChannel createChannel(String id) {
        return new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyWebSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
