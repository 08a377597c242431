/*
 * Plays one recording named by the intent extras inside a draggable card, with play/pause, a seek
 * bar, elapsed and total time, and a switch between speakerphone and in-call audio routing.
 * onCreate wires the views and starts playback at once. startPlayback and pausePlayback move the
 * shared `state` field, and resumePlayback starts a background thread that polls every 500 ms
 * while state is Playing and posts seek bar and time updates to the UI thread. The card's vertical
 * position is restored from settings on open and saved after each drag step. onDestroy restores
 * normal audio routing unless state is Error, and releases the player.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

public class Player extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Read by the polling thread as well as the UI thread: the loop in resumePlayback keeps
     * running only while this is Playing, so any other assignment ends it at its next wake.
     */
    PlaybackState state = PlaybackState.Stopped;
    MediaPlayer mediaPlayer;
    ImageView playPauseButton;
    SeekBar seekBar;
    Thread progressThread;
    TextView durationText;
    TextView positionText;
    ImageButton speakerButton;
    /**
     * True means normal mode with speakerphone on, the same routing that onBackPressed and
     * onDestroy restore on exit.
     */
    boolean speakerOn = true;
    /**
     * First holds the saved card Y; during a drag it holds the gap between the card top and the
     * finger's raw Y, so the card moves with the finger instead of jumping to it.
     */
    float dragOffset;
    AppSettings settings;

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused, Error
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        if (settings.isDarkTheme()) {
            AppLog.log("PlayerActivity", "Set dark theme");
            this.setTheme(R.style.PlayerDarkTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        Bundle extras = getIntent().getExtras();
        // Without extras no view is wired and nothing plays.
        if (extras != null) {
            final Uri uri = Uri.parse(extras.getString("play_Uri"));
            String desc = extras.getString("file_Name");
            playPauseButton = (ImageView) findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every state but Playing goes to startPlayback, which acts only on Stopped or
                    // Paused, so in Error a tap does nothing.
                    if (state == PlaybackState.Playing) {
                        pausePlayback();
                    } else {
                        startPlayback(uri);
                    }
                }
            });

            seekBar = (SeekBar) findViewById(R.id.playerSeekBar);

            durationText = (TextView) findViewById(R.id.playerDuration);

            positionText = (TextView) findViewById(R.id.playerCurrentLoc);
            positionText.setText("00:00");

            speakerButton = (ImageButton) findViewById(R.id.playerSpeakerSwitcherButton);

            speakerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Turning the speaker off puts the audio manager in a communication or in-call
                    // mode with speakerphone off; the other branch returns to normal mode with
                    // speakerphone on.
                    if (speakerOn) {
                        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        } else {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
                        speakerOn = false;
                    } else {
                        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
                        speakerOn = true;
                    }
                }
            });

            TextView descText = (TextView) findViewById(R.id.playerDescription);
            descText.setText(desc);

            final View view = findViewById(R.id.card_view_player);
            // Restoring and dragging are limited to Jelly Bean and later, the same check onTouch
            // makes, since withEndAction needs that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dragOffset = settings.getPlayerYCoordinate();
                // A zero duration places the card at the saved Y at once.
                view.animate()
                        .y(dragOffset)
                        .setDuration(0)
                        .start();
                view.setOnTouchListener(this);
            }

            startPlayback(uri);

            findViewById(R.id.player_FrameLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing reset and release happen in onDestroy once finish runs.
                    mediaPlayer.stop();
                    finish();
                }
            });
        }
    }

    /**
     * Each unit is its total minus the whole larger units, so 3,725,000 ms gives 1 h, 2 min, 5 s
     * and "01:02:05", while 65,000 ms gives "01:05"; whole days are dropped from the hours.
     */
    private String formatTime(long millis) {
        long hour = TimeUnit.MILLISECONDS.toHours(
                millis) - TimeUnit.DAYS.toHours(
                TimeUnit.MILLISECONDS.toDays(millis));
        long min = TimeUnit.MILLISECONDS.toMinutes(
                millis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(millis));
        long sec = TimeUnit.MILLISECONDS.toSeconds(
                millis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(millis));

        if (hour == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
        }
    }

    /**
     * From Stopped a new player is built, prepared synchronously and started, then resumePlayback
     * seeks to the seek bar's progress (0 at first) and starts polling. From Paused it resumes at
     * the seek bar's progress, which picks up any drag made while paused.
     */
    private void startPlayback(Uri uri) {
        switch (state) {
            case Stopped:
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(this);
                    resumePlayback();

                    seekBar.setMax(mediaPlayer.getDuration());
                    seekBar.setOnSeekBarChangeListener(this);

                    durationText.setText(formatTime(mediaPlayer.getDuration()));
                } catch (IOException e) {
                    AppLog.log("PlayerActivity", e.toString());
                    // In Error later play taps are ignored, and onBackPressed and onDestroy skip
                    // stopping and the routing reset.
                    state = PlaybackState.Error;
                }
                break;
            case Paused:
                mediaPlayer.start();
                resumePlayback();
                break;
        }
    }

    /**
     * Uses the system status_bar_height dimension; failing that, 24 or 25 dp scaled by density and
     * rounded up, e.g. 24 dp at density 2.75 gives 66 px.
     */
    private static int getStatusBarHeight(Context context) {
        Resources myResources = context.getResources();
        int idStatusBarHeight = myResources.getIdentifier("status_bar_height", "dimen", "android");
        if (idStatusBarHeight > 0) {
            return myResources.getDimensionPixelSize(idStatusBarHeight);
        } else {
            // resource NOT found!
            int status_bar_height;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //status bar height
                status_bar_height = 24;
            } else {
                status_bar_height = 25;
            }
            return (int) Math.ceil(
                    status_bar_height * myResources.getDisplayMetrics().density);
        }
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        // Leaving Playing ends the polling loop when it next wakes.
        state = PlaybackState.Paused;
    }

    public void resumePlayback() {
        // Each call starts a new polling thread.
        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlaybackState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // State is checked only before each sleep, so one more update can be posted after
                // a pause.
                while (state == PlaybackState.Playing) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // onDestroy interrupts the sleep, which ends the thread here.
                        return;
                    } catch (Exception e) {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An update still queued when the screen closes finds the player
                            // released.
                            if (isDestroyed())
                                return;
                            // Setting progress from code reports fromUser false to
                            // onProgressChanged, so no seek is fed back to the player.
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());

                            positionText.setText(formatTime(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }

    @Override
    public void onBackPressed() {
        // In Error the player was never prepared, so stop is skipped.
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            mediaPlayer.stop();
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            // Setting Stopped and interrupting together end the loop whether it is sleeping or
            // about to check state.
            progressThread.interrupt();
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        // Release runs whatever the state.
        mediaPlayer.release();

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // On completion the player and the seek bar are rewound and paused, so the next play tap
        // resumes from the start rather than rebuilding it.
        pausePlayback();
        mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags while playing seek at once; while paused, the new position is applied by
        // resumePlayback on the next play.
        if (fromUser) {
            if (mediaPlayer.isPlaying()){
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // E.g. card at Y 300 and finger at raw Y 420 gives -120; a move to raw Y 500
                    // then puts the card at 380.
                    dragOffset = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    view.animate()
                            .y(event.getRawY() + dragOffset)
                            .setDuration(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // The saved value is the card's screen Y minus the status bar
                                    // height, which onCreate later passes to animate().y.
                                    settings.setPlayerYCoordinate(location[1] - getStatusBarHeight(getBaseContext()));
                                }
                            })
                            .start();
                    break;
                default:
                    // Other actions such as ACTION_UP are not consumed.
                    return false;
            }
            return true;
        } else {
            return true;
        }
    }

}
