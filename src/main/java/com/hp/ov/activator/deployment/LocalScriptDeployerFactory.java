/*
 * Creates a local script deployer for each request, configured only with a user name. init must
 * run first: it stores the required "username" attribute or throws a localized
 * ScriptDeployerException when it is absent. getScriptDeployer then creates a fresh
 * LocalScriptDeployer carrying that user.
 */
package com.hp.ov.activator.deployment;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.AttributeTable;

import java.net.InetAddress;
import java.text.MessageFormat;

/**
 *
 * This class is a Factory Class for LocalScriptDeployer
 */


public class LocalScriptDeployerFactory implements ScriptDeployerFactory {

    public static final String LOCAL_USERNAME = "username";

    private String username;
    private String suTool;
    private String locPath;

    public void init(AttributeTable attributeTable) throws ScriptDeployerException {
        username = attributeTable.getAttribute(LOCAL_USERNAME);
    	if(username == null)
    	{
        	String errMsgMessageFormat = MsgHandler.getString("115", "Required parameter \"{0}\" not received in call to LocalScriptDeployerFactory.init()");
            String errMsg = MessageFormat.format(errMsgMessageFormat, new String[] {LOCAL_USERNAME});
            throw new ScriptDeployerException(errMsg);
    	}
    }

    public ScriptDeployer getScriptDeployer(InetAddress inetAddr) throws ScriptDeployerException
    {
     	// A new instance on every call; unlike the command-line factory, nothing is cached per
     	// address.
     	LocalScriptDeployer locDep = new LocalScriptDeployer(inetAddr);
     	locDep.setUser(username);
     	return locDep;
    }
}
