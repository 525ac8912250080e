/*
 * Wraps a service status as an int kept within DISABLED..INVALIDATED. It converts to and from its
 * decimal string form, and equality and hashing go by that value alone.
 */
package com.hp.ov.activator.deployment.repository;

import java.io.Serializable;

/**
 * This class saves the status of a registered service.
 * <p>Values outside the valid range are replaced by <code>DISABLED</code>.
 *
 */

public class ServiceStatusDescriptor
        implements ServicesConstants, Serializable
{
    public int value;

    public ServiceStatusDescriptor(int value)
    {
        // Out-of-range input is not rejected: 3 or -1 both fall outside 0..2 and become DISABLED
        // (0).
        if ((value > INVALIDATED) || (value < DISABLED))
        {
            this.value = DISABLED;
        }
        else
        {
            this.value = value;
        }
    }

    public ServiceStatusDescriptor(String status)
    {
        // Parses the decimal text that ServiceDescriptor writes to and reads from the Services
        // Enabled column; text that is not an integer throws NumberFormatException.
        this(new Integer(status).intValue());
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof ServiceStatusDescriptor))
            return false;
        return ((ServiceStatusDescriptor) obj).value == this.value;
    }

    public int hashCode()
    {
        return value;
    }

    public String toString()
    {
        return "" + value;
    }

    public static ServiceStatusDescriptor defaultValue()
    {
        return new ServiceStatusDescriptor(DISABLED);
    }
}
