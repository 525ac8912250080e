package com.hp.ov.activator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that starts itself and collects everything a stream delivers until its end.
 * toString gives the text read since the last clearBuffer or waitFor, output all text read.
 */
public class reader extends Thread {

    private final InputStream in;
    private final String prompt;
    private final StringBuffer all = new StringBuffer();
    private final StringBuffer buffer = new StringBuffer();
    private boolean ended = false;

    public reader(InputStream in, String name) {
        this(in, name, null);
    }

    /**
     * @param prompt text whose line waitFor waits for
     */
    public reader(InputStream in, String name, String prompt) {
        super(name);
        this.in = in;
        this.prompt = prompt;
        setDaemon(true);
        start();
    }

    public void run() {
        char[] chunk = new char[4096];
        try {
            InputStreamReader r = new InputStreamReader(in);
            int n;
            while ((n = r.read(chunk)) != -1) {
                synchronized (this) {
                    all.append(chunk, 0, n);
                    buffer.append(chunk, 0, n);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the stream was closed: what was read stays
        } finally {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }
    }

    public synchronized String toString() {
        return buffer.toString();
    }

    public synchronized String output() {
        return all.toString();
    }

    public synchronized void clearBuffer() {
        buffer.setLength(0);
    }

    /**
     * Blocks until a whole line holding the prompt has arrived, removes the text up to and
     * including that line from the buffer and returns it without the line end. When the stream
     * ends first, the rest of the buffer is removed and returned.
     */
    public synchronized String waitFor() throws InterruptedException {
        while (true) {
            int at = buffer.indexOf(prompt);
            int end = at < 0 ? -1 : buffer.indexOf("\n", at);
            if (end >= 0) {
                String text = buffer.substring(0, end);
                buffer.delete(0, end + 1);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            if (ended) {
                String text = buffer.toString();
                buffer.setLength(0);
                return text;
            }
            wait();
        }
    }
}
