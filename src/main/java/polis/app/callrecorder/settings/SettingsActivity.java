package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class SettingsActivity extends e {

    /**
     * This fragment comes from the support preference library, whose callbacks have the short
     * names used below. Rebuilding the UI is left to the activity.
     */
    public static class SettingsFragment extends android.support.v7.preference.e {
        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);


            e(R.xml.settings_preferances);
            SwitchPreferenceCompat theme = (SwitchPreferenceCompat) a("theme");

            theme.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {

                    // The activity is recreated on either value so onCreate applies or drops the
                    // dark theme.
                    if ((Boolean) newValue) {
                        j().recreate();
                    } else {
                        j().recreate();
                    }

                    return true;
                }
            });
        }

        /**
         * Left empty; the preferences are loaded in the other creation callback above.
         */
        @Override
        public void a(Bundle savedInstanceState, String rootKey) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate, otherwise it is not applied to this
        // activity.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        if(appSettings.isTheme()){
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.settings));
        a(toolbar);
        f().a(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        // Adds the fragment through the support fragment manager, because the fragment is a
        // support-library type.
        e().a().a(R.id.content_main, new SettingsFragment()).a();
    }
}
