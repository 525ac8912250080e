/*
 * Stand-in for the SSH library's failure type: connecting, logging in or opening a channel
 * failed.
 */
package com.maverick.ssh;

public class SshException extends Exception {

    public SshException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
