package com.hp.ov.activator.deployment;

import com.hp.ov.activator.log.Logger;
import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.SshChannel;

/**
 * Collects a channel's standard output and error as text, and wakes waiting threads when the
 * channel closes.
 */
public class SshEventListener extends ChannelAdapter {

    private StringBuffer stdout = new StringBuffer();
    private StringBuffer stderr = new StringBuffer();
    private Logger logger;

    public SshEventListener() {
    }

    /**
     * This method is called when data arrives to the session channel.
     */
    public void dataReceived(SshChannel ch, byte buf[], int off, int len) {
        stdout.append(new String(buf, off, len));
    }

    public void extendedDataReceived(SshChannel ch, byte buf[], int off, int len, int type) {
	    // extended data type 1 is stderr
	    if (type == 1) {
            stderr.append(new String(buf, off, len));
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
		stdout = new StringBuffer();
		stderr = new StringBuffer();
	}
	
	public String getStdout() {
		return stdout.toString();
	}
	
	public String getStderr() {
		return stderr.toString();
	}

}
