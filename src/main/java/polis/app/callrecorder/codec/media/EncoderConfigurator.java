package polis.app.callrecorder.codec.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

/**
 * Sets an encoder up for a file format: "amr" is AMR-NB at 8000 Hz in a 3GPP file, any other
 * format AAC at 44100 Hz in an MPEG-4 file. Both are mono.
 */
public class EncoderConfigurator {

    public EncoderConfigurator(Encoder encoder, Encoder.EncoderListener listener, Context context,
                               String format) {
        MediaFormat mediaFormat;
        int outputFormat;
        if ("amr".equals(format)) {
            mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP;
        } else {
            mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        }
        encoder.configure(mediaFormat, outputFormat, listener);
    }
}
