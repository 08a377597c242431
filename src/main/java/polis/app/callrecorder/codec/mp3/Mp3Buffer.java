package polis.app.callrecorder.codec.mp3;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import polis.app.callrecorder.AppLog;

/**
 * A queue of MP3 frames between the encoder and the file writer. Its thread hands the frames on
 * in order; frames that arrive before the writer is open wait here.
 */
public class Mp3Buffer {
    // Marks the end of the stream in the queue.
    private static final byte[] END = new byte[0];
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private Mp3FileWriter output;
    private Thread thread;

    /**
     * The queue grows as needed, so the sample rate sizes nothing.
     */
    public Mp3Buffer(int rate) {
    }

    public void setOutput(Mp3FileWriter output) {
        this.output = output;
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "Mp3Buffer");
        thread.start();
    }

    /**
     * Waits until every frame queued so far has been written.
     */
    public void stop() {
        queue.add(END);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void put(byte[] frames) {
        queue.add(frames);
    }

    private void drain() {
        try {
            byte[] frames;
            while ((frames = queue.take()) != END) {
                output.write(frames);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            AppLog.log(Mp3Buffer.class.getName(), "Writing MP3 failed: " + e.getMessage());
        }
    }
}
