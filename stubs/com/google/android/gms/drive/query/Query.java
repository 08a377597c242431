// A stand-in for Google Play services' Drive query, here so the app's code runs: an item matches
// when it passes every filter added.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    public boolean matches(Properties metadata) {
        return Filters.and(filters.toArray(new Filter[0])).matches(metadata);
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
