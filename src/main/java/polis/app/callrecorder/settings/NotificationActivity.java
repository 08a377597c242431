package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.store.AppSettings;

public class NotificationActivity extends AppCompatActivity {

    public static class NotificationFragment extends PreferenceFragment {

        private AppSettings appSettings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            appSettings = AppSettings.getInstance();
            appSettings.init(getActivity());
            addPreferencesFromResource(R.xml.notification_preferances);


            getPreferenceScreen().findPreference("saveReocrdQuestion").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean result = true;

                    // Turning on the save-record question needs isPoint or isPointHome; otherwise
                    // the change is rejected and the purchase screen opens.
                    if (!appSettings.isPoint() && !appSettings.isPointHome()) {
                        result = false;
                        startActivity(new Intent(getActivity(), BuyPremiumActivity.class));
                    }

                    return result;
                }
            });

            Preference notificationStatus = getPreferenceScreen().findPreference("notificationStatus");
            final CheckBoxPreference persistentNotification = (CheckBoxPreference) getPreferenceScreen().findPreference("persistent_notification");

            // The persistent notification depends on notifications in general. Turning those off
            // unchecks and disables it and cancels any shown notification.
            notificationStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    RecordingNotifier recordingNotifier = RecordingNotifier.getInstance();
                    recordingNotifier.init(getActivity().getApplicationContext());
                    // newValue is a Boolean from the checkbox; comparing its string form also
                    // accepts a "true" string.
                    if (newValue.toString().equals("true")) {
                        persistentNotification.setEnabled(true);
                    } else {
                        persistentNotification.setChecked(false);
                        persistentNotification.setEnabled(false);
                        recordingNotifier.cancelNotification();
                    }
                    return true;
                }

            });


            // Matches the enabled state to the stored setting when the screen opens, because the
            // listener above only runs on later changes.
            if (appSettings.isNotificationStatus()) {
                persistentNotification.setEnabled(true);
            } else {
                persistentNotification.setEnabled(false);
            }

            persistentNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    RecordingNotifier recordingNotifier = RecordingNotifier.getInstance();
                    // The notifier is a singleton, and init is called before each use because the
                    // fragment does not keep a reference to it.
                    recordingNotifier.init(getActivity().getApplicationContext());
                    if (newValue.toString().equals("true")) {
                        recordingNotifier.showNotification(true);
                    } else {
                        recordingNotifier.cancelNotification();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        if (appSettings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.notifications));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        getFragmentManager().beginTransaction().replace(R.id.content_main, new NotificationFragment()).commit();
    }


}
