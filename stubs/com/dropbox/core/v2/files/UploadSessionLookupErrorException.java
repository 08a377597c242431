/*
 * Stand-in for the Dropbox SDK's UploadSessionLookupErrorException, thrown by an append that the
 * session refuses; errorValue says why.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class UploadSessionLookupErrorException extends DbxException {

    public final UploadSessionLookupError errorValue;

    UploadSessionLookupErrorException(String route, UploadSessionLookupError errorValue) {
        super("Exception in " + route + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
