/*
 * Uploads call recordings to Dropbox through the shared client in DropboxClient and keeps each
 * record's dropbox state in RecordsDatabase in step with the outcome. uploadRecording is the entry
 * point for one file: it runs uploadFile, which sends files under 8 MiB in one request via
 * uploadSmall and larger ones through a chunked upload session with retries, then deletes or marks
 * the record. getClient throws until either the constructor finds a stored token or
 * completeAuthentication stores a new one. Linking runs authorize and later
 * completeAuthentication; startUploadAll checks canUpload and hands a progress dialog to
 * UploadAllTask.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class DropboxHelper {

    Context context;

    AppSettings settings;

    /**
     * Created by startUploadAll and passed to UploadAllTask, which advances it and dismisses it.
     */
    ProgressDialog progressDialog;

    public DropboxHelper(Context context) {
        this.context = context;

        settings = AppSettings.getInstance();
        settings.init(context);
        if (settings.hasDropboxAccessToken()) {
            // initClient keeps a client that already exists, so a second helper or a later token
            // does not replace it.
            DropboxClient.initClient(settings.getDropboxAccessToken());
        }
    }


    /**
     * Returns true only when the upload completed; the small path also writes the record's state
     * through uploadSmall, while the chunked path reports through the return value alone.
     */
    private Boolean uploadFile(DbxClientV2 dbxClient, File localFile, CallRecord callRecord) {
        long size = localFile.length();

        // assume we've failed
        Boolean retValue = false;

        // 8 * 1024 * 1024 is 8,388,608 bytes; a file of exactly that size takes the chunked path.
        if (size < 8 * 1024 * 1024) {
            retValue = uploadSmall(localFile, callRecord);
        } else {
            final int MAX_RETRIES = 5;

            // Upload the file in chunks. We'll read it 8 MiB at a time, and upload each 8 MiB
            // chunk in its own API call.
            final int CHUNK_SIZE = 8 * 1024 * 1024;  // 8MiB
            // Bytes the server has accepted; it survives across retries and is replaced by the
            // server's correct offset after an offset mismatch.
            long offset = 0;
            int attempt = 0;
            // Stays null until a start call succeeds, so a retry after a failed start opens a new
            // session, while later retries reuse the existing one.
            String sessionId = null;

            // At most five attempts; break ends the loop on success or on an error that is not
            // retried, and retValue stays false if every attempt fails.
            while (attempt < MAX_RETRIES) {
                if (attempt > 0) {
                    System.out.printf("Retrying chunked upload (%d / %d attempts)\n",
                            attempt + 1, MAX_RETRIES);
                }
                attempt += 1;
                // Each attempt opens a fresh stream, closed when the attempt ends, and skips to the
                // current offset so a retry resumes at the byte the server expects.
                try (InputStream in = new FileInputStream(localFile)) {
                    in.skip(offset);

                    // (1) Start
                    if (sessionId == null) {
                        // The start call carries the first 8 MiB. For a 20 MiB file offset becomes
                        // 8 MiB here, one append brings it to 16 MiB and the last 4 MiB goes with
                        // the finish call; a 16 MiB file skips the append loop and finishes with 8
                        // MiB.
                        sessionId = dbxClient.files().uploadSessionStart()
                                .uploadAndFinish(in, CHUNK_SIZE)
                                .getSessionId();
                        offset += CHUNK_SIZE;
                        logProgress(offset, size);
                    }
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, offset);

                    // (2) Append
                    while (size - offset > CHUNK_SIZE) {
                        dbxClient.files().uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, CHUNK_SIZE);
                        offset += CHUNK_SIZE;
                        logProgress(offset, size);
                        // A new cursor is needed after each append because the cursor carries the
                        // offset the next call must match.
                        cursor = new UploadSessionCursor(sessionId, offset);
                    }

                    // (3) Finish
                    long remaining = size - offset;
                    // Chunked uploads use WriteMode.ADD and keep the file's modification time,
                    // whereas uploadSmall uses OVERWRITE and sets no client-modified time.
                    CommitInfo commitInfo = CommitInfo.newBuilder("/" + localFile.getName())
                            .withMode(WriteMode.ADD)
                            .withClientModified(new Date(localFile.lastModified()))
                            .build();

                    FileMetadata metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                            .uploadAndFinish(in, remaining);

                    System.out.println(metadata.toStringMultiline());
                    retValue=true;
                    break;

                } catch (RetryException ex) {
                    try {
                        // Waits the delay the server asked for before the next attempt; an
                        // interrupt only cuts the wait short.
                        Thread.sleep(ex.getBackoffMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } catch (NetworkIOException ex) {
                    // Network failures retry at once with the same offset and session.
                    continue;
                } catch (UploadSessionLookupErrorException ex) {
                    // When the server reports a different offset, the next attempt reopens the
                    // file and skips to that offset; other lookup errors end the upload.
                    if (ex.errorValue.isIncorrectOffset()) {
                        offset = ex.errorValue
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                    } else {
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        break;
                    }
                    continue;
                } catch (UploadSessionFinishErrorException ex) {
                    // Same offset recovery for the finish call, where the offset error is nested
                    // inside a lookup failure.
                    if (ex.errorValue.isLookupFailed() &&
                            ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        offset = ex.errorValue
                                .getLookupFailedValue()
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                    } else {
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        break;
                    }
                    continue;
                } catch (DbxException ex) {
                    // Any other Dropbox or file error ends the loop without further attempts.
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    break;
                } catch (IOException ex) {
                    System.err.println("Error reading from file \"" + localFile + "\": " + ex.getMessage());
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Sends the whole file in one request to a root path named after the file, replacing any file
     * already there. The result is true whenever no exception is thrown; the record becomes 2 when
     * metadata comes back and 0 on any exception.
     */
    private Boolean uploadSmall(File localFile, CallRecord callRecord){
        Boolean retValue = false;

        try (InputStream inputStream = new FileInputStream(localFile)) {
            FileMetadata metadata = DropboxClient.getClient().files()
                    .uploadBuilder("/"+localFile.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            if (metadata!=null){
                // Each branch opens its own RecordsDatabase and closes it after a single update.
                RecordsDatabase db = new RecordsDatabase(context);
                callRecord.setDropbox(2);
                db.updateRecord(callRecord);
                db.close();
            }
            retValue = true;
        } catch (DbxException | IOException e) {
            RecordsDatabase db = new RecordsDatabase(context);
            callRecord.setDropbox(0);
            db.updateRecord(callRecord);
            db.close();
        } catch (Exception e) {
            RecordsDatabase db = new RecordsDatabase(context);
            callRecord.setDropbox(0);
            db.updateRecord(callRecord);
            db.close();
            AppLog.log("!!!Dropbox", "File upload error: " + localFile.getName());

        }
        return retValue;
    }


    /**
     * Prints to standard output; for example 8,388,608 of 20,971,520 bytes prints 40.00%.
     */
    private static void logProgress(long uploaded, long total) {
        System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n", uploaded, total,
                100 * (uploaded / (double) total));
    }


    /**
     * Starts the Dropbox OAuth2 flow in the given activity; the token is only picked up later,
     * when completeAuthentication runs after the user returns.
     */
    private void authorize(Activity activity){
        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Logging out removes the stored token and calls resetCloudFlags on the database.
     */
    private void clearState(){
        settings.clearDropboxAccessToken();
        RecordsDatabase db = new RecordsDatabase(context);
        db.resetCloudFlags();
        db.close();
    }


    /**
     * Uploads one recording and settles its record: on success it deletes the file and the record
     * when the delete-after-upload setting is on, otherwise marks the record 2; any exception,
     * including an uninitialized client, sets it back to 0. It returns true on every path, so the
     * outcome lives only in the record's state.
     */
    public Boolean uploadRecording(String filePath, CallRecord callRecord){
        try {
                AppLog.log("!!!Dropbox ", "Start uploading file " + filePath);
                try {
                    File localFile = new File(filePath);
                    if (uploadFile(DropboxClient.getClient(), localFile, callRecord)){
                        AppLog.log("DropboxHelper", "File uploaded successfully" + filePath);
                        RecordsDatabase db = new RecordsDatabase(context);
                        if (settings.isDropboxDeleteUploadedRecords()) {
                            AppLog.log("DropboxHelper", "Delete uploaded " + callRecord.getFileName());
                            // The file deleted is the record's file name, not filePath;
                            // deleteRecord runs even when delete returns false, since only an
                            // exception skips it.
                            try {
                                (new File(callRecord.getFileName())).delete();
                                db.deleteRecord(callRecord);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppLog.log("DropboxHelper", "Mark recording as uploaded" + callRecord.getFileName());
                            callRecord.setDropbox(2);
                            db.updateRecord(callRecord);
                        }
                        db.close();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    RecordsDatabase db = new RecordsDatabase(context);
                    callRecord.setDropbox(0);
                    db.updateRecord(callRecord);
                    db.close();
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Reads the token from the finished OAuth flow; with none, nothing changes, and initClient
     * builds a client only if none exists yet.
     */
    public void completeAuthentication(){

        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null){
            settings.setDropboxAccessToken(accessToken);
            DropboxClient.initClient(settings.getDropboxAccessToken());
        }
    }


    /**
     * Works as a switch: with a stored token it logs out, otherwise it opens the Dropbox login.
     */
    public void toggleLink(Activity activity){
        if (settings.hasDropboxAccessToken()) {
            clearState();
        } else {
            authorize(activity);
        }
    }
    /**
     * Holds the running bulk upload so the dialog's Cancel button can stop it; set back to null on
     * cancel.
     */
    UploadAllTask uploadTask;
    /**
     * The dialog uses the caller's context and is shown before the connectivity check, so it
     * appears even when no upload starts; as the back key does not cancel it, its Cancel button
     * closes it in that case.
     */
    public void startUploadAll(Context context){
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dropbox));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AppLog.log("DropboxHelper", "Pressed Cancel ");
                // No task is running when the upload was not allowed to start
                if (uploadTask != null) {
                    // cancel(true) sets the flag that UploadAllTask checks before each record and
                    // interrupts its thread.
                    uploadTask.cancel(true);
                    uploadTask=null;
                }
            }
        });
        progressDialog.show();

        if (canUpload()) {
            uploadTask = new UploadAllTask(this.context, DropboxClient.getClient(), progressDialog, this);
            uploadTask.execute();
        }
    }

    /**
     * True when the active network is mobile data and the Wi-Fi-only setting is off, or when it is
     * Wi-Fi; for example, mobile data with Wi-Fi-only on gives false, and no active network gives
     * false.
     */
    public boolean canUpload(){
        boolean connected = false;
        boolean wifi = false;
        boolean mobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if ( activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            wifi = true;

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            mobile = true;

        boolean onlyWifi = settings.isDropboxWifiOnly();
        if (mobile && (!onlyWifi)){
            connected =true;
        } else {
            if (wifi) {
                connected=true;
            }
        }

        return connected;
    }
}
