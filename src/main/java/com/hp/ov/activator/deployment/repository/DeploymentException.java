/*
 * Checked exception for deployment failures; each constructor forwards its message and cause
 * unchanged to Exception.
 */
package com.hp.ov.activator.deployment.repository;

public class DeploymentException extends Exception {

    public DeploymentException() {
    }

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
