/*
 * Stand-in for the Dropbox SDK's FileMetadata: what the Dropbox stand-in answers for a file that an
 * upload has stored.
 */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata {

    private final String name;
    private final String pathLower;
    private final Date clientModified;
    private final long size;

    FileMetadata(String name, String pathLower, Date clientModified, long size) {
        this.name = name;
        this.pathLower = pathLower;
        this.clientModified = clientModified;
        this.size = size;
    }

    public String toStringMultiline() {
        return "{\n    \"name\" : \"" + name + "\",\n    \"path_lower\" : \"" + pathLower
                + "\",\n    \"client_modified\" : \"" + clientModified + "\",\n    \"size\" : " + size + "\n}";
    }
}
