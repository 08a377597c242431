/*
 * Stand-in for the Dropbox SDK's RetryException: the server asks the client to wait and try again.
 * The stand-in's folder never asks to back off, so nothing here throws it; DropboxHelper catches it
 * and waits getBackoffMillis() before its next attempt.
 */
package com.dropbox.core;

public class RetryException extends DbxException {

    private final long backoffMillis;

    public RetryException(String message, long backoffMillis) {
        super(message);
        this.backoffMillis = backoffMillis;
    }

    public long getBackoffMillis() {
        return backoffMillis;
    }
}
