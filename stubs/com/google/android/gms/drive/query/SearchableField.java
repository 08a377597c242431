// A stand-in for Google Play services' Drive searchable fields, here so the app's code runs: each
// names a key of an item's metadata file (see DriveFolder).
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");
    public static final SearchableField MIME_TYPE = new SearchableField("mimeType");
    public static final SearchableField TRASHED = new SearchableField("trashed");

    final String key;

    private SearchableField(String key) {
        this.key = key;
    }
}
