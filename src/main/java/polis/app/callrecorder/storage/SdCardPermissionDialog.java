/*
 * Shows a cancelable alert that asks the user to allow writing to the SD card and passes the
 * answer to a PermissionCallback. The OK button passes true and the cancel button passes false.
 * setListener must be called before either button is pressed, because both click handlers use the
 * listener field directly.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import polis.app.callrecorder.R;

public class SdCardPermissionDialog {

    private Activity activity;
    private PermissionCallback listener;

    public SdCardPermissionDialog(Activity activity){
        this.activity = activity;
    }

    public void show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.not_able_to_import_to_pro)).setTitle(activity.getString(R.string.allow_to_write_to_sd_card))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.rateOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                listener.onPermissionResult(true);
                            }
                        })
                .setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPermissionResult(false);
                    }
                }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setListener(PermissionCallback listener) {
        this.listener = listener;
    }
}
