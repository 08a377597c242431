package polis.app.callrecorder.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.util.DataSource;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private Application app;
    private AppSettings settings;
    private MainActivity activity;
    private RecordingsFragment fragment;
    private List<CallRecord> saved = new ArrayList<>();

    private ActivityController<Player> player;
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        settings.init(app);
        // FileProvider caches its roots statically; each test has its own storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (player != null)
            player.destroy();
    }

    private CallRecord save(String number, long time) throws Exception {
        File file = new File(settings.getCallRecordingDirectory(), number + ".wav");
        file.getParentFile().mkdirs();
        file.createNewFile();
        RecordsDatabase db = new RecordsDatabase(app);
        CallRecord record = db.insertRecord(new CallRecord(number, number, "In", time, 5000, file.getAbsolutePath(), 0));
        db.close();
        saved.add(record);
        return record;
    }

    private void open(int rows) throws Exception {
        for (int i = 0; i < rows; i++)
            save("555000" + i, 1000000L - i);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        fragment = (RecordingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // The list holds the window's focus on a device (target SDK 23); Robolectric's activity reports only what is set.
        shadowOf(activity).setCurrentFocus(fragment.recyclerView);
    }

    private Player play() throws Exception {
        open(1);
        row(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(intent.getStringExtra("play_Uri"))), new MediaInfo(60000, 0));
        player = Robolectric.buildActivity(Player.class, intent).setup();
        return player.get();
    }

    private ShadowMediaPlayer.State state(Player activity) {
        return shadowOf(activity.mediaPlayer).getState();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        idle();
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int rowPosition, int item) {
        row(rowPosition).findViewById(R.id.image_menu_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private void action(int item) {
        fragment.adapter.actionMode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private RecordsDatabase db() {
        return new RecordsDatabase(app);
    }

    @Test
    public void pullToRefreshListsNewRecordings() throws Exception {
        open(0);
        save("5551234", 1000L);

        // A pull on the list ends in the spinner's animation, which Robolectric does not draw: its listener is called.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_container))).onRefresh();

        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals("5551234", ((TextView) row(0).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void tapPlaysTheRecordingInThePlayer() throws Exception {
        Player activity = play();

        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity));
        assertEquals("5550000.wav", ((TextView) activity.findViewById(R.id.playerDescription)).getText().toString());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.playerDuration)).getText().toString());
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        Player activity = play();
        ImageView button = activity.findViewById(R.id.playerPauseButton);

        button.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(activity));
        assertEquals(R.drawable.ic_play_circle, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();

        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity));
        assertEquals(R.drawable.ic_pause_circle, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBarMovesThePlayback() throws Exception {
        Player activity = play();

        activity.findViewById(R.id.playerSeekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(3000, activity.mediaPlayer.getCurrentPosition(), 500);
    }

    @Test
    public void playAfterTheEndStartsOver() throws Exception {
        Player activity = play();
        activity.seekBar.setProgress(59500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        activity.findViewById(R.id.playerPauseButton).performClick();
        idle();

        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity));
        assertEquals(0, activity.mediaPlayer.getCurrentPosition(), 500);
    }

    @Test
    public void closingThePlayerReleasesIt() throws Exception {
        Player activity = play();

        activity.onBackPressed();
        player.destroy();
        player = null;

        assertEquals(ShadowMediaPlayer.State.END, state(activity));
    }

    @Test
    public void speakerButtonSwitchesToTheEarpieceAndBack() throws Exception {
        Player activity = play();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        activity.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.playerSpeakerSwitcherButton).performClick();

        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void draggedCardKeepsItsPlaceNextTime() throws Exception {
        View card = play().findViewById(R.id.card_view_player);

        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
        idle();
        player.destroy();
        player = Robolectric.buildActivity(Player.class, player.getIntent()).setup();
        idle();

        assertTrue(settings.getPlayerYCoordinate() > 200);
        assertEquals(settings.getPlayerYCoordinate(), player.get().findViewById(R.id.card_view_player).getY(), 0.5f);
    }

    @Test
    public void tapWithTheExternalPlayerOpensAViewer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useExternalPlayer", true).commit();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        open(1);

        row(0).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/x-wav", view.getType());
        assertEquals("polis.app.callrecorder.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void menuDialsTheNumber() throws Exception {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550000"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, ShadowResolveInfo.newResolveInfo("Dialer", "dialer", "Dialer"));
        open(1);

        menu(0, R.id.menu_dail);

        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void menuShowsTheRecordingInfo() throws Exception {
        open(1);

        menu(0, R.id.menu_rec_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(saved.get(0).getFileName(), ((TextView) dialog.findViewById(R.id.info_path)).getText().toString());
    }

    @Test
    public void menuNoteIsSavedAndShownInTheRow() throws Exception {
        open(1);

        menu(0, R.id.menu_note);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("call back");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("call back", db().getRecordById(saved.get(0).getRecordId()).getNote());
        assertEquals("call back", ((TextView) row(0).findViewById(R.id.note)).getText().toString());
    }

    @Test
    public void lockRenamesTheFileAndUnlockRestoresIt() throws Exception {
        open(1);
        String name = saved.get(0).getFileName();

        row(0).performLongClick();
        action(R.id.menu_lock);
        assertEquals(1, (int) db().getRecordById(saved.get(0).getRecordId()).getLocked());
        assertTrue(new File(name.replace(".wav", "_lock.wav")).exists());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.frame_layout_lock).getVisibility());
        row(0).performLongClick();
        action(R.id.menu_lock);

        assertEquals(0, (int) db().getRecordById(saved.get(0).getRecordId()).getLocked());
        assertTrue(new File(name).exists());
    }

    @Test
    public void deleteCanBeUndone() throws Exception {
        open(2);

        row(0).performLongClick();
        action(R.id.menu_delete);
        assertEquals(1, fragment.adapter.getItemCount());
        fragment.adapter.undoSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, fragment.adapter.getItemCount());
        assertTrue(new File(saved.get(0).getFileName()).exists());
    }

    @Test
    public void deleteWithoutUndoRemovesTheFileAndTheRow() throws Exception {
        open(2);

        row(0).performLongClick();
        action(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertFalse(new File(saved.get(0).getFileName()).exists());
        assertEquals(1, db().getAllRecords().size());
    }

    @Test
    public void secondDeleteKeepsItsOwnUndo() throws Exception {
        open(3);

        row(0).performLongClick();
        action(R.id.menu_delete);
        row(0).performLongClick();
        action(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fragment.adapter.undoSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, fragment.adapter.getItemCount());
        assertFalse(new File(saved.get(0).getFileName()).exists());
        assertTrue(new File(saved.get(1).getFileName()).exists());
    }

    @Test
    public void deleteWithNothingFocusedCanBeUndone() throws Exception {
        open(2);
        shadowOf(activity).setCurrentFocus(null);

        row(0).performLongClick();
        action(R.id.menu_delete);
        fragment.adapter.undoSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(2, fragment.adapter.getItemCount());
    }

    @Test
    public void selectAllThenShareSendsEveryFileWithPremium() throws Exception {
        settings.setPoint(true);
        open(2);

        row(1).performLongClick();
        assertEquals("1", fragment.adapter.actionMode.getTitle().toString());
        action(R.id.menu_select_all);
        assertEquals("2", fragment.adapter.actionMode.getTitle().toString());
        action(R.id.menu_share);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(saved.get(1).getFileName())), files.get(1));
        assertEquals(2, files.size());
    }
}
