/*
 * Shows the passcode options and leads to the keypad screens. Turning the checkbox on opens
 * NewPasscodeFragment, turning it off erases the passcode, and tapping change opens
 * ChangePasscodeFragment. Each time this list is built, the checkbox and the change and delete
 * options follow whether a four-character passcode is stored.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class PasscodeSettingsFragment extends PreferenceFragmentCompat
{
    AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance();
        settings.init(getActivity().getApplicationContext());

        addPreferencesFromResource(R.xml.passcode_preferances);

        final CheckBoxPreference passcodeStatus = (CheckBoxPreference) findPreference("passcode_status");
        final Preference changePreference = findPreference("passcode_change");
        final Preference deletePreference = findPreference("passcode_delete");

        // Any length other than four, such as the empty string, counts as no passcode, so the
        // checkbox is cleared and the dependent options are disabled.
        if (settings.getPasscode().length() != 4)
        {
            passcodeStatus.setChecked(false);
            changePreference.setEnabled(false);
            deletePreference.setEnabled(false);
        }
        else
        {
            passcodeStatus.setChecked(true);
            changePreference.setEnabled(true);
            deletePreference.setEnabled(true);
        }

        passcodeStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Enabling stores nothing here: the passcode is saved only when
                // NewPasscodeFragment finishes, and a new list then rebuilds the checkbox from it.
                // Disabling clears the passcode at once.
                if (newValue instanceof Boolean)
                {
                    if ((Boolean) newValue)
                    {

                        FragmentManager fragMan = getFragmentManager();
                        NewPasscodeFragment newPasscodeFragment = new NewPasscodeFragment();
                        fragMan.beginTransaction().replace(R.id.content_main, newPasscodeFragment).commit();
                    }
                    else
                    {
                        settings.setPasscode("");
                        changePreference.setEnabled(false);
                        deletePreference.setEnabled(false);
                    }
                }

                // Returning true accepts the new checkbox value in both directions.
                return true;
            }
        });

        changePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference pref)
            {
                FragmentManager fragMan = getFragmentManager();
                ChangePasscodeFragment changePasscodeFragment = new ChangePasscodeFragment();
                fragMan.beginTransaction().replace(R.id.content_main, changePasscodeFragment).commit();
                // Returning false reports the click as unhandled, though the screen switch has
                // already been committed.
                return false;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }
}
