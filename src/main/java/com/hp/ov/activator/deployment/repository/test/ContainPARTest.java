/*
 * Confirms that every file the deployment descriptor lists under the scripts, files, preprov and
 * lib components is present in the archive. check first reads all archive entries into a map from
 * section name to the paths inside that section. _check then looks up each declared file in the
 * map for its section and gathers misses into one shared vector. That vector becomes a single
 * message, while an I/O failure returns the exception text instead.
 */
package com.hp.ov.activator.deployment.repository.test;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.PARFile;
import com.hp.ov.activator.servicebuilder.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ContainPARTest extends PARTest {
	public ContainPARTest() {
	}

	public String getDescription() {
		return MsgHandler.getString(
				"74", "Verifies the Plug-in Archive contains the files specified in the deployment descriptor");
	}

	public String check(File parFile, PAR par) {
		HashMap entries = new HashMap();
		HashMap sectionEntries = null;

		String entryName;
		String section;
		int index;

		Vector missingFiles = new Vector();
		JarInputStream jis = null;

		try {
			jis = new JarInputStream(new FileInputStream(parFile));
			JarEntry jarEntry;

			while ((jarEntry = jis.getNextJarEntry()) != null) {
				entryName = jarEntry.getName();
				index = entryName.indexOf("/");
				// Top-level entries are not recorded, since they belong to no section.
				if (index == -1) {
					// at the root, in no section
					continue;
				}
				// For example, "lib/a/b.jar" gives section "lib" and key "a/b.jar". The map values
				// stay null because only key presence is tested.
				section = entryName.substring(0, index);
							
				sectionEntries = (HashMap) entries.get(section);
				if (sectionEntries == null) {
					sectionEntries = new HashMap();
					entries.put(section, sectionEntries);
				}
				sectionEntries.put(entryName.substring(index+1), null);
			}			
			
			_check(par.getPARScripts(), Project.SCRIPTS, entries, missingFiles);
			_check(par.getPARFiles(), Project.FILES, entries, missingFiles);
			_check(par.getPARPreprov(), Project.PREPROV, entries, missingFiles);
			_check(par.getPARJARs(), Project.LIB, entries, missingFiles);
		
			if (!missingFiles.isEmpty()) {
				Object args[] = {missingFiles}; 
				return MessageFormat.format(MsgHandler.getString("75", "The following files are missing in the PAR but are declared in the deployment descriptor: {0}."), args);
			}
		} catch (IOException e) {			
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			// The stream is closed on every path, including the early returns, and a close failure
			// is swallowed so it cannot replace the check's result.
			try {
				if (jis != null) {
					jis.close();
				}
			} catch (IOException ex) {}
		}				
		return null;
	}	
	
	private void _check(PARComponent comp, String section, HashMap entries, Vector missingFiles) {
		PARFile file;
		String fileName;
		HashMap sectionEntries = (HashMap) entries.get(section);
		int idx;
		
		for (int i = 0 ; i < comp.getSize() ; i++) {
			file = (PARFile) comp.get(i);
			fileName = file.getInPARFile().toString();
			// Strips everything up to the last occurrence of the section name plus the platform
			// separator. With "/" as separator, "x/scripts/run.sh" becomes "run.sh"; without a
			// match the whole path is compared as it is.
			idx = fileName.lastIndexOf(section + File.separator);
			if (-1 != idx) {
				fileName = fileName.substring(idx + section.length() + 1);
			} 						
			// A section with no archive entries at all makes every file declared for it count as
			// missing.
			if (sectionEntries == null || !sectionEntries.containsKey(fileName)) {
				missingFiles.addElement(file.getInPARFile());
			}
		}
	}
}
