package polis.app.callrecorder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final long DAY = 86400000L;

    private Application app;
    private AppSettings settings;
    private StorageActivity activity;
    private String root;

    @Before
    public void setUp() {
        // As on a device, the spinner reports a selection only when it changed.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        settings.init(app);
        // The storage Robolectric offers the app; setSdCard makes its CallRecorder folder.
        root = app.getExternalFilesDir(null).getAbsolutePath();
        settings.setSdCard(root, app);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private File record(String name, int bytes, long age, int locked) throws Exception {
        File file = new File(settings.getCallRecordingDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        RecordsDatabase db = new RecordsDatabase(app);
        db.insertRecord(new CallRecord("5551234", "5551234", "In", System.currentTimeMillis() - age, 0, file.getAbsolutePath(), locked));
        db.close();
        return file;
    }

    private void open() {
        activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int records() {
        return new RecordsDatabase(app).getAllRecords().size();
    }

    private void days(String text) {
        activity.findViewById(R.id.button_number_picker_delete_records_older_then).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsTheFilesTheirSizeAndTheFreeSpace() throws Exception {
        record("a.wav", 1000, 0, 0);
        record("b.wav", 500, 0, 0);
        open();

        await(() -> !text(R.id.text_sd_card_free_memory_value).isEmpty());

        assertEquals("2", text(R.id.text_sd_card_total_files_value));
        assertEquals("1.5 kB", text(R.id.text_sd_card_memory_occupied_value));
        assertFalse(text(R.id.text_sd_card_free_memory_value).startsWith("0 "));
    }

    @Test
    public void listsTheStorageFolderThatHoldsRecordings() {
        open();

        Spinner folders = activity.findViewById(R.id.spinner_sd_card_selection);
        assertEquals(1, folders.getCount());
        assertEquals(root, folders.getSelectedItem());
    }

    @Test
    public void aFolderAndARootThatCannotBeWrittenKeepTheSavedFolder() throws Exception {
        File plain = File.createTempFile("storage", null);
        ShadowEnvironment.setExternalStorageDirectory(new File(plain, "root").toPath());

        settings.setSdCard(new File(plain, "card").getPath(), app);

        assertEquals(root, settings.getSdCard());
        assertEquals(app.getString(R.string.write_ext_storage_problem_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheSdCardDialogTakesTheWriteBack() {
        open();
        CheckBox allow = activity.findViewById(R.id.checkbox_sd_card_allow_to_write);

        allow.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow_to_write_to_sd_card), shadowOf(dialog).getTitle().toString());
        assertTrue(settings.isAllowWriteToSdCard());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertFalse(allow.isChecked());
        assertFalse(settings.isAllowWriteToSdCard());
    }

    @Test
    public void importListsTheRecordingsFoundInTheFolder() throws Exception {
        new File(settings.getCallRecordingDirectory(), "2024_01_15_10_30_5551234_In.wav").createNewFile();
        open();

        activity.findViewById(R.id.button_import_recordings).performClick();
        await(() -> records() > 0);

        CallRecord imported = new RecordsDatabase(app).getAllRecords().get(0);
        assertEquals("5551234", imported.getPhoneNumber());
        assertEquals("In", imported.getCallState());
    }

    @Test
    public void daysDialogStoresTheDaysAndSchedulesTheDailyCleaning() {
        open();

        days("30");

        assertEquals(30, settings.getCleanStorageInterval());
        assertEquals("30", text(R.id.button_number_picker_delete_records_older_then));
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void zeroDaysCancelsTheDailyCleaning() {
        open();

        days("30");
        days("0");

        assertEquals(0, settings.getCleanStorageInterval());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void daysBeyondAnIntKeepTheSavedDays() {
        settings.setCleanStorageInterval(30);
        open();

        days("99999999999");

        assertEquals(30, settings.getCleanStorageInterval());
        assertEquals("30", text(R.id.button_number_picker_delete_records_older_then));
    }

    @Test
    public void cleanNowDeletesOldRecordingsButTheLockedOnes() throws Exception {
        settings.setCleanStorageInterval(30);
        File old = record("old.wav", 10, 40 * DAY, 0);
        File locked = record("old_lock.wav", 10, 40 * DAY, 1);
        File recent = record("new.wav", 10, DAY, 0);
        open();

        activity.findViewById(R.id.button_clean_now).performClick();
        await(() -> records() == 2);

        assertFalse(old.exists());
        assertTrue(locked.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void afterARebootTheDailyAlarmCleansOldRecordings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("persistent_notification", true).commit();
        settings.incrementNotificationCounter();
        settings.setCleanStorageInterval(30);
        File old = record("old.wav", 10, 40 * DAY, 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(0, settings.getNotificationCounter());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        await(() -> records() == 0);

        assertFalse(old.exists());
    }
}
