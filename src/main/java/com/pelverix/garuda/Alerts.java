/*
 * Posts and cancels the app's alert notifications. show() first makes sure the three channels
 * exist, then posts either a ringing notification on CH_RING plus a silent twin on CH_QUIET, or a
 * single notification on CH_NORMAL; all of them get their look from build() and their tap action
 * from open(). Each notification is keyed by the plan's tag together with one fixed id per kind,
 * so a later alert with the same tag replaces the earlier one of the same kind, and stop() and
 * stopRings() cancel by those same keys. showPlain() posts fixed fallback text when no plan is
 * available.
 */
package com.pelverix.garuda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

/** Turns an AlertPlan into something a person actually notices: a tray
 * notification, and for ringing ones a sound that keeps coming. */
final class Alerts {
    /**
     * Android keeps the sound, vibration and importance of a channel once it exists;
     * createNotificationChannel with the same id does not change them, so different settings need
     * a different id.
     */
    static final String CH_QUIET = "garuda_quiet_1";
    private static final String CH_RING_FIRST = "garuda_ring_1";
    static final String CH_RING = "garuda_ring_2";
    static final String CH_NORMAL = "garuda_normal_1";
    /**
     * Together with the tag, these ids form the key used by notify and cancel, giving at most one
     * ringing, one quiet and one normal notification per tag.
     */
    static final int ID_RING = 1;
    static final int ID_QUIET = 2;
    static final int ID_NORMAL = 3;

    /**
     * ARGB accent colours: BRAND for ordinary alerts, URGENT when the plan is marked urgent.
     */
    private static final int BRAND = 0xFF0A4DA2;
    private static final int URGENT = 0xFFC62828;

    private Alerts() {}

    /** The horn sound bundled with the app. */
    static Uri horn(Context context) {
        // Points at the raw resource garuda_horn inside this app's own package; used as the ring
        // channel's sound.
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/garuda_horn");
    }

    /** Creates the ring, normal and quiet channels; safe to call repeatedly. */
    static void ensureChannels(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // The first ring channel is retired in favour of CH_RING.
        manager.deleteNotificationChannel(CH_RING_FIRST);

        AudioAttributes ringtone = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel ring = new NotificationChannel(CH_RING,
                context.getString(R.string.channel_ring),
                NotificationManager.IMPORTANCE_HIGH);
        ring.setDescription(context.getString(R.string.channel_ring_description));
        ring.setSound(horn(context), ringtone);
        ring.enableVibration(true);
        // Timings in ms: start at once, then three 700 ms buzzes separated by 500 ms pauses.
        ring.setVibrationPattern(new long[] {0, 700, 500, 700, 500, 700});
        ring.setShowBadge(true);
        manager.createNotificationChannel(ring);

        AudioAttributes normal = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel ordinary = new NotificationChannel(
                CH_NORMAL, context.getString(R.string.channel_normal),
                NotificationManager.IMPORTANCE_DEFAULT);
        ordinary.setDescription(context.getString(R.string.channel_normal_description));
        ordinary.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, normal);
        manager.createNotificationChannel(ordinary);

