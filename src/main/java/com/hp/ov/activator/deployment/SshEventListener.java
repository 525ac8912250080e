package com.hp.ov.activator.deployment;

import com.hp.ov.activator.log.Logger;
import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.SshChannel;

import java.io.ByteArrayOutputStream;

/**
 * Collects a channel's standard output and error as text, and wakes waiting threads when the
 * channel closes.
 */
public class SshEventListener extends ChannelAdapter {

    // The bytes as they arrive; they are decoded as a whole, so a character split across two
    // reads comes out whole.
    private ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    private Logger logger;

    public SshEventListener() {
    }

    /**
     * This method is called when data arrives to the session channel.
     */
    public void dataReceived(SshChannel ch, byte buf[], int off, int len) {
        stdout.write(buf, off, len);
    }

    public void extendedDataReceived(SshChannel ch, byte buf[], int off, int len, int type) {
	    // extended data type 1 is stderr
	    if (type == 1) {
            stderr.write(buf, off, len);
        }
    }

    /**
     * Notify the channel has closed.
     */
    public synchronized void channelClosed(SshChannel channel) {
		// Waiters must hold this listener's monitor and call wait(). Both closing and closed wake
		// them.
		notifyAll();
    }
    
    /**
     * Notify the channel is closing.
     */
    public synchronized void channelClosing(SshChannel channel) {
		notifyAll();
    }

	public void reset() {
		// Fresh buffers keep a previous command's output out of the next result.
		stdout = new ByteArrayOutputStream();
		stderr = new ByteArrayOutputStream();
	}
	
	public String getStdout() {
		return stdout.toString();
	}

	public byte[] getStdoutBytes() {
		return stdout.toByteArray();
	}
	
	public String getStderr() {
		return stderr.toString();
	}

}
