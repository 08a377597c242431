package polis.app.callrecorder.codec.mp3;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;
import polis.app.callrecorder.AppLog;

/**
 * Reads 16-bit mono PCM from an AudioRecord on its own thread, encodes it to MP3 frames with LAME
 * (jump3r) and hands the frames to its Mp3Buffer. stop() flushes the encoder before it returns.
 */
public class Mp3Encoder {
    private static final int BIT_RATE_KBPS = 64;
    private final int source;
    private final int rate;
    private Mp3Buffer output;
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread thread;
    private volatile boolean recording;

    public Mp3Encoder(int source, int rate, Context context) {
        this.source = source;
        this.rate = rate;
    }

    public void setOutput(Mp3Buffer output) {
        this.output = output;
    }

    public void start() {
        bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "Mp3Encoder");
        thread.start();
    }

    /**
     * Ends the recording and waits until the last frames are in the buffer.
     */
    public void stop() {
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encode() {
        try {
            Lame lame = newLame();
            LameGlobalFlags flags = lame.lame_init();
            flags.num_channels = 1;
            flags.in_samplerate = rate;
            flags.out_samplerate = rate;
            flags.brate = BIT_RATE_KBPS;
            // The frames are streamed out, so no header is left to be filled in at the end.
            flags.bWriteVbrTag = false;
            flags.write_id3tag_automatic = false;
            if (lame.lame_init_params(flags) < 0) {
                AppLog.log(Mp3Encoder.class.getName(), "LAME rejects " + rate + " Hz");
                return;
            }

            byte[] pcm = new byte[bufferSize];
            int[] samples = new int[bufferSize / 2];
            // LAME's worst case for a buffer of n samples is 1.25 n + 7200 bytes.
            byte[] mp3 = new byte[samples.length * 5 / 4 + 7200];
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                int count = read / 2;
                for (int i = 0; i < count; i++) {
                    // Little-endian 16-bit samples, scaled to LAME's 32-bit integer range.
                    samples[i] = ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) << 16;
                }
                if (count > 0) {
                    int encoded = lame.lame_encode_buffer_int(flags, samples, samples, count,
                            mp3, 0, mp3.length);
                    if (encoded > 0) output.put(Arrays.copyOf(mp3, encoded));
                }
            }
            int flushed = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (flushed > 0) output.put(Arrays.copyOf(mp3, flushed));
            lame.lame_close(flags);
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /**
     * Joins LAME's encoding modules to one another, as jump3r leaves that to its caller.
     */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version,
                id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        return lame;
    }
}
