package polis.app.callrecorder.service;

import android.content.Context;
import android.os.Build;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.media.Encoder;
import polis.app.callrecorder.codec.media.EncoderConfigurator;
import polis.app.callrecorder.codec.media.MediaRecorderEncoder;
import polis.app.callrecorder.codec.mp3.Mp3Buffer;
import polis.app.callrecorder.codec.mp3.Mp3Encoder;
import polis.app.callrecorder.codec.mp3.Mp3FileWriter;
import polis.app.callrecorder.codec.wav.WavRecorder;

/**
 * Records with the encoder chosen by format: "mp3" and "wav" use dedicated writers, and any other
 * format uses MediaRecorderEncoder.
 */
public class AudioRecordingMethod {
    private Context context;
    private String filePath;
    private String format;
    private int audioSource;
    private boolean recording;
    private Mp3Encoder mp3Encoder;
    private Mp3Buffer mp3Buffer;
    private Mp3FileWriter mp3FileWriter;
    private WavRecorder wavRecorder;
    private MediaRecorderEncoder mediaRecorderEncoder;
    private final Encoder.EncoderListener encoderListener = new Encoder.EncoderListener() {

        @Override
        public void onPrepared(Encoder encoder) {
            AppLog.debug("AudioRecordingMethod", "onPrepared:encoder=" + encoder);
        }

        @Override
        public void onStopped(Encoder encoder) {
            AppLog.debug("AudioRecordingMethod", "onStopped:encoder=" + encoder);
        }
    };

    /**
     * The service passes its audio source id. It is stored and handed on to the encoders.
     */
    public AudioRecordingMethod(String filePath, String format, int audioSource, Context context) {
        this.filePath = filePath;
        this.format = format;
        this.audioSource = audioSource;
        this.context = context;
        switch (format) {
            case "mp3":
                AppLog.debug("!!! MP3 ", " Init recording");
                // Sampling is fixed at 44100 Hz for mp3 and wav.
                mp3Encoder = new Mp3Encoder(audioSource, 44100, this.context);
                mp3Buffer = new Mp3Buffer(44100);
                mp3FileWriter = new Mp3FileWriter();

                // Data flows from the encoder to the buffer and then to the file writer.
                mp3Encoder.setOutput(mp3Buffer);
                mp3Buffer.setOutput(mp3FileWriter);
                break;
            case "wav":
                AppLog.debug("!!! WAV ", " Init recording");
                wavRecorder = new WavRecorder(audioSource, filePath, 44100, this.context);
                break;
            default:
                AppLog.debug("!!! " + format + " !!!", " Init recording");
                // Below API 18, other formats create no encoder, and start and stop then do
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        mediaRecorderEncoder = new MediaRecorderEncoder(filePath, audioSource);
                        // Configure mediaRecorderEncoder
                        new EncoderConfigurator(mediaRecorderEncoder, encoderListener, context, format);
                        mediaRecorderEncoder.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    public void start() {
        // The recording flag makes repeated start or stop calls no-ops.
        if (!recording) {
            recording = true;
            switch (format) {
                case "mp3":
                    // The encoder and buffer start before the output file is opened.
                    mp3Encoder.start();
                    mp3Buffer.start();
                    mp3FileWriter.open(filePath);
                    break;
                case "wav":
                    wavRecorder.start();
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        mediaRecorderEncoder.startRecording();
                    }
            } // end Switch
        }
    }

    public void stop() {
        if (recording) {
            recording = false;
            switch (format) {
                case "mp3":
                    mp3Encoder.stop();
                    mp3Buffer.stop();
                    mp3FileWriter.close();
                    break;
                case "wav":
                    wavRecorder.stop();
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        AppLog.debug("!!! M4A or AMR", " Stop recording");
                        if (mediaRecorderEncoder != null) {
                            mediaRecorderEncoder.stopRecording();
                            // Cleared so that a later stop does not stop the same encoder twice.
                            mediaRecorderEncoder = null;
                        }
                    }
            } // end switch

        }
    }
}
