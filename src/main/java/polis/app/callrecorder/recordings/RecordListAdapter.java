package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.ContactLookup;
import polis.app.callrecorder.store.RecordsDatabase;

public class RecordListAdapter
        extends RecyclerView.Adapter {


    private List<CallRecord> recordings;

    Snackbar undoSnackbar;

    ActionMode actionMode;
    public ContactLookup contactPhotoLoader;

    private View rowView;

    private List<CallRecord> deletedRecordings;

    private Activity activity;


    /**
     * RecordListAdapter constructor.
     *
     */
    public RecordListAdapter(Activity activity, List<CallRecord> recordings, List<CallRecord> deletedRecs) {
        this.activity = activity;
        this.recordings = recordings;
        this.deletedRecordings = deletedRecs;
        contactPhotoLoader = new ContactLookup(activity);
    }

    /**
     * Format call duration
     * @param millis in milliseconds
     * @return formatted string
     */
    private String formatDuration(long millis) {
        // Each unit subtracts what the larger unit already holds. For example, 3725000 ms gives hr
        // 1, min 2, sec 5 and prints "01:02:05". Hours wrap at whole days, so 90000000 ms shows as
        // "01:00:00".
        final long hr = TimeUnit.MILLISECONDS.toHours(millis) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis));
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        // Calls shorter than an hour show only minutes and seconds, for example "02:05".
        if (hr == 0)
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        else
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hr, min, sec);
    }

    /**
     * Format file size
     * @param bytes size in bytes
     * @param si use SI units (1000) instead of binary units (1024)
     * @return formated string representation of file size
     */
    private static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit that fits into bytes. For example, 1500000 bytes in SI
        // units gives exp 2 and prints "1.5 MB"; 2048 bytes in binary units gives "2.0 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The prefix index is exp-1 because the case exp 0 already returned above. The six
        // prefixes reach exabytes, which covers every positive long.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.getDefault(),"%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Get extension for the file
     * @param file File object to return extension for
     * @return extension for given file
     */
    private String getFileExtension(File file) {
        String name = file.getName();
        String ext = "";
        try {
            // When there is no dot, lastIndexOf returns -1 and substring throws. The exception is
            // swallowed and "" is returned.
            ext = name.substring(name.lastIndexOf("."));
        } catch (Exception e) {
        }
        return ext;
    }

    /*
     * This is an helper method that manages toggling an item
     * and hides or show the contextual action mode, based on the current
     * selection.
     */

    /**
     * Toggle selection on recording item
     * @param position recording item position
     * @param holder RecordViewHolder instance
     * @param view itemView
     */
    private void toggleSelection(int position, final RecordViewHolder holder, View view) {
        // toggle current item selection
        if (recordings.get(position).selectedPosition >= 0) {
            recordings.get(position).selectedPosition = -1;
        } else {
            // The selectedPosition field holds the item's list position while it is selected and -1 when it
            // is not, so every ">= 0" test in this class means "selected". Deletion and undo also
            // reuse this stored position as the index to restore the item to.
            recordings.get(position).selectedPosition = position;
        }
        View itemLayoutView = (View) view.getParent();
        if (recordings.get(position).selectedPosition >= 0) {
            animateSelect(view, holder);
            // make it selected view
            itemLayoutView.setSelected(true);
            itemLayoutView.setActivated(true);
        } else {
            // The contact photo is restored before the deselect animation runs, because selecting
            // replaced it with the check icon.
            holder.contactPhoto.setImageDrawable(contactPhotoLoader.getContactPhoto(recordings.get(position).getPhoneNumber()));
            animateDeselect(view, holder);
            itemLayoutView.setSelected(false);
            itemLayoutView.setActivated(false);
        }

        // updateActionMode rebinds every selected row and starts, retitles or ends the contextual
        // action bar based on the new count.
        updateActionMode();
    }

    /**
     * Animate contact photo view on item select
     * @param view contact photo ImageView
     * @param holder RecordViewHolder
     */
    private void animateSelect(View view, RecordViewHolder holder) {
        Animation scaleAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.contactPhoto.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
        holder.contactPhoto.startAnimation(scaleAnimation);
    }

    /**
     * Dial number to outgoing call activity
     * @param phoneNumber aka number to dial
     */
    private void dialNumber(String phoneNumber) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + phoneNumber));
        if (dialIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(dialIntent);
            AppLog.log("RecordListAdapter", "dial to "+phoneNumber);
        }
    }

    /**
     * Show dialog with recording details
     * @param recording recording object to show details for
     */
    private void showRecordingInfo(final CallRecord recording) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.recording_item_info, null);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.info_contact_image);
        imageView.setImageDrawable(contactPhotoLoader.getContactPhoto(recording.getPhoneNumber()));
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.info_call_state);
        // Any call state containing "In" counts as incoming, and everything else is shown as
        // outgoing.
        if (recording.getCallState().contains("In")) {
            iconView.setImageResource(R.drawable.call_incoming_normal);
        } else {
            iconView.setImageResource(R.drawable.call_outgoing_normal);
        }
        TextView contactName = (TextView) dialogView.findViewById(R.id.info_contact_name);
        contactName.setText(recording.getContactName());
        TextView callDate = (TextView) dialogView.findViewById(R.id.info_call_date);
        CharSequence dateStr = DateUtils.getRelativeDateTimeString(
                activity,
                recording.getCallTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
        callDate.setText(dateStr);
        TextView callDuration = (TextView) dialogView.findViewById(R.id.info_call_duration);
        callDuration.setText(formatDuration(recording.getDuration()));
        TextView callNote = (TextView) dialogView.findViewById(R.id.info_note);
        callNote.setText(recording.getNote());
        TextView phoneNumber = (TextView) dialogView.findViewById(R.id.info_phone_number);
        phoneNumber.setText(recording.getPhoneNumber());
        TextView path = (TextView) dialogView.findViewById(R.id.info_path);
        path.setText(recording.getFileName());
        TextView fileSize = (TextView) dialogView.findViewById(R.id.info_file_size);

        // The size is read from disk each time. File.length returns 0 for a missing file, which
        // shows as "0 B".
        fileSize.setText(formatFileSize(new File(recording.getFileName()).length(), true));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show dialog for a recording
     * @param recording recording object to show note for (add, edit or delete)
     * @param position recording item position
     */
    private void showNoteDialog(final CallRecord recording, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Use an EditText view to get user input.
        final TextInputEditText editText = new TextInputEditText(activity);
        editText.setText(recording.getNote());
        String posBtnText = activity.getString(R.string.add);
        // If the record already has a non-empty note, the button reads Save and a Delete button is
        // offered. Otherwise, it reads Add.
        if ((recording.getNote() != null) && (!recording.getNote().contentEquals("")))
            posBtnText = activity.getString(R.string.save);

        builder.setTitle(R.string.note);
        builder.setView(editText);
        builder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // save new note
                recording.setNote(editText.getText().toString());
                RecordsDatabase db = new RecordsDatabase(activity);
                db.updateRecord(recording);
                db.close();
                // refresh the note item
                notifyItemChanged(position);
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        if (posBtnText.contentEquals(activity.getString(R.string.save))) {
            builder.setNeutralButton(R.string.delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deleting a note stores an empty string rather than null, and the row
                            // treats both as having no note.
                            recording.setNote("");
                            RecordsDatabase db = new RecordsDatabase(activity);
                            db.updateRecord(recording);
                            db.close();
                            // refresh the note item
                            notifyItemChanged(position);
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Animate contact photo view on deselect
     * @param view ImageView to animate
     * @param holder RecordViewHolder animate
     */
    private void animateDeselect(View view, RecordViewHolder holder) {
        Animation scaleAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.contactPhoto.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.contactPhoto.startAnimation(scaleAnimation);
    }

    /**
     * Update context menu action mode based on items selected list
     */
    private void updateActionMode() {
        // if nothing is selected, destroy action mode
        int count = 0;
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).selectedPosition >= 0) {
                count++;
                // Selected rows are refreshed so their check marks match the selection.
                notifyItemChanged(i);
            }
        }
        // When the count drops to zero, the action mode is finished. Its destroy callback also
        // sets actionMode to null.
        if (count == 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        } else {
            // start action mode if it is not created yet
            if (actionMode == null)
                actionMode = ((AppCompatActivity)activity).startSupportActionMode(actionModeCallback);
        }

        if (actionMode != null) {
            // The action mode title shows how many items are selected.
            actionMode.setTitle(String.valueOf(count));
        }
    }

    /**
     * Action mode action callbacks handler
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        // called when the action mode is prepared
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false; // Return false if nothing is done
        }

        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean handled = true;

            switch (item.getItemId()) {
                case R.id.menu_share:
                    shareRecordings();

                    break;
                case R.id.menu_delete:
                    deleteSelected();
                    // Finishing the action mode triggers the destroy callback, which clears any
                    // selection left after the deletion.
                    mode.finish();
                    break;
                case R.id.menu_select_all:
                    selectAll();
                    break;
                case R.id.menu_lock:
                    toggleLock();
                    mode.finish();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        // called when the user exits the action mode; clear the selection
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selection is reset on exit, and the list is refreshed only if something was actually
            // selected.
            boolean res = false;
            for (int i = 0; i < recordings.size(); i++)
                if (recordings.get(i).selectedPosition >= 0) {
                    recordings.get(i).selectedPosition =  -1;
                    res = true;
                }
            if (res) notifyDataSetChanged();
            actionMode = null;
        }
    };

    /**
     * Open (play or view, based on configuration) the recording
     * @param position recording item position
     */
    private void openRecording(int position)
    {
        AppSettings settings = AppSettings.getInstance();
        // init is called before reading the setting, so the singleton is ready even if nothing
        // else has initialised it.
        settings.init(activity.getApplicationContext());
        if (settings.isUseExternalPlayer())
            viewRecording(position);
        else
            playRecording(position);

    }

    /**
     * Toggle recording lock state
     */
    private void toggleLock(){
        RecordsDatabase db = new RecordsDatabase(activity.getApplicationContext());
        for (int i = 0; i < recordings.size(); i++)
            if (recordings.get(i).selectedPosition >= 0)
            {
                if (recordings.get(i).getLocked() == 0) {
                    // lock
                    recordings.get(i).setLocked(1);
                    File recFile = new File(recordings.get(i).getFileName());
                    String ext = getFileExtension(recFile);
                    // The extension is taken from the last "." in the name, so "a.b.wav" becomes
                    // "a.b_lock.wav". If the name has no dot, ext is "", and replace("", "_lock")
                    // puts "_lock" between every character of the path.
                    String newName = recordings.get(i).getFileName().replace(ext, "_lock" + ext);
                    recFile.renameTo(new File(newName));
                    // The database is updated with the new file name below, so the record and the
                    // file on disk are meant to stay in step.
                    recordings.get(i).setFileName(newName);
                } else {
                    // unlock
                    recordings.get(i).setLocked(0);
                    File recFile = new File(recordings.get(i).getFileName());
                    // Unlocking only reverses a "_lock" that directly precedes a dot. The rename
                    // result is not checked, so the stored name changes even when the file rename
                    // fails.
                    String newName = recordings.get(i).getFileName().replace("_lock.", ".");
                    recFile.renameTo(new File(newName));
                    recordings.get(i).setFileName(newName);

                }
                // save to database
                db.updateRecord(recordings.get(i));
            }
        // update lockLayout state for item from recordings list
        notifyDataSetChanged();
        db.close();
    }

    /**
     * Play recording with embedded player
     * @param position recording item position
     */
    private void playRecording(int position)
    {
        File recordingFile = new File(recordings.get(position).getFileName());
        Intent playIntent = new Intent(activity, Player.class);
        // On API 23 and higher, a content URI from FileProvider is passed along with a
        // read-permission grant instead of a raw file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Start an activity to play the audio file.
            playIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri fileUri = FileProvider.getUriForFile(
                    activity,
                    "polis.app.callrecorder.fileprovider",
                    recordingFile
            );
            // The URI is passed as a string extra. The player gets the URI string and file name
            // from these extras.
            playIntent.putExtra("play_Uri", fileUri.toString());
            playIntent.putExtra("file_Name", recordingFile.getName());
        } else {
            playIntent.putExtra("play_Uri", Uri.fromFile(recordingFile).toString());
            playIntent.putExtra("file_Name", recordingFile.getName());
        }
        activity.startActivity(playIntent);
    }

    /**
     * Share recordings as attachments
     */
    private void shareRecordings()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.init(activity);
        // Sharing is available only with premium. Otherwise, the buy-premium screen opens instead.
        if (settings.isPoint() || settings.isPointHome())
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("audio/file");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.clear();
            for (int i = 0; i < recordings.size(); i++)
                if (recordings.get(i).selectedPosition >= 0) {
                    try {
                        String filePath = recordings.get(i).getFileName();
                        File mediaFile = new File(filePath);
                        // Sharing uses plain file URIs on every API level, unlike playback and
                        // viewing, which use FileProvider from API 23.
                        uris.add(Uri.fromFile(mediaFile));
                    } catch (Exception e) {
                        AppLog.log("RecordListAdapter", e.toString());
                    }
                }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.share_via)));
        } else {
            // Buy premium
            Intent buyPremiumIntent = new Intent(activity, BuyPremiumActivity.class);
            activity.startActivity(buyPremiumIntent);
        }

    }

    /**
     * View recordings app-chooser by MIME type
     * @param position recording item position
     */
    private void viewRecording(int position)
    {
        File recordingFile = new File(recordings.get(position).getFileName());
        // The MIME type is looked up from the text after the last dot. If the name has no dot, the
        // whole name is used, which usually yields null.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(recordingFile.getName().substring(recordingFile.getName().lastIndexOf(".") + 1));
        try {
            Intent viewIntent = new Intent();
            viewIntent.setAction(android.content.Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Start an activity to play the audio file.
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri =
                        FileProvider.getUriForFile(activity, "polis.app.callrecorder.fileprovider",
                                recordingFile);
                viewIntent.setDataAndType(contentUri, type);
            } else {
                viewIntent.setDataAndType(Uri.fromFile(recordingFile), type);
            }
            // ActivityNotFoundException means no app can open this type, and a toast tells the
            // user. IllegalArgumentException, which FileProvider throws for a path outside its
            // configured roots, is only logged.
            activity.startActivity(viewIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity, R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException iae) {
            AppLog.log("RecordListAdapter", iae.toString());
        }
    }

    /**
     * Delete recordings physically from disk
     */
    private void purgeDeletedRecordings() {
        // Each file is deleted before its database row. Deleting the list afterwards means every
        // queued record is handled, even when a file is already gone.
        RecordsDatabase db = new RecordsDatabase(activity.getApplicationContext());
        File recordingFile;
        for (CallRecord recording : deletedRecordings) {
            recordingFile = new File(recording.getFileName());
            recordingFile.delete();
            db.deleteRecord(recording);
        }
        deletedRecordings.clear();
        db.close();
    }

    /**
     * Delete recording items
     */
    private void deleteSelected()
    {
        int recsDeleted = 0;
        for (int i = 0; i < recordings.size(); i++) {
            AppLog.log("RecordListAdapter","callRecordList.size()=" + String.valueOf(recordings.size()));
            AppLog.log("RecordListAdapter","selectedPosition[" + String.valueOf(i) + "]="
                    + String.valueOf(recordings.get(i).selectedPosition));
            if (recordings.get(i).selectedPosition >= 0) {
                if (recordings.get(i).getLocked() != 1) {
                    // A new snackbar replaces the previous one, so the batch that one offered is
                    // purged before the first record of this deletion is queued.
                    if (recsDeleted == 0)
                        purgeDeletedRecordings();
                    deletedRecordings.add(recordings.get(i));
                    AppLog.log("RecordListAdapter", "delete item ["
                                    + recordings.get(i).getPhoneNumber() + "]" +
                                    " with selected position[" + String.valueOf(recordings.get(i).selectedPosition) + "]");
                    // After removing an item, the loop index is stepped back so the element that
                    // shifted into slot i is examined next. Without this step, every element right
                    // after a deleted one would be skipped.
                    recordings.remove(i);
                    notifyItemRemoved(i);
                    i--;
                    recsDeleted++;
                } else {
                    // A locked record is never deleted. Its selection is simply dropped, and its
                    // row is refreshed so the check mark disappears.
                    recordings.get(i).selectedPosition = -1;
                    notifyItemChanged(i);
                }
            }
        }
        if (recsDeleted > 0) {
            String snackbarActionName = activity.getString(R.string.undo).toUpperCase(Locale.getDefault());
            // The snackbar needs an anchor view; when nothing has focus, the content view is used.
            View snackbarView = activity.getCurrentFocus();
            if (snackbarView == null)
                snackbarView = activity.findViewById(android.R.id.content);
            if (snackbarView != null) {
                // The undo window lasts 10000 ms. Until it closes or a new deletion replaces it,
                // deleted records exist only in deletedRecordings and remain on disk.
                undoSnackbar = Snackbar
                        .make(snackbarView, String.valueOf(recsDeleted) + " " + activity.getResources().getString(R.string.deleted), 10000)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                AppLog.log("RecordListAdapter", "dismiss event = "+String.valueOf(event));
                                // A snackbar replaced by a newer one leaves the pending list to it.
                                if (snackbar != undoSnackbar)
                                    return;
                                switch (event) {
                                    case Snackbar.Callback.DISMISS_EVENT_ACTION:
                                        // restore deleted items to recordings list
                                        for (int i = 0; i < deletedRecordings.size(); i++) {
                                            // Each record is reinserted at the index saved in
                                            // selectedPosition when it was selected. Records are restored in
                                            // the order they were deleted, so earlier indices are
                                            // filled first and the later ones still land in their
                                            // original slots.
                                            recordings.add(deletedRecordings.get(i).selectedPosition, deletedRecordings.get(i));
                                            RecordListAdapter.this.notifyItemInserted(deletedRecordings.get(i).selectedPosition);
                                            // Clearing selectedPosition after reinsertion stops a restored
                                            // item from coming back already selected.
                                            recordings.get(deletedRecordings.get(i).selectedPosition).selectedPosition = -1;
                                        }
                                        deletedRecordings.clear();
                                        if (!recordings.isEmpty())
                                            AppLog.log("RecordListAdapter", "list is populated after UNDO delete");

                                        break;

                                    default:
                                        // call recordings purge
                                        purgeDeletedRecordings();
                                        break;
                                }
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {

                            }
                        })
                        .setAction(snackbarActionName, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setActionTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorAccent));

                undoSnackbar.show();
                AppLog.log("RecordListAdapter","!!!show undo");
            }
        }
    }

    /**
     * Select all items in recordings list
     */
    private void selectAll() {
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).selectedPosition < 0)
            {
                // Items that are already selected keep the position stored earlier, and the others
                // record their current index.
                recordings.get(i).selectedPosition = i;
            }
        }
        updateActionMode();
    }

    /**
     * Tell how many recordings are present
     *
     * @return <code>int</code> recordings number
     */
    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * Creates new RecordViewHolder and initializes some private fields to be used by RecyclerView.
     *
     */
    public RecordViewHolder createRowViewHolder(ViewGroup viewGroup, int position) {

        // The most recently inflated row is kept in rowView.
        rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_recording, viewGroup, false);
        return new RecordViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecordViewHolder)holder, position);
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     */
    public void bindViewHolder(final RecordViewHolder holder, final int position) {

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(activity, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_dail:
                                // make call
                                String phoneNumber = recordings.get(holder.getAdapterPosition()).getPhoneNumber();
                                dialNumber(phoneNumber);
                                break;
                            case R.id.menu_rec_info:
                                // show recording details
                                showRecordingInfo(recordings.get(holder.getAdapterPosition()));
                                break;
                            case R.id.menu_note:
                                // show note dialog
                                showNoteDialog(recordings.get(holder.getAdapterPosition()), holder.getAdapterPosition());
                                break;
                        }
                        // Returning false leaves the click open to further handling by other
                        // listeners.
                        return false;
                    }
                });
                popup.show();
            }
        });

        // set check mark if the position is selected
        if (recordings.get(position).selectedPosition >= 0) {
            holder.contactPhoto.setImageResource(R.drawable.ic_check_circle);
            ((View) holder.contactPhoto.getParent()).setSelected(true);
            ((View) holder.contactPhoto.getParent()).setActivated(true);

        } else {
            holder.contactPhoto.setImageDrawable(contactPhotoLoader.getContactPhoto(recordings.get(position).getPhoneNumber()));
            ((View) holder.contactPhoto.getParent()).setSelected(false);
            ((View) holder.contactPhoto.getParent()).setActivated(false);

        }
        // handle contact photo click for multi selection (like Gmail multi selection)
        holder.contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The current adapter position is used for the same reason as in the menu handler
                // above.
                toggleSelection(holder.getAdapterPosition(), holder, v);
            }
        });
        if (recordings.get(position).getCallState().contains("In")) {
            holder.callStateIcon.setImageResource(R.drawable.call_incoming_normal);
        }
        else {
            holder.callStateIcon.setImageResource(R.drawable.call_outgoing_normal);
        }
        // show or hide lock icon
        if (recordings.get(position).getLocked() == 1) {
            // locked
            holder.lockLayout.setVisibility(View.VISIBLE);
        } else
            holder.lockLayout.setVisibility(View.INVISIBLE);
        holder.contactNameView.setText(recordings.get(position).getContactName());

        String note = recordings.get(position).getNote();
        if (note != null) {
            if (note.contentEquals("")) {
                // Both null and empty notes hide the note line completely, so the row shrinks.
                holder.noteView.setVisibility(View.GONE);
            } else {
                holder.noteView.setVisibility(View.VISIBLE);
                holder.noteView.setText(recordings.get(position).getNote());
            }
        } else {
            holder.noteView.setVisibility(View.GONE);
        }

        CharSequence dateStr = DateUtils.getRelativeDateTimeString(
                activity,
                recordings.get(position).getCallTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0);
        holder.callDateView.setText(dateStr);
        holder.callDurationView.setText(formatDuration(recordings.get(position).getDuration()));

    }

    /**
     * OnCreateViewHolder() gets called by the RecyclerView everytime we need a new ViewHolder to represent one of the items in our list of recordings.
     *
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Inflate a new list row and set the ViewHolder to be displayed.
        return createRowViewHolder(viewGroup, position);
    }

    /**
     * Dismiss the undo snackbar if it is shown
     */
    public void dismissUndoSnackbar(){
        // This method only hides a snackbar that is still showing. The dismiss callback then
        // decides whether the pending deletions get purged.
        if (undoSnackbar != null) {
            if (undoSnackbar.isShown())
                undoSnackbar.dismiss();
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView contactNameView;
        private TextView callDateView;
        private TextView callDurationView;
        private ImageView contactPhoto;
        private ImageView menuButton;
        private ImageView callStateIcon;
        private TextView noteView;
        private FrameLayout lockLayout;

        public RecordViewHolder(View itemView) {
            super(itemView);
            contactPhoto = (ImageView) itemView.findViewById(R.id.contactPhoto);
            lockLayout = (FrameLayout) itemView.findViewById(R.id.frame_layout_lock);
            callStateIcon = (ImageView) itemView.findViewById(R.id.callState);
            contactNameView = (TextView) itemView.findViewById(R.id.contact_name);
            callDateView = (TextView) itemView.findViewById(R.id.callDate);
            callDurationView = (TextView) itemView.findViewById(R.id.call_duration);
            // contactPhoto is looked up twice, and both lookups assign the same view.
            contactPhoto = (ImageView) itemView.findViewById(R.id.contactPhoto);
            menuButton = (ImageView) itemView.findViewById(R.id.image_menu_more);
            noteView = (TextView) itemView.findViewById(R.id.note);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // open the call recording
            openRecording(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press toggles selection the same way tapping the photo does. The photo view
            // is passed so its parent row gets the selected state.
            toggleSelection(getAdapterPosition(), this, v.findViewById(R.id.contactPhoto));
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

}
