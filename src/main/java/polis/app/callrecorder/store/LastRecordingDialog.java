/*
 * Shows a cancelable alert about the last recording, with one button that opens an instructions
 * web page and another that cancels.
 */
package polis.app.callrecorder.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import polis.app.callrecorder.R;

public class LastRecordingDialog {

	private Activity activity;
	
	public LastRecordingDialog(Activity activity) {
		this.activity = activity;
	}
	
	public void showLastRecordingProblemDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.last_recording_problem_description))
				.setTitle(activity.getString(R.string.last_recording)).setCancelable(true)
				.setPositiveButton(activity.getString(R.string.read_instructions),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					// ACTION_VIEW with a web address hands the page to whatever app handles such
					// links; startActivity throws ActivityNotFoundException if none is installed.
					Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("http://callrecorder.example/products/call-recorder/call-recorder-settings-configuration-instructions/"));
						activity.startActivity(intent);
					}
				}).setNeutralButton(activity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				// Empty handler: the button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		AlertDialog doneDialog = builder.create();
		doneDialog.show();
	}

}
