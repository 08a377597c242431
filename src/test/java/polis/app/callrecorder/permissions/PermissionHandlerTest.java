package polis.app.callrecorder.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    @Test
    public void firstStartAsksAndOnceGrantedImportsRecordings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A device's external files folder is <storage>/Android/data/<package>/files, which the importer
        // strips to <storage>; Robolectric's lacks the /files, so the storage is put at that folder.
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        // Two recordings left by an earlier install, named as CallRecorderService names them.
        File folder = new File(settings.getCallRecordingDirectory());
        folder.mkdirs();
        new File(folder, "2024_05_06_07_08_5551234_In.wav").createNewFile();
        new File(folder, "2024_05_06_09_10_5559876_Out.wav").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        assertTrue(settings.isFirstRun());

        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[5]);

        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = (RecyclerView) main.findViewById(R.id.recordList);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("5559876", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact_name)).getText().toString());
        assertFalse(settings.isFirstRun());
    }

    @Test
    public void refusedPermissionsAreAskedAgainAtNextStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1, -1, -1, -1, -1 });
        assertTrue(AppSettings.getInstance().isFirstRun());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(next).getLastRequestedPermission());
    }
}
