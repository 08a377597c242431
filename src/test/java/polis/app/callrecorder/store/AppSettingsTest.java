package polis.app.callrecorder.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void recordingMethodWrittenByNameIsReadFromTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);

        settings.setRecordingMethod("audio");
        settings.setFileFormat("mp3");

        assertEquals("audio", settings.getRecordingMethod());
        assertEquals("mp3", settings.getFileFormat());
    }
}
