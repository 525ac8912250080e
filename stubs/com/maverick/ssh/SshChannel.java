/*
 * Stand-in for the SSH library's session channel: runs one command, hands its output to the
 * registered listeners as it arrives and tells them when the channel has closed. It hands on to
 * JSch's exec channel.
 */
package com.maverick.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshChannel {

    private final ChannelExec channel;
    private final List<ChannelAdapter> listeners = new CopyOnWriteArrayList<>();
    private OutputStream stdin;
    private volatile boolean closed;

    SshChannel(ChannelExec channel) {
        this.channel = channel;
    }

    public void addChannelEventListener(ChannelAdapter listener) {
        listeners.add(listener);
    }

    /**
     * Starts the command. Its output goes to the listeners; once it has all arrived and the
     * channel has closed, they are told so.
     */
    public void executeCommand(String command) throws SshException {
        try {
            channel.setCommand(command);
            InputStream out = channel.getInputStream();
            InputStream err = channel.getExtInputStream();
            stdin = channel.getOutputStream();
            channel.connect();
            Thread outPump = pump(out, false);
            Thread errPump = pump(err, true);
            Thread closer = new Thread(() -> {
                try {
                    outPump.join();
                    errPump.join();
                    while (!channel.isClosed()) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    // report the channel closed all the same
                }
                closed = true;
                for (ChannelAdapter l : listeners) {
                    l.channelClosing(this);
                }
                for (ChannelAdapter l : listeners) {
                    l.channelClosed(this);
                }
            });
            closer.setDaemon(true);
            closer.start();
        } catch (JSchException | IOException e) {
            throw new SshException(e);
        }
    }

    private Thread pump(InputStream in, boolean stderr) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    for (ChannelAdapter l : listeners) {
                        if (stderr) {
                            l.extendedDataReceived(this, buf, 0, n, 1);
                        } else {
                            l.dataReceived(this, buf, 0, n);
                        }
                    }
                }
            } catch (IOException e) {
                // the channel went away: what arrived has been handed on
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * @return the standard input of the running command; closing it ends that input
     */
    public OutputStream getOutputStream() {
        return stdin;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @return the command's exit code, -1 when it gave none
     */
    public int exitCode() {
        return channel.getExitStatus();
    }

    public void close() {
        channel.disconnect();
    }
}
