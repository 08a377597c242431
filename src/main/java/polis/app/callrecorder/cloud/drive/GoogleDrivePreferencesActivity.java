/*
 * Shows the Google Drive settings screen, where the user links or unlinks a Google account and
 * starts a manual upload of recordings. The activity applies the stored theme, sets up a toolbar
 * whose arrow acts as Back, and hosts DrivePreferencesFragment, which does the work. Clicking the
 * link preference checks Google Play services and opens an account picker. The chosen email is
 * stored and a GoogleApiClient connects with it. On connection the fragment enables the sync and
 * Wi-Fi options and finds or creates a "CallRecorder" folder, storing its encoded id in
 * AppSettings. Sync runs on a worker thread and uploads each recording whose file name is not yet
 * in that folder. Connection failures go through a resolution flow guarded by a flag kept across
 * recreation.
 */
package polis.app.callrecorder.cloud.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

public class GoogleDrivePreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings are initialised with the application context before anything reads them. The
        // theme must be set here, ahead of super.onCreate and setContentView, or the inflated
        // views keep the default theme.
        AppSettings preferences = AppSettings.getInstance();
        preferences.init(this.getApplicationContext());

        if (preferences.isDarkTheme())
            this.setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        // setSupportActionBar just above makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleDrivePreferencesActivity.this.onBackPressed();
            }
        });
        // After a configuration change the restored fragment stays.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new DrivePreferencesFragment()).commit();
    }

    /**
     * Both callback interfaces serve the GoogleApiClient this fragment builds in connectDrive, so
     * the fragment alone hears of connection success and failure.
     */
    public static class DrivePreferencesFragment extends PreferenceFragmentCompat
            implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        /**
         * Request codes that onActivityResult uses to tell a connection-resolution result from an
         * account-picker result.
         */
        private static final int REQUEST_RESOLVE_ERROR = 1051;
        private static final int REQUEST_ACCOUNT_PICKER = 1052;
        /**
         * Static, so every instance of the fragment shares it. onSaveInstanceState stores it and
         * onCreate reloads it, and while it is true a second resolution is not started.
         */
        public static boolean resolvingError = false;
        AppSettings preferences;
        GoogleApiClient client;
        /**
         * Email of the linked account, read from settings in onCreate and replaced by the account
         * picker. It is null while no account has been chosen.
         */
        String accountName = null;
        private Preference linkPreference;
        private Preference wifiPreference;
        private Preference syncPreference;
        /**
         * Both dialogs are created anew by startSync and connectDrive, and the later callbacks
         * reach them only through these fields.
         */
        private ProgressDialog syncProgressDialog;
        private ProgressDialog connectDialog;

        private void startAccountPicker() {
            // Offers only accounts of type "com.google", with none preselected. The chosen name
            // comes back to onActivityResult under REQUEST_ACCOUNT_PICKER.
            Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            startActivityForResult(i, REQUEST_ACCOUNT_PICKER);
        }

        private void startSync() {
            // The dialog cannot be cancelled, so it stays up until the worker thread posts its
            // dismiss back to the UI thread.
            syncProgressDialog = new ProgressDialog(getActivity());
            syncProgressDialog.setCancelable(false);
            syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            syncProgressDialog.setProgress(0);
            syncProgressDialog.show();
            // The Drive calls in uploadRecordings are asynchronous. The loop, and with it the
            // dialog, ends once every query has been sent, while the uploads finish later in their
            // callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadRecordings();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            syncProgressDialog.dismiss();
                        }
                    });
                }
            }).start();
        }

        // Uploads every recording that has no file with the same title in the Drive folder yet
        private void uploadRecordings() {
            // Nothing is synced until onConnected or createFolder has stored the folder id.
            if (preferences.getGoogleDriveFolderId() == null)
                return;

            // Progress counts records, not bytes: with 5 records the maximum is 5, and the bar
            // shows 3 when the third record is reached.
            List<CallRecord> records = new ArrayList<>();
            RecordsDatabase database = new RecordsDatabase(getContext());
            records.addAll(database.getAllRecords());
            syncProgressDialog.setMax(records.size());
            int counter = 0;
            for (final CallRecord record : records) {
                counter++;
                syncProgressDialog.setProgress(counter);

                // The Drive title is the file's name without its directory, and that name is what
                // the query matches.
                final File file = new File(record.getFileName());
                final String name = file.getName();
                Query query = new Query.Builder().
                        addFilter(Filters.eq(SearchableField.TITLE, name)).build();
                // The folder id is decoded again for each record from the string stored by
                // onConnected or createFolder.
                DriveFolder folder = DriveId.decodeFromString(preferences.getGoogleDriveFolderId()).asDriveFolder();
                folder.queryChildren(client, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        // A failed query has no buffer; the record waits for the next sync.
                        if (!result.getStatus().isSuccess())
                            return;
                        // Any file in the folder with this title counts as already uploaded,
                        // whatever its contents. Only a count of zero starts uploadFile.
                        if (result.getMetadataBuffer().getCount() <= 0) {
                            uploadFile(file);
                        }
                        // The metadata buffer must be released after use, and this happens whether
                        // or not an upload was started.
                        result.getMetadataBuffer().release();
                    }
                });
            }
            // The records were copied into the list earlier, so the database is only needed until
            // the loop ends.
            database.close();
        }


        /**
         * Creates a folder titled "CallRecorder" in the Drive root and stores its encoded id only
         * on success. On failure no id is kept, and the next onConnected looks for the folder
         * again.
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
                    }
                }
            });
        }

        private void connectDrive(String accountName) {
            // The dialog opens before connect and is closed in onConnected or onConnectionFailed,
            // which both expect it to exist.
            connectDialog = new ProgressDialog(getActivity());
            connectDialog.setMessage(getString(R.string.connecting_to_google_drive));
            connectDialog.show();
            // Each call replaces any earlier client. The account name picks which signed-in
            // account Drive uses. connect() returns at once and the outcome arrives in a callback.
            client = new GoogleApiClient.Builder(getContext())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .setAccountName(accountName)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            client.connect();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
            // This switch handles only the resolution result. The flag is cleared whatever the
            // outcome, and on RESULT_OK the existing client reconnects unless it is already
            // connecting or connected.
            switch (requestCode) {
                case REQUEST_RESOLVE_ERROR:
                    resolvingError = false;
                    if (resultCode == Activity.RESULT_OK) {
                        if (!client.isConnecting() && !client.isConnected()) {
                            client.connect();
                        }
                    }
            }
            // The picked email is saved before connecting, but the link counts as made only once
            // onConnected sets the connected flag. A cancelled picker or null data changes
            // nothing.
            if (requestCode == REQUEST_ACCOUNT_PICKER) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        preferences.setGoogleDriveEmail(accountName);
                        connectDrive(accountName);
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.google_drive_preferances);
            // A fresh start clears the flag, and a recreated fragment gets back the value it
            // saved.
            resolvingError = savedInstanceState != null
                    && savedInstanceState.getBoolean("resolving_error", false);

            preferences = AppSettings.getInstance();
            preferences.init(getContext());
            accountName = preferences.getGoogleDriveEmail();

            linkPreference = findPreference("google_drive_link");
            // The click acts as a toggle: with a stored connection and an account it unlinks,
            // otherwise it tries to link.
            linkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (preferences.isGoogleDriveConnected() && accountName != null) {
                        // Unlinking disconnects the client and clears the connected flag and the
                        // email. It resets the title and summary to the login wording, disables
                        // the sync and Wi-Fi options and cancels Drive sync through GCMService.
                        client.disconnect();
                        preferences.setGoogleDriveConnected(false);
                        preferences.setGoogleDriveEmail(null);
                        linkPreference.setSummary(getString(R.string.login));
                        linkPreference.setTitle(getString(R.string.google_drive_link));
                        syncPreference.setEnabled(false);
                        wifiPreference.setEnabled(false);
                        GCMService.cancelGoogleDriveSync(getContext());
                    } else {
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        // Linking starts only when Google Play services report SUCCESS, and then
                        // the account picker opens.
                        int resultCode = googleAPI.isGooglePlayServicesAvailable(getContext());
                        AppLog.error("Google Drive", "Api result = " + String.valueOf(resultCode));
                        if (resultCode != ConnectionResult.SUCCESS) {
                            // For a user-resolvable error the status is checked again. An error
                            // dialog with request code 1 is shown only for missing, outdated or
                            // disabled services, and any other code leaves just the log line.
                            if (googleAPI.isUserResolvableError(resultCode)) {
                                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                                int result = availability.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
                                if (result != ConnectionResult.SUCCESS) {
                                    switch (result) {
                                        case (ConnectionResult.SERVICE_MISSING):
                                        case (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED):
                                        case (ConnectionResult.SERVICE_DISABLED):
                                            availability.getErrorDialog(getActivity(), result, 1).show();
                                            break;
                                    }
                                }
                            }
                        } else {
                            startAccountPicker();
                        }
                    }
                    // Returning false leaves the click unhandled by this listener, so the
                    // preference's default click handling still runs.
                    return false;
                }
            });

            syncPreference = findPreference("google_drive_sync");
            syncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each click starts a new sync with its own progress dialog.
                    startSync();
                    return false;
                }
            });

            wifiPreference = findPreference("google_drive_wifi_only");

            // An account linked earlier reconnects as soon as the screen is created, with no
            // picker.
            if (preferences.isGoogleDriveConnected() && accountName != null) {
                connectDrive(accountName);
            }
        }

        /**
         * Left empty because the preferences are loaded in onCreate with
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // connectDrive created connectDialog before calling connect, so the field is set here.
            if (connectDialog.isShowing())
                connectDialog.dismiss();
            // Only one resolution runs at a time.
            if (resolvingError)
                return;
            // The resolution is started from this fragment with REQUEST_RESOLVE_ERROR, so its
            // result comes to onActivityResult here, which reconnects on RESULT_OK.
            if (connectionResult.hasResolution()) {
                try {
                    // The flag is set only once the resolution activity has started. If sending
                    // fails, the exception is printed and the flag stays false.
                    startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
                            REQUEST_RESOLVE_ERROR, null, 0, 0, 0, null);
                    resolvingError = true;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                // With no resolution, the link is marked as not connected, Play services show
                // their own error dialog, and the error code is logged.
                preferences.setGoogleDriveConnected(false);
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(),
                        REQUEST_RESOLVE_ERROR).show();
                AppLog.error("Google Drive", "Connection error code:" + String.valueOf(connectionResult.getErrorCode()));
            }
        }

        /**
         * Copies the local file into new Drive contents in 1024-byte chunks and creates it in the
         * stored folder, titled with the file's name. Nothing happens when the client is not
         * connected. If the file cannot be opened or read, the exception is printed and createFile
         * still runs with the bytes copied so far.
         */
        public void uploadFile(final File file) {
            if (client.isConnected()) {
                final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).setMimeType("video/file").build();

                Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {

                        OutputStream outputStream = result.getDriveContents().getOutputStream();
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
                                if (driveFileResult.getStatus().isSuccess()) {
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnected(Bundle bundle) {
            // A successful connection marks the account as linked, switches the link preference to
            // its unlink wording and enables the sync and Wi-Fi options.
            preferences.setGoogleDriveConnected(true);
            linkPreference.setSummary(getString(R.string.logout));
            linkPreference.setTitle(getString(R.string.google_drive_unlink));
            syncPreference.setEnabled(true);
            wifiPreference.setEnabled(true);
            if (connectDialog.isShowing())
                connectDialog.dismiss();
            // Look up the app folder in Drive, creating it when it is missing
            Query query = new Query.Builder().
                    addFilter(Filters.and(Filters.eq(SearchableField.TITLE, "CallRecorder"),
                            Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"),
                            Filters.eq(SearchableField.TRASHED, false))).build();
            Drive.DriveApi.getRootFolder(client).queryChildren(client, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    // A failed query says nothing of the folder, so none is created.
                    if (!result.getStatus().isSuccess())
                        return;
                    try {
                        // When several folders match, the first result's id is kept.
                        if (result.getMetadataBuffer().getCount() > 0) {
                            preferences.setGoogleDriveFolderId(result.getMetadataBuffer().get(0).getDriveId().encodeToString());
                        } else {
                            createFolder();
                        }
                        result.getMetadataBuffer().release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        createFolder();
                    }
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the static flag so that onCreate can restore it after recreation.
            outState.putBoolean("resolving_error", resolvingError);
        }

        @Override
        public void onStop() {
            // The client stays null until connectDrive runs, so this check covers a screen where
            // no account was ever linked.
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            super.onStop();
        }
    }
}
