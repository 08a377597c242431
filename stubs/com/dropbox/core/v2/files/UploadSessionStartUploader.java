/*
 * Stand-in for the Dropbox SDK's UploadSessionStartUploader: starts an upload session of the
 * Dropbox stand-in (see DbxUserFilesRequests.java) with its first bytes.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;

public class UploadSessionStartUploader {

    private final DbxUserFilesRequests files;

    UploadSessionStartUploader(DbxUserFilesRequests files) {
        this.files = files;
    }

    /** Sends up to limit bytes of in, fewer if it ends first. */
    public UploadSessionStartResult uploadAndFinish(InputStream in, long limit) throws DbxException, IOException {
        return new UploadSessionStartResult(files.startSession(in, limit));
    }
}
