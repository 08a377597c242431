// A stand-in for Google Play services' GCM network manager, here so the app's code runs. The
// scheduler lives in Google Play services on a device; here it lives in the app: scheduled tasks
// wait in memory and run on the main looper, once each, through their service's onRunTask as soon
// as their execution window has opened and their network need holds (1: an unmetered network,
// else a connected one). Waiting tasks are checked again on each schedule and on each
// connectivity change broadcast.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    private static final int NETWORK_UNMETERED = 1;
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OneoffTask> waiting = new ArrayList<>();
    private final Runnable runReady = new Runnable() {
        @Override
        public void run() {
            runReadyTasks();
        }
    };

    private GcmNetworkManager(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runReadyTasks();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new GcmNetworkManager(application);
        return instance;
    }

    public synchronized void schedule(OneoffTask task) {
        if (task.updateCurrent)
            cancelTask(task.tag, task.service);
        task.readyAt = SystemClock.uptimeMillis() + task.windowStartSeconds * 1000;
        waiting.add(task);
        handler.postDelayed(runReady, task.windowStartSeconds * 1000);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        for (int i = waiting.size() - 1; i >= 0; i--) {
            if (waiting.get(i).tag.equals(tag) && waiting.get(i).service == service)
                waiting.remove(i);
        }
    }

    private void runReadyTasks() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        boolean unmetered = connected && !connectivity.isActiveNetworkMetered();
        List<OneoffTask> ready = new ArrayList<>();
        synchronized (this) {
            for (OneoffTask task : waiting) {
                boolean networkHolds = task.requiredNetwork == NETWORK_UNMETERED ? unmetered : connected;
                if (networkHolds && task.readyAt <= SystemClock.uptimeMillis())
                    ready.add(task);
            }
            waiting.removeAll(ready);
        }
        for (OneoffTask task : ready) {
            try {
                task.service.newInstance().runTask(context, new TaskParams(task.tag, task.extras));
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
