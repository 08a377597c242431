/*
 * Uploads call recordings to a "CallRecorder" folder in Google Drive without any screen. The
 * constructor connects when settings say an account is linked. onConnected then finds the folder
 * or creates it, stores its encoded id in AppSettings and starts uploadPendingRecordings. That
 * method reloads all records and queries the folder by file name for each one still pending: a
 * match marks the record done, otherwise it is marked as uploading and passed to uploadRecording.
 * uploadRecording writes the file into new Drive contents and creates the Drive file. Then,
 * depending on the delete setting, it removes the local file and its record or marks the record
 * done.
 */
package polis.app.callrecorder.cloud.drive;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class GoogleDriveUploader implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient client;
    String accountName = null;
    Context context;
    AppSettings preferences;
    /**
     * The query callbacks share this list and reach records by index. It is cleared and refilled
     * on every call to uploadPendingRecordings.
     */
    List<CallRecord> recordings = new ArrayList<>();

    /**
     * Without a stored connected flag and email no client is built, so client stays null.
     */
    public GoogleDriveUploader(Context ctx) {
        context = ctx;
        preferences = AppSettings.getInstance();
        preferences.init(context);
        accountName = preferences.getGoogleDriveEmail();
        if (preferences.isGoogleDriveConnected() && accountName != null) {
            connect(accountName);
        }
    }

    /**
     * Once the new folder's id is stored, pending uploads start at once.
     */
    private void createFolder() {
        MetadataChangeSet folderMetadata = new MetadataChangeSet.Builder()
                .setTitle("CallRecorder").build();

        DriveFolder folder = Drive.DriveApi.getRootFolder(client);
        folder.createFolder(client, folderMetadata).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult result) {
                if (result.getStatus().isSuccess()) {
                    preferences.setGoogleDriveFolderId(result.getDriveFolder().getDriveId().encodeToString());
                    uploadPendingRecordings();
                }
            }
        });
    }

    // Upload state of a recording: 0 = pending, 1 = uploading, 2 = done
    public void uploadPendingRecordings() {
        // The database is closed before any query is sent, and each callback opens its own to save
        // its update.
        recordings.clear();
        RecordsDatabase db = new RecordsDatabase(context);
        recordings.addAll(db.getAllRecords());
        db.close();
        for (int i = 0; i < recordings.size(); i++) {
            // Only pending records (0) are queried, so records already uploading (1) or done (2)
            // are skipped.
            if (recordings.get(i).getGoogleDrive() == 0) {
                final int itemIndex = i;
                final String fileName = new File(recordings.get(i).getFileName()).getName();
                Query query = new Query.Builder().
                        addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();

                DriveFolder folder = DriveId.decodeFromString(preferences.getGoogleDriveFolderId()).asDriveFolder();
                folder.queryChildren(client, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        // A failed query has no buffer; the record stays pending.
                        if (!result.getStatus().isSuccess())
                            return;
                        // A file with the same title already in the folder counts as uploaded: the
                        // record is set to 2 and nothing is sent.
                        if (result.getMetadataBuffer().getCount() > 0) {
                            AppLog.error("GoogleDrive", "!!!file already exists with name " + fileName);
                            recordings.get(itemIndex).setGoogleDrive(2);
                            RecordsDatabase rdb = new RecordsDatabase(context);
                            rdb.updateRecord(recordings.get(itemIndex));
                            rdb.close();
                        }
                        else{
                            // The record is saved as uploading (1) before the upload starts, so a
                            // later run that sees 1 skips it.
                            recordings.get(itemIndex).setGoogleDrive(1);
                            RecordsDatabase rdb = new RecordsDatabase(context);
                            rdb.updateRecord(recordings.get(itemIndex));
                            rdb.close();
                            uploadRecording(recordings.get(itemIndex));
                            AppLog.error("GoogleDrive", "!!! file uploading in progress " + fileName);
                        }
                        result.getMetadataBuffer().release();
                    }
                });
            }
        }
    }

    /**
     * Connection failures are ignored: no folder is stored and nothing is uploaded.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void connect(String accountName) {
        // Each call builds a new client for the given account with this object as its listener.
        // connect() returns at once, and onConnected carries on the work.
        client = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .setAccountName(accountName)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        client.connect();
    }

    public void uploadRecording(final CallRecord record) {
        // When the client is not connected nothing is uploaded, and the record is set back to
        // pending (0).
        if (client.isConnected()) {
            final File file = new File(record.getFileName());
            // The Drive title is the local file name without directories, which is what
            // uploadPendingRecordings matches on.
            final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("audio/file").build();

            Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {

                    OutputStream outputStream = result.getDriveContents().getOutputStream();
                    // If the file cannot be opened or read, the exception is printed and the Drive
                    // file is still created with the bytes copied so far.
                    try (FileInputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    DriveFolder folder = DriveId.decodeFromString(preferences.getGoogleDriveFolderId()).asDriveFolder();
                    folder.createFile(client, metadataChangeSet, result.getDriveContents()).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                        @Override
                        public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                            // On success the delete setting decides the outcome: either the local
                            // file and its database row are removed, or the record is marked done
                            // (2).
                            if (driveFileResult.getStatus().isSuccess()) {
                                AppLog.error("GoogleDrive", "!!file uploaded successfully: " + file.getName());
                                RecordsDatabase db = new RecordsDatabase(context);
                                if (preferences.isGoogleDriveDeleteUploadedRecords()){
                                    AppLog.error("GoogleDrive", "Delete uploaded " + record.getFileName());
                                    try {
                                        // The row is deleted whatever File.delete returns.
                                        new File(record.getFileName()).delete();
                                        db.deleteRecord(record);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    AppLog.error("GoogleDrive", "Mark recording as uploaded" + record.getFileName());
                                    record.setGoogleDrive(2);
                                    db.updateRecord(record);
                                }
                                db.close();
                            } else {
                                // A failed create also marks the record 2, so
                                // uploadPendingRecordings does not query it again.
                                record.setGoogleDrive(2);
                                RecordsDatabase db = new RecordsDatabase(context);
                                db.updateRecord(record);
                                db.close();
                            }
                        }
                    });
                }
            });
        } else {
            record.setGoogleDrive(0);
            RecordsDatabase db = new RecordsDatabase(context);
            db.updateRecord(record);
            db.close();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Look up the app folder in Drive, creating it when it is missing
        Query query = new Query.Builder().
                addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, "CallRecorder"),
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"),
                        Filters.eq(SearchableField.TRASHED, false))).build();
        Drive.DriveApi.getRootFolder(client).queryChildren(client, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                // A failed folder query ends the run: no folder is created and nothing is uploaded
                // until the next connection.
                if (!result.getStatus().isSuccess())
                    return;
                if (result.getMetadataBuffer().getCount() > 0) {
                    // The first matching folder's id is stored before uploads start, because
                    // uploadPendingRecordings decodes it for every query.
                    preferences.setGoogleDriveFolderId(result.getMetadataBuffer().get(0).getDriveId().encodeToString());
                    uploadPendingRecordings();
                } else {
                    createFolder();
                }
                result.getMetadataBuffer().release();
            }
        });
    }
}
