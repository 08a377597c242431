package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.b.r;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

/**
 * Preference list for the passcode. "Change" and "delete" are enabled only while a four-digit
 * passcode is stored.
 */
public class PasscodeSettingsFragment extends e
{
    AppSettings settings;

    @Override
    public void a(Bundle savedInstanceState)
    {
        super.a(savedInstanceState);

        settings = AppSettings.getInstance();
        settings.init(j().getApplicationContext());

        e(R.xml.passcode_preferances);

        final CheckBoxPreference passcodeStatus = (CheckBoxPreference) a("passcode_status");
        final Preference changePreference = a("passcode_change");
        final Preference deletePreference = a("passcode_delete");

        // A passcode of any length other than 4, including the empty string, counts as no
        // passcode.
        if (settings.getPasscode().length() != 4)
        {
            passcodeStatus.e(false);
            changePreference.a(false);
            deletePreference.a(false);
        }
        else
        {
            passcodeStatus.e(true);
            changePreference.a(true);
            deletePreference.a(true);
        }

        passcodeStatus.a(new Preference.c()
        {
            @Override
            public boolean a(Preference preference, Object newValue)
            {
                if (newValue instanceof Boolean)
                {
                    // Turning it on only opens the setup screen; the passcode is stored there, and
                    // cancelling stores "".
                    if ((Boolean) newValue)
                    {

                        r fragMan = l();
                        NewPasscodeFragment welcomeFragment = new NewPasscodeFragment();
                        fragMan.a().a(R.id.content_main, welcomeFragment).a();
                    }
                    else
                    {
                        // Turning it off stores an empty passcode, which PasscodeActivity treats
                        // as no lock.
                        settings.setPasscode("");
                        changePreference.a(false);
                        deletePreference.a(false);
                    }
                }

                return true;
            }
        });

        changePreference.a(new Preference.d()
        {
            @Override
            public boolean a(Preference pref)
            {
                r fragMan = l();
                ChangePasscodeFragment welcomeFragment = new ChangePasscodeFragment();
                fragMan.a().a(R.id.content_main, welcomeFragment).a();
                return false;
            }
        });
    }

    @Override
    public void a(Bundle bundle, String s)
    {

    }
}
