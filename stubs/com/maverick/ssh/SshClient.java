/*
 * Stand-in for the SSH library's client: one authenticated SSH connection, on which session
 * channels are opened. It hands on to JSch (com.github.mwiede:jsch). The host key must be in
 * ~/.ssh/known_hosts, and the login is by private key only, as with ssh -o BatchMode=yes.
 */
package com.maverick.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

public class SshClient {

    private final Session session;

    private SshClient(Session session) {
        this.session = session;
    }

    /**
     * Connects to port 22 of the host and logs in as the user with the private key file.
     *
     * @param timeout milliseconds to wait for the connection
     */
    public static SshClient connect(String host, String user, String identityFile, int timeout) throws SshException {
        try {
            JSch jsch = new JSch();
            jsch.addIdentity(identityFile);
            jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts").getPath());
            Session session = jsch.getSession(user, host, 22);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "publickey");
            session.connect(timeout);
            return new SshClient(session);
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public SshChannel openSessionChannel() throws SshException {
        try {
            return new SshChannel((ChannelExec) session.openChannel("exec"));
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public boolean isConnected() {
        return session.isConnected();
    }
}
