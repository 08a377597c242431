package polis.app.callrecorder.codec.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;

/**
 * Records 16-bit mono PCM from the given audio source through an AudioRecord into a MediaCodec
 * encoder, and the encoded audio through a MediaMuxer into the file, on its own thread. The format
 * comes from EncoderConfigurator.
 */
public class MediaRecorderEncoder extends Encoder {
    private static final long TIMEOUT_US = 10000;
    private final String path;
    private final int source;
    private AudioRecord audioRecord;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int bufferSize;
    private Thread thread;
    private volatile boolean recording;

    public MediaRecorderEncoder(String path, int source) {
        this.path = path;
        this.source = source;
    }

    /**
     * The audio source is taken last, so that a muxer or codec that fails leaves nothing to start.
     */
    public void prepare() throws IOException {
        muxer = new MediaMuxer(path, outputFormat);
        codec = MediaCodec.createEncoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int rate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        listener.onPrepared(this);
    }

    public void startRecording() {
        audioRecord.startRecording();
        codec.start();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "MediaRecorderEncoder");
        thread.start();
    }

    /**
     * Ends the recording and waits until the file is complete.
     */
    public void stopRecording() {
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encode() {
        int rate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // The buffer arrays, not getInputBuffer(index), so that API 18 to 20 run it too.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[bufferSize];
        long samples = 0;
        int track = -1;
        boolean inputEnded = false;
        boolean outputEnded = false;
        try {
            while (!outputEnded) {
                if (!inputEnded) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = inputBuffers[index];
                        input.clear();
                        inputEnded = !recording;
                        int read = 0;
                        if (!inputEnded) {
                            // Whole 16-bit samples only.
                            int size = Math.min(pcm.length, input.remaining()) & ~1;
                            read = Math.max(audioRecord.read(pcm, 0, size), 0);
                            input.put(pcm, 0, read);
                        }
                        codec.queueInputBuffer(index, 0, read, samples * 1000000L / rate,
                                inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        samples += read / 2;
                    }
                }
                while (!outputEnded) {
                    int index = codec.dequeueOutputBuffer(info, inputEnded ? TIMEOUT_US : 0);
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    } else if (index >= 0) {
                        // The codec's setup data is in the track's format already.
                        if (info.size > 0 && track >= 0
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            ByteBuffer output = outputBuffers[index];
                            output.position(info.offset);
                            output.limit(info.offset + info.size);
                            muxer.writeSampleData(track, output, info);
                        }
                        codec.releaseOutputBuffer(index, false);
                        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
            }
            if (track >= 0) muxer.stop();
        } catch (IllegalStateException e) {
            // MediaCodec and MediaMuxer report their failures so, e.g. a muxer stopped with no
            // samples written.
            AppLog.log(MediaRecorderEncoder.class.getName(),
                    "Encoding " + path + " failed: " + e.getMessage());
        } finally {
            audioRecord.stop();
            audioRecord.release();
            codec.stop();
            codec.release();
            muxer.release();
            listener.onStopped(this);
        }
    }
}
