// A stand-in for Google Play services' GCM one-off task, here so the app's code runs: what
// GcmNetworkManager needs to run the task once through its service.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final long windowStartSeconds;
    final int requiredNetwork;
    final boolean updateCurrent;
    final Bundle extras;
    long readyAt;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        windowStartSeconds = builder.windowStartSeconds;
        requiredNetwork = builder.requiredNetwork;
        updateCurrent = builder.updateCurrent;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStartSeconds;
        private int requiredNetwork;
        private boolean updateCurrent;
        private Bundle extras = new Bundle();

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // The task runs once the window has opened and its network need holds; it keeps waiting
        // for the network past the window's end.
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            return this;
        }

        // 1: an unmetered network; any other value: a connected network
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        // Tasks are kept in memory only, so none outlives a restart, persisted or not.
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        // When true, a waiting task with the same tag and service is replaced; when false both wait.
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
