// A stand-in for the measurement service of Google Play services (kc is its name in the release
// build), here so the analytics piece com.google.firebase.a.a_2 runs: it sends no events.
package com.google.android.gms.b;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.a.a_2;

public class kc {
    private static kc instance;
    private final a_2 analytics = new a_2(this);

    public static synchronized kc a(Context context) {
        if (instance == null)
            instance = new kc();
        return instance;
    }

    // The analytics object handed to the app
    public a_2 n() {
        return analytics;
    }

    // The event logger, which here is the measurement itself
    public kc m() {
        return this;
    }

    // Logs an event: nothing is sent anywhere
    public void a(String eventName, Bundle params) {
    }
}
