/*
 * Supplies a new Handler for the "par" protocol, matched in any letter case, and returns null for
 * every other protocol so the platform's default handlers apply.
 */
package com.hp.ov.activator.deployment.adapter.par;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class DynamicURLStreamHandlerFactory implements URLStreamHandlerFactory
{

    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("par".equals(protocol.toLowerCase())) {
            return new com.hp.ov.activator.deployment.adapter.par.Handler();
        }
        return null;
    }
}
