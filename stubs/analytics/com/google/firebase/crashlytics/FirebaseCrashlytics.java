/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served
 * here: only the members the app calls. A message is written to the log under the "Crashlytics" tag.
 */
package com.google.firebase.crashlytics;

import timber.log.Timber;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Timber.tag("Crashlytics").w(message);
    }
}
