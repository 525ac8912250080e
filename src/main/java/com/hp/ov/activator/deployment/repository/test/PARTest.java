package com.hp.ov.activator.deployment.repository.test;

import com.hp.ov.activator.servicebuilder.model.PAR;

import java.io.File;

/**
 * Base for checks run on a plug-in archive. Each check returns an operator message, or null on
 * success.
 */
public abstract class PARTest {
	/**
	 * Returns a description of what this test checks
	 */
	public abstract String getDescription();
	
	/**
	 * Tests the specified parFile. 
	 * 
	 * @return A non-<code>null</code> value that is understandable by operators if the test fails; otherwise it
	 * returns <code>null</code>. 
	 */
	public abstract String check(File parFile, PAR par);
}
