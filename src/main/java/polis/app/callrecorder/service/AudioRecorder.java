package polis.app.callrecorder.service;

import android.media.MediaRecorder;

import polis.app.callrecorder.AppLog;

/**
 * Wraps MediaRecorder with a small state machine; any call made out of order moves the state to
 * ERROR instead of throwing.
 */
public class AudioRecorder
{
    private MediaRecorder recorder;
    int audioSource;
    private RecorderState state;
    private String outputFormat;
    private String outputPath;


    public AudioRecorder (String outputPath,String outputFormat,int audioSource) {

        this.outputPath = outputPath;
        this.outputFormat = outputFormat;
        this.audioSource = audioSource;

        recorder = new MediaRecorder();
        recorder.setAudioSource(audioSource);
        // Only "3gp" and "mp4" set an output format; any other value leaves it unset, and the
        // later calls run in that state.
        switch (outputFormat) {
            case "3gp":
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                break;
            case "mp4":
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                break;
        }
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        state = RecorderState.INITIALIZING;

        try {
            // A failure here leaves the state at ERROR, so the next prepare() releases the
            // recorder instead of preparing it.
            recorder.setOutputFile(outputPath);
        } catch (Exception exception) {
            if (exception.getMessage() != null) {

                AppLog.log(AudioRecorder.class.getName(), exception.getMessage());
            } else {
                AppLog.log(AudioRecorder.class.getName(), "Unknown error occured while setting output path");
            }
            state = RecorderState.ERROR;
        }

    }

    /**
     *
     * Prepare the device to start recording.
     * Similar to MediaRecorder.prepare()
     */

    public void prepare(){
        try {
            if (state == RecorderState.INITIALIZING) {

                recorder.prepare();
                state = RecorderState.READY;

            } else {

                // Reached when construction failed or prepare() is called twice; the recorder is
                // released here, so it cannot be reused.
                release();
                state = RecorderState.ERROR;

            }

        } catch (Exception exception) {
            exception.printStackTrace();
            state = RecorderState.ERROR;
        }
    }

    /**
     * Release/destroy the recorder object
     */
    public void release(){
        // A running recording is stopped first so release() never frees an active MediaRecorder.
        if (state == RecorderState.RECORDING) {stop();}

        if (recorder != null) {recorder.release();}
    }

    /**
     * Start recording
     */
    public void start(){
        if (state == RecorderState.READY){

            recorder.start();
            state = RecorderState.RECORDING;

        } else {
            state = RecorderState.ERROR;
        }
    }

    /**
     * Stop recording
     */
    public void stop() {
        // stop() without a running recording marks ERROR but does not call MediaRecorder.stop().
        if (state == RecorderState.RECORDING){

            recorder.stop();
            state = RecorderState.STOPPED;

        } else {
            state = RecorderState.ERROR;
        }
    }


    public enum RecorderState
    {
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }


}
