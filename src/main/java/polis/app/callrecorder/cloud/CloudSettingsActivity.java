/*
 * Shows the cloud-sync settings screen: the activity applies the theme from AppSettings, sets up a
 * toolbar whose navigation button acts as Back, and places a CloudSettingsFragment in its content
 * area. The fragment loads the Dropbox and Google Drive entries from XML. A tap opens the matching
 * provider's settings activity only when isPoint or isPointHome is true, and otherwise opens the
 * premium purchase page. Each entry's summary shows whether that provider is connected, and it is
 * refreshed on create and on every resume.
 */
package polis.app.callrecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.store.AppSettings;

public class CloudSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings must be initialised before isDarkTheme is read, and the theme must be set
        // before super.onCreate and setContentView so that the inflated views use it.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if(settings.isDarkTheme()){
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.cloud));
        setSupportActionBar(toolbar);

        // The up arrow only shows; the click listener below is what makes it behave like Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // replace rather than add, so the container holds only this fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_main, new CloudSettingsFragment()).commit();
    }

    public static class CloudSettingsFragment extends PreferenceFragment {
        AppSettings settings;
        Preference dropboxPreference;
        Preference googleDrivePreference;

        /**
         * The summary reads "enabled" when a Dropbox token is stored or Google Drive is connected,
         * and is blanked otherwise so that a stale "enabled" does not stay after a disconnect.
         */
        private void updateSummaries(){
            if(settings.hasDropboxAccessToken()){
                dropboxPreference.setSummary(getString(R.string.enabled));
            } else {
                dropboxPreference.setSummary("");
            }

            if(settings.isGoogleDriveConnected()){
                googleDrivePreference.setSummary(getString(R.string.enabled));
            } else {
                googleDrivePreference.setSummary("");
            }
        }

        /**
         * Launched through the hosting activity, so it must only run while the fragment is
         * attached.
         */
        private void openPremiumPage(){
            Intent intent = new Intent(getActivity(), BuyPremiumActivity.class);
            getActivity().startActivity(intent);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The keys "dropbox" and "google_drive" looked up below must exist in this XML, or
            // findPreference returns null and setting the listener fails.
            addPreferencesFromResource(R.xml.cloud_preferances);

            settings = AppSettings.getInstance();
            settings.init(getActivity());

            dropboxPreference = getPreferenceScreen().findPreference("dropbox");
            dropboxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Both cloud providers sit behind the same isPoint / isPointHome check; when
                    // both are false the user is sent to the premium page instead.
                    if(settings.isPoint() || settings.isPointHome()){
                        Intent intent = new Intent(getActivity(), DropboxPreferencesActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        openPremiumPage();
                    }

                    // Returning true marks the click as handled, so no default preference action
                    // follows.
                    return true;
                }
            });

            googleDrivePreference = getPreferenceScreen().findPreference("google_drive");
            googleDrivePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(settings.isPoint() || settings.isPointHome()){
                        Intent intent = new Intent(getActivity(), GoogleDrivePreferencesActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        openPremiumPage();
                    }

                    return true;
                }
            });

            updateSummaries();
        }

        @Override
        public void onResume() {
            super.onResume();
            updateSummaries();
        }
    }
}
