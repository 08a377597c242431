package polis.app.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

/**
 * Started once per call with the extras "PhoneNumber" and "CallState". onStartCommand starts a
 * recorder, and onDestroy stops it and saves a database row for the call.
 */
public class CallRecorderService extends Service {
    String recordingMethod;
    String fileExtension;
    String timestamp;
    AppSettings settings;
    private String filePath;
    private AudioRecordingMethod audioRecorder = null;
    private AudioRecorder mediaRecorder = null;
    /**
     * These defaults stay in place when the start intent carries no extras.
     */
    String callState = "NotSet";
    String phoneNumber = "";
    String cleanedPhoneNumber = "";
    Long startTime = 0L;

    public CallRecorderService() {
    }

    private void showNotification(CallRecord rec) {
        RecordingNotifier notifier = RecordingNotifier.getInstance();
        notifier.init(this);
        notifier.notifyRecording(rec);
    }

    // Returns whether all permissions are accepted
    private boolean hasPermissions() {
        // All eight permissions must be granted. If any one is missing, both starting and stopping
        // are skipped.
        boolean granted = true;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this
                , android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }

        permissionGranted = ContextCompat.checkSelfPermission(this
                , android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.PROCESS_OUTGOING_CALLS)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            granted = false;
        }
        return granted;
    }

    /**
     * Return null as we don't need allow binding on this class
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        // The last-recording-successful flag is set on creation. In this class it is cleared only
        // when starting or stopping throws.
        settings.setLastRecordingSuccessful(true);
    }

    /**
     * onDestroy - Called by the system to notify a Service that it is no longer used and is being removed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the checks in onStartCommand, so stopping is only attempted when a recorder
        // could have been started. If recordingMethod was never set, the switch throws
        // NullPointerException. That is caught below and clears the
        // last-recording-successful flag.
        if (settings.isServiceStatus()) {
            if (hasPermissions()) {
                try {
                    switch (recordingMethod) {
                        case "audio":
                            audioRecorder.stop();
                            break;
                        case "media":
                            mediaRecorder.stop();
                            mediaRecorder.release();
                            break;
                        default:
                    }
                    if (settings.isSaveRecordsEnabled()) {
                        // The row is inserted 2000 ms later on the main looper, after the recorder
                        // has already been stopped.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RecordsDatabase db = new RecordsDatabase(getApplicationContext());
                                // The row stores startTime in milliseconds and the file path. Its
                                // other numeric fields are 0 and the name is empty.
                                CallRecord savedRecord = db.insertRecord(new CallRecord("", cleanedPhoneNumber,
                                        callState, startTime, 0, filePath, 0));
                                db.close();

                                // KeepRecord reads the newest database row, so it relies on this
                                // insert being the latest one.
                                if (settings.isSaveRecordQuestion()) {
                                    Intent dialogIntent = new Intent(getApplicationContext(), KeepRecord.class);
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // a Service context.
                                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dialogIntent);
                                } else {
                                    // Show notification
                                    showNotification(savedRecord);
                                    // Stays -1 if getRecordId throws, and both uploads are then skipped.
                                    long recordId = -1;
                                    try {
                                        recordId = savedRecord.getRecordId();
                                    } catch (Exception e) {

                                    }
                                    // Upload cloud if
                                    // User select it in settings
                                    try {
                                        if (settings.isGoogleDriveConnected()) {
                                            AppLog.debug("!!!Service", "!!! Service destroyed... Upload to Drive");
                                            if (recordId >= 0)
                                                GCMService.scheduleGoogleDriveUpload(getApplicationContext(), recordId);
                                        }
                                        if (settings.hasDropboxAccessToken()) {
                                            AppLog.debug("!!!Service", "!!! Service destroyed... Upload to Dropbox " + savedRecord.getPhoneNumber());
                                            if (recordId >= 0)
                                                GCMService.scheduleDropboxUpload(getApplicationContext(), recordId);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 2000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    settings.setLastRecordingSuccessful(false);
                }
            }
        }
    }

    /**
     * Reads the call details from the intent and starts recording with the
     * method, format and audio source chosen in the settings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File recordFolder;

        // Extras are read only when present; otherwise the number and state keep their field
        // values.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("PhoneNumber");
            callState = bundle.getString("CallState");
        }

        AppLog.debug("!!!Service", "onStartCommand: PhoneNumber=" + phoneNumber);
        AppLog.debug("!!!Service", "onStartCommand: CallState=" + callState);

        if (settings.isServiceStatus()) {
            if (hasPermissions()) {
                recordingMethod = settings.getRecordingMethod();
                fileExtension = settings.getFileFormat();

                String audioInput = settings.getAudioSource();
                // VOICE_CALL is the default. Later matches override earlier ones, so a value
                // containing both "mic" and "downlink" selects VOICE_DOWNLINK.
                int inputId = MediaRecorder.AudioSource.VOICE_CALL;
                if (audioInput.contains("mic"))
                    inputId = MediaRecorder.AudioSource.MIC;
                if (audioInput.contains("uplink"))
                    inputId = MediaRecorder.AudioSource.VOICE_UPLINK;
                if (audioInput.contains("downlink"))
                    inputId = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                if (audioInput.contains("communication"))
                    inputId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;


                // Only this folder is created. The file itself goes under getCallRecordingDirectory(),
                // which can name a different directory.
                recordFolder = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

                // A null or empty number becomes "hidden". KeepRecord shows that value as the
                // hidden-caller string.
                if (phoneNumber == null || phoneNumber.isEmpty()) phoneNumber = "hidden";
                // Removes '#' and '*', e.g. "*31#555" becomes "31555".
                cleanedPhoneNumber = phoneNumber.replaceAll("#|\\*", "");
                AppLog.debug("!!!Service:", "cleanedPhoneNumber = " + cleanedPhoneNumber);

                // Set timestamp
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale
                        .getDefault());
                Date now = new Date();
                startTime = now.getTime();
                timestamp = simpleDateFormat.format(now);

                // Set up the filePath
                filePath = settings.getCallRecordingDirectory() + timestamp + "_" + cleanedPhoneNumber
                        + "_" + callState + "." + fileExtension;

                if (!recordFolder.isDirectory()) {
                    recordFolder.mkdirs();
                }

                try {
                    switch (recordingMethod) {
                        case "audio":
                            AppLog.debug("!!!Service:", "onStartCommand Recording method = AUDIO !!!");
                            audioRecorder = new AudioRecordingMethod(filePath, fileExtension,
                                    inputId,
                                    getApplicationContext());
                            audioRecorder.start();
                            break;
                        case "media":
                            AppLog.debug("!!!Service:", "onStartCommand Recording method = MEDIA !!!");
                            mediaRecorder = new AudioRecorder(filePath, fileExtension, inputId);
                            mediaRecorder.prepare();
                            mediaRecorder.start();
                            break;
                        default:
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    settings.setLastRecordingSuccessful(false);
                }

            }
        }

        // The service is not restarted after being killed, so a call interrupted that way is not
        // resumed.
        return START_NOT_STICKY;
    }
}
