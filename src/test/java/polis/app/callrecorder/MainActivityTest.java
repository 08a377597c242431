package polis.app.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import polis.app.callrecorder.settings.RecordingActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void setUp() {
        settings.init(app);
    }

    private void startWithAllPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void firstRunDefaultsReachTheServiceAndTheRecordingScreen() {
        startWithAllPermissions();

        assertFalse(settings.isFirstRun());
        // The service reads these three getters when a call starts.
        assertEquals("audio", settings.getRecordingMethod());
        assertEquals("wav", settings.getFileFormat());
        assertEquals("mic", settings.getAudioSource());
        RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals("audio", ((ListPreference) fragment.findPreference("recording_method")).getValue());
        assertEquals("WAV", ((ListPreference) fragment.findPreference("fileFormat")).getEntry());
        assertEquals("mic", ((ListPreference) fragment.findPreference("audioSource")).getValue());
    }

    @Test
    public void upgradeChoosesTheMethodThatFitsTheStoredFormat() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.lastUpdateTime = info.firstInstallTime + 1;
        settings.setFirstRun(false);
        settings.setFileFormat("mp4");
        settings.setRecordingMethod("audio");
        startWithAllPermissions();
        assertEquals("media", settings.getRecordingMethod());

        settings.setFixRecordingMethodSelectionDone(false);
        settings.setFileFormat("mp3");
        startWithAllPermissions();
        assertEquals("audio", settings.getRecordingMethod());
    }

    @Test
    public void searchIntentListsOnlyTheMatchingRecordings() {
        RecordsDatabase db = new RecordsDatabase(app);
        db.insertRecord(new CallRecord(null, "5550100", "In", 1L, 0, "/a.wav", 0));
        db.insertRecord(new CallRecord(null, "5559999", "Out", 2L, 0, "/b.wav", 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getItemCount());

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "0100"));
        shadowOf(Looper.getMainLooper()).idle();
        list = controller.get().findViewById(R.id.recordList);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals("5550100", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
    }
}
