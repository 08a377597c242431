/*
 * Stand-in for the Dropbox SDK's WriteMode: what an upload does when its path already holds a file.
 * ADD keeps the file there (a conflict, unless the contents are the same); OVERWRITE replaces it.
 */
package com.dropbox.core.v2.files;

public enum WriteMode {
    ADD,
    OVERWRITE
}
