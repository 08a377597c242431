/*
 * Reports whether the user agreed to let the app write to the SD card.
 */
package polis.app.callrecorder.storage;

public interface PermissionCallback {
    void onPermissionResult(boolean parameterAllowed);
}
