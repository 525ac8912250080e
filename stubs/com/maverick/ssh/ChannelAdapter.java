/*
 * Stand-in for the channel listener of the SSH library the deployer was written for, which no
 * package registry serves. SshChannel calls these methods; each does nothing until overridden.
 */
package com.maverick.ssh;

public class ChannelAdapter {

    /** Standard output of the remote command. */
    public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
    }

    /** Other output of the remote command; type 1 is standard error. */
    public void extendedDataReceived(SshChannel channel, byte[] buf, int off, int len, int type) {
    }

    public void channelClosing(SshChannel channel) {
    }

    public void channelClosed(SshChannel channel) {
    }
}
