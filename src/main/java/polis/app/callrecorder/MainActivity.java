/*
 * Main screen: a navigation drawer around a recordings list, with a switch that turns recording on
 * or off and menu entries for settings, premium purchase, info, sharing, rating and translation.
 * onCreate loads the AppSettings singleton and applies the dark theme before super.onCreate. It
 * then builds the toolbar, drawer, switch and ad, shows the recordings fragment and handles any
 * search intent. onResume recreates the activity when the theme setting has changed, and otherwise
 * resumes the ad and refreshes the notification. runStartupChecks checks storage, applies one-time
 * defaults, refreshes contact names on a background thread and runs first-launch setup.
 */
package polis.app.callrecorder;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.a.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.importer.RecordingImporter;
import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.permissions.PermissionHandler;
import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.LastRecordingDialog;
import polis.app.callrecorder.store.RecordsDatabase;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Assigned in onCreate; every other method here reads it, so none of them may run before
	 * onCreate.
	 */
	AppSettings			preferences;
	NavigationView		navigationView;
	AdView				adView;
	/**
	 * Static, so it survives recreate() and holds the theme last applied; onResume compares it
	 * with the stored setting to decide whether to rebuild.
	 */
	private static boolean		darkThemeEnabled = false;

	List<CallRecord> recordingsList = new ArrayList<CallRecord>();

	private a_2	analytics;

	/**
	 * Kept as a field because onRequestPermissionsResult forwards every result to it.
	 */
	public PermissionHandler	permissionHandler;

	/**
	 * Acts only on ACTION_SEARCH. The query comes from the SearchManager.QUERY extra, or from the
	 * data URI's last path segment when that extra is absent. A new RecordingsFragment receiving
	 * it under "query" then replaces the content area.
	 */
	private void handleSearchIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query == null)
			{
				// Lowercased only on this fallback: data ending in "/ABC" yields "abc", while a
				// QUERY extra keeps its case.
				query = intent.getData().getLastPathSegment().toLowerCase(Locale.getDefault());
			}
			// We pass the query into the fragment
			Bundle bundle = new Bundle();
			bundle.putString("query", query);

			// Update the contents of the fragment
			RecordingsFragment fragment = new RecordingsFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
		}
	}

	// Set up defaults after a fresh install or an update from an older version
	private void setupDefaultSettings()
	{
		// Equal first-install and last-update times mean a fresh install, so only the done flag is
		// set. After an update the method follows the stored format: "mp4" or "3gp" selects media,
		// and anything else, such as "wav", selects audio.
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo.lastUpdateTime == packageInfo.firstInstallTime)
			{
				preferences.setFixRecordingMethodSelectionDone(true);
			}
			else
			{
				if (preferences.getFileFormat().contains("3gp") || preferences.getFileFormat().contains("mp4"))
					preferences.setRecordingMethod("media");
				else
					preferences.setRecordingMethod("audio");
				preferences.setFixRecordingMethodSelectionDone(true);
			}
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// The done flag stays false here, so the next runStartupChecks tries again.
			AppLog.error("MainActivity", ex.toString());
		}
	}

	// Clean up the database on a background thread
	private void cleanUpDatabase()
	{
		// Any exception from refreshContactNames is only logged, and the finally block closes the
		// database in both cases.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				RecordsDatabase recordsDatabase = new RecordsDatabase(getApplicationContext());
				try
				{
					recordsDatabase.refreshContactNames();
				}
				catch (Exception ex)
				{
					AppLog.error("MainActivity", ex.toString());
				}
				finally
				{
					recordsDatabase.close();
				}
			}
		};
		thread.start();
	}

	// Check if external storage is mounted
	private void checkStorageMounted()
	{
		Boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		// Any state other than MEDIA_MOUNTED, read-only included, shows a dialog that cannot be
		// cancelled; its OK button finishes the activity.
		if (!externalStorageAvailable)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sd)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			builder.create();
			builder.show();
		}
	}

	// Configure the audio source
	private void configureRecordingSource()
	{
		// Get manufacturer information
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		String brand = Build.BRAND.toLowerCase();
		String product = Build.PRODUCT.toLowerCase();
		String model = Build.MODEL.toLowerCase();

		// Use the mic as default on all APIs 23+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			preferences.setRecordingMethod("audio");
			preferences.setFileFormat("wav");
			preferences.setAudioSource("mic");
		}
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			// API 22 and below: media method, 3gp, the communication source and zero in-call and
			// out-call delays.
			preferences.setRecordingMethod("media");
			preferences.setFileFormat("3gp");
			preferences.setAudioSource("communication");
			preferences.setInCallDelay("0.0");
			preferences.setOutCallDelay("0.0");
		}
		else
		{
			preferences.setInCallDelay("0.0");
			preferences.setOutCallDelay("0.0");
		}

		// Per manufacturer
		if (manufacturer.contentEquals("lge") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			// An exact "lge" manufacturer on API 23 or lower overrides the branch above with
			// media, 3gp and the line source, or the mic source when the brand is google. On API
			// 23 this replaces the audio, wav and mic defaults just set.
			preferences.setRecordingMethod("media");
			preferences.setFileFormat("3gp");
			preferences.setAudioSource("line");
			if (brand.contentEquals("google"))
			{
				preferences.setAudioSource("mic");
			}
		}
	}

	// Refresh notification
	private void refreshNotification()
	{
		// Called from onCreate, and from onResume when no recreate is pending; the counter is
		// reset between init and refresh.
		RecordingNotifier recordingNotifier = RecordingNotifier.getInstance();
		recordingNotifier.init(this);
		preferences.resetNotificationCounter();
		recordingNotifier.refresh();
	}

	/**
	 * GONE removes the ad from layout as well as view; when isPoint is false the visibility is
	 * left as it is.
	 */
	private void hideAdIfPremium()
	{
		if (preferences.isPoint())
		{
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Yes opens the translation project page through ACTION_VIEW; No only dismisses the dialog.
	 */
	private void showTranslationDialog()
	{
		// Show messagebox if user wants to translate the app
		AlertDialog.Builder translateDialog = new AlertDialog.Builder(this);
		translateDialog.setTitle(getString(R.string.add_translation));
		translateDialog.setMessage(getString(R.string.help_translate));
		translateDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String url = "http://translate.vendor.example/projects/call-recorder/translations/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		translateDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		AlertDialog alert = translateDialog.create();
		alert.show();
	}

	/**
	 * When setupDefaultSettings and first-run setup both run in one call, configureRecordingSource
	 * comes later, so its recording method wins.
	 */
	public void runStartupChecks()
	{
		// Check if the external storage is mounted
		checkStorageMounted();

		// Apply the default settings once after installing or updating
		if (!preferences.isFixRecordingMethodSelectionDone())
		{
			setupDefaultSettings();
		}

		// Clean up the database
		cleanUpDatabase();

		// The problem dialog appears once per failure, because the flag is set back to true as
		// soon as it is shown.
		if (!preferences.isLastRecordingSuccessful())
		{
			LastRecordingDialog recordingDialog = new LastRecordingDialog(this);
			recordingDialog.showLastRecordingProblemDialog();
			preferences.setLastRecordingSuccessful(true);
		}
		
		// First start: open the drawer, import recordings and configure the recording source
		if (preferences.isFirstRun())
		{
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.openDrawer(Gravity.LEFT, true);

			RecordingImporter importer = new RecordingImporter(getApplicationContext(), this);
			importer.importRecordings(true, true);

			configureRecordingSource();

			// Cleared last, so if any first-run step throws, first-run setup repeats on the next
			// call.
			preferences.setFirstRun(false);
		}
	}

	public void showRecordings()
	{
		// Update the title
		getSupportActionBar().setTitle(getString(R.string.recordings));
		// Replace the content with the recordings list
		RecordingsFragment fragment = new RecordingsFragment();
		// commitAllowingStateLoss lets the swap go through even after state has been saved, at the
		// cost of losing it if the activity is restored from that state; handleSearchIntent uses
		// plain commit.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only when the drawer is closed does the default back
		// handling run.
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes getIntent return this search intent rather than the one that started the
		// activity.
		setIntent(intent);
		handleSearchIntent(intent);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Handle navigation view item clicks here
		int id = item.getItemId();

		// Items not matched here, the start/stop switch item among them, do nothing. Every
		// selection still closes the drawer and returns true as handled.
		if (id == R.id.settings)
		{
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.upgrade)
		{
			Intent intent = new Intent(this, BuyPremiumActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.translate)
		{
			showTranslationDialog();
		}
		else if (id == R.id.tell_a_friend)
		{
			// Tell a friend about the app
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The shared text is the localised prompt followed by the store link built from this
			// package name.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out_call_recorder_app_at) + ": https://play.google.com/store/apps/details?id=" + getPackageName());
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getApplicationContext().getString(R.string.tell_a_friend)));
		}
		else if (id == R.id.rate)
		{
			try
			{
				// The market: scheme needs an app that handles it; without one
				// ActivityNotFoundException falls back to the store's web page.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
			catch (ActivityNotFoundException e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
			}
		}
		else if (id == R.id.info)
		{
			Intent intent = new Intent(this, InfoActivity.class);
			startActivity(intent);
		}
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Get Firebase tracker
		analytics = a_2.a(this);

		// Get default settings store
		preferences = AppSettings.getInstance();
		preferences.init(getApplicationContext());

		// setTheme must precede super.onCreate and setContentView to affect the inflated views.
		// darkThemeEnabled is not reset to false here; a later switch to light is caught in
		// onResume.
		if (preferences.isDarkTheme())
		{
			AppLog.error("MainActivity", "Set dark theme");
			this.setTheme(R.style.AppThemeDark);
			darkThemeEnabled = true;
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Start ad request
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Set action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Setup drawer layout
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// syncState makes the toolbar indicator match the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		// Set navigation view
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Set up start/stop switch in the drawer menu
		final MenuItem startStopItem = navigationView.getMenu().findItem(R.id.start_stop_recording);
		// The switch layout is inflated as the item's action view so that ch_status can be looked
		// up inside it.
		startStopItem.setActionView(R.layout.on_off_recording_view);

		// Set the state of the recording switch
		boolean isRecordingEnabled = preferences.isServiceStatus();
		SwitchCompat onOffSwitch = (SwitchCompat) startStopItem.getActionView().findViewById(R.id.ch_status);
		onOffSwitch.setChecked(isRecordingEnabled);
		if (isRecordingEnabled)
		{
			startStopItem.setTitle("REC " + getString(R.string.enabled));
		}
		else
		{
			startStopItem.setTitle("REC " + getString(R.string.disabled));
		}

		// Set up a listener in order to react on changes in the switch
		onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Stores the new status first, then re-inits the notifier singleton with the
				// application context and refreshes it; the title mirrors the onCreate wording.
				preferences.setServiceStatus(isChecked);
				// Update the notification
				RecordingNotifier recordingNotifier = RecordingNotifier.getInstance();
				recordingNotifier.init(getApplicationContext());
				recordingNotifier.refresh();
				// Update text of menu item
				if (isChecked)
				{
					startStopItem.setTitle("REC " + getString(R.string.enabled));
				}
				else
				{
					startStopItem.setTitle("REC " + getString(R.string.disabled));
				}
			}
		});

		// Set content of the main activity
		showRecordings();

		// Verify the intent and search for a query
		handleSearchIntent(getIntent());

		// Update notification
		refreshNotification();

		// handleSearchIntent ran after showRecordings, so a search result fragment replaces the
		// plain list in the same container.
		permissionHandler = new PermissionHandler(this);
		permissionHandler.checkPermissions();
	}

	@Override
	public void onDestroy()
	{
		// The ad view is destroyed before the superclass tears the activity down.
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// The ad is paused before the superclass pause, and resumed in onResume only after
		// super.onResume.
		adView.pause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	                                       final int[] grantResults)
	{
		permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A mismatch, such as dark stored while darkThemeEnabled is false, updates the flag and
		// recreates the activity, skipping the ad resume and notification refresh. hideAdIfPremium
		// then runs in both branches.
		if (preferences.isDarkTheme() != darkThemeEnabled)
		{
			AppLog.error("MainActivity", "Set dark theme");
			darkThemeEnabled = preferences.isDarkTheme();
			recreate();
		}
		else
		{
			adView.resume();
			refreshNotification();
		}

		// Don't show the ad if the user is premium
		hideAdIfPremium();
	}
}
