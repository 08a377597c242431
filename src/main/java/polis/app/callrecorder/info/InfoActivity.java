package polis.app.callrecorder.info;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

/**
 * Shows the app's name and version as the manifest gives them.
 */
public class InfoActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        // The theme has to be applied before super.onCreate and setContentView.
        if (settings.isDarkTheme())
        {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.info));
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

        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            AppLog.error("InfoActivity", ex.toString());
        }

        TextView infoText = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        infoText.setPadding(padding, padding, padding, padding);
        infoText.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n"
                + getString(R.string.version) + " " + version);
        ((ViewGroup) findViewById(R.id.content_main)).addView(infoText);
    }
}
