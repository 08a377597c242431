package polis.app.callrecorder.info;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import polis.app.callrecorder.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTheNameAndTheManifestVersion() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView text = (TextView) ((ViewGroup) info.findViewById(R.id.content_main)).getChildAt(0);
        // 1.0 is the manifest's versionName.
        assertEquals(info.getString(R.string.app_name) + "\n" + info.getString(R.string.version) + " 1.0", text.getText().toString());
    }
}
