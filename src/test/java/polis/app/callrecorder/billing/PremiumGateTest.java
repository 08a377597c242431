package polis.app.callrecorder.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBilling;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.recordings.RecordListAdapter;
import polis.app.callrecorder.settings.NotificationActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    /** Makes the store stand-in answer paid. */
    @Implements(InAppBilling.class)
    public static class PaidBilling {
        @Implementation
        protected static boolean purchasePremium() {
            return true;
        }
    }

    private static final String BUY = BuyPremiumActivity.class.getName();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance().init(app);
        RecordsDatabase db = new RecordsDatabase(app);
        db.insertRecord(new CallRecord("", "5551234", "In", System.currentTimeMillis(), 0, app.getFilesDir() + "/a.wav", 0));
        db.close();
    }

    /** The screen or action the last step started. */
    private static String started(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return intent == null ? "nothing" : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** Buys premium from the drawer's upgrade item, and tells whether the buy screen closed. */
    private boolean buyFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.upgrade));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BUY, intent.getComponent().getClassName());
        BuyPremiumActivity buy = Robolectric.buildActivity(BuyPremiumActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) buy.findViewById(R.id.content_main)).getChildAt(0)).getChildAt(1).performClick();
        return buy.isFinishing();
    }

    /** Where share, ask to keep, Dropbox and Google Drive go, and whether the main screen's ad shows. */
    private List<String> gates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recordList);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Field mode = RecordListAdapter.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(list.getAdapter())).getMenu().performIdentifierAction(R.id.menu_share, 0);
        String share = started(main);

        Activity settings = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_main);
        fragment.findPreference("saveReocrdQuestion").performClick(fragment.getPreferenceScreen());
        String keep = started(settings) + " " + AppSettings.getInstance().isSaveRecordQuestion();

        Activity cloud = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) cloud.getFragmentManager().findFragmentById(R.id.content_main);
        fragment.findPreference("dropbox").performClick(fragment.getPreferenceScreen());
        String dropbox = started(cloud);
        fragment.findPreference("google_drive").performClick(fragment.getPreferenceScreen());
        String drive = started(cloud);

        String ad = main.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "ad" : "no ad";
        return Arrays.asList(share, keep, dropbox, drive, ad);
    }

    @Test
    public void unpaidPurchaseSaysSoAndEveryGateOpensBuyPremium() throws Exception {
        assertEquals(false, buyFromDrawer());
        assertEquals(app.getString(R.string.premium_not_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(BUY, BUY + " false", BUY, BUY, "ad"), gates());
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void paidPurchaseOpensEveryGate() throws Exception {
        assertEquals(true, buyFromDrawer());
        assertEquals(app.getString(R.string.premium_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Intent.ACTION_CHOOSER, "nothing true",
                "polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity",
                "polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity", "no ad"), gates());
    }
}
