package polis.app.callrecorder.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PasscodeSettingsTest {

    private AppSettings settings;
    private PasscodeSettingsActivity activity;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
    }

    private PasscodeSettingsFragment open(String passcode) {
        settings.setPasscode(passcode);
        activity = Robolectric.buildActivity(PasscodeSettingsActivity.class).setup().get();
        return (PasscodeSettingsFragment) shown();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private void type(String keys) {
        for (char key : keys.toCharArray())
            ((BasePasscodeFragment) shown()).keypadButtons.get(key - '0').performClick();
    }

    @Test
    public void turningOnAsksTwiceThenStoresThePasscode() {
        open("").findPreference("passcode_status").performClick();

        type("1234");
        assertEquals(activity.getString(R.string.reenter_passcode), ((NewPasscodeFragment) shown()).promptText.getText().toString());
        type("1234");

        assertEquals("1234", settings.getPasscode());
        PasscodeSettingsFragment fragment = (PasscodeSettingsFragment) shown();
        assertTrue(((CheckBoxPreference) fragment.findPreference("passcode_status")).isChecked());
        assertTrue(fragment.findPreference("passcode_change").isEnabled());
    }

    @Test
    public void changeChecksTheOldPasscodeThenStoresTheNewOne() {
        open("1234").findPreference("passcode_change").performClick();

        type("1234");
        type("5678");
        type("5678");

        assertEquals("5678", settings.getPasscode());
        assertTrue(shown() instanceof PasscodeSettingsFragment);
    }

    @Test
    public void turningOffClearsThePasscode() {
        PasscodeSettingsFragment fragment = open("1234");

        fragment.findPreference("passcode_status").performClick();

        assertEquals("", settings.getPasscode());
        assertFalse(fragment.findPreference("passcode_change").isEnabled());
        assertFalse(fragment.findPreference("passcode_delete").isEnabled());
    }
}
