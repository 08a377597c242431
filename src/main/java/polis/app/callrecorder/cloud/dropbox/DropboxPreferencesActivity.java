package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.e;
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
public class DropboxPreferencesActivity extends e {

    /**
     * Settings are initialised and the dark theme applied before super.onCreate, because a theme
     * set after the views are inflated would have no effect on this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if (settings.isTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        a(toolbar);
        //Enable back navigation on actionbar

        f().a(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The fragment is added on every create, including after a configuration change.
        e().a()
                .a(R.id.content_main, new DropboxSettingsFragment()).a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // Both the toolbar navigation listener and this home case close the screen, one via
        // onBackPressed and one via finish.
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

    public static class DropboxSettingsFragment extends android.support.v7.preference.e {

        private DropboxHelper helper;

        private Preference linkPreference;
        private Preference syncPreference;
        private Preference wifiPreference;

        /**
         * The three preferences must be looked up before updateLoginState runs, since it
         * dereferences all of them.
         */
        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);
            helper = new DropboxHelper(i());
            e(R.xml.dropbox_preferances);

            linkPreference = a("dropbox_link");
            linkPreference.a(linkListener);

            syncPreference = a("dropbox_sync");
            syncPreference.a(syncListener);

            wifiPreference = a("dropbox_wifi_only");
            updateLoginState(helper.settings.hasDropboxAccessToken());
        }

        //  Picks up the token after returning from the Dropbox authorization
        @Override
        public void r() {
            super.r();
            helper.completeAuthentication();
            updateLoginState(helper.settings.hasDropboxAccessToken());
        }

        /**
         * Set in an instance initializer, which runs before the creation callback above, so the
         * field is non-null when it is attached.
         */
        Preference.d linkListener;

        {
            linkListener = new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    helper.toggleLink(j());
                    // After unlinking this shows the logged-out state at once; after starting
                    // authorization the token is still absent, so the resume callback must refresh
                    // the state later.
                    updateLoginState(helper.settings.hasDropboxAccessToken());
                    return true;
                }
            };
        }

        /**
         * Sync and wifi-only rows are enabled only while a token exists; the logged-out branch
         * also clears the stored push token on every call, including the first display.
         */
        public void updateLoginState(boolean isLoggedIn) {
            if (isLoggedIn) {
                linkPreference.b(a(R.string.logout));
                linkPreference.a(a(R.string.dropbox_unlink));
                syncPreference.a(true);
                wifiPreference.a(true);
            } else {
                linkPreference.b(a(R.string.login));
                linkPreference.a(a(R.string.dropbox_link));
                syncPreference.a(false);
                wifiPreference.a(false);
                GCMService.clearToken(this.i());
            }
        }

        Preference.d syncListener = new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                helper.startUploadAll(preference.G());
                return true;
            }
        };
        /**
         * Never attached to a preference; returning false lets the click be handled as usual.
         */
        Preference.d wifiListener = new Preference.d() {
            @Override
            public boolean a(Preference preference) {
                return false;
            }
        };

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
        }
    }
}
