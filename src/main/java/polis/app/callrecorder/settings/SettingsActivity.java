package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class SettingsActivity extends AppCompatActivity {

    /**
     * This fragment comes from the support preference library. Rebuilding the UI is left to the
     * activity.
     */
    public static class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            addPreferencesFromResource(R.xml.settings_preferances);
            SwitchPreferenceCompat theme = (SwitchPreferenceCompat) findPreference("theme");

            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The activity is recreated on either value so onCreate applies or drops the
                    // dark theme.
                    if ((Boolean) newValue) {
                        getActivity().recreate();
                    } else {
                        getActivity().recreate();
                    }

                    return true;
                }
            });
        }

        /**
         * Left empty; the preferences are loaded in the other creation callback above.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate, otherwise it is not applied to this
        // activity.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        if(appSettings.isDarkTheme()){
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        // Adds the fragment through the support fragment manager, because the fragment is a
        // support-library type.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, new SettingsFragment()).commit();
    }
}
