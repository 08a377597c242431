/*
 * Guards entry to the app by comparing the typed four-digit code with the stored passcode. A match
 * opens the main screen and resets the failure count. A mismatch clears the boxes and, when the
 * delete option is on, raises a saved failure count; once that count reaches ten, the recordings
 * folder is wiped. The exit key closes the activity instead.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

public class CheckPasscodeFragment extends BasePasscodeFragment
{

    private void clearPasscode()
    {
        for (int ii=0; ii<4; ii++)
        {
            passcodeDigits.get(ii).setText("");
            passcodeDigits.get(ii).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    /**
     * Children of a directory are removed before the directory itself, because a directory must be
     * empty to be deleted.
     */
    private void deleteRecursively(File file)
    {
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }

        file.delete();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing main screen to the front, and finishing here
     * drops the passcode screen from the back stack.
     */
    private void openMainActivity()
    {
        Intent i = new Intent(getActivity(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        getActivity().finish();
    }

    private void deleteRecordings()
    {
        File recordingsDirectory = new File(settings.getCallRecordingDirectory());
        deleteRecursively(recordingsDirectory);
    }

    /**
     * The count is kept in settings, so failures add up across launches. With nine saved failures
     * the next wrong code makes ten and deletes the recordings, and every wrong entry after that
     * deletes again.
     */
    private void checkPasscode(String passcode)
    {
        if (passcode.contentEquals(settings.getPasscode()))
        {
            openMainActivity();
            settings.setPasscodeDeleteCount(0);
        }
        else
        {
            clearPasscode();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();

            if (settings.isPasscodeDelete())
            {
                settings.setPasscodeDeleteCount(settings.getPasscodeDeleteCount() + 1);
                if (settings.getPasscodeDeleteCount() >= 10)
                {
                    deleteRecordings();
                }
            }
        }
    }

    /**
     * Uses the same box counting as the other keypad screens, but key 10 finishes the activity, so
     * leaving never reaches the main screen.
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
                getActivity().finish();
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

            checkPasscode(passcode);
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
