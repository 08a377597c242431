/*
 * Stand-in for the Dropbox SDK's UploadSessionAppendV2Uploader: adds bytes to an upload session of
 * the Dropbox stand-in (see DbxUserFilesRequests.java) at the cursor's offset.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;

public class UploadSessionAppendV2Uploader {

    private final DbxUserFilesRequests files;
    private final UploadSessionCursor cursor;

    UploadSessionAppendV2Uploader(DbxUserFilesRequests files, UploadSessionCursor cursor) {
        this.files = files;
        this.cursor = cursor;
    }

    /** Sends up to limit bytes of in, fewer if it ends first. */
    public Void uploadAndFinish(InputStream in, long limit)
            throws UploadSessionLookupErrorException, DbxException, IOException {
        files.appendSession(cursor, in, limit);
        return null;
    }
}
