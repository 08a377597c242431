package polis.app.callrecorder.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.service.KeepRecord;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

/**
 * The Dropbox jobs as a premium user runs them: link from the cloud settings, sync, keep a call,
 * delete uploaded, unlink. Uploads land in the Dropbox stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private File dropbox;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dropbox = temp.newFolder("dropbox");
        System.setProperty("callrecorder.dropbox.dir", dropbox.getPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
        settings = AppSettings.getInstance();
        settings.init(app);
        settings.setPoint(true);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private CallRecord record(String name, int size, int dropboxFlag) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = temp.newFile(name);
        Files.write(file.toPath(), bytes);
        RecordsDatabase db = new RecordsDatabase(app);
        CallRecord record = db.insertRecord(new CallRecord("", "5550100", "in",
                file.lastModified(), 0, file.getPath(), 0));
        record.setDropbox(dropboxFlag);
        db.updateRecord(record);
        db.close();
        return record;
    }

    private int flag(CallRecord record) {
        RecordsDatabase db = new RecordsDatabase(app);
        int flag = db.getRecordById(record.getRecordId()).getDropbox();
        db.close();
        return flag;
    }

    private void assertUploaded(CallRecord record) throws Exception {
        File local = new File(record.getFileName());
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(new File(dropbox, local.getName()).toPath()));
    }

    private void runUploads() {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Dropbox screen through the cloud settings' entry and links the account. */
    private PreferenceFragmentCompat openAndLink() {
        CloudSettingsActivity cloud = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        PreferenceFragment entries = (PreferenceFragment) cloud.getFragmentManager().findFragmentById(R.id.content_main);
        android.preference.Preference entry = entries.findPreference("dropbox");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent intent = shadowOf(cloud).getNextStartedActivity();
        assertEquals(DropboxPreferencesActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DropboxPreferencesActivity> controller =
                Robolectric.buildActivity(DropboxPreferencesActivity.class, intent).setup();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertFalse(screen.findPreference("dropbox_sync").isEnabled());
        screen.findPreference("dropbox_link").performClick();
        controller.pause().resume();
        return screen;
    }

    @Test
    public void linkedScreenSyncsEveryUnsentRecordingWholeOverWifiAndUnlinkingOffersThemAgain() throws Exception {
        CallRecord small = record("small.amr", 1000, 0);
        CallRecord large = record("large.amr", 17 * 1024 * 1024 + 5, 0);
        CallRecord sent = record("sent.amr", 10, 2);
        PreferenceFragmentCompat screen = openAndLink();

        assertTrue(settings.hasDropboxAccessToken());
        assertTrue(screen.findPreference("dropbox_sync").isEnabled());
        assertTrue(screen.findPreference("dropbox_wifi_only").isEnabled());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        screen.findPreference("dropbox_sync").performClick();
        runUploads();
        assertEquals(0, dropbox.list().length);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        screen.findPreference("dropbox_sync").performClick();
        runUploads();
        assertUploaded(small);
        assertUploaded(large);
        assertFalse(new File(dropbox, "sent.amr").exists());
        assertEquals(2, flag(small));
        assertEquals(2, flag(large));

        screen.findPreference("dropbox_link").performClick();
        assertNull(settings.getDropboxAccessToken());
        assertFalse(screen.findPreference("dropbox_sync").isEnabled());
        assertFalse(screen.findPreference("dropbox_wifi_only").isEnabled());
        assertEquals(0, flag(small));
        assertEquals(0, flag(large));
        assertEquals(0, flag(sent));
    }

    @Test
    public void syncWithDeleteUploadedRemovesTheLocalFileAndItsRow() throws Exception {
        CallRecord call = record("call.amr", 2000, 0);
        PreferenceFragmentCompat screen = openAndLink();
        screen.findPreference("dropbox_delete_uploaded_records").performClick();
        setNetwork(ConnectivityManager.TYPE_WIFI);

        screen.findPreference("dropbox_sync").performClick();
        runUploads();

        assertTrue(new File(dropbox, "call.amr").isFile());
        assertFalse(new File(call.getFileName()).exists());
        assertEquals(0, new RecordsDatabase(app).getAllRecords().size());
    }

    @Test
    public void failedUploadIsOfferedAgainByTheNextSync() throws Exception {
        CallRecord call = record("call.amr", 3000, 0);
        PreferenceFragmentCompat screen = openAndLink();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        System.setProperty("callrecorder.dropbox.dir", temp.newFile("not-a-folder").getPath() + "/dropbox");

        screen.findPreference("dropbox_sync").performClick();
        runUploads();
        assertEquals(0, flag(call));

        System.setProperty("callrecorder.dropbox.dir", dropbox.getPath());
        screen.findPreference("dropbox_sync").performClick();
        runUploads();
        assertUploaded(call);
        assertEquals(2, flag(call));
    }

    @Test
    public void keptCallIsUploadedThroughGcmOnceWifiComesUp() throws Exception {
        openAndLink();
        CallRecord call = record("call.amr", 4000, 0);
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        KeepRecord keep = Robolectric.buildActivity(KeepRecord.class).setup().get();
        keep.findViewById(R.id.keep_record_button_yes).performClick();
        runUploads();
        assertEquals(0, dropbox.list().length);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUploads();
        assertUploaded(call);
        assertEquals(2, flag(call));
    }
}
