/*
 * Exposes one string-in, string-out method to JavaScript in the app's WebView. Each call first
 * asks the Host whether the loaded page is the app's own, then dispatches on the action name to
 * notification, pause and settings operations. Every outcome except a successful "info" returns
 * the empty JSON object "{}". info() builds a JSON status snapshot from Prefs, PhoneState and
 * BuildConfig.
 */
package com.pelverix.garuda;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** The only surface our own page gets to the phone. Other pages get
 * nothing (pageIsOurs). */
public final class GarudaBridge {
    /**
     * Operations the bridge forwards to its host rather than performing itself.
     */
    interface Host {
        /** True only while our own page is loaded. */
        boolean pageIsOurs();
        void askForNotifications();
        void openBatterySettings();
        void openNotificationSettings();
    }

    private static final Pattern TAG = Pattern.compile("[A-Za-z0-9-]{1,60}");
    private static final String NOTHING = "{}";

    private final Activity activity;
    private final Host host;
    private final Prefs prefs;

    GarudaBridge(Activity activity, Host host, Prefs prefs) {
        this.activity = activity;
        this.host = host;
        this.prefs = prefs;
    }

    @JavascriptInterface
    public String call(String action, String arg) {
        try {
            // Only our own page may use the bridge.
            if (!host.pageIsOurs()) return NOTHING;
            // Null arguments from JavaScript become empty strings, so the switch and the checks
            // below never see null.
            if (action == null) action = "";
            if (arg == null) arg = "";
            switch (action) {
                case "info":
                    return info();
                case "allow":
                    host.askForNotifications();
                    return NOTHING;
                case "stop":
                    // An empty arg stops every notification; a non-empty one must match the same
                    // tag pattern AlertPlan uses, otherwise the call does nothing.
                    if (arg.isEmpty() || TAG.matcher(arg).matches()) {
                        Alerts.stop(activity, arg);
                    }
                    return NOTHING;
                case "pause":
                    // Only the string "1" pauses; any other value, including an empty one,
                    // resumes.
                    prefs.setPaused("1".equals(arg));
                    return NOTHING;
                case "battery":
                    host.openBatterySettings();
                    return NOTHING;
                case "settings":
                    host.openNotificationSettings();
                    return NOTHING;
                default:
                    return NOTHING;
            }
        } catch (RuntimeException e) {
            // A bad call from the page must not take the app with it.
            return NOTHING;
        }
    }

    private String info() {
        // Push.fetchToken is called first; the token reported below is whatever Prefs holds at
        // this moment.
        Push.fetchToken(activity);
        // While paused the token is reported as null, even when one is stored.
        String token = prefs.paused() ? null : prefs.token();
        try {
            JSONObject info = new JSONObject();
            info.put("platform", "android");
            info.put("appVersion", BuildConfig.VERSION_NAME);
            info.put("installId", prefs.installId());
            // JSONObject.NULL keeps the key in the JSON with a null value rather than leaving it
            // out.
            info.put("token", token == null ? JSONObject.NULL : token);
            info.put("permission", PhoneState.permission(activity, prefs));
            info.put("health", PhoneState.health(activity));
            info.put("paused", prefs.paused());
            return info.toString();
        } catch (JSONException e) {
            return NOTHING;
        }
    }
}
