/*
 * Shows the Dropbox settings screen: the activity applies the stored theme, sets up a toolbar with
 * back navigation and hosts a preference fragment. The fragment creates a DropboxHelper, binds the
 * link row to toggleLink and the sync row to startUploadAll, and refreshes the rows through
 * updateLoginState after creation, after each link click and on every resume. Because the Dropbox
 * login happens in another screen, onResume is where a new token is stored and the rows switch to
 * the logged-in state.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.store.AppSettings;

/**
 * Hosts the DropboxSettingsFragment.
 */
public class DropboxPreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings are initialized and read before super.onCreate, since the theme has to be set
        // before the activity's views are created.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        //Enable back navigation on actionbar

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's navigation icon goes through onBackPressed, while a home menu selection
        // finishes the activity directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The fragment is added on the first create; after a configuration change the restored
        // one stays.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new DropboxSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish(); // back button
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public static class DropboxSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat {

        /**
         * Created in onCreate and used both to read the token and for every click action.
         */
        private DropboxHelper helper;

        private Preference linkPreference;
        private Preference syncPreference;
        private Preference wifiPreference;

        /**
         * Preferences load here after super.onCreate, as onCreatePreferences is empty; the XML
         * must define the three keys looked up below, or the first use of a null preference fails.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = new DropboxHelper(getContext());
            addPreferencesFromResource(R.xml.dropbox_preferances);

            linkPreference = findPreference("dropbox_link");
            linkPreference.setOnPreferenceClickListener(linkListener);

            syncPreference = findPreference("dropbox_sync");
            syncPreference.setOnPreferenceClickListener(syncListener);

            wifiPreference = findPreference("dropbox_wifi_only");
            updateLoginState(helper.settings.hasDropboxAccessToken());
        }

        //  Picks up the token after returning from the Dropbox authorization
        @Override
        public void onResume() {
            super.onResume();
            // completeAuthentication changes nothing when no new token is available, so ordinary
            // resumes only refresh the rows.
            helper.completeAuthentication();
            updateLoginState(helper.settings.hasDropboxAccessToken());
        }

        Preference.OnPreferenceClickListener linkListener;

        {
            // Assigned in an instance initializer, which runs during construction, so the listener
            // exists before onCreate attaches it.
            linkListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When this starts a login the token is not there yet, so the rows stay logged
                    // out until onResume picks it up; a logout shows at once.
                    helper.toggleLink(getActivity());
                    updateLoginState(helper.settings.hasDropboxAccessToken());
                    return true;
                }
            };
        }

        /**
         * Sync and wifi-only rows are enabled only while a token exists; the logged-out branch
         * also cancels a waiting Dropbox upload on every call, including the first display.
         */
        public void updateLoginState(boolean isLoggedIn) {
            if (isLoggedIn) {
                linkPreference.setSummary(getString(R.string.logout));
                linkPreference.setTitle(getString(R.string.dropbox_unlink));
                syncPreference.setEnabled(true);
                wifiPreference.setEnabled(true);
            } else {
                linkPreference.setSummary(getString(R.string.login));
                linkPreference.setTitle(getString(R.string.dropbox_link));
                syncPreference.setEnabled(false);
                wifiPreference.setEnabled(false);
                GCMService.cancelDropboxSync(this.getContext());
            }
        }

        Preference.OnPreferenceClickListener syncListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The progress dialog is built with the clicked preference's context.
                helper.startUploadAll(preference.getContext());
                return true;
            }
        };
        Preference.OnPreferenceClickListener wifiListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
    }
}
