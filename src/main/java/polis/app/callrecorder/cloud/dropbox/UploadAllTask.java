/*
 * Uploads every record still in state 0 on a background thread, one after another through
 * DropboxHelper.uploadRecording, while advancing a progress dialog and stopping early once
 * cancelled. The dialog comes from DropboxHelper.startUploadAll and is dismissed here when a run
 * completes.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class UploadAllTask extends AsyncTask<String, Boolean, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private ProgressDialog progressDialog;

    private DropboxHelper helper;

    public UploadAllTask(Context context, DbxClientV2 client, ProgressDialog progressDialog, DropboxHelper helper) {
        this.context = context;
        this.client = client;
        this.progressDialog = progressDialog;
        this.helper=helper;
    }

    protected Boolean doInBackground(String... params) {
        boolean succeeded = true;

        List<CallRecord> list = new ArrayList<CallRecord>();
        RecordsDatabase db = new RecordsDatabase(context);
        list.addAll(db.getAllRecords());
        // The maximum counts all records, including skipped ones, so progress moves once per
        // record.
        progressDialog.setMax(list.size());
        AppLog.log("Dropbox UploadAllFilesUI  Files = ", String.valueOf(list.size()));
        int i = 0;
        for (CallRecord record : list) {
            i++;
            progressDialog.setProgress(i);
            // Cancellation is checked before each record, so an upload in progress finishes first
            // and the result becomes false.
            if (isCancelled()){
                succeeded = false;
                break;
            }
            if (record.getDropbox()==0) {
                // Saved as 1 before uploading; UploadRecordingTask only handles state 0, so it
                // leaves this record alone meanwhile.
                record.setDropbox(1);
                db.updateRecord(record);
                // uploadRecording returns true on every path, so the result here turns false only
                // through cancellation.
                succeeded &= helper.uploadRecording(record.getFileName(), record);

            }
        }
        db.close();
        AppLog.log("Dropbox UploadAllFilesUI ", " is Ended");
        return succeeded;
    }



    /**
     * AsyncTask calls this only for a run that was not cancelled.
     */
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
    }
}
