/*
 * Verifies that archive entries appear grouped by section, in the order given by STR, and that the
 * first section holds par.xml. check walks the entries once with a cursor curSec that only moves
 * forward. An entry from an earlier section that appears after a later section therefore fails.
 */
package com.hp.ov.activator.deployment.repository.test;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class OrderingPARTest extends PARTest {
	/**
	 * Position in this array is the required order, and the first element names the section where
	 * the deployment descriptor must sit.
	 */
	public final static String[] STR = new String[] {
		Project.MANIFEST,
		Project.PREPROV,
		Project.FILES,
		Project.SCRIPTS,
		Project.CLASSES,
		Project.LIB,
		Project.SRC,
		Project.DOC
	};

	public OrderingPARTest() {
	}

    public String getDescription() {
    	return MsgHandler.getString(
    			"90", "Checks the ordering of files within the Plug-in Archive is correct");
    }
    
    public String check(File parFile, PAR par) {
		boolean deploymentDescriptorExists = false;
		// Current entry name
		String entryName;

		JarInputStream jis = null;
		int curSec = 0;
		
		try {
			jis = new JarInputStream(new FileInputStream(parFile));
			JarEntry jarEntry;
	
			while ((jarEntry = jis.getNextJarEntry()) != null) {
				entryName = jarEntry.getName();
				
				if (entryName.startsWith(STR[curSec])) {
					if (curSec == 0 && !deploymentDescriptorExists) {
						// Looked for only while the cursor is still on the first section; once
						// found it stays true.
						deploymentDescriptorExists = entryName.equals(STR[curSec] + "/par.xml");
					}
				} else {	// File outside current section, next section(s)?
					// Skipping forward lets sections be absent, for example manifest followed
					// directly by files. An entry matching no remaining section pushes curSec to
					// STR.length.
					while (curSec < STR.length && !entryName.startsWith(STR[curSec])) {
						curSec++;
					}
					
					if (curSec == STR.length) {
						Object[] args = {entryName};
						return MessageFormat.format(MsgHandler.getString("91", "Incorrect order in PAR file. {0} does not belong to a legal section."), args);
					}
				}
			}
			
			if (!deploymentDescriptorExists) {
				return MsgHandler.getString("92", "Deployment descriptor (par.xml) is not present withing Plug-in Archive");
			}     				
		} catch (Exception e) {
			// Any exception, including failures reading the jar, returns its message, or its
			// toString when the message is null.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			try {
				if (jis != null) {
					jis.close();
				}
			} catch (Exception ex) {}
		}				
		return null;
    }
}
