/*
 * Validates the names of a plug-in archive's configuration parameters. It returns an
 * operator-readable message for the first bad name, and null when every name passes or no
 * parameters are declared.
 */
package com.hp.ov.activator.deployment.repository.test;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.util.AttributeValue;

import java.io.File;
import java.text.MessageFormat;

public class ConfigurationPARTest extends PARTest {
	public ConfigurationPARTest() {
	}

	public String getDescription() {
		return MsgHandler.getString(
				"70", "Checks the plug-in's configuration parameters are correct.");
	}

	public String check(File parFile, PAR par) {
		AttributeValue[] attrs = par.getConfigParams();

		if (attrs != null) {
			for (int i = 0; i < attrs.length; i++) {
				// The three tests run in this order for each parameter. A name holding both a
				// space and a quote is therefore reported as a whitespace problem, and the first
				// failing parameter ends the scan.
				if (attrs[i].attribute == null || attrs[i].attribute.equals("")) {
					return MsgHandler.getString("71", "A configuration parameter was empty");
				} else if (attrs[i].attribute.indexOf(" ") >= 0 ||
						attrs[i].attribute.indexOf("\t") >= 0 ||
						attrs[i].attribute.indexOf("\n") >= 0 ||
						attrs[i].attribute.indexOf("\r") >= 0) {
					Object[] params = {attrs[i].attribute};
					return MessageFormat.format(MsgHandler.getString("72", "Invalid empty spaces found on configuration parameter {0}"), params);
				} else if (attrs[i].attribute.indexOf("\"") >= 0 ||
						attrs[i].attribute.indexOf("'") >= 0) {
					Object[] params = {attrs[i].attribute};
					// In MessageFormat patterns a doubled single quote prints as one apostrophe,
					// so the default text shows the quote character once.
					return MessageFormat.format(MsgHandler.getString("101", "Invalid character (\" or '') in configuration parameter {0}"), params);
				}
			}
		}
		return null;
	}
}
