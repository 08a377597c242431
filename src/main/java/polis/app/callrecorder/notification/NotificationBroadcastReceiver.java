package polis.app.callrecorder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.store.AppSettings;

/**
 * Receives the delete intent of the recordings notification: once the user dismisses it, the
 * counter and the pending recordings start again, so the next recording gets a single
 * notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("notification_cancelled".equals(intent.getAction()))
        {
            AppSettings settings = AppSettings.getInstance();
            settings.init(context);
            settings.resetNotificationCounter();

            RecordingNotifier.getInstance().pendingRecordings.clear();
        }
    }
}
