package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;

/**
 * The resource manager.
 */
public class RMServer {

    private static final Logger LOGGER = new Logger(System.out);

    /**
     * @return the resource manager's log, written to standard output
     */
    public static Logger getLogger() {
        return LOGGER;
    }
}
