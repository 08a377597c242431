/*
 * Stand-in for the Dropbox SDK's UploadSessionFinishErrorException, thrown by a session finish that
 * fails; errorValue says why.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

public class UploadSessionFinishErrorException extends DbxException {

    public final UploadSessionFinishError errorValue;

    UploadSessionFinishErrorException(String route, UploadSessionFinishError errorValue) {
        super("Exception in " + route + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
