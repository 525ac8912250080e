/*
 * Creates SSH script deployers for target addresses and keeps one per address, so repeated
 * requests share a deployer. init must run first: it reads the required user name and identity and
 * the optional SSH binary directory and timeout from the configuration table. getScriptDeployer
 * copies those settings into each new deployer before caching it.
 */
package com.hp.ov.activator.deployment;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.AttributeTable;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 *
 * This class implements a factory for SSHScriptDeployer.
 *
 */
public class SSHScriptDeployerFactory implements ScriptDeployerFactory {

    /**
     * Keys looked up in the AttributeTable passed to init.
     */
    public static final String SSH_USERNAME = "username"; // NOI18N
    public static final String SSH_SUEXEC = "suexec"; // NOI18N
    public static final String SSH_TIMEOUT = "timeout"; // NOI18N
    public static final String SSH_SSHBINDIR = "sshbindir"; // NOI18N
    public static final String SSH_IDENTITY = "identity"; // NOI18N

    private String username;
    private String identity;
    private String suTool;
    private String sshPath;
    /**
     * Stays null when no timeout is configured, in which case the deployer keeps its own default.
     */
    private String connectTimeout = null;
    /**
     * Maps each InetAddress to the SSHScriptDeployer created for it.
     */
    private HashMap map;

    @Override
    public void init(AttributeTable config) throws ScriptDeployerException {
        username = config.getAttribute(SSH_USERNAME);
        if (username == null) {
            throw parameterMissing(SSH_USERNAME);
        }

        identity = config.getAttribute(SSH_IDENTITY);
        if (identity == null) {
            throw parameterMissing(SSH_IDENTITY);
        }

        // May be null; it is passed to setExecutable unchanged.
        sshPath = config.getAttribute(SSH_SSHBINDIR);
        connectTimeout = config.getAttribute(SSH_TIMEOUT);
        // A fresh map on every init, so calling init again drops all previously created deployers.
        map = new HashMap();
    }

    private ScriptDeployerException parameterMissing(String param) {
        // Looks up message "148" with the given fallback text; {0} is then replaced with the
        // missing key.
        String message = MsgHandler.getString("148", "Required parameter \"{0}\" not received in call to SSHScriptDeployerFactory.init()");
        message = MessageFormat.format(message, new Object[] { param });
        return new ScriptDeployerException(message);
    }

    @Override
    public ScriptDeployer getScriptDeployer(InetAddress address)
                throws ScriptDeployerException, ScriptDeployerConnectException {
        // The deployer stored for an address, and its connection, serve every later call.
        SSHScriptDeployer sd = (SSHScriptDeployer) map.get(address);
        if (sd != null) {
            return sd;
        }
        sd = new SSHScriptDeployer(address);

        sd.setIdentity(identity);
        sd.setExecutable(sshPath);
        sd.setUser(username);
        if (connectTimeout != null) {
            // Long.decode accepts decimal, hex ("0x10" gives 16) and leading-zero octal. A
            // malformed value throws NumberFormatException rather than ScriptDeployerException.
            sd.setTimeout(Long.decode(connectTimeout));
        }

        map.put(address, sd);

        return sd;
    }

}
