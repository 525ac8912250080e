/*
 * Checked exception for failures reaching a deployment target; each constructor passes its message
 * and cause straight to Exception.
 */
package com.hp.ov.activator.deployment;

public class ScriptDeployerConnectException extends Exception {

    public ScriptDeployerConnectException() {
        super();
    }

    public ScriptDeployerConnectException(String s) {
        super(s);
    }

    public ScriptDeployerConnectException(String s, Throwable cause) {
        super(s, cause);
    }

    public ScriptDeployerConnectException(Throwable cause) {
        super(cause);
    }

}
