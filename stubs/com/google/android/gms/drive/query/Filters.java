// A stand-in for Google Play services' Drive query filters, here so the app's code runs.
package com.google.android.gms.drive.query;

import java.util.Properties;

public final class Filters {

    public static Filter eq(final SearchableField field, final Object value) {
        return new Filter() {
            @Override
            public boolean matches(Properties metadata) {
                return String.valueOf(value).equals(metadata.getProperty(field.key));
            }
        };
    }

    public static Filter and(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Properties metadata) {
                for (Filter filter : filters) {
                    if (!filter.matches(metadata))
                        return false;
                }
                return true;
            }
        };
    }
}
