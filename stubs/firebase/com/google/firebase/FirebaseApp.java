// Stand-in for Firebase (no Firebase project or Google server can be had here): keeps the
// application context that FirebaseMessaging makes its token in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static FirebaseApp initializeApp(Context c) {
        context = c.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() {
        return context;
    }
}
