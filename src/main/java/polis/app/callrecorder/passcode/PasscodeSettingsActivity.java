/*
 * Hosts the passcode settings list in the shared general layout, applying the dark theme first
 * when it is chosen and hiding the ad view.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class PasscodeSettingsActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        // Setting the theme before super.onCreate lets it apply to this activity's views.
        if (settings.isDarkTheme())
        {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.passcode));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's navigation icon acts like Back.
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

        // Display the fragment as the main content.
        PasscodeSettingsFragment settingsFragment = new PasscodeSettingsFragment();
        // The keypad fragments later replace this list in the same content_main container and put
        // a new list back when they finish.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, settingsFragment).commit();
    }

    /**
     * The home item closes the activity; any other item goes to the default handling, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean val = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                val = true;
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }

        return val;
    }
}
