package polis.app.callrecorder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.passcode.PasscodeSettingsActivity;
import polis.app.callrecorder.recordings.Player;
import polis.app.callrecorder.storage.StorageActivity;
import polis.app.callrecorder.store.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        settings.init(app);
    }

    private PreferenceScreen settingsScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_main)).getPreferenceScreen();
    }

    private PreferenceFragment open(Class<? extends Activity> screen) {
        return (PreferenceFragment) Robolectric.buildActivity(screen).setup().get().getFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        PreferenceScreen screen = settingsScreen();

        for (int i = 1; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

            assertFalse(opened.isFinishing());
            assertEquals(screen.getPreference(i).getTitle(), ((Toolbar) opened.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void darkThemeSwitchDarkensEveryScreen() {
        settingsScreen().findPreference("theme").performClick();
        settings.setPasscode("1234");

        assertTrue(settings.isDarkTheme());
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(MainActivity.class, SettingsActivity.class, RecordingActivity.class,
                NotificationActivity.class, MediaPlayerActivity.class, StorageActivity.class, PasscodeSettingsActivity.class,
                PasscodeActivity.class, CloudSettingsActivity.class, InfoActivity.class, BuyPremiumActivity.class))
            assertEquals(screen.getName(), R.style.AppThemeDark, Robolectric.buildActivity(screen).setup().get().getThemeResId());
        assertEquals(R.style.PlayerDarkTheme, Robolectric.buildActivity(Player.class).setup().get().getThemeResId());

        // Off again: MainActivity keeps the theme in a static field, light for the next tests.
        settingsScreen().findPreference("theme").performClick();
        assertEquals(R.style.AppTheme, Robolectric.buildActivity(MainActivity.class).setup().get().getThemeResId());
    }

    @Test
    public void audioMethodOffersTheAudioFormats() {
        PreferenceFragment fragment = open(RecordingActivity.class);
        ListPreference method = (ListPreference) fragment.findPreference("recording_method");

        method.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method.findIndexOfValue("audio"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("audio", settings.getRecordingMethod());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.fileAudioFormat)).toString(),
                Arrays.asList(((ListPreference) fragment.findPreference("fileFormat")).getEntries()).toString());
    }

    @Test
    public void notificationsOffDisablesAndRemovesThePersistentNotification() {
        PreferenceFragment fragment = open(NotificationActivity.class);
        CheckBoxPreference persistent = (CheckBoxPreference) fragment.findPreference("persistent_notification");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        persistent.performClick(fragment.getPreferenceScreen());
        assertTrue(settings.isPersistentNotification());
        assertEquals(1, shadowOf(manager).size());
        fragment.findPreference("notificationStatus").performClick(fragment.getPreferenceScreen());

        assertFalse(settings.isNotificationStatus());
        assertFalse(persistent.isEnabled());
        assertFalse(settings.isPersistentNotification());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void playerEntrySendsRecordingsToTheExternalPlayer() {
        PreferenceFragment fragment = open(MediaPlayerActivity.class);

        fragment.findPreference("useExternalPlayer").performClick(fragment.getPreferenceScreen());

        assertTrue(settings.isUseExternalPlayer());
    }
}
