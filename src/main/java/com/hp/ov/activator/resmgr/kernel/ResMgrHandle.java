package com.hp.ov.activator.resmgr.kernel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The resource manager's record of the threads that wait for the system database.
 */
public class ResMgrHandle {

    private static final Set<String> WAITING = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Registers the thread as waiting for the database to come back.
     *
     * @return true when the thread is registered, and so gives up its call
     */
    public static boolean addWaitingThread(String threadName) {
        WAITING.add(threadName);
        return true;
    }
}
