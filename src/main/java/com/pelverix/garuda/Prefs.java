/*
 * Wraps one private SharedPreferences file holding the install ID, push token, pause flag and
 * asked flag. Each getter returns the stored value or a default, and each setter writes with
 * `apply()`, which returns before the write reaches disk. Every `Prefs.of` call builds a new
 * wrapper over the application context's preferences.
 */
package com.pelverix.garuda;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Everything that survives the app being closed, in private shared preferences.
 */
final class Prefs {

    /**
     * The file and key names locate stored data; renaming one leaves old values unread.
     */
    private static final String FILE = "garuda";
    private static final String INSTALL_ID = "install_id";
    private static final String TOKEN = "token";
    private static final String PAUSED = "paused";
    private static final String ASKED = "asked_notifications";

    private final SharedPreferences sp;

    private Prefs(SharedPreferences sp) { this.sp = sp; }

    static Prefs of(Context context) {
        return new Prefs(context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE));
    }

    /** Created on first use. Synchronized so two threads asking at once cannot create two
        different IDs. */
    synchronized String installId() {
        String existing = sp.getString(INSTALL_ID, null);
        // A stored ID shorter than 16 characters counts as absent and is replaced. A UUID string
        // is 36 characters.
        if (existing != null && existing.length() >= 16) return existing;
        String fresh = UUID.randomUUID().toString();   // 122 random bits
        sp.edit().putString(INSTALL_ID, fresh).apply();
        return fresh;
    }

    /** Null until Firebase has delivered a token, then the last one it delivered. */
    String token() { return sp.getString(TOKEN, null); }
    void setToken(String token) { sp.edit().putString(TOKEN, token).apply(); }

    /** Whether alerts are paused. */
    boolean paused() { return sp.getBoolean(PAUSED, false); }
    void setPaused(boolean paused) { sp.edit().putBoolean(PAUSED, paused).apply(); }

    /** Whether the notification permission prompt has been requested, which is what tells
        "ask" from "go to Settings". */
    boolean askedForNotifications() { return sp.getBoolean(ASKED, false); }
    /**
     * Only ever set to true; nothing shown here clears it.
     */
    void setAskedForNotifications() { sp.edit().putBoolean(ASKED, true).apply(); }
}
