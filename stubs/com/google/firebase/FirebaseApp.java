// Stand-in for FirebaseApp (no registry here serves it): the process's default app, made only
// when the app's resources hold a google_app_id string.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return defaultApp;
    }

    /** Returns null when the app has no google_app_id string resource. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        int appId = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (appId == 0) return null;
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
