/*
 * Screen opened from recording notifications: with a four-character passcode stored it shows the
 * check keypad, and otherwise it goes straight to the main screen.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class PasscodeActivity extends AppCompatActivity
{
    AppSettings settings;

    private void returnToMain()
    {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        // Only a length of exactly four counts as a set passcode, so the empty string left by
        // turning it off fails.
        if (settings.getPasscode().length() == 4)
        {
            // The theme must be set before super.onCreate and setContentView to take effect.
            if (settings.isDarkTheme())
            {
                this.setTheme(R.style.AppThemeDark);
            }

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_general);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.app_name));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });

            View ad = findViewById(R.id.adView);
            ad.setVisibility(View.GONE);

            CheckPasscodeFragment passcodeFragment = new CheckPasscodeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_main, passcodeFragment).commit();
        }
        else
        {
            // super.onCreate still runs before leaving, since an activity must call it even when
            // it finishes at once.
            super.onCreate(savedInstanceState);
            returnToMain();
        }


    }
}
