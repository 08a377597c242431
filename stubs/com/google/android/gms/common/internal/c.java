// A stand-in for Google Play services' argument checks (c is its name in the release build), here
// so the analytics piece com.google.firebase.a.a_2 runs.
package com.google.android.gms.common.internal;

public final class c {

    // Null check: returns the reference, or throws when it is null
    public static <T> T a(T reference) {
        if (reference == null)
            throw new NullPointerException();
        return reference;
    }
}
