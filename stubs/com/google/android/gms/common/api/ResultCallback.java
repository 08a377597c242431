// A stand-in for Google Play services' result callback, here so the app's code runs.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
