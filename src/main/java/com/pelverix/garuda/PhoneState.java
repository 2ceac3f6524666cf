/*
 * Turns notification and battery state into short strings for the page. `permission` says whether
 * alerts can be shown or the prompt can still be asked; `health` names the first problem found
 * that would keep an alert from ringing. Both read system services on every call. `permission`
 * also reads the asked flag that `MainActivity.askForNotifications` sets.
 */
package com.pelverix.garuda;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * What the page is told about the phone's notification permission and alert health.
 */
final class PhoneState {

    /**
     * Only static methods; no instances.
     */
    private PhoneState() {}

    /** "granted", "ask" or "denied", the strings the page switches on. */
    static String permission(Activity activity, Prefs prefs) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager != null && manager.areNotificationsEnabled()) return "granted";

        // No runtime prompt exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "denied";

        // On API 33+ with notifications off: never asked gives "ask". Asked and refused with a
        // rationale pending gives "ask". Refused with none pending gives "denied".
        if (!prefs.askedForNotifications()) return "ask";
        /* Asked before: the prompt can only be shown again while a rationale is expected. */
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                ? "ask" : "denied";
    }

    /**
     * "alerts_blocked" when notifications or the ring channel are off, "ring_muted" when the
     * ring channel has no sound or is below default importance, "battery_limited" when the
     * app is background-restricted, otherwise "ok".
     */
    static String health(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Checks run in order and the first failure wins, so blocked notifications never report
        // "ring_muted".
        if (nm == null || !nm.areNotificationsEnabled()) return "alerts_blocked";

        // The user can change the ring channel's settings; two failures, two messages.
        NotificationChannel ring = nm.getNotificationChannel(Alerts.CH_RING);
        // If the ring channel does not exist yet, the channel checks are skipped.
        if (ring != null) {
            if (ring.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return "alerts_blocked";   // channel turned off entirely
            if (ring.getSound() == null
                    || ring.getImportance() < NotificationManager.IMPORTANCE_DEFAULT)
                return "ring_muted";
        }
        // `isBackgroundRestricted` exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am != null && am.isBackgroundRestricted()) return "battery_limited";
        }
        return "ok";
    }
}
