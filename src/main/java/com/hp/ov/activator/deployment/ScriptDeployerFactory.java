package com.hp.ov.activator.deployment;

import com.hp.ov.activator.util.AttributeTable;

import java.net.InetAddress;

/**
 * init must run before getScriptDeployer, because SSHScriptDeployerFactory creates its deployer
 * map only in init.
 */
public interface ScriptDeployerFactory {

    public void init(AttributeTable config) throws ScriptDeployerException;

    /** 
     * Returns a script deployer for the given target address.
     */
	public ScriptDeployer getScriptDeployer(InetAddress address)
			throws ScriptDeployerException, ScriptDeployerConnectException;
}
