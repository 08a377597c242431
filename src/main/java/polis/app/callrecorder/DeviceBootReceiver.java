/*
 * On boot completion, reloads the settings singleton, resets the notification counter and
 * refreshes the recording notification. It then schedules storage cleanup only when a cleanup
 * interval is set.
 */
package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.storage.CleanStorageScheduler;
import polis.app.callrecorder.store.AppSettings;

public class DeviceBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// Get the app settings
			AppSettings appSettings = AppSettings.getInstance();
			// The singleton gets the receiver's context before any of its getters or setters are
			// used here.
			appSettings.init(context);

			// Reset the notification counter
			appSettings.resetNotificationCounter();

			// Refresh the recording notification
			RecordingNotifier recordingNotifier = RecordingNotifier.getInstance();
			recordingNotifier.init(context);
			recordingNotifier.refresh();

			// Schedule the storage cleanup
			if (appSettings.getCleanStorageInterval() != 0)
			{
				// An interval of zero leaves cleanup unscheduled; any other value, negative
				// included, schedules it.
				CleanStorageScheduler cleanStorageScheduler = new CleanStorageScheduler(context);
				cleanStorageScheduler.schedule();
			}
		}
	}
}
