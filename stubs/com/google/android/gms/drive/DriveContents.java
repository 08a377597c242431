// A stand-in for Google Play services' Drive contents, here so the app's code runs: the bytes of
// a file about to be created.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveContents {
    private final ByteArrayOutputStream contents = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return contents;
    }

    void writeTo(OutputStream out) throws IOException {
        contents.writeTo(out);
    }
}
