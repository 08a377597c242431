/*
 * Stand-in for the Dropbox SDK's Auth, a sign-in service. The real one opens the Dropbox app or a
 * browser where the user signs in, and hands the account's access token to the app when it comes
 * back. No sign-in screen is shown here: starting sign-in counts as the user having signed in, and
 * the next getOAuth2Token() hands back a token made up at that moment, once.
 */
package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

public class Auth {

    private static String signedInToken;

    public static synchronized void startOAuth2Authentication(Context context, String appKey) {
        signedInToken = "local-" + UUID.randomUUID();
    }

    public static synchronized String getOAuth2Token() {
        String token = signedInToken;
        signedInToken = null;
        return token;
    }
}
