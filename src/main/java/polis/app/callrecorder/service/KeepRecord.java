package polis.app.callrecorder.service;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.ContactLookup;
import polis.app.callrecorder.store.RecordsDatabase;

/**
 * Asks whether to keep the newest saved recording. Keeping it starts the enabled uploads;
 * discarding it deletes the row and the file.
 */
public class KeepRecord extends AppCompatActivity {

    AppSettings settings;
    CallRecord record;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.PlayerDarkTheme);
        }
        setContentView(R.layout.activity_keep_record);

        RecordsDatabase db = new RecordsDatabase(getBaseContext());
        record = db.getLatestRecord();
        db.close();

        // A negative id means there is no record to ask about, and the activity closes at once.
        if (record.getRecordId() >= 0) {
            ContactLookup contactLookup = new ContactLookup(this);
            String contactName = contactLookup.getContactName(record.getPhoneNumber());
            String name = contactName;
            // "unknown" is the value checked for when there is no contact name; the number is
            // shown instead. A "hidden" number overrides both.
            if (contactName.equals("unknown"))
                name = record.getPhoneNumber();
            if (record.getPhoneNumber().equals("hidden"))
                name = getString(R.string.hidden);

            ((ImageView) findViewById(R.id.keep_record_user_icon)).setImageDrawable(
                    contactLookup.getContactPhoto(record.getPhoneNumber()));
            ((TextView) findViewById(R.id.keep_record_text_user_name)).setText(name);

            final Button yesButton = (Button) findViewById(R.id.keep_record_button_yes);
            final Button noButton = (Button) findViewById(R.id.keep_record_button_no);
            // The row is already saved by the service, so keeping only triggers the enabled
            // uploads.
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (settings.isGoogleDriveConnected()) {
                        GCMService.scheduleGoogleDriveUpload(getApplicationContext(), record.getRecordId());
                    }
                    if (settings.hasDropboxAccessToken()) {
                        GCMService.scheduleDropboxUpload(getApplicationContext(), record.getRecordId());
                    }
                    finish();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RecordsDatabase db = new RecordsDatabase(getBaseContext());
                    db.deleteRecord(record);
                    // The last record id is reset to -1 before the file is deleted.
                    settings.setLastRecordingId(-1);
                    File recordingFile = new File(record.getFileName());
                    recordingFile.delete();
                    db.close();
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
