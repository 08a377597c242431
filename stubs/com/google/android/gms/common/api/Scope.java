// A stand-in for Google Play services' OAuth scope, here so the app's code runs: the stand-in
// sign-in grants every scope with the account, so a scope is only its name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
