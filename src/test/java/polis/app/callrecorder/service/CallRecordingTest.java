package polis.app.callrecorder.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;
import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

/**
 * Plays calls on the device as the platform would: the phone-state broadcasts reach
 * PhoneCallReceiver, the service it starts records the microphone's samples (ShadowAudioRecord)
 * and is stopped at idle.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private static final String NUMBER = "5551234";
    private static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_CONTACTS",
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.MODIFY_AUDIO_SETTINGS"};
    private static final byte[] SAMPLES = new byte[8820];
    private Application app;
    private AppSettings settings;
    private ServiceController<CallRecorderService> service;
    /** The audio sources that the recordings read from. */
    private final Set<Integer> sources = ConcurrentHashMap.newKeySet();

    static {
        ByteBuffer pcm = ByteBuffer.wrap(SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++)
            pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
    }

    /** The microphone: the samples, then nothing. */
    private static class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] data;
        private int at;

        Mic(byte[] data) {
            this.data = data;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            synchronized (this) {
                int n = Math.min(size, data.length - at);
                System.arraycopy(data, at, buffer, offset, n);
                at += n;
                if (n > 0) return n;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }

        synchronized boolean drained() {
            return at == data.length;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        settings = AppSettings.getInstance();
        settings.init(app);
        settings.setInCallDelay("0");
        settings.setOutCallDelay("0");
        ReflectionHelpers.setStaticField(PhoneCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        for (String mime : new String[] {MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_AMR_NB})
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
    }

    /** A call from the first ring (or dialling) to the hang-up and the service's 2 s after it. */
    private void call(boolean incoming, byte[] samples) throws InterruptedException {
        Mic mic = new Mic(samples);
        ShadowAudioRecord.setSourceProvider(record -> {
            sources.add(record.getAudioSource());
            return mic;
        });
        if (incoming)
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        else
            broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !mic.drained(); i++)
            Thread.sleep(10);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<CallRecord> records() {
        return new RecordsDatabase(app).getAllRecords();
    }

    @Test
    public void eachFormatOfBothMethodsRecordsACallToARowAndAFile() throws Exception {
        String[][] formats = {{"audio", "wav"}, {"audio", "mp3"}, {"audio", "m4a"}, {"audio", "amr"},
                {"media", "3gp"}, {"media", "mp4"}};
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < formats.length; i++) {
            String method = formats[i][0], format = formats[i][1];
            settings.setRecordingMethod(method);
            settings.setFileFormat(format);
            notifications.cancelAll();
            long before = System.currentTimeMillis();
            boolean incoming = i % 2 == 0;
            call(incoming, method.equals("audio") ? SAMPLES : new byte[0]);

            List<CallRecord> rows = records();
            assertEquals(format, i + 1, rows.size());
            CallRecord row = null;
            for (CallRecord r : rows)
                if (r.getFileName().endsWith("_" + NUMBER + (incoming ? "_In." : "_Out.") + format)) row = r;
            assertNotNull(format, row);
            assertEquals(NUMBER, row.getPhoneNumber());
            assertEquals(incoming ? "In" : "Out", row.getCallState());
            assertTrue(format, row.getCallTime() >= before);
            assertEquals(format, 1500, row.getDuration());
            assertTrue(format, settings.isLastRecordingSuccessful());
            assertEquals(format, 1, shadowOf(notifications).size());
            if (method.equals("media")) {
                MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mediaRecorder"), "recorder");
                assertEquals(row.getFileName(), shadowOf(recorder).getOutputPath());
                assertEquals(format.equals("3gp") ? MediaRecorder.OutputFormat.THREE_GPP : MediaRecorder.OutputFormat.MPEG_4,
                        shadowOf(recorder).getOutputFormat());
                continue;
            }
            byte[] file = Files.readAllBytes(new File(row.getFileName()).toPath());
            if (format.equals("wav")) {
                ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
                assertEquals("RIFF", new String(file, 0, 4));
                assertEquals(36 + SAMPLES.length, header.getInt(4));
                assertEquals(44100, header.getInt(24));
                assertEquals(SAMPLES.length, header.getInt(40));
                assertArrayEquals(SAMPLES, Arrays.copyOfRange(file, 44, file.length));
            } else if (format.equals("mp3")) {
                assertMp3HoldsTheSamples(file);
            } else {
                assertArrayEquals(format, SAMPLES, file);
            }
        }
    }

    /** Decodes the file with jump3r's decoder: as many samples as were fed, at their loudness. */
    private void assertMp3HoldsTheSamples(byte[] file) {
        MPGLib mpg = new MPGLib();
        Interface decoder = new Interface();
        Common common = new Common();
        decoder.setModules(new VBRTag(), common);
        mpg.setModules(decoder, common);
        MPGLib.mpstr_tag stream = mpg.hip_decode_init();
        short[] left = new short[1152], right = new short[1152];
        int decoded = 0, peak = 0;
        int n = mpg.hip_decode1_headers(stream, file, file.length, left, right, new MP3Data());
        for (int k = 0; k < 100 && n >= 0; k++, n = mpg.hip_decode1_headers(stream, file, 0, left, right, new MP3Data())) {
            decoded += n;
            for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(left[i]));
        }
        assertTrue("decoded " + decoded, decoded >= SAMPLES.length / 2);
        assertTrue("peak " + peak, peak > 6000 && peak < 10000);
    }

    @Test
    public void theChosenSourceIsReadAndAFileThatCantBeWrittenFailsTheRecording() throws Exception {
        settings.setRecordingMethod("audio");
        settings.setAudioSource("downlink");
        for (String format : new String[] {"wav", "mp3", "m4a"}) {
            settings.setFileFormat(format);
            sources.clear();
            call(true, SAMPLES);
            assertEquals(format, Collections.singleton(MediaRecorder.AudioSource.VOICE_DOWNLINK), sources);
            assertTrue(format, settings.isLastRecordingSuccessful());
        }
        // The card is gone: its folder does not exist and can't be made.
        app.getSharedPreferences("CALLRECORDER", 0).edit()
                .putString("sd_card", new File(app.getFilesDir(), "removed-card").getPath()).commit();
        for (String format : new String[] {"wav", "mp3"}) {
            settings.setFileFormat(format);
            call(true, new byte[0]);
            assertFalse(format, settings.isLastRecordingSuccessful());
        }
    }

    @Test
    public void switchedOffOrWithoutAPermissionNothingIsRecorded() throws Exception {
        settings.setRecordingMethod("audio");
        settings.setFileFormat("wav");
        settings.setServiceStatus(false);
        call(true, new byte[0]);
        settings.setServiceStatus(true);
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        call(false, new byte[0]);
        assertEquals(0, records().size());
        String[] files = new File(settings.getCallRecordingDirectory()).list();
        assertTrue(files == null || files.length == 0);
    }

    /** A call with "ask to keep" on: the service opens KeepRecord, and the answer is clicked. */
    private CallRecord keepRecordAnswered(int button) throws Exception {
        settings.setRecordingMethod("audio");
        settings.setFileFormat("wav");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("saveReocrdQuestion", true).commit();
        call(true, SAMPLES);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepRecord.class.getName(), ask.getComponent().getClassName());
        CallRecord row = records().get(0);
        assertTrue(new File(row.getFileName()).exists());
        KeepRecord keep = Robolectric.buildActivity(KeepRecord.class, ask).setup().get();
        keep.findViewById(button).performClick();
        assertTrue(keep.isFinishing());
        return row;
    }

    @Test
    public void keepRecordNoDeletesTheRowAndTheFile() throws Exception {
        CallRecord row = keepRecordAnswered(R.id.keep_record_button_no);
        assertEquals(0, records().size());
        assertTrue(!new File(row.getFileName()).exists());
    }

    @Test
    public void keepRecordYesSchedulesTheLinkedUploads() throws Exception {
        settings.setDropboxAccessToken("token");
        settings.setGoogleDriveConnected(true);
        CallRecord row = keepRecordAnswered(R.id.keep_record_button_yes);
        List<Object> waiting = new ArrayList<>(ReflectionHelpers.<List<Object>>getField(
                com.google.android.gms.gcm.GcmNetworkManager.getInstance(app), "waiting"));
        List<String> tags = new ArrayList<>();
        for (Object task : waiting) {
            tags.add(ReflectionHelpers.<String>getField(task, "tag"));
            assertEquals(row.getRecordId(), ReflectionHelpers.<Bundle>getField(task, "extras").getLong("id"));
        }
        assertEquals(Arrays.asList("oneoff_sync_google_drive", "oneoff_sync_dropbox"), tags);
        assertEquals(1, records().size());
        assertTrue(new File(row.getFileName()).exists());
    }
}
