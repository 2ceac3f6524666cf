/*
 * Receives FCM events: each new registration token is stored in Prefs, and each data message,
 * unless alerts are paused, becomes an AlertPlan and is shown, with a fixed plain alert posted
 * instead if that throws.
 */
package com.pelverix.garuda;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** FCM entry point: turns each data message into an alert. */
public final class GarudaMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Prefs.of(this).setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // A paused phone shows nothing.
            if (!Prefs.of(this).paused()) {
                AlertPlan plan = AlertPlan.from(
                        message.getData(), new Site(BuildConfig.SITE_URL));
                Alerts.show(this, plan, System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            // If the message can't be shown, post the fixed fallback alert.
            try {
                // Reached on any runtime failure, including one inside Prefs, and showPlain does
                // not itself check the pause setting.
                Alerts.showPlain(this, System.currentTimeMillis());
            } catch (RuntimeException ignored) {
                // Nothing more can be done here.
            }
        }
    }
}
