// A stand-in for Google Play services' Drive id, here so the app's code runs: an item's path
// below the Drive folder on this machine ("" for the root), which is also its encoded form.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    public String encodeToString() {
        return path;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    DriveId child(String name) {
        return new DriveId(path.isEmpty() ? name : path + "/" + name);
    }

    File file() {
        File drive = new File(System.getProperty("callrecorder.drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "callrecorder-drive").getPath()));
        return path.isEmpty() ? drive : new File(drive, path);
    }
}
