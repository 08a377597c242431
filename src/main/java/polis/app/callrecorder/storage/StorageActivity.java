/*
 * Shows StorageFragment inside the shared general layout, under a toolbar titled with the settings
 * string. It applies the dark theme when the settings request it and hides the ad view that the
 * layout contains.
 */
package polis.app.callrecorder.storage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

/**
 * Storage settings activity
 *
 */
public class StorageActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are initialised and the theme is chosen before super.onCreate and
        // setContentView, because a theme applied after the views are inflated would not style
        // them.
        AppSettings settings;
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's navigation icon goes through onBackPressed, while the home menu item
        // handled below finishes the activity directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);

        // replace puts a new StorageFragment into the content container on every onCreate,
        // including when the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, new StorageFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
