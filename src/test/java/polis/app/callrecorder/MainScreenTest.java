package polis.app.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private AppSettings settings;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        settings.init(app);
    }

    private Intent select(int item) {
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void recSwitchSetsTheTitleAndThePersistentNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("persistent_notification", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem rec = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.start_stop_recording);

        ((SwitchCompat) rec.getActionView().findViewById(R.id.ch_status)).performClick();

        assertFalse(settings.isServiceStatus());
        assertEquals("REC " + activity.getString(R.string.disabled), rec.getTitle().toString());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.disabled), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        assertEquals(SettingsActivity.class.getName(), select(R.id.settings).getComponent().getClassName());
    }

    @Test
    public void infoOpensTheInfoScreen() {
        assertEquals(InfoActivity.class.getName(), select(R.id.info).getComponent().getClassName());
    }

    @Test
    public void translateAsksThenOpensTheTranslationPage() {
        select(R.id.translate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.add_translation), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().contains("/translations/"));
    }

    @Test
    public void tellAFriendSendsTheStoreLinkThroughAChooser() {
        Intent chooser = select(R.id.tell_a_friend);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=polis.app.callrecorder"));
    }

    @Test
    public void rateOpensTheMarket() {
        assertEquals("market://details?id=polis.app.callrecorder", select(R.id.rate).getDataString());
    }

    @Test
    public void rateOpensTheWebPageWithoutAMarket() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=polis.app.callrecorder"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "browser", "Browser"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).checkActivities(true);

        assertEquals(web.getDataString(), select(R.id.rate).getDataString());
    }

    @Test
    public void tapOnTheRecordingsNotificationOpensThePasscodeGate() throws Exception {
        RecordingNotifier notifier = RecordingNotifier.getInstance();
        notifier.init(app);
        notifier.notifyRecording(new CallRecord("unknown", "5551234", "In", System.currentTimeMillis(), 1000, "/tmp/x.wav", 0));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);

        notification.contentIntent.send();

        assertEquals(PasscodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLastRecordingShowsTheProblemDialogOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS);
        settings.setFirstRun(false);
        settings.setLastRecordingSuccessful(false);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.last_recording_problem_description), shadowOf(dialog).getMessage().toString());
        assertTrue(settings.isLastRecordingSuccessful());
    }
}
