/*
 * Uploads a single recording on a background thread through DropboxHelper.uploadRecording, but
 * only when its stored state is 0, so a record marked 1 by UploadAllTask or 2 after an upload is
 * left alone.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import polis.app.callrecorder.store.CallRecord;

public class UploadRecordingTask extends AsyncTask<String, Boolean, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private CallRecord recording;

    private DropboxHelper helper;

    public UploadRecordingTask(Context context, DbxClientV2 client, DropboxHelper helper,  CallRecord recording) {
        this.context = context;
        this.client = client;
        this.helper=helper;
        this.recording=recording;
    }

    protected Boolean doInBackground(String... params) {
        boolean succeeded = true;

        if (recording.getDropbox()==0) {
            succeeded &= helper.uploadRecording(recording.getFileName(), recording);
        }
        return succeeded;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
