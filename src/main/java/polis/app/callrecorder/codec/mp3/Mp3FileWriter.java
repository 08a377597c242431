package polis.app.callrecorder.codec.mp3;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import polis.app.callrecorder.AppLog;

/**
 * Writes the MP3 frames that the buffer hands on to a file. A write waits until open() has run.
 */
public class Mp3FileWriter {
    private OutputStream stream;
    private boolean opened;

    /**
     * A file that can't be written fails the caller with an unchecked exception. The writer counts
     * as opened either way, so that the buffer drops its frames instead of waiting.
     */
    public synchronized void open(String path) {
        try {
            stream = new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            throw new RuntimeException("Opening " + path + " failed", e);
        } finally {
            opened = true;
            notifyAll();
        }
    }

    public synchronized void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppLog.log(Mp3FileWriter.class.getName(), "Closing failed: " + e.getMessage());
            }
            stream = null;
        }
    }

    synchronized void write(byte[] frames) throws IOException, InterruptedException {
        while (!opened) {
            wait();
        }
        // Without a file (open failed, or already closed) the frames are dropped.
        if (stream != null) stream.write(frames);
    }
}
