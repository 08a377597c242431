// A stand-in for Google Play services' Drive API, here so the app's code runs: the root folder
// and new contents of the Drive folder on this machine (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        DriveId root = new DriveId("");
        root.file().mkdirs();
        return root.asDriveFolder();
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new DriveContents()));
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }

    public static class DriveContentsResult implements Result {
        private final DriveContents driveContents;

        DriveContentsResult(DriveContents driveContents) {
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return new Status(true);
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }
}
