/*
 * Loads the plug-in's main class from the archive through PARClassLoader, instantiates it, and
 * checks it against the declared Atomic Tasks and locking arguments. The steps run in a fixed
 * order, and the first failure returns its message. The order is: class load, instantiation,
 * PARPlugin type, at least one task, and positive locking arguments. Then, for each task, there
 * must be a public task_<name> method returning ExecutionDescriptor, taking an int followed by
 * Strings, with enough Strings to cover every locking position. Null means all checks passed.
 */
package com.hp.ov.activator.deployment.repository.test;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.adapter.PARClassLoader;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.servicebuilder.model.AtomicService;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

public class InstancePARTest extends PARTest {
	public InstancePARTest() {
	}

    public String getDescription() {
    	return MsgHandler.getString(
    			"76", "Checks plug-in class and Atomic Tasks are compatible to the Plug-in Archive specification");
    }

    public String check(File parFile, PAR par) {
    	PARClassLoader loader = new PARClassLoader(parFile);
    	Class clazz = null;
    	
        try {
			// With no package the bare class name is loaded; otherwise package and class name are
			// joined with a dot. ClassNotFoundException gets its own hint message, and any other
			// exception gets the generic one.
			clazz = loader.loadClass((par.getPackage() == null ? "" : par.getPackage() + ".") +  par.getClassName());
		} catch (ClassNotFoundException e) {
			Object[] args = {e.getMessage()};
			return MessageFormat.format(MsgHandler.getString("77", "Error checking plug-in consistency: cannot load plug-in class {0}. Are all the classes compiled?"), args);
		} catch (Exception ex) {
			Object[] args = {ex};
			return MessageFormat.format(MsgHandler.getString("78", "Error checking plug-in consistency: cannot load plug-in main class: {0}"), args);			
		}
    	
    	Object plugin = null;
    	try {
			// newInstance needs an accessible no-argument constructor. Any failure, including an
			// exception thrown by that constructor, is reported as message 79.
			plugin = clazz.newInstance();
		} catch (Exception e) {
			Object[] args = {e};
			return MessageFormat.format(MsgHandler.getString("79", "Error checking plug-in consistency: cannot instantiate plug-in main class: {0}"), args);			
		}
		
		if (!(plugin instanceof PARPlugin)) {
			return MsgHandler.getString("80", "Error checking plug-in consistency: plug-in's main class is not an instance of PARPlugin");
		}
		
		PARPlugin parplugin = (PARPlugin) plugin;
		
		// Get the list of Atomic Tasks
		PARComponent tasks = par.getAtomicServices();
		
		// Fail if no Atomic Tasks are declared
		if (tasks.getSize() == 0) {
			return MsgHandler.getString("81", "No Atomic Tasks specified in the deployment descriptor");
		}

		// Locking positions count the String arguments starting at 1, with the int operation not
		// counted, so any value of 0 or below is rejected up front when locking is enabled.
		int [] lockingArgs = par.getLockingArgs();

		// Check that the locking arguments do not hold any wrong value. It does not depend
		// on any of the Atomic tasks, so it can be verified for all tasks at once.
		if (!par.getNoLock()) {
			Object[] args;
			for(int i=0;i<lockingArgs.length;i++) {
				if (lockingArgs[i] <=0 ) {
					args = new Object[] {new Integer(lockingArgs[i])};
					return MessageFormat.format(MsgHandler.getString("82", "Error checking plug-in consistency: {0,number,integer} is not a valid locking argument. The lowest valid locking argument is 1"), args);
				}
			}
		}

		// Check each of the Atomic Tasks	
		Method method = null;
		for (int i = 0 ; i < tasks.getSize() ; i++) {
			AtomicService service = (AtomicService)tasks.get(i);
			
        	// The expected signature is one int operation followed by one String per declared
        	// argument. A task with two args is looked up as task_<name>(int, String, String).
        	Class[] types = new Class[service.getArgs().length + 1];

			types[0] = int.class;
			for (int j=1;j< types.length;j++) {
				types[j] = String.class;
			}

			// Checks if the method exists	
        	try {
				// getMethod finds only public methods, inherited ones included, whose parameter
				// types match exactly. A missing or differently typed method ends in message 83.
				method = clazz.getMethod("task_"+service.getName(), types);
			} catch (Exception e) {
				Object[] args = {service.getName(), e.getMessage()};
				return MessageFormat.format(MsgHandler.getString("83", "Error checking plug-in consistency: Atomic Task {0} is not present or its signature is not valid ({1}). Is the latest plug-in class compiled?"), args);
			}

			// Uses equals, so the return type must be exactly ExecutionDescriptor; a subclass
			// fails.
			if (!method.getReturnType().equals(ExecutionDescriptor.class)) {
				Object args[] = {service.getName()};
				return MessageFormat.format(MsgHandler.getString("102", "Error checking plug-in consistency: Atomic Task {0}''s signature is not valid: the return type is not ExecutionDescriptor"), args);	
			}
			if (!Modifier.isPublic(method.getModifiers())) {
				Object args[] = {service.getName()};
				return MessageFormat.format(MsgHandler.getString("103", "Error checking plug-in consistency: Atomic Task {0}''s signature is not valid: the method is not public"), args);	
			}

			Class[] parameterTypes = method.getParameterTypes();
			int numTypes = parameterTypes.length;
			// Shared by messages 104 and 105: the localized prefix fills {0} and the task name
			// fills {1}.
			Object args[] = {MsgHandler.getString("209", "Error checking plug-in consistency: "), service.getName()};
			if (numTypes < 2) {
				return MessageFormat.format(MsgHandler.getString("104", "{0}atomic service {1}''s signature is not valid: the method should have at least two arguments"), args);	
			}

			// isAssignableFrom(int.class) holds only when the parameter type is int itself.
			if (!parameterTypes[0].isAssignableFrom(int.class)) {
				return MessageFormat.format(MsgHandler.getString("105", "{0}atomic service {1}''s signature is not valid: the first argument (operation) must be an integer"), args);	
			}

			for (int j=1;j<parameterTypes.length;j++) {
				if (!parameterTypes[j].isAssignableFrom(String.class)) {
					Object args1[] = {MsgHandler.getString("209", "Error checking plug-in consistency: "), service.getName(), 
									new Integer(j)};
					return MessageFormat.format(
								MsgHandler.getString("106", "{0}atomic service {1}''s signature is not valid: argument at position {2,number,integer} must be a java.lang.String"), args1);	
				}
			}
        	
			// After this decrement numTypes counts only the String arguments. For example,
			// task_x(int, String, String) gives 2, so locking position 3 fails while 1 and 2 pass.
			numTypes --; // numTypes does not take the Operation in account
			// If we got here, then the signature of the current Atomic Task is valid
			
			// If locking is enabled, check that the arguments on which
			// locking is declared are legal for the current method
			if (!par.getNoLock()) {				
				// Every locking position applies to every task, so each task needs at least as
				// many String arguments as the largest position.
				for(int j=0;j<lockingArgs.length;j++) {
					// The method has fewer arguments than the locking argument position
					if (numTypes < lockingArgs[j]) {
						Object args1[] = {
							MsgHandler.getString("209", "Error checking plug-in consistency: "),
							service.getName(), new Integer(numTypes), new Integer(lockingArgs[j])};
						return MessageFormat.format(MsgHandler.getString(
							"89", "{0}atomic service {1} has only {2, number,integer} " +
							"parameters but a locking argument has been set at position {3,number,integer}"), args1);
					} 
				}
			}
		}
		
		return null;
    }
}
