/*
 * Keeps the app's settings in two SharedPreferences stores behind one shared instance: a private
 * file named CALLRECORDER holds state the app sets itself, such as service status, passcode, cloud
 * account data, counters and the storage root, and the default preferences hold options read
 * through defaultPreferences. init must run before any getter or setter, because only it sets the
 * stores, the shared editor and the context. Setters on the private file share that one editor and
 * commit at once, so each write happens synchronously on the calling thread. setSdCard checks a
 * storage root with isWritableDirectory before saving it, and getCallRecordingDirectory builds the
 * recording folder from the saved root.
 */
package polis.app.callrecorder.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.R;

public class AppSettings {

    private SharedPreferences preferences;
    /**
     * Made once in init from the private store and reused by every setter on that store.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences defaultPreferences;
    private Context context;

    /**
     * Created lazily by getInstance and returned on every later call, so whatever init sets is
     * shared by all callers.
     */
    private static AppSettings instance;

    private AppSettings() {

    }

    public static AppSettings getInstance() {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    /**
     * Returns whether dirPath can be written, first creating the folder and an empty .nomedia
     * marker if either is missing. Failures in those steps are ignored, and only the final
     * canWrite check decides the result. When the folder is not writable, the method shows a long
     * toast and may save a different root, so a false result can come with a changed sd_card
     * value.
     */
    private boolean isWritableDirectory(Context context, String dirPath) {
        boolean result = true;
        File dir = new File(dirPath);
        if (!dir.isDirectory())
            dir.mkdirs();

        if (dir != null) {
            // A .nomedia file tells the Android media scanner to skip the folder, which keeps
            // recordings out of media libraries.
            File nomedia = new File(dir, ".nomedia");
            if (!nomedia.exists())
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                }
        }

        // On failure this falls back to the root of external storage through setSdCard, which
        // calls back into this method one level deep; the root's own folder does not fall back
        // to itself, so the saved path stays.
        if (!dir.canWrite()) {
            result = false;
            Toast.makeText(context, R.string.write_ext_storage_problem_description, Toast.LENGTH_LONG).show();
            // Removing the app-files segment first means a root saved with isAllowWriteToSdCard on
            // still matches. For example,
            // <root>/Android/data/polis.app.callrecorder/files/CallRecorder becomes
            // <root>/CallRecorder, which ends the fallback.
            if (!dirPath.replace("/Android/data/polis.app.callrecorder" + "/files", "").equals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder"))
                setSdCard(Environment.getExternalStorageDirectory().getAbsolutePath(), context);
        }
        return result;
    }

    public boolean isPoint() {
        return preferences.getBoolean("point", false);
    }

    public boolean isPointHome() {
        return preferences.getBoolean("point_home", false);
    }

    public boolean isGoogleDriveConnected() {
        return preferences.getBoolean("google_drive_connected", false);
    }

    public String getGoogleDriveEmail() {
        return preferences.getString("google_drive_email", null);
    }

    public boolean isGoogleDriveWifiOnly() {
        return defaultPreferences.getBoolean("google_drive_wifi_only", true);
    }

    public boolean isGoogleDriveDeleteUploadedRecords() {
        return defaultPreferences.getBoolean("google_drive_delete_uploaded_records", false);
    }

    public String getGoogleDriveFolderId() {
        return preferences.getString("google_drive_folder_id", null);
    }

    public boolean isDropboxWifiOnly() {
        return defaultPreferences.getBoolean("dropbox_wifi_only", true);
    }

    public boolean isDropboxDeleteUploadedRecords() {
        return defaultPreferences.getBoolean("dropbox_delete_uploaded_records", false);
    }

    public String getDropboxAccessToken() {
        return preferences.getString("dropbox_access_token", null);
    }

    /**
     * An empty string counts as a token; only an absent key gives false.
     */
    public boolean hasDropboxAccessToken(){
        return preferences.getString("dropbox_access_token", null) != null;
    }

    /**
     * After this removal, getDropboxAccessToken returns null and hasDropboxAccessToken returns
     * false.
     */
    public void clearDropboxAccessToken() {
        editor.remove("dropbox_access_token");
        editor.commit();
    }

    public void setPlayerYCoordinate(float coordinate) {
        editor.putFloat("player_y_coordinate", coordinate);
        editor.commit();
    }

    public void setPasscodeDeleteCount(int count) {
        editor.putInt("passcode_delete_count", count);
        editor.commit();
    }

    public void setLastRecordingId(long id) {
        editor.putLong("last_recording_ID", id);
        editor.commit();
    }

    public void init(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
        editor = preferences.edit();
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setRecordingMethod(String method) {
        // Writes through a store fetched by the name polis.app.callrecorder_preferences, which
        // follows the naming used for default shared preferences. getRecordingMethod reads the
        // value back through defaultPreferences when that name matches the app's package. Uses the
        // context saved by init, not one passed in.
        SharedPreferences defaultPreferences = context.getSharedPreferences("polis.app.callrecorder" + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.putString("recording_method", method);
        defaultEditor.commit();
    }

    /**
     * Saves card as the storage root only when card/CallRecorder passes isWritableDirectory; when
     * isAllowWriteToSdCard is on, the app-files segment is inserted first. Otherwise the old value
     * stays. Example: card <root> with the option on is checked as
     * <root>/Android/data/polis.app.callrecorder/files/CallRecorder and saved without the
     * CallRecorder part.
     */
    public void setSdCard(String card, Context context) {
        if (isAllowWriteToSdCard()) {
            card += "/Android/data/polis.app.callrecorder" + "/files";
        }
        if (isWritableDirectory(context, card + "/CallRecorder")) {
            editor.putString("sd_card", card);
            editor.commit();
        }
    }

    public void setServiceStatus(boolean status) {
        editor.putBoolean("serviceStatus", status);
        editor.commit();
    }

    public void setCleanStorageInterval(int value) {
        editor.putInt("clean_storage_interval", value);
        editor.commit();
    }

    public void setFileFormat(String format) {
        SharedPreferences defaultPreferences = context.getSharedPreferences("polis.app.callrecorder" + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.putString("fileFormat", format);
        defaultEditor.commit();
    }

    public void setFirstRun(boolean status) {
        editor.putBoolean("isFirstRun", status);
        editor.commit();
    }

    /**
     * Defaults to true, so the service counts as on until setServiceStatus(false) is stored.
     */
    public boolean isServiceStatus() {
        return preferences.getBoolean("serviceStatus", true);
    }

    public void setAudioSource(String source) {
        SharedPreferences defaultPreferences = context.getSharedPreferences("polis.app.callrecorder" + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.putString("audioSource", source);
        defaultEditor.commit();
    }

    public void setLastRecordingSuccessful(boolean status) {
        editor.putBoolean("isLastRecordingSuccessful", status);
        editor.commit();
    }

    /**
     * True until setFirstRun(false) is saved; upgradeToV2 in RecordsDatabase sets it back to true.
     */
    public boolean isFirstRun() {
        return preferences.getBoolean("isFirstRun", true);
    }

    public String getRecordingMethod() {
        return defaultPreferences.getString("recording_method", "media");
    }

    public void setPasscode(String passcode) {
        editor.putString("passcode", passcode);
        editor.commit();
    }

    public void setFixRecordingMethodSelectionDone(boolean status) {
        editor.putBoolean("isFixRecordingMethodSelectionForExistentUsersDone", status);
        editor.commit();
    }

    public String getFileFormat() {
        return defaultPreferences.getString("fileFormat", "3gp");
    }

    public void setInCallDelay(String delay) {
        // Stored as text; getInCallDelay parses it back to a float, so a value that is not a
        // number reads as 1.
        SharedPreferences defaultPreferences = context.getSharedPreferences("polis.app.callrecorder" + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.putString("in_call_delay", delay);
        defaultEditor.commit();
    }

    public void setAllowWriteToSdCard(boolean status) {
        editor.putBoolean("isAllowWriteToSDCard", status);
        editor.commit();
    }

    public String getAudioSource() {
        return defaultPreferences.getString("audioSource", "line");
    }

    public void setOutCallDelay(String delay) {
        SharedPreferences defaultPreferences = context.getSharedPreferences("polis.app.callrecorder" + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
        defaultEditor.putString("out_call_delay", delay);
        defaultEditor.commit();
    }

    public void setPoint(boolean point) {
        editor.putBoolean("point", point);
        editor.commit();
    }

    public void setGoogleDriveEmail(String email) {
        editor.putString("google_drive_email", email);
        editor.commit();
    }

    public void setPointHome(boolean pointHome) {
        editor.putBoolean("point_home", pointHome);
        editor.commit();
    }

    public boolean isNotificationStatus() {
        return defaultPreferences.getBoolean("notificationStatus", true);
    }

    public void setGoogleDriveFolderId(String id) {
        editor.putString("google_drive_folder_id", id);
        editor.commit();
    }

    public void setGoogleDriveConnected(boolean connected) {
        editor.putBoolean("google_drive_connected", connected);
        editor.commit();
    }

    public boolean isPersistentNotification() {
        return defaultPreferences.getBoolean("persistent_notification", false);
    }

    public boolean isSaveRecordsEnabled() {
        return defaultPreferences.getBoolean("save_records", true);
    }

    public void setDropboxAccessToken(String accessToken) {
        editor.putString("dropbox_access_token", accessToken);
        editor.commit();
    }

    public boolean isSaveRecordQuestion() {
        return defaultPreferences.getBoolean("saveReocrdQuestion", false);
    }

    /**
     * Without a saved sd_card value this is the external storage root, so
     * getCallRecordingDirectory gives <root>/CallRecorder/, ending in a slash.
     */
    public String getSdCard() {
        File defaultSdCard = Environment.getExternalStorageDirectory();
        return preferences.getString("sd_card", defaultSdCard.getAbsolutePath());
    }

    public String getCallRecordingDirectory() {
        return getSdCard() + "/CallRecorder/";
    }

    public String getPasscode() {
        return preferences.getString("passcode", "");
    }

    public boolean isPasscodeDelete() {
        return defaultPreferences.getBoolean("passcode_delete", false);
    }

    public int getPasscodeDeleteCount() {
        return preferences.getInt("passcode_delete_count", 0);
    }

    public boolean isLastRecordingSuccessful() {
        return preferences.getBoolean("isLastRecordingSuccessful", true);
    }

    public boolean isFixRecordingMethodSelectionDone() {
        return preferences.getBoolean("isFixRecordingMethodSelectionForExistentUsersDone", false);
    }

    public boolean isAllowWriteToSdCard() {
        return preferences.getBoolean("isAllowWriteToSDCard", false);
    }

    public int getCleanStorageInterval() {
        return preferences.getInt("clean_storage_interval", 0);
    }

    public float getPlayerYCoordinate() {
        return preferences.getFloat("player_y_coordinate", 0.0f);
    }

    public boolean isUseExternalPlayer() {
        return defaultPreferences.getBoolean("useExternalPlayer", false);
    }

    /**
     * The delay is stored as a string: "2.5" gives 2.5f, while a value that fails Float.parseFloat
     * keeps the 1f default, the same as a missing key.
     */
    public float getInCallDelay() {
        float delay = 1f;
        try {
            delay = Float.parseFloat(defaultPreferences.getString("in_call_delay", "1.0"));
        } catch (NumberFormatException e) {

        }
        return delay;
    }

    /**
     * Same parsing and 1f fallback as getInCallDelay.
     */
    public float getOutCallDelay() {
        float delay = 1f;
        try {
            delay = Float.parseFloat(defaultPreferences.getString("out_call_delay", "1.0"));
        } catch (NumberFormatException e) {
        }
        return delay;
    }

    public int getNotificationCounter() {
        return preferences.getInt("notification_counter", 0);
    }

    /**
     * Reads the stored count (0 when unset), adds one and commits, so 4 becomes 5. The read and
     * the write are separate steps on the shared editor.
     */
    public void incrementNotificationCounter() {
        int counter = getNotificationCounter();
        counter++;
        editor.putInt("notification_counter", counter);
        editor.commit();
    }

    public void resetNotificationCounter() {
        editor.putInt("notification_counter", 0);
        editor.commit();
    }

    public boolean isDarkTheme() {
        return defaultPreferences.getBoolean("theme", false);
    }
}
