// A stand-in for Google Play services' Drive entry point, here so the app's code runs. Google
// Drive is a server that can't be had: this stand-in keeps Drive in a folder on this machine named
// by the system property "callrecorder.drive.dir" (default: callrecorder-drive under
// java.io.tmpdir); see DriveFolder for how it is laid out.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");
    public static final DriveApi DriveApi = new DriveApi();
}
