/*
 * Schedules and runs background uploads of single call recordings to Dropbox or Google Drive
 * through GcmNetworkManager one-off tasks. The schedule methods put the record id in the task
 * extras and tag the task by provider. They require Wi-Fi or any network according to that
 * provider's wifi-only setting. onRunTask later reads the id back, loads the record from
 * RecordsDatabase and picks the uploader by tag, but only if the provider is still connected. The
 * cancel methods remove pending work by the same tags, so the tag strings must match exactly
 * across all three places.
 */
package polis.app.callrecorder.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.drive.GoogleDriveUploader;
import polis.app.callrecorder.cloud.dropbox.DropboxClient;
import polis.app.callrecorder.cloud.dropbox.DropboxHelper;
import polis.app.callrecorder.cloud.dropbox.UploadRecordingTask;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class GCMService extends GcmTaskService {
    private static final String logTag = GCMService.class.getSimpleName();

    /**
     * Cancels by tag, so every pending Dropbox task scheduled by this service is removed,
     * whichever record id it carried.
     */
    public static void cancelDropboxSync(Context context) {
        GcmNetworkManager.getInstance(context).cancelTask(
                "oneoff_sync_dropbox",
                GCMService.class);
    }

    public static void scheduleDropboxUpload(Context context, long id) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);

        // The id is the only payload; onRunTask reads it back under the same "id" key.
        Bundle extras = new Bundle();
        extras.putLong("id", id);

        try {
            OneoffTask task;

            // The two builders differ only in the network requirement, which follows the Dropbox
            // wifi-only setting. The window lets the task run any time from now up to 3600 seconds
            // later. With setPersisted false it does not survive a reboot, and with
            // setUpdateCurrent false it does not override a task already pending under the same
            // tag.
            if(settings.isDropboxWifiOnly()){
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(1)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setUpdateCurrent(false)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(2)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setUpdateCurrent(false)
                        .build();
            }

            final GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);

            gcmNetworkManager.schedule(task);

            AppLog.error(logTag, "!!!oneoff Dropbox task scheduled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelGoogleDriveSync(Context context) {
        GcmNetworkManager.getInstance(context).cancelTask(
                "oneoff_sync_google_drive",
                GCMService.class);
    }

    /**
     * Same scheme as scheduleDropboxUpload, but uses the Google Drive tag and wifi-only setting.
     */
    public static void scheduleGoogleDriveUpload(Context context, long id) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);

        Bundle extras = new Bundle();
        extras.putLong("id", id);

        try {
            OneoffTask task;

            if(settings.isGoogleDriveWifiOnly()){
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(1)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setUpdateCurrent(false)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(2)
                        .setPersisted(false)
                        .setExtras(extras)
                        .setUpdateCurrent(false)
                        .build();
            }

            final GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);

            gcmNetworkManager.schedule(task);

            AppLog.error(logTag, "!!!oneoff Google Drive task scheduled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        long callRecordId;
        CallRecord callRecord;

        AppLog.error(logTag, "Dropbox, Google Drive onRunTask!!!");

        callRecordId = taskParams.getExtras().getLong("id");
        AppLog.error("id ", String.valueOf(callRecordId));

        RecordsDatabase db = new RecordsDatabase(getApplicationContext());
        // The database is closed right after the lookup, because only the CallRecord object is
        // needed from here on.
        callRecord = db.getRecordById(callRecordId);
        db.close();
        AppLog.error("!!! Dropbox Google Drive phone", callRecord.getPhoneNumber());

        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        // A tag that matches neither provider, or a provider that was disconnected after
        // scheduling, skips the upload silently.
        if (taskParams.getTag().equals("oneoff_sync_dropbox")) {
            if (settings.hasDropboxAccessToken()) {
                AppLog.error("Execute Dropbox upload ", callRecord.getPhoneNumber());

                DropboxHelper helper = new DropboxHelper(getApplicationContext());
                // The upload is handed to UploadRecordingTask, and the Google Drive branch to
                // GoogleDriveUploader; their outcome does not change the value this method
                // returns.
                UploadRecordingTask uploadTask = new UploadRecordingTask(getApplicationContext(), DropboxClient.getClient(), helper, callRecord);
                uploadTask.execute();
            }
        } else if (taskParams.getTag().equals("oneoff_sync_google_drive")) {
            if (settings.isGoogleDriveConnected()) {
                AppLog.error("Execute Google Drive upload ", callRecord.getPhoneNumber());
                GoogleDriveUploader uploader = new GoogleDriveUploader(getApplicationContext());
                uploader.uploadRecording(callRecord);
            }
        }

        // Success is returned on every path through this method, so the network manager does not
        // reschedule the task even when no upload took place.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }
}
