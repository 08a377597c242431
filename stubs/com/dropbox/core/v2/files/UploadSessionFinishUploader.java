/*
 * Stand-in for the Dropbox SDK's UploadSessionFinishUploader: sends an upload session's last bytes
 * at the cursor's offset and commits the session to a path of the Dropbox stand-in's folder (see
 * DbxUserFilesRequests.java).
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;

public class UploadSessionFinishUploader {

    private final DbxUserFilesRequests files;
    private final UploadSessionCursor cursor;
    private final CommitInfo commitInfo;

    UploadSessionFinishUploader(DbxUserFilesRequests files, UploadSessionCursor cursor, CommitInfo commitInfo) {
        this.files = files;
        this.cursor = cursor;
        this.commitInfo = commitInfo;
    }

    /** Sends up to limit bytes of in, fewer if it ends first. */
    public FileMetadata uploadAndFinish(InputStream in, long limit)
            throws UploadSessionFinishErrorException, DbxException, IOException {
        return files.finishSession(cursor, commitInfo, in, limit);
    }
}
