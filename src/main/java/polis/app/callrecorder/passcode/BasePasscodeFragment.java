/*
 * Base for the passcode screens. It inflates the keypad layout, loads the settings, collects the
 * four digit boxes and twelve keypad buttons into lists, and then asks the subclass to attach its
 * listeners. Subclasses read a button's position as its key, so the order of keypadButtons is the
 * contract between this class and them.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public abstract class BasePasscodeFragment extends Fragment
{
    public View rootView;

    public TextView promptText;
    /**
     * The four digit boxes in screen order; subclasses take the number of non-empty boxes as the
     * current length of the typed code.
     */
    public ArrayList<TextView> passcodeDigits = new ArrayList<>();
    /**
     * Positions 0 to 9 hold the digit buttons, each at the index of its own digit; position 10
     * holds exit and position 11 holds delete. Reordering the adds below changes what each key
     * does.
     */
    public ArrayList<Button> keypadButtons = new ArrayList<>();

    public AppSettings settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.fragment_passcode, container, false);

        settings = AppSettings.getInstance();
        // Settings are initialised here so they can be read before the subclass's listeners run.
        settings.init(rootView.getContext());

        promptText = (TextView) rootView.findViewById(R.id.text_enter_passcode);

        TextView passcodeDigit;

        passcodeDigit = (TextView) rootView.findViewById(R.id.text_passcode1);
        passcodeDigits.add(passcodeDigit);

        passcodeDigit = (TextView) rootView.findViewById(R.id.text_passcode2);
        passcodeDigits.add(passcodeDigit);

        passcodeDigit = (TextView) rootView.findViewById(R.id.text_passcode3);
        passcodeDigits.add(passcodeDigit);

        passcodeDigit = (TextView) rootView.findViewById(R.id.text_passcode4);
        passcodeDigits.add(passcodeDigit);

        Button passcodeButton;

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode0);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode1);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode2);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode3);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode4);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode5);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode6);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode7);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode8);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode9);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode_exit);
        keypadButtons.add(passcodeButton);

        passcodeButton = (Button) rootView.findViewById(R.id.button_passcode_del);
        keypadButtons.add(passcodeButton);

        // Called last so every view the subclass touches has already been found.
        setupListeners();

        return rootView;
    }

    /**
     * Subclasses attach click handlers to keypadButtons here, during onCreateView.
     */
    abstract void setupListeners();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Lets the fragment take part in the activity's options menu.
        setHasOptionsMenu(true);

    }
}
