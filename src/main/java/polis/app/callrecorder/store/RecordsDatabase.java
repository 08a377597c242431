/*
 * Stores call recordings in the SQLite database callRecorder at schema version 4, and maps rows of
 * tbl_records to CallRecord objects by column position. Most query and change methods open the
 * database, run one statement or loop, and close it again. insertRecord and refreshContactNames
 * resolve names through ContactLookup with the same rule: a hidden number stays hidden, an unknown
 * contact is saved as the number, and otherwise the contact name is saved. Readers turn a hidden
 * number into the localized hidden label for display only. onUpgrade chains the per-version steps
 * so that older files end with the same columns as onCreate.
 */
package polis.app.callrecorder.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import polis.app.callrecorder.R;

public class RecordsDatabase extends SQLiteOpenHelper {
	/**
	 * Kept for string resources, contact lookups and AppSettings during upgrades.
	 */
	private Context context;

	public RecordsDatabase(Context context) {
		// Version 4 here drives onUpgrade: a file at an older version gets the missing steps the
		// first time it is opened.
		super(context, "callRecorder", null, 4);
		this.context = context;
	}

	/**
	 * Adds call_duration and marks the app as on its first run again through AppSettings, using
	 * this helper's context.
	 */
	private void upgradeToV2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE tbl_records ADD COLUMN call_duration INTEGER");
		AppSettings appSettings = AppSettings.getInstance();
		appSettings.init(context);
		appSettings.setFirstRun(true);
	}

	private void upgradeToV3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE tbl_records ADD COLUMN note TEXT");
		// Added after call_duration, these columns put note at position 8 and cloud at 9, matching
		// onCreate.
		db.execSQL("ALTER TABLE tbl_records ADD COLUMN cloud INTEGER DEFAULT 0");
		db.execSQL("CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);");
	}

	private void upgradeToV4(SQLiteDatabase db) {
		// Appended after cloud, so dropbox is column 10 and google_drive 11 in upgraded tables, as
		// in onCreate.
		db.execSQL("ALTER TABLE tbl_records ADD COLUMN dropbox INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE tbl_records ADD COLUMN google_drive INTEGER DEFAULT 0");
	}

	public ArrayList<CallRecord> searchRecords(String query) {
		ArrayList<CallRecord> list = new ArrayList<>();
		String searchQuery = "SELECT  * FROM tbl_records WHERE contact_name LIKE ?"
				+ " OR phone_number LIKE ? OR note LIKE ?";
		// Wrapping the text in % matches it anywhere, so query 55 becomes %55% and finds 0155 or a
		// note containing 55. Because the text is bound as arguments, it is never parsed as SQL.
		String pattern = "%" + query + "%";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(searchQuery, new String[] { pattern, pattern, pattern });
		if (cursor.moveToFirst()) {
			do {
				CallRecord callRecord = new CallRecord();
				// Column positions follow the onCreate order; index 9, the cloud column, is not
				// read.
				callRecord.setRecordId(Integer.parseInt(cursor.getString(0)));
				callRecord.setContactName(cursor.getString(1));
				callRecord.setPhoneNumber(cursor.getString(2));
				callRecord.setCallState(cursor.getString(3));
				callRecord.setCallTime(cursor.getLong(4));
				callRecord.setFileName(cursor.getString(5));
				callRecord.setLocked(cursor.getInt(6));
				callRecord.setDuration(cursor.getInt(7));
				callRecord.setNote(cursor.getString(8));
				callRecord.setDropbox(cursor.getInt(10));
				callRecord.setGoogleDrive(cursor.getInt(11));

				// Only the returned object gets the localized label; the row keeps the stored
				// value.
				if (callRecord.getPhoneNumber().equals("hidden")) {
					callRecord.setContactName(context
							.getString(R.string.hidden));
				}
				list.add(callRecord);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Returns an empty record with id 0 when no row matches.
	 */
	public CallRecord getRecordById(long id) {

		CallRecord callRecord = new CallRecord();
		String selectQuery = "SELECT  * FROM tbl_records WHERE ID = " + id;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			callRecord.setRecordId(Integer.parseInt(cursor.getString(0)));
			callRecord.setContactName(cursor.getString(1));
			callRecord.setPhoneNumber(cursor.getString(2));
			callRecord.setCallState(cursor.getString(3));
			callRecord.setCallTime(cursor.getLong(4));
			callRecord.setFileName(cursor.getString(5));
			callRecord.setLocked(cursor.getInt(6));
			callRecord.setDuration(cursor.getInt(7));
			callRecord.setNote(cursor.getString(8));
			callRecord.setDropbox(cursor.getInt(10));
			callRecord.setGoogleDrive(cursor.getInt(11));
		}
		cursor.close();

		return callRecord;
	}

	public CallRecord insertRecord(CallRecord callRecord) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		String phoneNumber = callRecord.getPhoneNumber();
		// ContactLookup is called for every number, hidden ones too, but its result is ignored for
		// a hidden one.
		String contactName = new ContactLookup(context).getContactName(phoneNumber);

		if (callRecord.getPhoneNumber().equals("hidden")) {
			values.put("contact_name", callRecord.getPhoneNumber());
		} else {
			if (contactName.equals("unknown")) {
				values.put("contact_name", callRecord.getPhoneNumber());
			} else {
				values.put("contact_name", contactName);
			}
		}
		// The returned object carries the raw lookup result, which can be unknown while the row
		// holds the number.
		callRecord.setContactName(contactName);
		// Measures the file before the insert, so the file must already be complete at fileName;
		// an unreadable file gives 0.
		callRecord.setDuration(getRecordingDuration(callRecord.getFileName()));
		values.put("phone_number", callRecord.getPhoneNumber());
		values.put("call_state", callRecord.getCallState());
		values.put("call_time", callRecord.getCallTime());
		values.put("file_name", callRecord.getFileName());
		values.put("isLocked", callRecord.getLocked());
		values.put("call_duration", callRecord.getDuration());

		try {

			// note is not set, so it starts as NULL, and the cloud flags take their default of 0.
			// insert returns -1 on failure, and that value then becomes the record id.
			long id = db.insert("tbl_records", null, values);
			callRecord.setRecordId(id);
		} finally {
			db.close();
		}
		return callRecord;
	}

	/**
	 * The player is released on success and on an exception alike.
	 */
	private int getRecordingDuration(String filePath) {
		int duration = 0;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			duration = mp.getDuration();
			mp.reset();
			polis.app.callrecorder.AppLog.log("DB", "!!!duration = "
					+ String.valueOf(duration));
		} catch (IllegalArgumentException e) {
			polis.app.callrecorder.AppLog.log("DB", e.toString());
		} catch (IllegalStateException e) {
			polis.app.callrecorder.AppLog.log("DB", e.toString());
		} catch (IOException e) {
			polis.app.callrecorder.AppLog.log("DB", e.toString());
		} finally {
			mp.release();
		}
		return duration;
	}

	/**
	 * Drops and rebuilds both tables, losing every stored row and filter; the record table gets
	 * the same columns as onCreate.
	 */
	public void recreateTables() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS tbl_records");
		String CREATE_TBL_RECORD_TABLE = "CREATE TABLE tbl_records("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_name TEXT," + "phone_number TEXT,"
				+ "call_state TEXT," + "call_time NUMERIC," + "file_name TEXT,"
				+ "isLocked INTEGER," + "call_duration INTEGER,"
				+ "note TEXT," + "cloud INTEGER DEFAULT 0,"
				+ "dropbox INTEGER DEFAULT 0," + "google_drive INTEGER DEFAULT 0" + ");";
		db.execSQL(CREATE_TBL_RECORD_TABLE);
		db.execSQL("DROP TABLE IF EXISTS tbl_recording_filter");
		String CREATE_TBL_CALL_FILTER = "CREATE TABLE tbl_recording_filter("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "phone_number TEXT," + "state INTEGER DEFAULT 0);";
		db.execSQL(CREATE_TBL_CALL_FILTER);
		db.close();

	}

	public ArrayList<CallRecord> getAllRecords() {
		ArrayList<CallRecord> list = new ArrayList<>();
		// Newest calls first, by call_time.
		String selectQuery = "SELECT  * FROM tbl_records ORDER BY call_time DESC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				CallRecord callRecord = new CallRecord();
				callRecord.setRecordId(Integer.parseInt(cursor.getString(0)));
				callRecord.setContactName(cursor.getString(1));
				callRecord.setPhoneNumber(cursor.getString(2));
				callRecord.setCallState(cursor.getString(3));
				callRecord.setCallTime(cursor.getLong(4));
				callRecord.setFileName(cursor.getString(5));
				callRecord.setLocked(cursor.getInt(6));
				callRecord.setDuration(cursor.getInt(7));
				callRecord.setNote(cursor.getString(8));
				callRecord.setDropbox(cursor.getInt(10));
				callRecord.setGoogleDrive(cursor.getInt(11));

				if (callRecord.getPhoneNumber().equals("hidden")) {
					callRecord.setContactName(context
							.getString(R.string.hidden));
				}
				list.add(callRecord);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Deletes the row by id only; the recording file itself is not touched here.
	 */
	public void deleteRecord(CallRecord callRecord) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tbl_records", "id = ?",
				new String[] { String.valueOf(callRecord.getRecordId()) });
		db.close();
	}

	/**
	 * Returns the newest record by call_time, or an empty record with id 0 when the table is
	 * empty; only the first row of the sorted result is read.
	 */
	public CallRecord getLatestRecord() {
		CallRecord callRecord = new CallRecord();
		String selectQuery = "SELECT  * FROM tbl_records ORDER BY call_time DESC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			callRecord.setRecordId(Integer.parseInt(cursor.getString(0)));
			callRecord.setContactName(cursor.getString(1));
			callRecord.setPhoneNumber(cursor.getString(2));
			callRecord.setCallState(cursor.getString(3));
			callRecord.setCallTime(cursor.getLong(4));
			callRecord.setFileName(cursor.getString(5));
			callRecord.setLocked(cursor.getInt(6));
			callRecord.setDuration(cursor.getInt(7));
			callRecord.setNote(cursor.getString(8));
			callRecord.setDropbox(cursor.getInt(10));
			callRecord.setGoogleDrive(cursor.getInt(11));
		}
		cursor.close();
		db.close();
		return callRecord;
	}

	/**
	 * Writes every column except id and cloud back to the row with the record's id; with id 0 or a
	 * deleted id, no row changes.
	 */
	public void updateRecord(CallRecord record) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("contact_name", record.getContactName());
		values.put("phone_number", record.getPhoneNumber());
		values.put("call_state", record.getCallState());
		values.put("call_time", record.getCallTime());
		values.put("file_name", record.getFileName());
		values.put("isLocked", record.getLocked());
		values.put("call_duration", record.getDuration());
		values.put("note", record.getNote());
		values.put("dropbox", record.getDropbox());
		values.put("google_drive", record.getGoogleDrive());
		db.update("tbl_records", values, "id = ?",
				new String[] { String.valueOf(record.getRecordId()) });
		db.close();
	}

	public void refreshContactNames() {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT  * FROM tbl_records";
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Each row gets a fresh lookup and the same naming rule as insertRecord; updates
				// run on the same connection while the cursor stays open.
				String phoneNumber = cursor.getString(2);
				String contactName = new ContactLookup(context).getContactName(phoneNumber);
				ContentValues values = new ContentValues();

				if (phoneNumber.equals("hidden")) {
					values.put("contact_name", phoneNumber);
				} else {
					if (contactName.equals("unknown")) {
						values.put("contact_name", phoneNumber);
					} else {
						values.put("contact_name", contactName);
					}
				}

				db.update("tbl_records", values, "id = ?",
						new String[] { cursor.getString(0) });

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}

	public void resetCloudFlags() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("dropbox", 0);
			// The empty where clause makes SQLiteDatabase.update apply to every row.
			db.update("tbl_records", cv, "", new String[] {});
		} finally {
			db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first lets onUpgrade fall back to this method on a file that already has the
		// table, and that fallback loses all rows. Only tbl_records is created here;
		// tbl_recording_filter comes from upgradeToV3 or recreateTables.
		db.execSQL("DROP TABLE IF EXISTS tbl_records");
		String CREATE_TBL_RECORD_TABLE = "CREATE TABLE tbl_records("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_name TEXT," + "phone_number TEXT,"
				+ "call_state TEXT," + "call_time NUMERIC," + "file_name TEXT,"
				+ "isLocked INTEGER," + "call_duration INTEGER,"
				+ "note TEXT,cloud INTEGER DEFAULT 0,"
				+ "dropbox INTEGER DEFAULT 0,"
				+ "google_drive INTEGER DEFAULT 0" + ");";
		db.execSQL(CREATE_TBL_RECORD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch applies the steps between the two versions in order; for example, 2 to 4
		// runs upgradeToV3 then upgradeToV4. Any other pair rebuilds tbl_records through onCreate.
		if (newVersion == 2 && oldVersion == 1) {
			upgradeToV2(db);
		} else if (newVersion == 3 && oldVersion == 2) {
			upgradeToV3(db);
		} else if (newVersion == 3 && oldVersion == 1) {
			upgradeToV2(db);
			upgradeToV3(db);
		} else if (newVersion == 4 && oldVersion == 3) {
			upgradeToV4(db);
		} else if (newVersion == 4 && oldVersion == 2) {
			upgradeToV3(db);
			upgradeToV4(db);
		} else if (newVersion == 4 && oldVersion == 1) {
			upgradeToV2(db);
			upgradeToV3(db);
			upgradeToV4(db);
		} else {
			onCreate(db);
		}
	}

}
