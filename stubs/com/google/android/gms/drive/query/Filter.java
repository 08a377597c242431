// A stand-in for Google Play services' Drive query filter, here so the app's code runs: a test
// on an item's metadata.
package com.google.android.gms.drive.query;

import java.util.Properties;

public interface Filter {
    boolean matches(Properties metadata);
}
