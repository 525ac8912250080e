package com.hp.ov.activator.deployment.repository;

/**
 * Provides a new type of exception to be thrown by the
 * <code>ServiceManager</code> module. Allows throwing exceptions
 * without throwing the <code>Exception</code> superclass.
 *
 */

public class ServiceManagerException
        extends Exception
{
    /**
     * Creates an instance of <code>ServiceManagerException</code>.
     */
    public ServiceManagerException()
    {
        super();
    }

    /**
     * Creates an instance of <code>ServiceManagerException</code>
     * using a provided error message.
     *
     * @param message The error message.
     */
    public ServiceManagerException(String message)
    {
        super(message);
    }

    /**
     * Creates an instance of <code>ServiceManagerException</code>
     * using a provided error message and cause.
     *
     * @param message The error message.
     * @param cause The cause of this exception.
     */
    public ServiceManagerException(String message, Throwable cause)
    {
        // This constructor keeps the cause itself, so the cause's stack trace stays reachable
        // through getCause.
        super(message, cause);
    }

    /**
     * Creates an instance of <code>ServiceManagerException</code>.
     *
     * @param cause The cause of this exception.
     */
    public ServiceManagerException(Throwable cause)
    {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }
}
