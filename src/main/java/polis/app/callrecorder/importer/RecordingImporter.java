/*
 * Rebuilds database entries from recording files already on disk. importRecordings optionally
 * recreates the tables, shows a non-cancellable horizontal progress dialog, and walks each
 * candidate folder on a worker thread. The folders are one per internal storage directory plus one
 * app-specific path per external one. importFolder parses each file name split on "_" into date,
 * time, phone and direction, looks up the contact name and inserts a CallRecord. When done, the
 * dialog is dismissed on the UI thread and, if asked, MainActivity's list is refreshed.
 */
package polis.app.callrecorder.importer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.ContactLookup;
import polis.app.callrecorder.store.RecordsDatabase;
import polis.app.callrecorder.storage.StoragePaths;

public class RecordingImporter {

    Context context;
    Activity activity;
    AppSettings settings;
    /**
     * Created in importRecordings and then updated from the worker thread in importFolder, so
     * importFolder must only run after importRecordings has set it.
     */
    ProgressDialog progressDialog;


    public RecordingImporter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        settings = AppSettings.getInstance();
        settings.init(context);
    }

    private void importFolder(String folderName){
        RecordsDatabase db = new RecordsDatabase(context);
        ContactLookup lookup = new ContactLookup(context);
        String type = "NotSet";
        Integer count = 0;

        File folder = new File(folderName);

        // A missing folder is created, so it then lists as empty rather than being skipped.
        if(!folder.isDirectory()){
            folder.mkdirs();
        }

        // If list() fails (for example when it returns null), the count falls back to 0 and the
        // loop does nothing.
        try {
            count = folder.list().length;
        } catch (Exception e){
            count = 0;
        }

        if(count != 0){
            progressDialog.setMax(count - 1);
        }
        for (int i = 0; i< count; i++) {
            progressDialog.setProgress(i + 1);

            String[] nameParts = folder.list()[i].split("_");
            // Only names with seven or eight parts are imported; anything else is ignored without
            // logging.
            if (nameParts.length == 7 || nameParts.length == 8) {
                try {
// nameParts[5] - phone
// nameParts[6] - In/Out_tag
// nameParts[0] - year
// nameParts[1] - month
// nameParts[2] - day
// nameParts[3] - hour
// nameParts[4] - min
                    GregorianCalendar cal = new GregorianCalendar();
                    // The month part is reduced by one because GregorianCalendar months start at
                    // 0, so a month part of 1 becomes 0.
                    cal.set(Integer.valueOf(nameParts[0]), Integer.valueOf(nameParts[1])-1, Integer.valueOf(nameParts[2]), Integer.valueOf(nameParts[3]), Integer.valueOf(nameParts[4]));
                    Long time = cal.getTimeInMillis();
                    String fileName = folder.listFiles()[i].getAbsolutePath();

                    type = "NotSet";
                    // A direction tag that starts with neither "Out" nor "In" keeps the type
                    // "NotSet".
                    if (nameParts[6].startsWith("Out")) {
                        type = "Out";
                    }
                    if(nameParts[6].startsWith("In")) {
                        type = "In";
                    }

                    String contactName = lookup.getContactName(nameParts[5]);
                    String phone = nameParts[5];
                    Integer locked = 0;
                    // An eighth name part marks the recording as locked (1); seven parts gives 0.
                    if(nameParts.length == 8){
                        locked = 1;
                    }

                    db.insertRecord(new CallRecord(contactName, phone, type, time,0, fileName, locked));

                } catch (Exception e) {
                    AppLog.error("Import", e.toString());
                }

            }
        }

        db.close();
    }

    public void importRecordings(boolean recreateDb, final boolean refreshList) {
        // When true, the existing tables are rebuilt before scanning, on the calling thread.
        if(recreateDb){
            RecordsDatabase db = new RecordsDatabase(context);
            db.recreateTables();
            db.close();
        }

        // The dialog is built and shown here, so this method must be called on the UI thread.
        progressDialog  = new ProgressDialog(activity);

        final ArrayList<String> folders = buildFolderList();

        progressDialog.setTitle(context.getString(R.string.importing_recordings));

        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.show();

        // Folders are processed one after another on a single worker thread, in the order
        // buildFolderList returns them.
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (String folder : folders) {
                    AppLog.error("Import", "FolderName = " + folder);
                    importFolder(folder);
                }

                // Dismissal and list refresh touch views, so they are posted back to the UI
                // thread. With refreshList true, the activity must be a MainActivity, or the cast
                // throws.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (refreshList) {
                            ((MainActivity) activity).showRecordings();
                        }
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Internal directories come first, each with "/CallRecorder" appended. Each external directory
     * gets the app-specific files path instead.
     */
    private ArrayList<String> buildFolderList(){
        ArrayList<String> folders = new ArrayList<String>();

        List<String> internal = StoragePaths.getStorageDirectories(context, false);
        for(String folder : internal){
            folders.add(folder + "/CallRecorder");
        }

        List<String> external = StoragePaths.getStorageDirectories(context, true);
        for(String folder : external){
            folders.add(folder + "/Android/data/polis.app.callrecorder/files/CallRecorder");
        }

        return folders;
    }
}
