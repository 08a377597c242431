/*
 * Deletes call recordings older than the configured number of days on a background thread,
 * removing both the audio file and its database row. startCleaning first checks that the interval
 * is non-zero and can show a horizontal progress dialog. It then runs deleteOldRecordings on a new
 * thread. When progress is shown, it also dismisses the dialog and calls the CleanFinishedListener
 * on the UI thread. The recordings list is a field that is cleared and refilled from the database
 * on every run.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class StorageCleaner {
    Context context;
    Activity activity;
    AppSettings settings;
    ProgressDialog progressDialog;
    CleanFinishedListener finishListener;
    List<CallRecord> recordings = new ArrayList<>();

    public interface CleanFinishedListener {
        void onFinished();
    }

    /**
     * Leaves activity and finishListener null, so an instance built this way can only run
     * startCleaning(false).
     */
    public StorageCleaner(Context context) {
        this.context = context;

        settings = AppSettings.getInstance();
        settings.init(context);
    }

    public StorageCleaner(Context context, Activity activity, CleanFinishedListener finishListener) {
        this.context = context;
        this.activity = activity;
        this.finishListener = finishListener;

        settings = AppSettings.getInstance();
        settings.init(context);
    }

    private void deleteOldRecordings(boolean showProgress){
        Calendar cutoffTime = Calendar.getInstance();
        // The cutoff is the current time minus the interval in days. With an interval of 30, a
        // call made 31 days ago falls before the cutoff and is deleted, while one made 29 days ago
        // is kept.
        cutoffTime.add(Calendar.DATE, 0 - settings.getCleanStorageInterval());

        RecordsDatabase records = new RecordsDatabase(context);
        recordings.clear();
        recordings.addAll(records.getAllRecords());

        if(showProgress)
            progressDialog.setMax(recordings.size());

        Calendar recordingTime = Calendar.getInstance();

        for (int i = 0; i < recordings.size(); i++) {
            recordingTime.setTimeInMillis(recordings.get(i).getCallTime());

            // Only records whose locked value is 0 are removed, so locked recordings survive any
            // age.
            if(recordingTime.before(cutoffTime)
                    && recordings.get(i).getLocked() == 0)
            {
                try {
                    File file = new File(recordings.get(i).getFileName());
                    // The row is deleted when the file was removed or was already missing, which
                    // also prunes rows whose files are gone. A file that exists but cannot be
                    // deleted keeps its row until a later run.
                    if (file.delete() || !file.exists())
                        records.deleteRecord(recordings.get(i));
                } catch (Exception e) {
                    // A failure on one record is logged and the loop continues with the next one.
                    AppLog.error("CleanStorage", e.toString());
                }
            }
            if(showProgress)
                progressDialog.setProgress(i);
        }
        records.close();
    }

    public void startCleaning(boolean showProgress){
        // An interval of 0 turns cleaning off completely: no dialog and no thread are created, and
        // the finish listener is never called.
        if (settings.getCleanStorageInterval() != 0) {

            if(showProgress) {
                // The dialog needs the Activity from the three-argument constructor. It is not
                // cancelable, so it stays on screen until the worker dismisses it.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(context.getString(R.string.cleaning));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            Thread cleanStorageThread;
            cleanStorageThread = new Thread(new Runnable() {
                public void run() {
                    deleteOldRecordings(showProgress);
                    // Without progress nothing is reported when the work ends.
                    if(showProgress) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                finishListener.onFinished();
                            }
                        });
                    }
                }
            });
            cleanStorageThread.start();
        }
    }
}
