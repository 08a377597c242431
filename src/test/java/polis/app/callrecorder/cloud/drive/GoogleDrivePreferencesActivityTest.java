package polis.app.callrecorder.cloud.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class GoogleDrivePreferencesActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private PreferenceFragmentCompat screen;

    @Test
    public void premiumUserLinksAccountSyncsEveryRecordingOnceAndUnlinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File drive = temp.newFolder("drive");
        System.setProperty("callrecorder.drive.dir", drive.getPath());
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        RecordsDatabase db = new RecordsDatabase(app);
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            File file = temp.newFile(name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
            db.insertRecord(new CallRecord("", "555" + name.length(), "in", System.currentTimeMillis(), 0, file.getPath(), 0));
        }
        db.close();

        Activity cloud = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        ListView list = ((PreferenceFragment) cloud.getFragmentManager().findFragmentById(R.id.content_main))
                .getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);
        assertEquals(BuyPremiumActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        settings.setPoint(true);
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adView).getVisibility());
        shadowOf(list).performItemClick(1);
        activity = Robolectric.buildActivity(GoogleDrivePreferencesActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        screen = (PreferenceFragmentCompat) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_main);

        link();
        File folder = new File(drive, "CallRecorder");
        assertEquals("CallRecorder", settings.getGoogleDriveFolderId());
        sync();
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, uploaded(folder));
        sync();
        assertArrayEquals(new String[]{"a.mp3", "b.mp3"}, uploaded(folder));

        screen.findPreference("google_drive_link").performClick();
        assertFalse(settings.isGoogleDriveConnected());
        assertFalse(screen.findPreference("google_drive_sync").isEnabled());
        link();
        assertArrayEquals(new String[]{"CallRecorder"}, uploaded(drive));
    }

    @Test
    public void syncWithoutAFolderUploadsNothingAndTheLinkedScreenSurvivesRotation() throws Exception {
        // Drive can't be reached, so the folder lookup fails and no folder id is stored.
        System.setProperty("callrecorder.drive.dir", temp.newFile("drive").getPath());
        AppSettings settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        RecordsDatabase db = new RecordsDatabase(RuntimeEnvironment.getApplication());
        db.insertRecord(new CallRecord("", "5551", "in", System.currentTimeMillis(), 0, temp.newFile("a.mp3").getPath(), 0));
        db.close();
        ActivityController<GoogleDrivePreferencesActivity> controller = open();
        link();
        assertNull(settings.getGoogleDriveFolderId());
        sync();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(settings.isGoogleDriveConnected());
    }

    @Test
    public void aResolvedSignInFailureReconnects() {
        open();
        choose(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent resolution = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(resolution, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Still no account, so the reconnect fails and asks again.
        assertNotNull(shadow.getNextStartedActivityForResult());
    }

    private ActivityController<GoogleDrivePreferencesActivity> open() {
        ActivityController<GoogleDrivePreferencesActivity> controller =
                Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup();
        activity = controller.get();
        screen = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        return controller;
    }

    private void link() {
        choose(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@b.c"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(Intent account) {
        screen.findPreference("google_drive_link").performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, account);
    }

    private void sync() throws InterruptedException {
        screen.findPreference("google_drive_sync").performClick();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String[] uploaded(File folder) {
        String[] names = folder.list((dir, name) -> !name.startsWith("."));
        Arrays.sort(names);
        return names;
    }
}
