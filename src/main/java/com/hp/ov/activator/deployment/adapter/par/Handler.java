/*
 * Opens each par URL as a new PARConnection, which reads the named resource out of a loaded PAR.
 */
package com.hp.ov.activator.deployment.adapter.par;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection(URL url) {
	return new PARConnection(url);
    }
}
