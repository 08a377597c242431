/*
 * Stand-in for the Dropbox SDK's UploadSessionCursor: an upload session and the offset the client
 * believes the session has reached.
 */
package com.dropbox.core.v2.files;

public class UploadSessionCursor {

    final String sessionId;
    final long offset;

    public UploadSessionCursor(String sessionId, long offset) {
        this.sessionId = sessionId;
        this.offset = offset;
    }
}
