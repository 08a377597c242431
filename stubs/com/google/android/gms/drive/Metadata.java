// A stand-in for Google Play services' Drive metadata, here so the app's code runs: an item a
// query found.
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
