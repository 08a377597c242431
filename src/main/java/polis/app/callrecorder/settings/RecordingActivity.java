package polis.app.callrecorder.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class RecordingActivity extends AppCompatActivity {

    public static class RecordingFragment extends PreferenceFragment {

        private ListPreference recordingMethodPref;
        private ListPreference fileFormatPref;
        private ListPreference audioSourcePref;
        private AppSettings appSettings;

        /**
         * Switches the format list to match the method ("media" or "audio"). If the stored format
         * is not in the new list, the first entry is selected so the summary lookup gets a valid
         * index.
         */
        private void updateFileFormats(String methodVal) {

            switch (methodVal) {

                case "media":
                    fileFormatPref.setEntries(R.array.fileMediaFormat);
                    fileFormatPref.setEntryValues(R.array.fileMediaFormatValues);
                    if (fileFormatPref.getEntry() == null) {
                        fileFormatPref.setValueIndex(0);
                    }
                    break;

                case "audio":
                    fileFormatPref.setEntries(R.array.fileAudioFormat);
                    fileFormatPref.setEntryValues(R.array.fileAudioFormatValues);
                    if (fileFormatPref.getEntry() == null) {
                        fileFormatPref.setValueIndex(0);
                    }
                    break;

            }

            updateSummaries(methodVal);
        }

        private void updateSummaries(String mode) {

            // Summaries are set by hand only below API 20. On those versions findIndexOfValue
            // returns -1 for an unknown value, and the entries[index] lookup then throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                int index = recordingMethodPref.findIndexOfValue(mode);
                CharSequence[] entries = recordingMethodPref.getEntries();
                recordingMethodPref.setSummary(entries[index]);

                index = fileFormatPref.findIndexOfValue(appSettings.getFileFormat());
                entries = fileFormatPref.getEntries();
                fileFormatPref.setSummary(entries[index]);

                index = audioSourcePref.findIndexOfValue(appSettings.getAudioSource());
                entries = audioSourcePref.getEntries();
                audioSourcePref.setSummary(entries[index]);
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            appSettings = AppSettings.getInstance();
            appSettings.init(getActivity());

            addPreferencesFromResource(R.xml.recording_preferances);

            recordingMethodPref = (ListPreference) findPreference("recording_method");
            fileFormatPref = (ListPreference) findPreference("fileFormat");
            audioSourcePref = (ListPreference) findPreference("audioSource");

            // This must run after the three preferences are found, because updateFileFormats uses
            // all of them.
            updateFileFormats(appSettings.getRecordingMethod());

            // Below API 18 the method choice is removed from the screen. The stored method still
            // decides the format list above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                PreferenceScreen preference = (PreferenceScreen) findPreference("recording_method_pref_screen");
                preference.removePreference(recordingMethodPref);
            }

            recordingMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateFileFormats(newValue.toString());
                    return true;
                }
            });

            // The summary listeners are only installed below API 20, matching updateSummaries.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH){


            audioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int index = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                    preference.setSummary(((ListPreference) preference).getEntries()[index]);
                    return true;
                }
            });



            fileFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int index = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                    preference.setSummary(((ListPreference) preference).getEntries()[index]);
                    return true;
                }
            });
}

            EditTextPreference inCallDelay = (EditTextPreference)findPreference("in_call_delay");
            inCallDelay.setSummary(inCallDelay.getText());
            inCallDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Rejects an empty value or a lone "." in the delay fields. Returning false
                    // keeps the old value.
                    if(newValue.toString().length()>0 && !newValue.toString().contentEquals(".")) {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                    return false;
                }
            });

            EditTextPreference outCallDelay = (EditTextPreference)findPreference("out_call_delay");
            outCallDelay.setSummary(outCallDelay.getText());
            outCallDelay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.toString().length()>0 && !newValue.toString().contentEquals(".")) {
                        preference.setSummary(newValue.toString());
                        return true;
                    }
                    return false;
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

        toolbar.setTitle(getString(R.string.recording));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        findViewById(R.id.adView).setVisibility(View.GONE);

        getFragmentManager().beginTransaction().replace(R.id.content_main, new RecordingFragment()).commit();
    }


}
