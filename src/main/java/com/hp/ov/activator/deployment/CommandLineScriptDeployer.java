package com.hp.ov.activator.deployment;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.adapter.PreProvObject;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeValue;
import com.hp.ov.activator.util.OS;
import com.hp.ov.activator.util.reader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CommandLineScriptDeployer implements ScriptDeployer 
{
	
	protected static final String OPTION_L = "-l";
	protected static final String SSH_CLIENT = "ssh";
	protected static final String TTY = "-t ";
	protected static final String OPTION_I = "-i";
	protected static final String SSH_COPY = "scp";
	protected static final String OPTION_V = "-v";
	protected static final String OPTION_O = "-o BatchMode=yes";
	
	// Appended after a remote command so that its exit code shows up on STDOUT
	protected static final String EXITVALUE = "echo exitValue=$?";
	protected static final String EXITPROMPT = "exitValue=";
			
	private String SU;

	private InetAddress inetAddress;
	private int retries = 1;
	private long timeout = 0;
	private int retryInterval = 0;

	private String username;
	private String identity;
	private String sshPath;
	
	public CommandLineScriptDeployer(InetAddress inetAddress)
	{
		this.inetAddress = inetAddress;
	}

	@Override
	public ExecutionDescriptor executeScript(URL scrpturl, AttributeValue[] env, String[] cmdlineArgs)
	{
		String retString;
		String RETURNED_CONSOLE = "";

		int tokencount;
		String cmdline;
		StringBuffer directory = new StringBuffer();
		
		retString = inetAddress.getHostAddress();
		String strFile = scrpturl.getFile();
		
		StringTokenizer tokenizers;
		tokenizers = new StringTokenizer(strFile,"/");
		tokencount = tokenizers.countTokens();
		directory.append("/");
		// Directory part of the path: every token but the last one
		for(int tempcount=0;tempcount < (tokencount-2) ;tempcount++)
		{
			directory.append(tokenizers.nextToken()).append("/");
		}
		directory.append(tokenizers.nextToken());
		String filename=tokenizers.nextToken();
		
		StringBuffer args = new StringBuffer();
		for (int i=0;(cmdlineArgs != null) && (i < cmdlineArgs.length);i++) {
			args.append(" "+shellQuote(cmdlineArgs[i]));
		}
		
		String cmdcoll = sshPath + File.separator + SSH_CLIENT + 
							' ' + TTY + 
							' ' + OPTION_I + 
							' ' + identity + 
							' ' + OPTION_L +
							' ' + username +
							' ' + OPTION_O +
							' ' + retString;

		cmdline = new String("cd "+shellQuote(directory.toString())+";"+SU+"./"+shellQuote(filename)+" "+args);

		try {
			String[] a;
			a=execcommandshell(cmdcoll,env,cmdline);
			String str = null;
			int temp = 0;
			
			try {
				temp = Integer.parseInt(a[0].trim());
			}
			catch (NumberFormatException e) {
				if (a == null) str = "null";
				else str = a[0];

				Object ao[] = { str, scrpturl.toString() };
				String s = MessageFormat.format(

				MsgHandler.getString("2", "A NumberFormatException occurred when parsing the return value {0} while executing {1}"), ao);
			
				return new ExecutionDescriptor(
						1,
						2,
						s,
						e.toString() + " " + stackTrace(e),
						MsgHandler.getString("108", "CommandLineScriptDeployer output"));
			}
			
			switch (temp)
			{
				case 0: 	return new ExecutionDescriptor(
							0,
							0,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 1: 	return new ExecutionDescriptor(
							1,
							1,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 2: 	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				default: 	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr							
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				}


		}
		catch (Exception e) {
			
			Object args2[] = { scrpturl.toString(), e.toString(), stackTrace(e) };
			String CONSOLE_OUTPUT = MessageFormat.format(

			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}

	}
	
	/**
	 * Executes a script on the target, started through the program given by localscrpturl.
	 * Without localscrpturl the script is run directly.
	 * @param localscrpturl url of the program the script is started with
	 * @param scrpturl url of the script on the target
	 * @param env environment variables exported before the call
	 * @param cmdlineArgs command line arguments
	 * @return the outcome of the execution
	 */
	@Override
	public ExecutionDescriptor executeScript(URL localscrpturl, URL scrpturl, AttributeValue[] env, String[] cmdlineArgs) 
	{
		String retString;
		String CONSOLE_OUTPUT;
		String RETURNED_CONSOLE = "";

		int tokencount;
		
		String cmdline;

		StringBuffer directory = new StringBuffer();
		
		if ((localscrpturl == null)) {
			return executeScript(scrpturl,env,cmdlineArgs);
		}
		String scrptPath;
		StringTokenizer tokenizers;
		String strFile;
		scrptPath = localscrpturl.getFile();

		retString = inetAddress.getHostAddress();
		strFile = scrpturl.getFile();
		tokenizers = new StringTokenizer(strFile,"/");

		tokencount = tokenizers.countTokens();
		directory.append("/");
		// Directory part of the path: every token but the last one
		for(int tempcount=0;tempcount < (tokencount-2) ;tempcount++)
		{
			directory.append(tokenizers.nextToken()).append("/");
		}
		directory.append(tokenizers.nextToken());
		String filename=tokenizers.nextToken();

		StringBuffer args = new StringBuffer();

		for (int i=0;(cmdlineArgs != null) && (i < cmdlineArgs.length);i++)
			args.append(" "+shellQuote(cmdlineArgs[i]));

		String cmdcoll = sshPath + File.separator + SSH_CLIENT + 
							' ' + TTY + 
							' ' + OPTION_I + 
							' ' + identity + 
							' ' + OPTION_L +
							' ' + username +
							' ' + OPTION_O +
							' ' + retString;

		cmdline = new String("cd "+shellQuote(directory.toString())+"; "+SU+shellQuote(scrptPath)+" "+"./"+shellQuote(filename)+" "+args);
		
		try {
			String a[];

			a=execcommandshell(cmdcoll,env,cmdline);

			try {
				int temp = Integer.parseInt(a[0].trim());
			
				switch (temp)
				{
					case 0: 	return new ExecutionDescriptor(
								0,
								0,a[1],		//stdout
								a[2], //stderr
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					case 1: 	return new ExecutionDescriptor(
								1,
								1,a[1],		//stdout
								a[2], //stderr
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					case 2: 	return new ExecutionDescriptor(
								1,
								2,
								a[1],		//stdout
								a[2], //stderr								
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					default: 	return new ExecutionDescriptor(
								1,
								2,
								a[1],		//stdout
								a[2], //stderr							
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					}
			}
			catch (NumberFormatException e) {
				String str;
				if (a == null) str = "null";
				else str = a[0];

				Object ao[] = { str, scrpturl.toString() };
				String s = MessageFormat.format(
				MsgHandler.getString("2", "A NumberFormatException occurred when parsing the return value {0} while executing {1}"), ao);
				
				return new ExecutionDescriptor(
								1,
								2,
								s,
								e.toString() + " " + stackTrace(e),
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));						
			}
		}

		catch (Exception e) {
			Object args2[] = { scrpturl.toString(), e.toString(), stackTrace(e) };
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
			
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

		}						
		
	}

	/**
	 * Executes a compiled script as a commandline call.
	 * @param workpath directory to change into before the call, may be null
	 * @param scrpturl url of the command on the target
	 * @param env environment variables exported before the call
	 * @param cmdlineArgs command line arguments
	 * @return the outcome of the execution
	 */
	@Override
	public ExecutionDescriptor executeCommand(URL workpath, URL scrpturl, AttributeValue[] env, String[] cmdlineArgs) 
	{
		String retString;
		String CONSOLE_OUTPUT;
		String RETURNED_CONSOLE = "";

		String cd_cmd = null;
		String strFile;
		String cmdline;
		if (null != workpath )
		{
			strFile = workpath.getFile();
			cd_cmd = new String(strFile);
		}

		strFile = scrpturl.getFile();
		retString = inetAddress.getHostAddress();
		
		StringBuffer args = new StringBuffer();

		for (int i=0;(cmdlineArgs != null) && (i < cmdlineArgs.length);i++)
			args.append(" "+shellQuote(cmdlineArgs[i]));

		String cmdcoll = sshPath + File.separator + SSH_CLIENT + 
							' ' + TTY + 
							' ' + OPTION_I + 
							' ' + identity + 
							' ' + OPTION_L +
							' ' + username +
							' ' + OPTION_O +
							' ' + retString;
		cmdline = new String((null != workpath ? "cd "+shellQuote(cd_cmd)+"; " : "" )+SU+shellQuote(strFile)+" "+args);
		
		try {
			String a[];

			a=execcommandshell(cmdcoll,env,cmdline);

			try {
				int temp = Integer.parseInt(a[0].trim());
			
				switch (temp)
				{
					case 0: 	return new ExecutionDescriptor(
								0,
								0,a[1],		//stdout
								a[2], //stderr
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					case 1: 	return new ExecutionDescriptor(
								1,
								1,a[1],		//stdout
								a[2], //stderr
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					case 2: 	return new ExecutionDescriptor(
								1,
								2,
								a[1],		//stdout
								a[2], //stderr								
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					default: 	return new ExecutionDescriptor(
								1,
								2,
								a[1],		//stdout
								a[2], //stderr							
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));

					}
			}
			catch (NumberFormatException e) {
				String str;
				if (a == null) str = "null";
				else str = a[0];

				Object ao[] = { str, scrpturl.toString() };
				String s = MessageFormat.format(
				MsgHandler.getString("2", "A NumberFormatException occurred when parsing the return value {0} while executing {1}"), ao);
				
				return new ExecutionDescriptor(
								1,
								2,
								s,
								e.toString() + " " + stackTrace(e),
								MsgHandler.getString("108", "CommandLineScriptDeployer output"));						
			}
		}

		catch (Exception e) {
			Object args2[] = { scrpturl.toString(), e.toString(), stackTrace(e) };
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
			
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

		}						
		
	}
	
	/**
	 * Executes a script on the target without extra environment.
	 * @param scrpturl url of the script on the target
	 * @param cmdlineArgs command line arguments
	 * @return ExecutionDescriptor
	 */
	@Override
	public ExecutionDescriptor executeScript(URL scrpturl, String[] cmdlineArgs) 
	{
		return executeScript(scrpturl,null,cmdlineArgs);	
	}

	@Override
	public ExecutionDescriptor copy(URL src,URL dest,ArrayList a)
	{
	
		Runtime rt = Runtime.getRuntime();
		Process proc = null;
		String cmdline;
		String retString;
		String [] strArray = new String[3];
		String strFile,strFile2;
		StringTokenizer tokenizers;
		boolean isWindows;
		String printable;
		String CONSOLE_OUTPUT;
		String RETURNED_CONSOLE = "";

		retString = inetAddress.getHostAddress();
		strFile = src.getFile();
		String checkString = dest.getFile();

		if (timeout == 0)
		{
			setTimeout(32000);
		}

		isWindows = OS.OSisWindows();
 		if(isWindows == true){ //It is windows
			// Convert the drive letter path to its /cygdrive/ form
			String temp = "/cygdrive/";
			tokenizers = new StringTokenizer(strFile,":");

			String part1 = tokenizers.nextToken();
			String part2 = tokenizers.nextToken();
			strFile = temp+part1+part2;
		}
		strFile2 = dest.getFile();

		cmdline = sshPath + File.separator + SSH_CLIENT + 
					' ' + TTY + 
					' ' + OPTION_I + 
					' ' + identity + 
					' ' + OPTION_L + 
					' ' + username +
					' ' + OPTION_O +
					' ' + retString;		

		String mkdir_cmd = SU + "mkdir -p -m 755 " + shellQuote(checkString);

		String chown_cmd = null;
		if( !username.equals("root")){
			chown_cmd = SU + "chown " + shellQuote(username) + " " + shellQuote(checkString);
		}

		String copy = sshPath + File.separator + SSH_COPY + " -r " + OPTION_I + ' ' + identity + ' ' + OPTION_O + ' ' + strFile + ' ' + username + "@" + retString + ":" + strFile2;
		reader outRead=null,errRead=null;
		try {
		    // #################################################################
		    // Login to the remote machine
		    // #################################################################

			proc = rt.exec(cmdline);

			OutputStream stdin = proc.getOutputStream();
			OutputStreamWriter m_stdinWriter = new OutputStreamWriter(stdin);

			outRead = new reader(proc.getInputStream(),"STDOUT",EXITPROMPT);
			errRead = new reader(proc.getErrorStream(),"STDERR");

			try 
			{
				// exitValue() throws while the process is still running, i.e. while the
				// connection is open. A non-zero exit value means the connection failed.
				if (proc.exitValue() != 0)
				{
					outRead.join();
					errRead.join();

					Object[] errargs = { strFile, retString };
					printable = MessageFormat.format(
					MsgHandler.getString("4", "Error occurred while deploying {0} to target {1}: Unable to establish SSH connection!"), errargs);
					CONSOLE_OUTPUT = "" + outRead.output();
					return new ExecutionDescriptor(1,1,CONSOLE_OUTPUT,printable,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
				}
			} 
			catch (IllegalThreadStateException ex2) 
			{}

			// Poll until the remote shell echoes back, doubling the wait each time
			long sleepTime = 100;
			int exitVal = 0;
			
			boolean doBreak = false;
					
			while( exitVal == 0 )
			{
				try				
				{
					m_stdinWriter.write("echo SALoginSuccess\n");
					m_stdinWriter.flush();
							
					Thread.sleep(sleepTime);

					if(outRead.toString().indexOf("SALoginSuccess") >= 0) 
					{
						exitVal = 1;
						outRead.clearBuffer();
						doBreak = true;
						break;
					}
							
					sleepTime *= 2;
					if (sleepTime > timeout) 
						exitVal = 1; // Give up waiting for the login
				}
				catch (IOException e)
				{
					proc.destroy();
					outRead.join();
					errRead.join();

					Object[] errargs = { strFile, retString, errRead.toString() };
					printable = MessageFormat.format(
					MsgHandler.getString("5", "Error occurred while deploying {0} to target {1}: {2}"), errargs);

					CONSOLE_OUTPUT = "" + outRead.toString();

					return new ExecutionDescriptor(
										1,
										1,
										CONSOLE_OUTPUT,
										printable,
										MsgHandler.getString("108", "CommandLineScriptDeployer output"));
				}
			}

			if(!doBreak) 
			{	// Make sure we got what we were waiting for
				proc.destroy();
				outRead.join();
				errRead.join();

				Object[] errargs = { strFile, retString };
				printable = MessageFormat.format(
				MsgHandler.getString("6", "Error occurred while deploying {0} to target {1}: Unable to establish SSH connection in a timely fashion."), errargs);

				CONSOLE_OUTPUT = "" + outRead.toString();
				return new ExecutionDescriptor(
										1,
										1,
										CONSOLE_OUTPUT,
										printable,
										MsgHandler.getString("108", "CommandLineScriptDeployer output"));
			}

			m_stdinWriter.write(mkdir_cmd + "\n"+EXITVALUE+"\n");
			m_stdinWriter.flush();

			int ret;
			strArray = _getexitval(outRead.waitFor());
			try
			{
				ret = Integer.parseInt(strArray[0]);
				if (ret != 0)
				{
					m_stdinWriter.write("exit\n");
					m_stdinWriter.close();
					
					outRead.join();
					errRead.join();  // These are join on purpose to waitfor all output!
					
					return new ExecutionDescriptor(
							1,
							1,
							strArray[1],  // stdout
							errRead.toString(), // stderr						
							MsgHandler.getString("109", "CommandLineScriptDeployer output: Error making directories on target!"));
				}
			} 
			catch (Exception e)
			{
				m_stdinWriter.write("exit\n");
				m_stdinWriter.close();
				
				outRead.join();
				errRead.join();  // These are join on purpose to waitfor all output!
				
				Object [] args2 = {"scp",e.toString()};
				CONSOLE_OUTPUT = MessageFormat.format(
				MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				return new ExecutionDescriptor(1,2,outRead.toString()+" "+errRead.toString(),CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
			}

			// We only execute chown when needed
			if (null != chown_cmd )
			{	// Without root login we need to own the directory so that scp can write into it
				m_stdinWriter.write(chown_cmd + "\n"+EXITVALUE+"\n");
				m_stdinWriter.flush();			

				_getexitval(outRead.waitFor());
			}

			Process copyProc = rt.exec(copy);			
			reader copyOut = new reader(copyProc.getInputStream(),"STDOUT");
			reader copyErr = new reader(copyProc.getErrorStream(),"STDERR");

			ret = copyProc.waitFor();			
			copyOut.join();  // These are join on purpose to waitfor all output!
			copyErr.join();
			
			if (ret != 0) {
				m_stdinWriter.write("exit\n");
				m_stdinWriter.close();
				
				outRead.join();
				errRead.join();  // These are join on purpose to waitfor all output!
			
				return new ExecutionDescriptor(1,2,outRead.toString(),errRead.toString(),MsgHandler.getString("110", "CommandLineScriptDeployer output: Error copying files on target!"));
			}

			m_stdinWriter.write(SU + "chmod -R 700 " + shellQuote(checkString) + "\n");
			for (int i=a.size() -1;i>=0;i--) {
				PreProvObject obj=(PreProvObject)a.remove(i);
				if (null == obj )
				{
					m_stdinWriter.write("exit\n");
					m_stdinWriter.close();

					outRead.join();
					errRead.join();  // These are join on purpose to waitfor all output!
			
					return new ExecutionDescriptor(
							1,
							2,
							MsgHandler.getString("9", "Error during preprovisioning"),
							MsgHandler.getString("10", "Null object found in list of pre-provisioning objects"),
							MsgHandler.getString("111", "CommandLineScriptDeployer output: Error during pre-provisioning"));
				}
				
				m_stdinWriter.write("mv " + shellQuote(strFile2 + "/" + obj.getFileName()) + " " + shellQuote(String.valueOf(obj.getDestInTarget())) + " \n");
				m_stdinWriter.write(EXITVALUE+"\n");
				m_stdinWriter.flush();
				
				strArray = _getexitval(outRead.waitFor());
				try
				{
					ret = Integer.parseInt(strArray[0]);
					if (ret != 0)
					{
						m_stdinWriter.write("exit\n");
						m_stdinWriter.close();

						outRead.join();
						errRead.join();  // These are join on purpose to waitfor all output!
					
						return new ExecutionDescriptor(
								1,
								1,
								strArray[1],  // stdout
								errRead.toString(), // stderr						
								MsgHandler.getString("112", "CommandLineScriptDeployer output: Error moving pre-provisioning files on target!"));
					}
				} 
				catch (Exception e)
				{
					m_stdinWriter.write("exit\n");
					m_stdinWriter.close();

					outRead.join();
					errRead.join();  // These are join on purpose to waitfor all output!
					
					Object [] args2 = {"scp",e.toString()};
					CONSOLE_OUTPUT = MessageFormat.format(
					MsgHandler.getString("13", "Error occurred when executing {0} // {1}"), args2);
					return new ExecutionDescriptor(1,2,outRead.toString()+" "+errRead.toString(),CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
				}
			}
			
		    // #################################################################
		    // Close the remote connection
		    // #################################################################
			m_stdinWriter.write("exit\n");
			m_stdinWriter.close(); //this will wait for the process

		    ret = proc.waitFor(); // Wait for true process end.
		    outRead.join();
			errRead.join();
			
			strArray = _getexitval(outRead.output());
			strArray[2] = errRead.toString();
			
			return new ExecutionDescriptor(
											ret,
											0,
											strArray[1],	// Stdout
											strArray[2],	// Stderr
											MsgHandler.getString("108", "CommandLineScriptDeployer output"));
											}
			catch (Exception e) {
			// The ssh session may still be open: end it
			if (proc != null) proc.destroy();
			Object []args2 = {e.toString()};
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("14", "Error caught: {0} while attempting to deploy scripts to target"), args2);
			
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));						
		}
	}

	@Override
	public ExecutionDescriptor copy(URL src,URL dest)
	{
		String cmdline,retString;
		String RETURNED_CONSOLE;
		String strFile,strFile2;
		StringBuffer directory = new StringBuffer();
		
		boolean isWindows;
		int tokencount;
		StringTokenizer tokenizers;
		
		RETURNED_CONSOLE="";
		
		retString = inetAddress.getHostAddress();
		strFile = src.getFile();

		isWindows = strFile.indexOf(':') != -1;
		if (isWindows) // Path has a drive letter, so it is a Windows path
		{
			// Convert the drive letter path to its /cygdrive/ form
			String temp = "/cygdrive/";
			tokenizers = new StringTokenizer(strFile,":");

			String part1 = tokenizers.nextToken();
			String part2 = tokenizers.nextToken();
			strFile = temp+part1+part2;
		}

		strFile2 = dest.getFile();
		tokenizers = new StringTokenizer(strFile2,"/");
		tokencount = tokenizers.countTokens();

		directory.append("/");
		// Directory part of the path: every token but the last one
		for(int tempcount=0;tempcount < (tokencount-2) ;tempcount++)
			directory.append(tokenizers.nextToken()).append("/");
		directory.append(tokenizers.nextToken());
		
		cmdline = sshPath + File.separator + SSH_CLIENT + 
					' ' + TTY + 
					' ' + OPTION_I + 
					' ' + identity + 
					' ' + OPTION_L +
					' ' + username +
					' ' + OPTION_O +
					' ' + retString;		

		String mkdir_cmd = SU+"mkdir -p -m 755 " + shellQuote(directory.toString());

		String chown_cmd = null;
		if( !username.equals("root")){
			chown_cmd = SU+"chown "+shellQuote(username)+" "+shellQuote(directory.toString());
		}

		String a[] = new String[3];

		try {		
			a=execcommandshell(cmdline,null,mkdir_cmd);

			int temp = Integer.parseInt(a[0].trim());

			switch (temp)
			{
				case 0: break;
				case 1: break;
				case 2: break;					
				default: 	break;
				}
		}
		catch (Exception e) {
			
			Object args2[] = { "scp", e.toString(), stackTrace(e) };
			String CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
			return new ExecutionDescriptor(1,2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}

		// If we didnot use elevated privileges do chown.
		if( !username.equals("root")){
			try 
			{
				a=execcommandshell(cmdline,null,chown_cmd);
			}
			catch (Exception e) 
			{
				Object args2[] = { "scp", e.toString(), stackTrace(e) };
				String CONSOLE_OUTPUT = MessageFormat.format(
				MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
				return new ExecutionDescriptor(1,2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
			}
		}

		String arg[] = new String[6];
		arg[0] = sshPath + File.separator+SSH_COPY;
		arg[1] = OPTION_I;
		arg[2] = identity;
		arg[3] = OPTION_O;
		arg[4] = strFile;
		arg[5] = username+"@"+retString+":"+strFile2;
		
		try {
			a=execcommand(arg);

			int temp = Integer.parseInt(a[0].trim());

			switch (temp)
			{
				case 0: 	return new ExecutionDescriptor(
							0,
							0,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 1: 	return new ExecutionDescriptor(
							1,
							1,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 2: 	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr								
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				default:	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr							
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				}
		}
		catch (Exception e) {
			
			Object args2[] = { "scp", e.toString(), stackTrace(e) };
			String CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
			return new ExecutionDescriptor(1,2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}
	}

	/**
	 * This methods moves a remotefile to a local destination.
	 */
	@Override
	public ExecutionDescriptor copyFromTarget(URL remotecandidate,URL local)
	{
		String retString;
		String RETURNED_CONSOLE,CONSOLE_OUTPUT;
		String strFile,strFile2;
		StringBuffer directory = new StringBuffer();
		
		int tokencount;
		StringTokenizer tokenizers;
		
		RETURNED_CONSOLE="";
		
		retString = inetAddress.getHostAddress();
		strFile = local.getFile();
		strFile2 = remotecandidate.getFile();

		tokenizers = new StringTokenizer(strFile,"/");
		tokencount = tokenizers.countTokens();

		directory.append("/");
		// Directory part of the path: every token but the last one
		for(int tempcount=0;tempcount < (tokencount-2) ;tempcount++)
			directory.append(tokenizers.nextToken()).append("/");
		directory.append(tokenizers.nextToken());

		String str[] = new String[5];
		str[0] = "mkdir";
		str[1] = "-p";
		str[2] = "-m";
		str[3] = "755";
		str[4] = directory.toString();
	
		String a[] = new String[3];

		try {
			a=execcommand(str);
		}
		catch (Exception e) {
			Object args2[] = { "scp", e.toString(), stackTrace(e) };
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
			return new ExecutionDescriptor(1,2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}

		// If we didnot use elevated privileges do chown.
		if( !username.equals("root")) {
			String[] strA = new String[3];

			strA[0] = "chown";
			strA[1] = username;
			strA[2] = directory.toString();
			try {
				a=execcommand(strA);
			}
			catch (Exception e) {
				Object args2[] = { "scp", e.toString(), stackTrace(e) };
				CONSOLE_OUTPUT = MessageFormat.format(
				MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);

				return new ExecutionDescriptor(
					1,
					2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			}
		}

		String arg[] = new String[6];
		arg[0] = sshPath + File.separator+SSH_COPY;
		arg[1] = OPTION_I;
		arg[2] = identity;
		arg[3] = OPTION_O;
		arg[4] = username+"@"+retString+":"+strFile2;
		arg[5] = strFile;
		
		try {
			a=execcommand(arg);

			int temp = Integer.parseInt(a[0].trim());

			switch (temp)
			{
				case 0: 	return new ExecutionDescriptor(
							0,
							0,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 1: 	return new ExecutionDescriptor(
							1,
							1,a[1],		//stdout
							a[2], //stderr
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				case 2: 	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr								
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				default: 	return new ExecutionDescriptor(
							1,
							2,
							a[1],		//stdout
							a[2], //stderr							
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));

				}
		}
		catch (Exception e) {
			
			Object args2[] = { "scp", e.toString(), stackTrace(e) };
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
				
			return new ExecutionDescriptor(1,2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}

		
	}

	@Override
	public ExecutionDescriptor copy(URL[] src,URL dest)
	{
		String retString;
		String strFile,CONSOLE_OUTPUT;
		String RETURNED_CONSOLE = "";
		
		strFile = dest.getFile();
		retString = inetAddress.getHostAddress();

		String [] str = new String[7];
		str[0] = sshPath + File.separator + SSH_CLIENT;
		str[1] = OPTION_I;
		str[2] = identity;
		str[3] = OPTION_L;
		str[4] = username;
		str[5] = retString;
		str[6] = SU+"mkdir -p -m 755 "+shellQuote(strFile);

		String [] strArray = new String[3];
		try {
			strArray=execcommand(str);
		}
		catch (Exception e) {
			Object args[] = {"scp",e.toString(),stackTrace(e)};
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args);
			
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}

		// If we didnot use elevated privileges do chown.
		if( !username.equals("root")) {
			try {		// we should use elevated privileges to chown
				str[6] = SU+"chown "+shellQuote(username)+" "+shellQuote(strFile);
				strArray=execcommand(str);
			}
			catch (Exception e) {
				Object args2[] = { "scp", e.toString(), stackTrace(e) };
				CONSOLE_OUTPUT = MessageFormat.format(
				MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);

				return new ExecutionDescriptor(
					1,
					2,RETURNED_CONSOLE,CONSOLE_OUTPUT,MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			}
		}

		String arg[] = new String[src.length+4];
		arg[0] = sshPath + File.separator+SSH_COPY;
		arg[1] = OPTION_I;
		arg[2] = identity;
		
		for(int i=3;i<(src.length+3);i++)
		{
			arg[i] = src[i-3].getFile();
		}
		arg[src.length+3] = username+"@"+retString+":"+strFile;
		strArray = null;

		int temp = -1;
		
		try {
			strArray=execcommand(arg);
			temp = Integer.parseInt(strArray[0].trim());
		}
		catch(Exception e)
		{
			Object args2[] = {"scp",e.toString(),stackTrace(e)};
			CONSOLE_OUTPUT = MessageFormat.format(
			MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args2);
			return new ExecutionDescriptor(	1,
							2,
							RETURNED_CONSOLE,
							CONSOLE_OUTPUT,
							MsgHandler.getString("108", "CommandLineScriptDeployer output"));
		}
		switch (temp)
		{
			case 0: 	return new ExecutionDescriptor(
						0,
						0,
						strArray[1],		//stdout
						strArray[2], //stderr
						MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			case 1: 	return new ExecutionDescriptor(
						1,
						1,
						strArray[1],		//stdout
						strArray[2], //stderr
						MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			case 2: 	return new ExecutionDescriptor(
						1,
						2,
						strArray[1],		//stdout
						strArray[2], //stderr								
						MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			default: 	return new ExecutionDescriptor(
						1,
						2,
						strArray[1],		//stdout
						strArray[2], //stderr							
						MsgHandler.getString("108", "CommandLineScriptDeployer output"));

			}
	}

	/**
	 * Sets the time to wait for the ssh login.
	 * @param duration timeout in milliseconds
	 */
	@Override
	public void setTimeout(long duration)
	{
		this.timeout = duration;
	}
	
	/**
	 * Method getTimeout.
	 * @return the login timeout in milliseconds
	 */
	@Override
	public long getTimeout()
	{
		return timeout;
	}
	
	/**
	 * Sets how often a command is tried.
	 * @param i number of tries
	 */
	@Override
	public void setRetryNumber(int i)
	{
		retries = i;
	}

	/**
	 * Method getRetryNumber.
	 * @return number of tries
	 */
	@Override
	public int getRetryNumber()
	{
		return retries;
	}
	
	/**
	 * Sets the pause between tries.
	 * @param i pause in milliseconds
	 */
	@Override
	public void setRetryInterval(int i)
	{
		this.retryInterval = i;
	}
	
	

	/**
	 * Method getRetryInterval.
	 * @return pause between tries in milliseconds
	 */
	@Override
	public int getRetryInterval()
	{
		return retryInterval;
	}
	
	/**
	 * Set up the superuser authorization capabilities of the deployer.
	 * @param cmd The superuser authorization command.
	 */
	public void setSU(String cmd)
	{
		if (null != cmd)
			SU = cmd+" ";
		else
			SU = "";
	}

	/**
	 * Set up username for provisioning.
	 * @param uname The username to login onto target system
	 */
	public void setUser(String uname)
	{
		username = uname;
		
		if(!username.equals("root")) {	// root needs no superuser command

			// Verify that the superuser command works on the target, otherwise drop it
			String [] args = {sshPath + File.separator+SSH_CLIENT, OPTION_I, identity, OPTION_L, username, OPTION_O, inetAddress.getHostAddress(),SU+"echo \"S-U Test\""};

			try
			{
				String []a = execcommand(args);
			
				switch (Integer.parseInt(a[0].trim()))
				{
					case 0:
						break;
					default: SU = "";		
				}
			}
			catch (Exception e)
			{
				SU = "";
			}
		} else SU = "";
	
	}

	/**
	 * Set up the identity file to be used to login.
	 * @param identityfile Path to identityfile.
	 */
	public void setIdentity(String identityfile)
	{
		identity = identityfile;
	}
	
	/**
	 * Sets the binary path to the deployment protocol
	 * @param path Path to protocol executable
	 */
	public void setExecutable(String path)
	{
		sshPath = path;
	}

	/**
	 * Executes a command from the commandline, retrying while ssh reports 255.
	 * @param str command and arguments
	 * @return exit value, stdout and stderr
	 * @throws Exception
	 */
	public String[] execcommand(String[] str) throws Exception 
	{
		Runtime rt = Runtime.getRuntime();
		int count = 0;
		int tries = retries;
		String Strarray[] = new String[3];

		while (tries > 0) 
		{
			tries--;
			count++;
			
			Process proc = rt.exec(str);
			reader readOut = new reader(proc.getInputStream(),"STDOUT");
			reader readErr = new reader(proc.getErrorStream(),"STDERR");
	
			int r = proc.waitFor();
			readOut.join();  // These are join on purpose to waitfor all output!
			readErr.join();
			
			Strarray = _getexitval(readOut.toString());
			// No exitValue in the output: use the exit code of the process
			if(Strarray[0].compareTo("")==0)
				Strarray[0] = "" + r;
			
			Strarray[2] = Strarray[2] + "\n"+readErr.toString(); 

			if (Strarray[0].equals("255") && tries > 0 ) {	
				Thread.sleep(retryInterval);
			}
			else break;
		}
		
		return new String[]{Strarray[0],Strarray[1],Strarray[2]};
	}

	/**
	 * Executes operation using a shell
	 * @param str command opening the remote shell
	 * @param env environment variables exported in the shell
	 * @param cmdline command run in the shell
	 * @return exit value, stdout and stderr
	 * @throws Exception
	 */
	public String[] execcommandshell(String str,AttributeValue[] env,String cmdline) throws Exception 
	{
        /*
            returnedValue == 0 --> success
            returnedValue == 1 --> failure
            returnedValue == 2 --> cannot determine if success or failure
        */

		Runtime rt = Runtime.getRuntime();

		int count = 0;
		int tries = retries;
		String Strarray[] = null;


		if (timeout == 0)
		{
			setTimeout(32000);
		}
		
		Strarray = new String[3];

		while (tries > 0) {
			tries--;
			count++;
			
			Process proc = rt.exec(str);
			reader readOut = new reader(proc.getInputStream(),"STDOUT");
			reader readErr = new reader(proc.getErrorStream(),"STDERR");
			
			OutputStream stdin = proc.getOutputStream();
			OutputStreamWriter m_stdinWriter = new OutputStreamWriter(stdin);

			try {
				int ret = proc.exitValue();
				if(ret != 0) {
					if(tries > 0) 
					{
						Thread.sleep(retryInterval);
						continue;
					} 
					else 
					{

						readOut.join();
						readErr.join();
		    
						return new String[]{Integer.toString(ret),MsgHandler.getString("15", "Error making ssh connecton. Unable to complete connection"),readErr.toString()};
					}
				}
			} catch (IllegalThreadStateException ex) {}
			
			// Poll until the remote shell echoes back, doubling the wait each time
			long sleepTime = 100;
			int exitVal = 0;
			boolean doBreak = false;
			
			while(exitVal == 0){
				try{
				    m_stdinWriter.write("echo SALoginSuccess\n");
				    m_stdinWriter.flush();
	             
				    Thread.sleep(sleepTime);
	             
				    if(readOut.toString().indexOf("SALoginSuccess")>=0){
				    	exitVal = 1;
				    	readOut.clearBuffer();
				    	doBreak = true;
				    	break;
				    }
				    sleepTime *= 2;
				    if(sleepTime > timeout){
				     exitVal = 1;
				    }
				}catch(IOException e){
					proc.destroy();
					readOut.join();
					readErr.join();
	
					String b = MessageFormat.format(MsgHandler.getString("113", "Unable to complete ssh connection {0}"), new Object[] {readOut.toString()});
					return new String[]{"1",b,readErr.toString()+" "+e.toString()};
				}
			}

			if(!doBreak){
				proc.destroy();
				readOut.join();
				readErr.join();
				return new String[]{"1",MsgHandler.getString("17", "Unable to complete ssh connection"),""};
			}
			
			try 
			{
				if (env != null)
					for (int i=0;i < env.length;i++) { 
						m_stdinWriter.write("export "+env[i].attribute.trim()+"="+shellQuote(env[i].value.trim())+"\n");
						m_stdinWriter.flush();
					}

			    m_stdinWriter.write(cmdline + "\n");
			    m_stdinWriter.write("exit\n"+"\n");
			    m_stdinWriter.close(); // this will also force a return
			} 
			catch (IOException e) {
				proc.destroy();
				Object [] args = {e, cmdline};
				String rs = MessageFormat.format(MsgHandler.getString("18", "IOException {0} while executing {1}"), args);
				return new String[]{"1","2",rs};
			}

			int r = proc.waitFor();
			readOut.join();  // These are join on purpose to waitfor all output!
			readErr.join();

			Strarray = _getexitval(readOut.toString());
		
			// No exitValue in the output: use the exit code of the process
			if(Strarray[0].compareTo("")==0)
				Strarray[0] = "" + r;

			Strarray[2] = Strarray[2] + "\n"+readErr.toString(); 

			if (Strarray[0].equals("255") && tries > 0 )					
				Thread.sleep(retryInterval);
			else break;
		}

		return new String[]{Strarray[0],Strarray[1],Strarray[2]};
	}

	/**
	 * Splits output at the last exitValue= marker.
	 * @param str the complete output
	 * @return the text after the marker, the text before it and an empty string;
	 *         without a marker the exit value is empty and the whole output is kept
	 */
	private static String[] _getexitval(String str) 
	{
		String[] s = new String[3];
		String stopString=EXITPROMPT;
		int index = str.lastIndexOf(stopString);
		
		if (index != -1) 	{
			String r1 = str.substring(0,index);		//Everything before
			String r2 = str.substring(index+stopString.length());	//Everything after
			s[2]  = "";
			s[1]  = r1;
			s[0]  = r2;
		}
		else
		{
			s[2]  = "";
			s[1]  = str;
			s[0]  = "";
		}

		return s;
	}
	
	/**
	 * 
	 * Handy method to format a traceback to a string
	 * 
	 * @param e The Throwable for which to format stack trace
	 * @return The stack trace
	 */
	private static String stackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Quotes a value as a single word for a POSIX shell.
	 * @param s the value
	 * @return the value in single quotes
	 */
	static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

}
