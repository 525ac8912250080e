/*
 * Serves the bytes of one resource inside a loaded PAR as an input stream for a par URL. The URL
 * path, minus its first character, names the PAR obtained from DeploymentAdapter, and the URL
 * reference names the resource inside it. connect reads the whole resource into memory;
 * getInputStream calls connect lazily, while getContent only returns whatever stream is already
 * held. Writing is not supported.
 */
package com.hp.ov.activator.deployment.adapter.par;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.deployment.adapter.PARClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.text.MessageFormat;

public class PARConnection extends URLConnection
{
    private InputStream inputStream;

    public PARConnection(URL url) {
	super(url);

	final Object[] args = {url};
        DeploymentAdapter.logDebug2(MessageFormat.format(MsgHandler.getString("37", "PAR Connection {0}"), args), "");
    }

    public void connect() throws IOException {
        String file = url.getFile();
        String resource = url.getRef();
        String str = "";
        try {
            final Object[] args = {file, resource};
            str = MessageFormat.format(MsgHandler.getString("38", "FILE: {0}. RESOURCE: {1}"), args);
            DeploymentAdapter.logDebug2(str, "");
            // For "par:/myPar#a/B.class", getFile gives "/myPar", so substring(1) yields "myPar",
            // and getRef gives "a/B.class".
            PARClassLoader loader = DeploymentAdapter.getPAR(file.substring(1));
            inputStream = new ByteArrayInputStream(loader.getPARResource(resource, false));
        } catch (Exception e) {
            final Object[] args = {file, e};
            System.out.println(str);
            final String errorMessage = MessageFormat.format(MsgHandler.getString("39", "Error connecting to PAR {0}: {1}"), args);
            System.out.println("PARConnection: " + errorMessage);
            e.printStackTrace();
            // Any failure, including a missing PAR or resource, is printed and rethrown as an
            // IOException that carries only the formatted message.
            throw new java.io.IOException(errorMessage);
        }
        // Set only after success, so a later getInputStream tries to connect again.
        connected = true;
    }

    public Object getContent() {
        return inputStream;
    }

    public Object getContent(Class[] classes) {
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new java.net.UnknownServiceException();
    }

    public InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return inputStream;
    }
}
