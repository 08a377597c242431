package polis.app.callrecorder.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    private AppSettings settings;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
    }

    private BasePasscodeFragment open(String passcode) {
        settings.setPasscode(passcode);
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        return (BasePasscodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private void type(BasePasscodeFragment fragment, String keys) {
        for (char key : keys.toCharArray())
            fragment.keypadButtons.get(key - '0').performClick();
    }

    private String entered(BasePasscodeFragment fragment) {
        String text = "";
        for (int i = 0; i < 4; i++)
            text += fragment.passcodeDigits.get(i).getText();
        return text;
    }

    @Test
    public void withoutPasscodeHandsOnToMain() {
        settings.setPasscode("");
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keypadFillsTheBoxesDeletesTheLastAndExits() {
        BasePasscodeFragment fragment = open("1234");

        type(fragment, "12");
        assertEquals("12", entered(fragment));
        fragment.keypadButtons.get(11).performClick();
        assertEquals("1", entered(fragment));
        fragment.keypadButtons.get(10).performClick();

        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void wrongCodeClearsTheBoxesAndWarns() {
        BasePasscodeFragment fragment = open("1234");

        type(fragment, "4321");

        assertEquals("", entered(fragment));
        assertEquals(fragment.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.getActivity().isFinishing());
    }

    @Test
    public void rightCodeOpensMainAndResetsTheCount() {
        settings.setPasscodeDeleteCount(3);
        BasePasscodeFragment fragment = open("1234");

        type(fragment, "1234");

        assertEquals(MainActivity.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(0, settings.getPasscodeDeleteCount());
    }

    @Test
    public void digitAfterTheRightCodeIsIgnored() {
        BasePasscodeFragment fragment = open("1234");

        type(fragment, "12345");

        assertEquals("1234", entered(fragment));
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void tenthWrongCodeWipesTheRecordingsWhenOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("passcode_delete", true).commit();
        File recording = new File(settings.getCallRecordingDirectory(), "rec.wav");
        recording.getParentFile().mkdirs();
        recording.createNewFile();
        BasePasscodeFragment fragment = open("1234");

        for (int i = 0; i < 9; i++)
            type(fragment, "0000");
        assertTrue(recording.exists());
        type(fragment, "0000");

        assertFalse(recording.getParentFile().exists());
    }
}
