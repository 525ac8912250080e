/*
 * Builds and caches command-line script deployers, one per target address, from connection
 * settings. init must run first: it reads the user name, identity, su tool and ssh binary
 * directory, throwing a localized ScriptDeployerException for the first one missing. It also reads
 * an optional timeout and creates the cache. getScriptDeployer then returns the cached deployer
 * for an address, or configures and stores a new one.
 */
package com.hp.ov.activator.deployment;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.AttributeTable;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 *
 * This class is a Factory Class for CommandLineScriptDeployer
*/


public class CommandLineScriptDeployerFactory implements ScriptDeployerFactory {
    
    public static final String SSH_USERNAME = "username";
    public static final String SSH_SUEXEC = "suexec";
    public static final String SSH_TIMEOUT = "timeout";
    public static final String SSH_SSHBINDIR = "sshbindir";
    public static final String SSH_IDENTITY = "identity";

    private String username;
    private String identity;
    private String suTool;
    private String connectTimeout = null;
    private String sshPath;

    private HashMap map;
    
    /**
     * Attributes are checked in a fixed order (username, identity, suexec, sshbindir), so only the
     * first missing one is reported. The timeout is kept as raw text and parsed only when a
     * deployer is created.
     */
    public void init(AttributeTable attributeTable) throws ScriptDeployerException {
        username = attributeTable.getAttribute(SSH_USERNAME);
    	if(username==null) {
            throw parameterMissing(SSH_USERNAME);
        }

    	identity = attributeTable.getAttribute(SSH_IDENTITY);
    	if(identity==null) {
            throw parameterMissing(SSH_IDENTITY);
        }

    	suTool = attributeTable.getAttribute(SSH_SUEXEC);
    	if(suTool==null) {
            throw parameterMissing(SSH_SUEXEC);
        }

        sshPath = attributeTable.getAttribute(SSH_SSHBINDIR);
    	if(sshPath==null) {
            throw parameterMissing(SSH_SSHBINDIR);
        }

        connectTimeout = attributeTable.getAttribute( SSH_TIMEOUT );
    	map = new HashMap();
    }

    /**
     * Fills the parameter name into the localized template as {0}. For example, a missing
     * "identity" gives: Required parameter "identity" not received in call to
     * CommandLineScriptDeployerFactory.init().
     */
    private ScriptDeployerException parameterMissing(String parameterName)
    {
    	String errMsgMessageFormat = MsgHandler.getString("114", "Required parameter \"{0}\" not received in call to CommandLineScriptDeployerFactory.init()");
        String errMsg = MessageFormat.format(errMsgMessageFormat, new String[] {parameterName});
        return new ScriptDeployerException(errMsg);
    }

    /*
     * set the user name and su exec command to Script Deployer
     */

    public ScriptDeployer getScriptDeployer(InetAddress inetAddress) throws ScriptDeployerException {
        // A cached deployer has its su tool and user reapplied, while identity, executable and
        // timeout keep the values set when it was first created.
        if (map.containsKey(inetAddress)) {
            CommandLineScriptDeployer deployer = (CommandLineScriptDeployer)map.get(inetAddress);
            deployer.setSU(suTool);
            deployer.setUser(username);
            return deployer;
        }
        else {
            CommandLineScriptDeployer deployer = new CommandLineScriptDeployer(inetAddress);
            deployer.setSU(suTool);
            deployer.setIdentity( identity );
            deployer.setExecutable( sshPath );
            deployer.setUser(username);
            if (null != connectTimeout) {
                // Long.decode accepts decimal, 0x-prefixed hex or leading-zero octal, so "0x10"
                // gives 16. Text that is not a number throws NumberFormatException out of this
                // method.
                deployer.setTimeout(Long.decode(connectTimeout).longValue());
            }
            
            // Keyed by InetAddress, so later calls for an equal address reuse this same instance.
            map.put(inetAddress, deployer);
            return deployer;
        }
    }
}
