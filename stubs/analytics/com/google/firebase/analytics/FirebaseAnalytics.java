/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here:
 * only the members the app calls. An event is written to the log under the "Analytics" tag.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import timber.log.Timber;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Timber.tag("Analytics").i("%s %s", name, params);
    }
}
