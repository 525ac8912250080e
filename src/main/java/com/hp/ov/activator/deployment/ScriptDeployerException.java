/*
 * Checked exception raised by script deployer factories, for example when init lacks a required
 * configuration parameter.
 */
package com.hp.ov.activator.deployment;

public class ScriptDeployerException extends Exception {

    public ScriptDeployerException() {
        super();
    }

    public ScriptDeployerException(String s) {
        super(s);
    }

    public ScriptDeployerException(String s, Throwable cause) {
        super(s, cause);
    }

    public ScriptDeployerException(Throwable cause) {
        super(cause);
    }
}
