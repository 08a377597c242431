/*
 * Stand-in for the Dropbox SDK's UploadSessionStartResult: the id of a session just started.
 */
package com.dropbox.core.v2.files;

public class UploadSessionStartResult {

    private final String sessionId;

    UploadSessionStartResult(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
