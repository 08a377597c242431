// A stand-in for Google Play services' API call result, here so the app's code runs.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
