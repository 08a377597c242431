/*
 * Forwards an event name and its Bundle of parameters to whatever the stored kc object's m()
 * returns; the static a(Context) returns the a_2 given by kc.a(context).n().
 */
package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.b.kc;

public final class a_2 {
    private final kc a;

    public a_2(kc measurement) {
        com.google.android.gms.common.internal.c.a(measurement);
        this.a = measurement;
    }

    public static a_2 a(Context context) {
        return kc.a(context).n();
    }

    public void a(String eventName, Bundle params) {
        a.m().a(eventName, params);
    }

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }
}