        // Silent channel for the quiet twin of a ringing alert.
        NotificationChannel quiet = new NotificationChannel(
                CH_QUIET, context.getString(R.string.channel_quiet),
                NotificationManager.IMPORTANCE_LOW);
        quiet.setDescription(context.getString(R.string.channel_quiet_description));
        // Sound and vibration are cleared explicitly so this channel makes no noise at all.
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        manager.createNotificationChannel(quiet);
    }

    /** Shows one alert: a ringing notification (with a quiet twin unless
     * it is a test) when the plan should ring, otherwise a normal one. */
    static void show(Context context, AlertPlan plan, long now) {
        // The application context is used so the notifications and their PendingIntent do not hold
        // on to the service or activity that called.
        context = context.getApplicationContext();
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Nothing is posted while notifications are switched off.
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // Channels are ensured on every call, so show() does not rely on any earlier setup.
        ensureChannels(context);

        String title = plan.title != null
                ? plan.title : context.getString(R.string.fallback_title);
        String body = plan.body != null
                ? plan.body : context.getString(R.string.fallback_body);
        // A timestamp in the future is replaced by now.
        long when = plan.at > 0 && plan.at <= now ? plan.at : now;
        // One tap intent is shared by the ringing and quiet notifications, so both open the same
        // URL.
        PendingIntent tap = open(context, plan.url, plan.tag);

        if (plan.shouldRing(now)) {
            // The quiet twin keeps the alert in the tray; test alerts
            // have none.
            if (!"test".equals(plan.kind)) {
                // This twin has no timeout, so it stays in the tray after the ringing notification
                // times out.
                manager.notify(plan.tag, ID_QUIET,
                        build(context, CH_QUIET, title, body,
                                when, tap, plan.urgent)
                                .setOnlyAlertOnce(true).build());
            }
            // setTimeoutAfter takes milliseconds: ringSeconds 45 gives 45000, after which the
            // system removes the ringing notification and its looping sound ends; the 1000L keeps
            // the product a long.
            Notification alert = build(context, CH_RING, title, body,
                    when, tap, plan.urgent)
                    .setTimeoutAfter(plan.ringSeconds * 1000L)
                    .build();
            // The sound keeps looping until the person dismisses it or the timeout elapses.
            alert.flags |= Notification.FLAG_INSISTENT;
            manager.notify(plan.tag, ID_RING, alert);
        } else {
            // Non-ringing alerts, and ringing ones older than FRESH_MS, are posted here on the
            // normal channel with the default notification sound.
            manager.notify(plan.tag, ID_NORMAL,
                    build(context, CH_NORMAL, title, body,
                            when, tap, plan.urgent).build());
        }
    }

    /** Posts a normal alert with the fixed fallback text, opening the
     * site's home page. */
    static void showPlain(Context context, long now) {
        // Uses tag "alert", the same tag AlertPlan falls back to, so it replaces a normal alert
        // posted under that default tag.
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        ensureChannels(app);
        Site site = new Site(BuildConfig.SITE_URL);
        manager.notify("alert", ID_NORMAL, build(app, CH_NORMAL,
                app.getString(R.string.fallback_title),
                app.getString(R.string.fallback_body),
                now,
                open(app, site.home(), "alert"),
                false).build());
    }

    private static Notification.Builder build(Context context, String channel,
                                               String title, String body,
                                               long when, PendingIntent tap,
                                               boolean urgent) {
        // setAutoCancel removes the notification when tapped; BigTextStyle shows the whole body,
        // at most 200 characters from AlertPlan, when expanded.
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_garuda)
                .setColor(urgent ? URGENT : BRAND)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(tap);
    }

    /** Tapping an alert opens the app with the alert's URL and tag. */
    private static PendingIntent open(Context context, String url, String tag) {
        // CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already at the top of its
        // task instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(MainActivity.ACTION_OPEN_ALERT)
                .putExtra(MainActivity.EXTRA_URL, url)
                .putExtra(MainActivity.EXTRA_TAG, tag)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the tag's hash code, so each tag keys its own PendingIntent;
        // FLAG_UPDATE_CURRENT lets a newer alert with that tag replace the stored URL extra, and
        // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getActivity(context, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancels all three notifications of a tag, or every notification
     * when no tag is given. */
    static void stop(Context context, String tag) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // An empty tag, which the bridge passes for a bare stop call, clears every notification
        // this app has posted.
        if (tag == null || tag.isEmpty()) {
            manager.cancelAll();
        } else {
            manager.cancel(tag, ID_RING);
            manager.cancel(tag, ID_QUIET);
            manager.cancel(tag, ID_NORMAL);
        }
    }

    /** Cancels every ringing notification, whatever its tag. */
    static void stopRings(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // getActiveNotifications lists only this app's notifications, so this finds each ringing
        // one across all tags while quiet and normal ones stay.
        for (StatusBarNotification s : manager.getActiveNotifications()) {
            if (s.getId() == ID_RING) manager.cancel(s.getTag(), ID_RING);
        }
    }
}
