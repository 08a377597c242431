/*
 * Stand-in for the Dropbox SDK's UploadBuilder: an upload in one request to a path of the Dropbox
 * stand-in's folder (see DbxUserFilesRequests.java), in the write mode given (ADD unless set).
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

    private final DbxUserFilesRequests files;
    private final CommitInfo.Builder commitInfo;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.commitInfo = CommitInfo.newBuilder(path);
    }

    public UploadBuilder withMode(WriteMode mode) {
        commitInfo.withMode(mode);
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        return files.upload(commitInfo.build(), in);
    }
}
