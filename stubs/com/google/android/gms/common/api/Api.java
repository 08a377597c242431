// A stand-in for Google Play services' API token, here so the app's code runs: it names an API a
// client asks for; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
