/*
 * Asks Firebase for the messaging token and stores each non-empty one in Prefs, keeping the
 * previous token on any failure.
 */
package com.pelverix.garuda;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the Firebase messaging token stored on the phone.
 */
final class Push {

    private Push() {}

    /**
     * Asks Firebase for the current token and stores it when one arrives. Failures are
     * swallowed, so the last stored token is kept.
     */
    static void fetchToken(Context context) {
        // The application context is captured because the listener can run after the activity is
        // gone.
        Context app = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    String token = task.isSuccessful() ? task.getResult() : null;
                    // A failed task or an empty token never overwrites the stored one.
                    if (token != null && !token.isEmpty()) Prefs.of(app).setToken(token);
                } catch (RuntimeException swallowed) { /* keep the last stored token */ }
            });
        } catch (RuntimeException swallowed) { /* Firebase unavailable */ }
    }
}
