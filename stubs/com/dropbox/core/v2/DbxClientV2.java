/*
 * Stand-in for the Dropbox SDK's DbxClientV2, the signed-in client. Its files() reach the Dropbox
 * stand-in's folder on this machine (see files/DbxUserFilesRequests.java).
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {

    private final DbxUserFilesRequests files = new DbxUserFilesRequests();

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("accessToken");
        }
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
