// A stand-in for Google Play services' GCM task service, here so the app's code runs:
// GcmNetworkManager creates the app's service and runs a task through onRunTask.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    // Called after an update of the app drops its tasks; the stand-in's tasks live in memory, so
    // it never calls this.
    public void onInitializeTasks() {
    }

    // Nothing binds to the service: GcmNetworkManager runs tasks through runTask.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    int runTask(Context context, TaskParams params) {
        attachBaseContext(context);
        return onRunTask(params);
    }
}
