/*
 * Stand-in for the Dropbox SDK's files requests (DbxClientV2.files()). Dropbox's servers can't be
 * reached from here, so this stand-in keeps the account's files in a folder on this machine, named
 * by the system property "callrecorder.dropbox.dir" (default: "callrecorder-dropbox" under
 * java.io.tmpdir); the Dropbox path "/a/b.wav" is <folder>/a/b.wav. An upload session is a file
 * named by its session id in the folder's sibling "<folder>.sessions"; the session's offset is that
 * file's length, and finishing the session moves the file to its path.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class DbxUserFilesRequests {

    private static final String APPEND_ROUTE = "2/files/upload_session/append_v2";
    private static final String FINISH_ROUTE = "2/files/upload_session/finish";

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    public UploadSessionStartUploader uploadSessionStart() throws DbxException {
        return new UploadSessionStartUploader(this);
    }

    public UploadSessionAppendV2Uploader uploadSessionAppendV2(UploadSessionCursor cursor) throws DbxException {
        return new UploadSessionAppendV2Uploader(this, cursor);
    }

    public UploadSessionFinishUploader uploadSessionFinish(UploadSessionCursor cursor, CommitInfo commitInfo)
            throws DbxException {
        return new UploadSessionFinishUploader(this, cursor, commitInfo);
    }

    FileMetadata upload(CommitInfo commitInfo, InputStream in) throws DbxException, IOException {
        FileMetadata metadata = commit(sessionFile(startSession(in, Long.MAX_VALUE)), commitInfo);
        if (metadata == null) {
            throw new DbxException("Exception in 2/files/upload: path/conflict");
        }
        return metadata;
    }

    String startSession(InputStream in, long limit) throws DbxException, IOException {
        String sessionId = UUID.randomUUID().toString();
        File file = sessionFile(sessionId);
        file.getParentFile().mkdirs();
        write(in, limit, file, false);
        return sessionId;
    }

    void appendSession(UploadSessionCursor cursor, InputStream in, long limit) throws DbxException, IOException {
        UploadSessionLookupError error = lookup(cursor);
        if (error != null) {
            throw new UploadSessionLookupErrorException(APPEND_ROUTE, error);
        }
        write(in, limit, sessionFile(cursor.sessionId), true);
    }

    FileMetadata finishSession(UploadSessionCursor cursor, CommitInfo commitInfo, InputStream in, long limit)
            throws DbxException, IOException {
        UploadSessionLookupError error = lookup(cursor);
        if (error != null) {
            throw new UploadSessionFinishErrorException(FINISH_ROUTE, UploadSessionFinishError.lookupFailed(error));
        }
        File file = sessionFile(cursor.sessionId);
        write(in, limit, file, true);
        FileMetadata metadata = commit(file, commitInfo);
        if (metadata == null) {
            throw new UploadSessionFinishErrorException(FINISH_ROUTE, UploadSessionFinishError.PATH_CONFLICT);
        }
        return metadata;
    }

    private static File folder() {
        String dir = System.getProperty("callrecorder.dropbox.dir");
        File folder = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "callrecorder-dropbox");
        return folder.getAbsoluteFile();
    }

    private static File sessionFile(String sessionId) {
        File folder = folder();
        return new File(new File(folder.getParentFile(), folder.getName() + ".sessions"), sessionId);
    }

    /** Null when the session exists and has reached the cursor's offset. */
    private static UploadSessionLookupError lookup(UploadSessionCursor cursor) {
        File file = sessionFile(cursor.sessionId);
        if (!file.isFile()) {
            return UploadSessionLookupError.NOT_FOUND;
        }
        if (file.length() != cursor.offset) {
            return UploadSessionLookupError.incorrectOffset(file.length());
        }
        return null;
    }

    /**
     * Stores up to limit bytes of in into the file. A failure to read in is the caller's
     * IOException; a failure to write the folder is a request that did not get through.
     */
    private static void write(InputStream in, long limit, File file, boolean append) throws DbxException, IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new NetworkIOException(e);
        }
        try {
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int count;
            while (written < limit
                    && (count = in.read(buffer, 0, (int) Math.min(buffer.length, limit - written))) != -1) {
                try {
                    out.write(buffer, 0, count);
                } catch (IOException e) {
                    throw new NetworkIOException(e);
                }
                written += count;
            }
        } finally {
            out.close();
        }
    }

    /**
     * Moves a staged upload to its path as its write mode allows, and answers its metadata, or null
     * on a conflict: a folder at the path, or, in ADD mode, a file with other contents. ADD onto a
     * file with the same contents leaves that file as it is.
     */
    private static FileMetadata commit(File staged, CommitInfo commitInfo) throws DbxException, IOException {
        File target = new File(folder(), commitInfo.path);
        boolean keep = target.isDirectory() || (target.isFile() && commitInfo.mode == WriteMode.ADD);
        if (keep && !(target.isFile() && sameContents(staged, target))) {
            staged.delete();
            return null;
        }
        if (keep) {
            staged.delete();
        } else {
            target.getParentFile().mkdirs();
            if (!staged.renameTo(target)) {
                throw new NetworkIOException(new IOException("Cannot store " + target));
            }
            if (commitInfo.clientModified != null) {
                target.setLastModified(commitInfo.clientModified.getTime());
            }
        }
        return new FileMetadata(target.getName(), commitInfo.path.toLowerCase(),
                new Date(target.lastModified()), target.length());
    }

    private static boolean sameContents(File a, File b) throws IOException {
        if (a.length() != b.length()) {
            return false;
        }
        InputStream inA = new BufferedInputStream(new FileInputStream(a));
        InputStream inB = new BufferedInputStream(new FileInputStream(b));
        try {
            int c;
            do {
                c = inA.read();
                if (c != inB.read()) {
                    return false;
                }
            } while (c != -1);
            return true;
        } finally {
            inA.close();
            inB.close();
        }
    }
}
