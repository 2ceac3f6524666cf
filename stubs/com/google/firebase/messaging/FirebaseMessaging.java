/*
 * Stand-in for Firebase Messaging's FirebaseMessaging, whose registration needs Google Play
 * services and Google's servers. getToken issues this install a random token, made once and kept
 * in the app's private preferences, and completes a play-services-tasks Task with it.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // Firebase finds the application itself at start-up; so does this stand-in.
        SharedPreferences sp = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
