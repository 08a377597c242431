package polis.app.callrecorder.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class GCMServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File drive;
    private File recording;
    private long id;

    @Before
    public void finishedCallWithDriveLinked() throws Exception {
        drive = temp.newFolder("drive");
        System.setProperty("callrecorder.drive.dir", drive.getPath());
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        settings.setPoint(true);
        settings.setGoogleDriveEmail("a@b.c");
        settings.setGoogleDriveConnected(true);
        recording = temp.newFile("call.mp3");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[]{1, 2, 3});
        }
        RecordsDatabase db = new RecordsDatabase(app);
        id = db.insertRecord(new CallRecord("", "5551234", "out", System.currentTimeMillis(), 0, recording.getPath(), 0)).getRecordId();
        db.close();
    }

    @Test
    public void wifiOnlyUploadWaitsForWifiThenMarksTheRecordingUploaded() {
        GCMService.scheduleGoogleDriveUpload(app, id);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(drive, "CallRecorder").exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{"call.mp3"}, new File(drive, "CallRecorder").list((dir, name) -> !name.startsWith(".")));
        RecordsDatabase db = new RecordsDatabase(app);
        assertEquals(2, db.getRecordById(id).getGoogleDrive());
        db.close();
    }

    @Test
    public void uploadOnAnyNetworkDeletesTheLocalRecordingWhenAsked() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("google_drive_wifi_only", false)
                .putBoolean("google_drive_delete_uploaded_records", true).commit();

        GCMService.scheduleGoogleDriveUpload(app, id);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, new File(drive, "CallRecorder/call.mp3").length());
        assertFalse(recording.exists());
        RecordsDatabase db = new RecordsDatabase(app);
        assertEquals(0, db.getRecordById(id).getRecordId());
        db.close();
    }
}
