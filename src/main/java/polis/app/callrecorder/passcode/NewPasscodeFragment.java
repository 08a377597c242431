/*
 * Sets a first passcode by asking for four digits and then for the same digits again;
 * awaitingReentry tells handleEntry which of the two entries it holds. A matching pair is stored,
 * and the screen returns to the passcode settings list, while a mismatch starts over. Pressing
 * exit stores an empty passcode, which the other screens read as no passcode.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class NewPasscodeFragment extends BasePasscodeFragment
{
    private String firstEntry = "";
    private boolean awaitingReentry = false;

    private void clearPasscode()
    {
        for (int ii=0; ii<4; ii++)
        {
            passcodeDigits.get(ii).setText("");
            passcodeDigits.get(ii).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    /**
     * Saving an empty string leaves the passcode off, since only a four-character code counts as
     * set.
     */
    private void onCancel()
    {
        savePasscode("");
    }

    /**
     * The first complete entry is kept in firstEntry, and the second must match it exactly. For
     * example "1234" then "1234" saves, while "1234" then "1243" goes back to the first prompt.
     */
    private void handleEntry(String entry)
    {
        if (!awaitingReentry)
        {
            awaitingReentry = true;
            firstEntry = entry;
            promptText.setText(R.string.reenter_passcode);
            clearPasscode();
        }
        else
        {
            if (firstEntry.contentEquals(entry))
            {
                savePasscode(entry);
            }
            else
            {
                awaitingReentry = false;
                promptText.setText(R.string.enter_passcode);
                clearPasscode();
                Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces this fragment in content_main with a fresh settings list, which rereads the
     * passcode and sets its checkbox from it.
     */
    private void savePasscode(String passcode)
    {
        settings.setPasscode(passcode);
        FragmentManager fragMan = getFragmentManager();
        PasscodeSettingsFragment passcodeSettingsFragment = new PasscodeSettingsFragment();
        fragMan.beginTransaction().replace(R.id.content_main, passcodeSettingsFragment).commit();
    }

    /**
     * The filled boxes are recounted on each press. Key 10 cancels, key 11 removes the last digit,
     * and digits fill the next box; once all four are used, the code is handed on.
     */
    private void onKeyPressed(int key)
    {
        int passcodeLength = 0;
        for (int ii=0; ii<4; ii++)
        {
            if (passcodeDigits.get(ii).getText().length() > 0)
                passcodeLength++;
        }

        switch (key)
        {
            case 10:
                onCancel();
                break;
            case 11:
                if (passcodeLength != 0)
                {
                    passcodeDigits.get(passcodeLength - 1).setText("");
                    passcodeDigits.get(passcodeLength - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    passcodeLength--;
                }
                break;
            default:
                if (passcodeLength < 4)
                {
                    passcodeDigits.get(passcodeLength).setText(String.valueOf(key));
                    passcodeDigits.get(passcodeLength).setBackgroundResource(R.drawable.text_rounded_filled);
                    passcodeLength++;
                }
                break;
        }

        //After the fourth key is pressed, check the passcode
        if (passcodeLength >= 4)
        {
            String passcode = "";
            for (int ii=0; ii<4; ii++)
            {
                passcode += passcodeDigits.get(ii).getText();
            }

            handleEntry(passcode);
        }

    }

    public void setupKeypad()
    {

        for (int i=0; i<12; i++)
        {
            final int index = i;
            keypadButtons.get(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onKeyPressed(index);
                }
            });
        }
    }

    @Override
    void setupListeners()
    {
        setupKeypad();
    }
}
