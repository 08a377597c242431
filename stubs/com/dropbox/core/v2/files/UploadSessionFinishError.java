/*
 * Stand-in for the Dropbox SDK's UploadSessionFinishError: why a session could not be finished,
 * either the session refused the request (lookup failed) or its path already holds other contents
 * and the write mode keeps them (path conflict).
 */
package com.dropbox.core.v2.files;

public final class UploadSessionFinishError {

    static final UploadSessionFinishError PATH_CONFLICT = new UploadSessionFinishError(null);

    private final UploadSessionLookupError lookupFailedValue;

    private UploadSessionFinishError(UploadSessionLookupError lookupFailedValue) {
        this.lookupFailedValue = lookupFailedValue;
    }

    static UploadSessionFinishError lookupFailed(UploadSessionLookupError value) {
        return new UploadSessionFinishError(value);
    }

    public boolean isLookupFailed() {
        return lookupFailedValue != null;
    }

    public UploadSessionLookupError getLookupFailedValue() {
        if (lookupFailedValue == null) {
            throw new IllegalStateException("Invalid tag: required LOOKUP_FAILED, but was PATH");
        }
        return lookupFailedValue;
    }

    @Override
    public String toString() {
        return lookupFailedValue == null ? "path/conflict" : "lookup_failed/" + lookupFailedValue;
    }
}
