package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class MediaPlayerActivity extends AppCompatActivity {

    public static class MediaPlayerFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            addPreferencesFromResource(R.xml.media_player_preferances);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings are loaded before super.onCreate so the dark theme is applied before any views
        // are created.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        if (appSettings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.player));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // The shared layout contains an ad view, and this screen hides it.
        findViewById(R.id.adView).setVisibility(View.GONE);

        // replace rather than add keeps a single fragment in the container when the activity is
        // recreated.
        getFragmentManager().beginTransaction().replace(R.id.content_main, new MediaPlayerActivity.MediaPlayerFragment()).commit();
    }


}
