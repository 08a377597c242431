/*
 * Stand-in for the Dropbox SDK's DbxRequestConfig: the client's identity and the HTTP requestor it
 * would send requests through. The Dropbox stand-in sends no requests, so it only keeps the name.
 */
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {

    private final String clientIdentifier;

    private DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static final class Builder {

        private final String clientIdentifier;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public Builder withHttpRequestor(OkHttp3Requestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier);
        }
    }
}
