package com.hp.ov.activator.deployment;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeValue;

import java.net.URL;
import java.util.ArrayList;

/**
 *  This interface must be implemented by all deploying methods.
 */

public interface ScriptDeployer {

    /**
     * Every operation reports its outcome through the returned ExecutionDescriptor. Scripts, files
     * and directories are given as URLs.
     */
    public ExecutionDescriptor executeScript(URL version, URL scriptName,
                                    AttributeValue[] envVars, String[] args);

    public ExecutionDescriptor executeScript(URL script,
                                    AttributeValue[] envVars, String[] args);

    public ExecutionDescriptor executeScript(URL fullName, String[] args);

    public ExecutionDescriptor executeCommand(URL fullName,
            URL workingDirectory, AttributeValue[] envVars, String[] args);

    /**
     * The copy overloads add either extra arguments or several sources for one destination.
     */
    public ExecutionDescriptor copy(URL from, URL to);

    public ExecutionDescriptor copy(URL from, URL to, ArrayList args);

    public ExecutionDescriptor copyFromTarget(URL from, URL to);
    
    ExecutionDescriptor copy(URL[] from, URL to);

    /**
     *  Set timeout for connection calls.
     */
    public void setTimeout(long tmo);
    /**
     *  Get timeout for connection calls.
     */
    public long getTimeout();

    // number of retries an operation performs while it is blocked
    public void setRetryNumber(int num);
    public int getRetryNumber();
    // interval between consecutive retries
    public void setRetryInterval(int num);
    public int getRetryInterval();
}
