package polis.app.callrecorder.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.MainActivity;

/**
 * Asks at each start for the runtime permissions that CallRecorderService checks, and runs the
 * main screen's startup checks once all of them are granted. A refusal is not remembered.
 */
public class PermissionHandler
{
	private static final int	REQUEST_CODE = 1;

	private static final String[]	PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.PROCESS_OUTGOING_CALLS,
			Manifest.permission.READ_CONTACTS };

	private MainActivity	activity;

	public PermissionHandler(MainActivity activity)
	{
		this.activity = activity;
	}

	private List<String> getMissingPermissions()
	{
		List<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		return missing;
	}

	public void checkPermissions()
	{
		List<String> missing = getMissingPermissions();
		if (missing.isEmpty())
			activity.runStartupChecks();
		else
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The grant state is read again, since a cancelled request answers with empty arrays.
		if (requestCode == REQUEST_CODE && getMissingPermissions().isEmpty())
			activity.runStartupChecks();
	}
}
