/*
 * Stand-in for the Dropbox SDK's OkHttp 3 requestor. The Dropbox stand-in keeps its files in a
 * folder on this machine and opens no connection, so this requestor carries nothing.
 */
package com.dropbox.core.http;

public class OkHttp3Requestor {

    public static final OkHttp3Requestor INSTANCE = new OkHttp3Requestor();

    private OkHttp3Requestor() {
    }
}
