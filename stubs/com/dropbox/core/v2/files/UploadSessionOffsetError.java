/*
 * Stand-in for the Dropbox SDK's UploadSessionOffsetError: the offset a session has really reached,
 * sent back when a request came at another one.
 */
package com.dropbox.core.v2.files;

public class UploadSessionOffsetError {

    private final long correctOffset;

    UploadSessionOffsetError(long correctOffset) {
        this.correctOffset = correctOffset;
    }

    public long getCorrectOffset() {
        return correctOffset;
    }
}
