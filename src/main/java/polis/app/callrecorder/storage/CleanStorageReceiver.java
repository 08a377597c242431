/*
 * Starts a background clean of old recordings, without a progress dialog, each time this broadcast
 * arrives, such as from the daily alarm that CleanStorageScheduler sets.
 */
package polis.app.callrecorder.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CleanStorageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StorageCleaner cleaner = new StorageCleaner(context);
        cleaner.startCleaning(false);
    }
}
