/*
 * Settings screen for where call recordings are stored and how old ones are cleaned up, backed by
 * the shared AppSettings. onCreateView wires five controls: the SD-card-write checkbox, a spinner
 * of storage roots from StoragePaths, an import button, a days button and a Clean now button.
 * Checking the box or picking a root saves the path and refreshes the file count, used space and
 * free space, which updateStats computes on a worker thread. Turning SD writing on opens
 * SdCardPermissionDialog, whose answer comes back through onPermissionResult. A finished manual
 * clean comes back through onFinished, which refreshes the stats.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.importer.RecordingImporter;
import polis.app.callrecorder.store.AppSettings;

/**
 * A storage settings fragment.
 * Shows information - used memory, free memory, count of files.
 * Allow user to select storage (sd card or in-app memory)
 * Allow manage clean storage settings.
 */

public class StorageFragment extends Fragment implements
        StorageCleaner.CleanFinishedListener, PermissionCallback{
    Spinner sdCardSpinner;
    CheckBox allowWriteCheckBox;
    ArrayAdapter<String> pathAdapter;
    private Button deleteOlderButton;
    private View rootView;
    private AppSettings settings;
    /**
     * This is the same list object the adapter displays. It is refilled in place, so
     * notifyDataSetChanged picks up the new entries.
     */
    ArrayList<String> sdCardPaths;

    /**
     * Selects the first spinner entry whose path occurs inside the saved path, falling back to
     * index 0 when none matches. For example, a saved path of "/storage/emulated/0/CallRecorder"
     * with entries ["/storage/sdcard1", "/storage/emulated/0"] selects index 1.
     */
    private void selectCurrentPath(){
        String currentPath = settings.getSdCard();
        int position = 0;
        for (int i = 0; i < sdCardPaths.size(); i++){
            if(currentPath.contains(sdCardPaths.get(i)))
            {
                position = i;
                break;
            }
        }
        if (currentPath != null){
            sdCardSpinner.setSelection(position);
        }
    }

    /**
     * Clean storage dialog
     */
    private void showDaysDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.number_of_days);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The fragment's view is passed only to supply layout parameters; with false, the dialog
        // layout is not attached to it.
        View dialogLayout = inflater.inflate(R.layout.dialog_clean_storage,
                (ViewGroup) getView(), false);
        final EditText input = (EditText) dialogLayout
                .findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.setView(dialogLayout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int count = 0;
                // Empty input is stored as 0 days, which cancels the daily alarm; Clean now then
                // does nothing. A number too large for an int keeps the saved days.
                if (!input.getText().toString().equals(""))
                    try {
                        count = Integer.valueOf(input.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                // The new day count is saved and shown on the button before the alarm is scheduled
                // or cancelled, so the receiver reads the new interval when the alarm fires.
                settings.setCleanStorageInterval(count);
                deleteOlderButton.setText(String.valueOf(count));
                if (count != 0)
                    new CleanStorageScheduler(getContext()).schedule();
                else
                    new CleanStorageScheduler(getContext()).cancel();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Return free space on current directory
     */
    private long getFreeSpace(){
        // File.getFreeSpace returns 0 when the path does not name a partition, which formatSize
        // then shows as "0 B".
        File directory = new File(settings.getCallRecordingDirectory());
        return directory.getFreeSpace();
    }

    /**
     * Count files in CallRecorder folder
     */
    private int countFiles() {
        int count;
        String path = settings.getCallRecordingDirectory();
        File directory = new File(path);
        try {
            // listFiles returns null when the path is missing or is not a directory; the
            // NullPointerException that follows is logged and the count becomes 0. Only top-level
            // entries are counted, and subfolders count as entries.
            count = directory.listFiles().length;
        } catch (NullPointerException e) {
            AppLog.error("StorageFragment", e.toString());
            count = 0;
        }
        return count;
    }

    /**
     * Representing bytes in human readable Units, example 1024 => 1KB
     */
    private static String formatSize(long size, boolean si) {
        // Chooses between SI steps of 1000 and binary steps of 1024. Values below one step are
        // shown in plain bytes, for example "999 B" in SI mode.
        int unit = si ? 1000 : 1024;
        if (size < unit)
            return size + " B";
        // exp is the floor of the logarithm in the chosen base. For 1500 in SI mode,
        // log(1500)/log(1000) is about 1.06, so exp is 1, the prefix is "k" and the result is "1.5
        // kB". For 2048 in binary mode the result is "2.0 KiB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        // Binary mode appends "i" to the letter. exp runs from 1 (k) up to 6 (E), which covers
        // every positive long value.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? ""
                : "i");
        return String.format(Locale.getDefault(), "%.1f %sB",
                size / Math.pow(unit, exp), pre);
    }

    /**
     * Return the size of a directory in bytes
     */
    private static long getDirectorySize(String path) {
        File dir = new File(path);
        long size = 0;
        // Adds the lengths of regular files and recurses into every other entry; a missing path or
        // a non-directory gives 0. Each file's name and length is also printed to standard output.
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    System.out.println(file.getName() + " "
                            + file.length());
                    size += file.length();
                } else {
                    size += getDirectorySize(file.getPath());
                }
            }
        }
        return size;
    }

    /**
     * This method update statistic on parent view
     */
    private void updateStats(final View view) {

        // Each call starts its own thread. Overlapping calls can finish in any order, and
        // whichever finishes last sets the labels.
        Thread mWorker = new Thread(new Runnable() {
            // Get Activity from View context, view always from activity
            Activity activity = (Activity) view.getContext();
            // These fields are initialised when the Runnable is constructed on the calling thread,
            // before the worker starts.
            String filesCount = "0";
            String occupiedSize = "0";
            String freeSize = "0";

            @Override
            public void run() {
                // Executed on other thread
                filesCount = String.valueOf(countFiles() - 1);
                occupiedSize = formatSize(getDirectorySize(settings.getCallRecordingDirectory()), true);
                freeSize = formatSize(getFreeSpace(), true);

                // Views may only be changed on the UI thread, so the three label updates are
                // posted back through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) view.findViewById(R.id.text_sd_card_total_files_value)).setText(filesCount);
                        ((TextView) view.findViewById(R.id.text_sd_card_memory_occupied_value)).setText(occupiedSize);
                        ((TextView) view.findViewById(R.id.text_sd_card_free_memory_value)).setText(freeSize);
                    }
                });
            }
        });

        mWorker.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        // AppSettings must be initialised before any of the reads below.
        settings = AppSettings.getInstance();
        settings.init(getActivity().getApplicationContext());

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // getSupportActionBar returns null when the host activity has no action bar, which is why
        // it is checked here.
        if (ab != null) {
            ab.setHomeButtonEnabled(false);
            ab.setTitle(getString(R.string.storage));// Title
        }

        allowWriteCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_sd_card_allow_to_write);
        // setChecked runs before either listener is attached, so restoring the saved state neither
        // saves anything nor opens the dialog.
        allowWriteCheckBox.setChecked(settings.isAllowWriteToSdCard());

        // On a click, the CheckBox first toggles itself, which fires the change listener below and
        // saves the new state; only then is this click listener called. So a true setting here
        // means the box was just turned on.
        allowWriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show dialog only if switch turning on
                if (settings.isAllowWriteToSdCard()) {
                    SdCardPermissionDialog dialog = new SdCardPermissionDialog(getActivity());
                    dialog.setListener(StorageFragment.this);
                    dialog.show();
                }
            }
        });

        // Show the write-to-sd-card option only if API version is bigger than 18
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout infoLayout = (FrameLayout) rootView.findViewById(R.id.frame_layout_allow_to_write_sd);
            infoLayout.setVisibility(View.VISIBLE);
        }

        // Rebuilds the root list for the new write setting and reselects the saved root within it.
        // It then stores the now-selected entry as the storage path and refreshes the stats.
        allowWriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAllowWriteToSdCard(isChecked);
                sdCardPaths.clear();
                sdCardPaths.addAll(StoragePaths.getStorageDirectories(getContext(), settings.isAllowWriteToSdCard()));
                pathAdapter.notifyDataSetChanged();
                selectCurrentPath();
                AppLog.error("StorageFragment", "spinnerSD selected position = " + String.valueOf(sdCardSpinner.getSelectedItemPosition()));
                // Whichever entry is selected after the list is rebuilt becomes the saved storage
                // path; this is index 0 when the old path is no longer listed.
                settings.setSdCard(sdCardPaths.get(sdCardSpinner.getSelectedItemPosition()), getActivity());
                updateStats(rootView);
            }
        });

        // Select sd card or phone memory to store call recordings
        sdCardSpinner = (Spinner) rootView
                .findViewById(R.id.spinner_sd_card_selection);
        // The listeners above run only after user input. By that time this list, the adapter and
        // the spinner have all been assigned.
        sdCardPaths = StoragePaths.getStorageDirectories(getContext(), settings.isAllowWriteToSdCard());
        AppLog.error("StorageFragment", " Size of listSD = " + String.valueOf(sdCardPaths.size()));
        pathAdapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, sdCardPaths);
        pathAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        sdCardSpinner.setAdapter(pathAdapter);
        // The saved root is restored before the selection listener is attached.
        selectCurrentPath();
        sdCardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Saves the chosen root, then re-reads the saved value so the spinner matches what
                // setSdCard stored.
                settings.setSdCard(sdCardPaths.get(position), getActivity());
                selectCurrentPath();
                updateStats(rootView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateStats(rootView);

        Button importButton = (Button) rootView.findViewById(R.id.button_import_recordings);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is cast to Activity for the importer; what the two boolean
                // flags do is decided inside RecordingImporter.
                RecordingImporter importer = new RecordingImporter(rootView.getContext(), (Activity)rootView.getContext());
                importer.importRecordings(true, false);
            }
        });

        deleteOlderButton = (Button) rootView
                .findViewById(R.id.button_number_picker_delete_records_older_then);
        // The button's label is the saved clean-up interval in days.
        deleteOlderButton.setText(String.valueOf(settings.getCleanStorageInterval()));
        deleteOlderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDaysDialog returns before the user answers; its OK button schedules the
                // interval just entered, or cancels the alarm at 0, and the check below schedules
                // the one saved before.
                showDaysDialog();
                if (settings.getCleanStorageInterval() != 0) {
                    // schedule for auto cleaning
                    CleanStorageScheduler scheduler = new CleanStorageScheduler(getContext());
                    scheduler.schedule();
                }
            }
        });

        // One cleaner is created per view and reused for every Clean now press. Passing this
        // fragment as the listener makes onFinished refresh the stats when a clean ends.
        final StorageCleaner cleaner = new StorageCleaner(rootView.getContext(), (Activity)rootView.getContext(), this);
        Button cleanButton = (Button) rootView
                .findViewById(R.id.button_clean_now);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleaner.startCleaning(true);
            }
        });

        return rootView;
    }

    @Override
    public void onFinished() {
        // Called on the UI thread after a manual clean finishes; it starts a fresh stats worker.
        updateStats(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPermissionResult(boolean parameterAllowed) {
        // Accepting re-checks a box that is already checked, which fires no change. Declining
        // unchecks the box, which runs the change listener, saves false and rebuilds the root
        // list.
        allowWriteCheckBox.setChecked(parameterAllowed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
