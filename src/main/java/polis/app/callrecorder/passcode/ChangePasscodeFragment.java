/*
 * Replaces the passcode in three steps: the old code, then a new one, then the new one again. Each
 * keypad press edits the four digit boxes, and when the fourth box fills the code goes to
 * handleEntry. The flags oldPasscodeVerified and newPasscodeEntered mark the current step. Saving,
 * or pressing exit, stores a passcode and swaps this screen for the passcode settings list.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class ChangePasscodeFragment extends BasePasscodeFragment
{
    private String firstEntry = "";
    private boolean oldPasscodeVerified = false;
    private boolean newPasscodeEntered = false;

    /**
     * Empties the boxes, which also resets the typed length to zero.
     */
    private void clearPasscode()
    {
        for (int ii=0; ii<4; ii++)
        {
            passcodeDigits.get(ii).setText("");
            passcodeDigits.get(ii).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    /**
     * The exit key saves the stored passcode unchanged, which returns to the settings list.
     */
    private void submitCurrentPasscode()
    {
        savePasscode(settings.getPasscode());
    }

    /**
     * A wrong old code keeps the first step and warns, while the right one moves on. The first new
     * entry is remembered and asked for again. A second entry is saved if it matches firstEntry;
     * otherwise the user is asked for a new code again, and the old one stays verified.
     */
    private void handleEntry(String entry)
    {
        if (!oldPasscodeVerified && !entry.contentEquals(settings.getPasscode()))
        {
            clearPasscode();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
        }
        else if(!oldPasscodeVerified && entry.contentEquals(settings.getPasscode()))
        {
            oldPasscodeVerified = true;
            promptText.setText(R.string.enter_new_passcode);
            clearPasscode();
        }
        else if (!newPasscodeEntered)
        {
            newPasscodeEntered = true;
            firstEntry = entry;
            promptText.setText(R.string.reenter_new_passcode);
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
                newPasscodeEntered = false;
                promptText.setText(R.string.enter_new_passcode);
                clearPasscode();
                Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void savePasscode(String passcode)
    {
        settings.setPasscode(passcode);
        FragmentManager fragMan = getFragmentManager();
        PasscodeSettingsFragment passcodeSettingsFragment = new PasscodeSettingsFragment();
        fragMan.beginTransaction().replace(R.id.content_main, passcodeSettingsFragment).commit();
    }

    /**
     * The length is recounted from the boxes on each press. Key 10 exits, key 11 clears the last
     * filled box, and a digit fills the next empty box up to four; with "123" shown, pressing 7
     * hands "1237" on.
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
                submitCurrentPasscode();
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

    /**
     * Sets the first prompt and wires each of the twelve buttons to onKeyPressed, with the
     * button's position as its key.
     */
    public void setupKeypad()
    {
        promptText.setText(R.string.enter_old_passcode);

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
