/*
 * Builds the list of storage root paths that the user can choose for recordings. On API 19 and
 * later, it derives roots from the app's external files directories and keeps those whose
 * CallRecorder folder is writable. On API 21–22 it also probes a fixed list of known SD card mount
 * points. On older versions it reads the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
 * SECONDARY_STORAGE environment variables. Entries keep the order in which they are found, and
 * StorageFragment uses their indexes as spinner positions.
 */
package polis.app.callrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

public class StoragePaths {

    /**
     * Return all storage directories found on device
     */
    public static ArrayList<String> getStorageDirectories(Context context, boolean allowWriteToSdcard) {
        // Final set of paths
        final ArrayList<String> resultPathsList = new ArrayList<String>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use method added with API 19
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
            // When no external files directory is reported, only the primary external storage root
            // is listed.
            if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                for (File file : externalFilesDirs) {
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        // With SD writing allowed, a CallRecorder folder is created inside the
                        // app's own files directory, and the stripped root is listed if that
                        // folder is writable.
                        if (allowWriteToSdcard) {
                            // replaceAll treats its first argument as a regex, so the dots there
                            // match any character. It strips the app-specific suffix, so
                            // "/storage/emulated/0/Android/data/polis.app.callrecorder/files"
                            // becomes "/storage/emulated/0".
                            String pathPhone = path.replaceAll("/Android/data/polis.app.callrecorder/files","");
                            File dir = new File(path + "/CallRecorder/");
                            dir.mkdir();
                            if (dir.canWrite()) {
                                resultPathsList.add(pathPhone);
                            }
                        } else {
                            String pathPhone = path.replaceAll("/Android/data/polis.app.callrecorder/files","");
                            // In this branch nothing is created: a root is listed only if a
                            // writable CallRecorder folder already exists directly under it.
                            File dir = new File(pathPhone + "/CallRecorder/");
                            if (dir.canWrite()) {
                                resultPathsList.add(pathPhone);
                            }
                        }
                    }
                }
            } else {
                resultPathsList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            // Try use workaround for some devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // On Lollipop also check known sd card mount points
                final ArrayList<String> savedSdCardPossiblePaths = new ArrayList<>();
                savedSdCardPossiblePaths.addAll(Arrays.asList(getKnownSdCardPaths()));
                for (String possibleSdPath : savedSdCardPossiblePaths) {
                    try {
                        File dir = new File(possibleSdPath + "/CallRecorder/");
                        if (dir.canWrite()) {
                            boolean wasFound = false;
                            for (String path : resultPathsList)
                                wasFound = path.contentEquals(possibleSdPath)? true : wasFound;
                            if (!wasFound)
                                resultPathsList.add(possibleSdPath);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Before API 19 the roots come from environment variables.
            final Pattern DIR_SEPARATOR = Pattern.compile("/");

            // Can get the paths from System Environment
            final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

            // With no emulated storage target, the list gets EXTERNAL_STORAGE, or
            // "/storage/sdcard0" when that variable is empty.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                // Device has physical external storage; use plain paths.
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    resultPathsList.add("/storage/sdcard0");
                } else {
                    resultPathsList.add(rawExternalStorage);
                }
            } else {
                String rawUserId;

                // EMULATED_STORAGE_TARGET results in multiuser paths like
                // "/storage/emulated/0"
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rawUserId = "";
                } else {
                    // The user id is the last segment of the primary storage path, but only when
                    // that segment is numeric. For example, "/storage/emulated/0" gives "0", so a
                    // target of "/storage/emulated" becomes "/storage/emulated/0". A non-numeric
                    // segment leaves the target unchanged.
                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    final String[] folders = DIR_SEPARATOR.split(path);
                    final String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }
                    rawUserId = isDigit ? lastFolder : "";
                    // End of emulated paths
                }

                // / storage/emulated/0 / path appended
                if (TextUtils.isEmpty(rawUserId)) {
                    resultPathsList.add(rawEmulatedStorageTarget);
                } else {
                    resultPathsList.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                }
            }
            // Add all secondary storages
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                // All Secondary SD-CARDs split into array
                final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                Collections.addAll(resultPathsList, rawSecondaryStorages);
            }
        }
        return resultPathsList;
    }

    /**
     * Known paths of directories where sd card mounted
     */
    private static String[] getKnownSdCardPaths () {
        // Probed only on API 21–22; each entry is treated as a root that might hold a CallRecorder
        // folder.
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }

}
