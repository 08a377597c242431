/*
 * Stand-in for the Dropbox SDK's NetworkIOException: the request did not get through. In the
 * Dropbox stand-in the "server" is a folder on this machine, so it is thrown when that folder
 * can't be written.
 */
package com.dropbox.core;

import java.io.IOException;

public class NetworkIOException extends DbxException {

    public NetworkIOException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
