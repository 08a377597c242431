/*
 * Stand-in for the Dropbox SDK's CommitInfo: where an upload lands, its write mode (ADD unless set)
 * and the client's modification time, which the Dropbox stand-in sets on the file.
 */
package com.dropbox.core.v2.files;

import java.util.Date;

public class CommitInfo {

    final String path;
    final WriteMode mode;
    final Date clientModified;

    private CommitInfo(String path, WriteMode mode, Date clientModified) {
        this.path = path;
        this.mode = mode;
        this.clientModified = clientModified;
    }

    public static Builder newBuilder(String path) {
        return new Builder(path);
    }

    public static class Builder {

        private final String path;
        private WriteMode mode = WriteMode.ADD;
        private Date clientModified;

        protected Builder(String path) {
            this.path = path;
        }

        public Builder withMode(WriteMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder withClientModified(Date clientModified) {
            this.clientModified = clientModified;
            return this;
        }

        public CommitInfo build() {
            return new CommitInfo(path, mode, clientModified);
        }
    }
}
