// A stand-in for Google Play services' Drive folder, here so the app's code runs. Each Drive
// item is a real file or folder in its parent's folder on this machine, named by its title (with
// "~2", "~3"... added when the name is taken, since Drive titles need not be unique); beside it a
// hidden properties file ".<name>.meta" holds its title, mimeType and trashed flag. Only entries
// with such a file are Drive items.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DriveFolder {
    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] children = driveId.file().listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                Properties metadata = readMetadata(child);
                if (metadata != null && query.matches(metadata))
                    found.add(new Metadata(driveId.child(child.getName())));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(children != null), new MetadataBuffer(found)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = newChild(changeSet.title);
        boolean created = folder.mkdir() && writeMetadata(folder, changeSet.title, "application/vnd.google-apps.folder");
        return new PendingResult<>(new DriveFolderResult(new Status(created), driveId.child(folder.getName()).asDriveFolder()));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File file = newChild(changeSet.title);
        boolean created;
        try (OutputStream out = new FileOutputStream(file)) {
            contents.writeTo(out);
            created = writeMetadata(file, changeSet.title, changeSet.mimeType);
        } catch (IOException e) {
            created = false;
        }
        return new PendingResult<>(new DriveFileResult(new Status(created)));
    }

    private File newChild(String title) {
        String name = title.replace('/', '_');
        File child = new File(driveId.file(), name);
        for (int n = 2; child.exists() || metadataFile(child).exists(); n++)
            child = new File(driveId.file(), name + "~" + n);
        return child;
    }

    private static File metadataFile(File item) {
        return new File(item.getParentFile(), "." + item.getName() + ".meta");
    }

    private static Properties readMetadata(File item) {
        File file = metadataFile(item);
        if (!file.isFile())
            return null;
        Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            metadata.load(in);
        } catch (IOException e) {
            return null;
        }
        return metadata;
    }

    private static boolean writeMetadata(File item, String title, String mimeType) {
        Properties metadata = new Properties();
        metadata.setProperty("title", title);
        metadata.setProperty("mimeType", mimeType);
        metadata.setProperty("trashed", "false");
        try (OutputStream out = new FileOutputStream(metadataFile(item))) {
            metadata.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
