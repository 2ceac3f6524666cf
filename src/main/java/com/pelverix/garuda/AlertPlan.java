/*
 * Parses an FCM data map into an immutable description of one alert. from() trims every value,
 * maps unknown kinds to "other", clamps the ring length, checks the tag against a pattern,
 * resolves the URL through Site and shortens title and body. The helpers text, whole, whole64 and
 * words never throw on missing or malformed input, each returning a fallback instead. shouldRing
 * then uses the stored timestamp to decide whether the alert is still recent enough to sound.
 */
package com.pelverix.garuda;

import java.util.Map;
import java.util.regex.Pattern;

/** One alert, as told to us by the FCM payload. Everything starts out as
 * raw text and is cleaned here, so the screens downstream never see a
 * value they can't trust. */
final class AlertPlan {
    static final int DEFAULT_RING_SECONDS = 30;
    static final int MAX_RING_SECONDS = 60;
    /**
     * 30 minutes is 1,800,000 ms; an alert whose timestamp is older than this no longer rings.
     */
    static final long FRESH_MS = 30 * 60 * 1000L;

    private static final int MAX_TEXT = 200;
    /**
     * A tag is 1 to 60 ASCII letters, digits or hyphens; any other value is replaced by "alert".
     */
    private static final Pattern TAG = Pattern.compile("[A-Za-z0-9-]{1,60}");

    final int version;
    final String kind;
    final boolean urgent;
    final boolean ring;
    final int ringSeconds;
    final String title;
    final String body;
    final String url;
    final String tag;
    /**
     * Sender timestamp in epoch milliseconds, or 0 when it is missing, malformed or negative.
     */
    final long at;

    private AlertPlan(int version, String kind, boolean urgent, boolean ring,
                      int ringSeconds, String title, String body, String url,
                      String tag, long at) {
        this.version = version;
        this.kind = kind;
        this.urgent = urgent;
        this.ring = ring;
        this.ringSeconds = ringSeconds;
        this.title = title;
        this.body = body;
        this.url = url;
        this.tag = tag;
        this.at = at;
    }

    /** Reads the FCM data payload into a plan. Every field falls back to
     * a safe default rather than failing - a half-formed alert still has
     * to be delivered in some form. */
    static AlertPlan from(Map<String, String> d, Site site) {
        String kind = text(d, "kind");
        if (!"scan".equals(kind) && !"repeat".equals(kind)
                && !"chat".equals(kind) && !"test".equals(kind)
                && !"security".equals(kind)) kind = "other";

        boolean ring = "ring".equals(text(d, "mode"));
        int seconds = whole(text(d, "ring"), DEFAULT_RING_SECONDS);
        // Seconds is forced to 0 unless mode is "ring", then kept within 0..60: ring "90" gives
        // 60, a missing or non-numeric value gives 30, and "-5" gives 0, which switches ringing
        // off on the next line.
        seconds = Math.max(0, Math.min(MAX_RING_SECONDS, ring ? seconds : 0));
        if (ring && seconds == 0) ring = false;

        String tag = text(d, "tag");
        if (tag == null || !TAG.matcher(tag).matches()) tag = "alert";

        String url = site.resolve(text(d, "url"));
        // When Site.resolve returns null, the alert opens the site's home page instead.
        if (url == null) url = site.home();

        return new AlertPlan(
                whole(text(d, "v"), 1),
                kind,
                "1".equals(text(d, "urgent")),
                ring,
                seconds,
                words(text(d, "title")),
                words(text(d, "body")),
                url,
                tag,
                whole64(text(d, "at")));
    }

    /** Rings only while the alert is fresh; older alerts go to the tray
     * without sound. */
    boolean shouldRing(long now) {
        // An at of 0 means no timestamp, so such an alert rings whatever its age; a timestamp
        // ahead of now gives a negative difference and also rings.
        return ring && ringSeconds > 0 && (at <= 0 || now - at <= FRESH_MS);
    }

    private static String text(Map<String, String> d, String key) {
        if (d == null) return null;
        String value = d.get(key);
        // Values are trimmed here, so a whitespace-only title or body reaches words as an empty
        // string and becomes null.
        return value == null ? null : value.trim();
    }

    private static String words(String value) {
        if (value == null || value.isEmpty()) return null;
        // A 250-character body keeps only characters 0..199.
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    private static int whole(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long whole64(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            // Negative numbers are clamped to 0, which is treated the same as no timestamp.
            return Math.max(0, Long.parseLong(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
