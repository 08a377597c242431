package polis.app.callrecorder.store;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.R;

@RunWith(RobolectricTestRunner.class)
public class RecordsDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void upgradesFromVersions1To3KeepTheRowsAndAddTheColumns() {
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        app.getDatabasePath("callRecorder").getParentFile().mkdirs();
        for (int version = 1; version <= 3; version++) {
            app.deleteDatabase("callRecorder");
            settings.setFirstRun(false);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("callRecorder"), null);
            old.execSQL("CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,"
                    + "phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER"
                    + (version >= 2 ? ",call_duration INTEGER" : "") + (version >= 3 ? ",note TEXT,cloud INTEGER DEFAULT 0" : "") + ")");
            old.execSQL("INSERT INTO tbl_records(contact_name,phone_number,call_state,call_time,file_name,isLocked)"
                    + " VALUES('Ann','5550100','In',7,'/r.wav',1)");
            old.setVersion(version);
            old.close();

            RecordsDatabase db = new RecordsDatabase(app);
            CallRecord row = db.getAllRecords().get(0);
            assertEquals("Ann", row.getContactName());
            assertEquals("5550100", row.getPhoneNumber());
            assertEquals(Long.valueOf(7), row.getCallTime());
            assertEquals(Integer.valueOf(1), row.getLocked());
            // The step to version 2 asks for the first-run setup again.
            assertEquals(version == 1, settings.isFirstRun());

            row.setDuration(42);
            row.setNote("call back");
            row.setDropbox(1);
            row.setGoogleDrive(1);
            db.updateRecord(row);
            row = db.getAllRecords().get(0);
            assertEquals(42, row.getDuration());
            assertEquals("call back", row.getNote());
            assertEquals(1, row.getDropbox());
            assertEquals(1, row.getGoogleDrive());
            db.close();
        }
    }

    @Test
    public void insertStoresTheNumberAsNameForHiddenAndUnknownCallers() {
        RecordsDatabase db = new RecordsDatabase(app);
        CallRecord hidden = db.insertRecord(new CallRecord(null, "hidden", "In", 1L, 0, "/h.wav", 0));
        CallRecord unknown = db.insertRecord(new CallRecord(null, "5550100", "Out", 2L, 0, "/u.wav", 0));

        assertEquals("hidden", db.getRecordById(hidden.getRecordId()).getContactName());
        assertEquals("5550100", db.getRecordById(unknown.getRecordId()).getContactName());
        // The list shows a hidden caller under the label, newest first.
        assertEquals(app.getString(R.string.hidden), db.getAllRecords().get(1).getContactName());
        db.close();
    }
}
