package polis.app.callrecorder.codec.media;

import android.media.MediaFormat;

/**
 * An audio encoder as EncoderConfigurator sets it up: the MediaCodec format of the audio, the
 * MediaMuxer output format of the file, and the listener that hears when it is prepared and
 * stopped.
 */
public abstract class Encoder {
    MediaFormat mediaFormat;
    int outputFormat;
    EncoderListener listener;

    void configure(MediaFormat mediaFormat, int outputFormat, EncoderListener listener) {
        this.mediaFormat = mediaFormat;
        this.outputFormat = outputFormat;
        this.listener = listener;
    }

    public interface EncoderListener {
        void onPrepared(Encoder encoder);

        void onStopped(Encoder encoder);
    }
}
