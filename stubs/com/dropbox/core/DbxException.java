/*
 * Stand-in for the Dropbox SDK's DbxException, the root of every error the Dropbox client throws.
 * Part of the Dropbox stand-in (see v2/files/DbxUserFilesRequests.java).
 */
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
