package polis.app.callrecorder.codec.wav;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import polis.app.callrecorder.AppLog;

/**
 * Records 16-bit mono PCM from an AudioRecord on its own thread into a WAV file. The RIFF and data
 * sizes in the header are written when recording ends, so they are right once stop() returns.
 */
public class WavRecorder {
    private static final int HEADER_SIZE = 44;
    private final int source;
    private final String path;
    private final int rate;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private int bufferSize;
    private Thread thread;
    private volatile boolean recording;

    public WavRecorder(int source, String path, int rate, Context context) {
        this.source = source;
        this.path = path;
        this.rate = rate;
    }

    /**
     * The file is opened here, on the caller's thread, so that a file that can't be written fails
     * the start (as an unchecked exception) before the audio source is taken.
     */
    public void start() {
        try {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
            file.write(header(0));
        } catch (IOException e) {
            throw new RuntimeException("Opening " + path + " failed", e);
        }
        bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "WavRecorder");
        thread.start();
    }

    /**
     * Ends the recording and waits until the file is complete.
     */
    public void stop() {
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void record() {
        byte[] buffer = new byte[bufferSize];
        try {
            int dataSize = 0;
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataSize += read;
                }
            }
            file.seek(0);
            file.write(header(dataSize));
        } catch (IOException e) {
            AppLog.log(WavRecorder.class.getName(),
                    "Writing " + path + " failed: " + e.getMessage());
        } finally {
            audioRecord.stop();
            audioRecord.release();
            try {
                file.close();
            } catch (IOException e) {
                AppLog.log(WavRecorder.class.getName(),
                        "Closing " + path + " failed: " + e.getMessage());
            }
        }
    }

    private byte[] header(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes());
        // fmt chunk: PCM, one channel, 16 bits a sample.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
