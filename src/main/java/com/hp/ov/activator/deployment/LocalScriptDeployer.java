/*
 * Runs scripts and commands and copies files on the local machine by starting processes with
 * Runtime.exec. Script and command execution goes through runShell, which prefixes a cd into the
 * working directory and hands the text to sh -c via execcommandshell; file operations go through
 * execcommandSH. Each launcher collects stdout and stderr, and _getexitval takes the exit code
 * from an "exitValue=" marker in stdout, or else from the process status. The copy methods chain
 * Mkdir, Chown, Rcopy and other steps, returning the first descriptor whose majorCode is nonzero;
 * setUser supplies the owner Chown applies.
 */
package com.hp.ov.activator.deployment;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.adapter.PreProvObject;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeValue;
import com.hp.ov.activator.util.OS;
import com.hp.ov.activator.util.reader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 *
 * This class copies and runs scripts on the local host through shell commands.
 */


public class LocalScriptDeployer implements ScriptDeployer {
   // shell command constants
   protected static final String LOC_COPY = "cp";
   protected static final String OPTION_R = "-r";
   protected static final String EXITVALUE = "echo exitValue=$?";
   protected static final String EXITPROMPT = "exitValue=";

    /**
     * Address given at construction; every command here still runs on this machine through
     * Runtime.exec.
     */
    private InetAddress inetaddress;
    /**
     * Owner that Chown assigns to directories created during copies; the value "root" makes Chown
     * skip the chown command.
     */
    private String toolUser;

    public  LocalScriptDeployer(InetAddress inetaddress) {
	this.inetaddress=inetaddress;
    }

    /**
     * Splits the script path into its directory, which becomes the working directory, and its file
     * name, which runs as "./name" followed by the quoted parameters.
     */
    public  ExecutionDescriptor executeScript(URL scriptURL, AttributeValue[] envParam, String[] fparameters) {

	String script=scriptURL.getFile();

	// The directory of the script becomes the working directory
	StringTokenizer st=new StringTokenizer(script,"/");
	StringBuffer sb=new StringBuffer("/");

	int toknCount=0;

	// Example: "/opt/scripts/run.sh" has 3 tokens, so toknCount is 2. The loop appends "opt/", the
	// next line appends "scripts" to give "/opt/scripts", and "run.sh" is left for the command.
	toknCount=st.countTokens()-1;

	for (int i=0;i < toknCount-1; i++) {
	    sb.append(st.nextToken()).append("/");
	}
	// The path needs at least two segments, since one token must remain after the directory is
	// built for the nextToken call in the command.
	sb.append(st.nextToken());

	// Execute the command
	StringBuffer params = new StringBuffer();
	// A null parameter array adds no arguments.
	for(int i=0;null!=fparameters && i<fparameters.length;i++) {
	    params.append(" " + CommandLineScriptDeployer.shellQuote(fparameters[i]));
	}
	ExecutionDescriptor retStatus = runShell(null, "./" + CommandLineScriptDeployer.shellQuote(st.nextToken()) + " " + params, envParam, sb.toString());
	return retStatus;
    }

    /**
     * The resource script's path becomes the program that runs, with "./scriptname" and the
     * parameters as its arguments, all in the script's directory. For example: "<resDir> ./run.sh
     * a b". A null resource URL falls back to running the script directly.
     */
    public  ExecutionDescriptor executeScript(URL resScriptURL,URL scriptURL, AttributeValue[] envParam, String[] fparameters) {
	if (resScriptURL==null) {
	    return executeScript(scriptURL,envParam,fparameters);
	}

	String resDir=resScriptURL.getFile();
	String script=scriptURL.getFile();

	// The directory of the script becomes the working directory
	StringTokenizer st=new StringTokenizer(script,"/");

	StringBuffer sb=new StringBuffer("/");
	int toknCount=0;

	toknCount = st.countTokens()-1;

	for (int i=0;i < toknCount-1; i++) {
	    sb.append(st.nextToken()).append("/");
	}
	sb.append(st.nextToken());

	// Execute the command
	StringBuffer params = new StringBuffer();
	for(int i=0;null!=fparameters && i<fparameters.length;i++) {
	    params.append(" " + CommandLineScriptDeployer.shellQuote(fparameters[i]));
	}

	ExecutionDescriptor retStatus = runShell(null, CommandLineScriptDeployer.shellQuote(resDir) + " ./" + CommandLineScriptDeployer.shellQuote(st.nextToken()) + " " + params, envParam, sb.toString());
	return retStatus;
    }

    /**
     * Runs the command by its full path with quoted parameters. The working directory is the base
     * URL's path, or null when no base URL is given.
     */
    public  ExecutionDescriptor executeCommand(URL baseURL,URL cmdURL, AttributeValue[] envParam, String[] fparameters)
    {
	String base = null;
	if(null!=baseURL) {
	    base = new String(baseURL.getFile());
	}

	String cmd=cmdURL.getFile();

	StringBuffer sb = new StringBuffer();

	for (int i=0;null!=fparameters && i<fparameters.length; i++) {
	    sb.append(" " + CommandLineScriptDeployer.shellQuote(fparameters[i]));
	}

	// Execute the command
	ExecutionDescriptor retStatus = runShell(null, CommandLineScriptDeployer.shellQuote(cmd) + " " + sb, envParam, base);
	return retStatus;
    }

    public ExecutionDescriptor executeScript(URL url, String[] args) {
	// environment properties are not necessary for this platform
	return executeScript (url, (AttributeValue[])null, args);
    }

    /**
     * Turns the launcher's three strings into an ExecutionDescriptor of (majorCode, minorCode,
     * stdout, stderr, description). su, when not null, is split into words placed before "sh -c",
     * and props are exported into the shell before the command.
     */
    public ExecutionDescriptor runShell(String su, String comm, AttributeValue[] props, String dir) {
	String [] commandShell=null;
	// The cd comes first so that relative names such as "./run.sh" resolve against dir.
	String command="cd "+ CommandLineScriptDeployer.shellQuote(String.valueOf(dir)) +";" + comm;
	ExecutionDescriptor retStatus;

	try {
	    commandShell=execcommandshell(su,props,command,dir);

	    int exitval;
	    int retcode=1;
	    int retVal=1;
	    retcode=Integer.parseInt(commandShell[0].trim());

	    // Exit code 0 maps to (0,0) and 1 to (1,1). Code 2 and any other value, such as 127, map
	    // to (1,2), so every failure has majorCode 1.
	    switch (retcode) {
	    case 0:
		retVal=0;
		exitval=0;
		break;
	    case 1:
		retVal=1;
		exitval=1;
		break;
	    case 2:
		retVal=1;
		exitval=2;
		break;
	    default:
		retVal=1;
		exitval=2;
		break;
	    }
	    retStatus = new ExecutionDescriptor(retVal, exitval,commandShell[1],commandShell[2], MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	catch (NumberFormatException nfe) {
	    String retValAsString = "null";
	    if (null != commandShell) {
		retValAsString = commandShell[0];
	    }
	    Object[] messageArguments = {retValAsString, command};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("2", "A NumberFormatException occurred when parsing the return value {0} while executing {1}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,errMsg,nfe.toString() + " " + stackTrace(nfe), MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	catch (Exception e) {
	    Object[] messageArguments = {comm.toString(), e.toString(), stackTrace(e)};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	return retStatus;
    }

    /**
     * "-p" creates missing parent directories and does not fail when the directory already exists.
     * The exit code is mapped the same way as in runShell.
     */
    public  ExecutionDescriptor Mkdir(String targetDir) {
	String [] commandShell;
	ExecutionDescriptor retStatus;
	String command = "mkdir -p -m 755 " + targetDir;

	String description = " ";

	try {
	    commandShell=execcommandSH(command);

	    int exitval;
	    int retcode = 1;
	    int retVal = 1;
	    retcode=Integer.parseInt(commandShell[0].trim());

	    switch (retcode) {
	    case 0:
		retVal=0;
		exitval=0;
		break;
	    case 1:
		retVal=1;
		exitval=1;
		break;
	    case 2:
		retVal=1;
		exitval=2;
		break;
	    default:
		retVal=1;
		exitval=2;
		break;
	    }
	    if(retVal != 0)
		description = MsgHandler.getString("94", "LocalScriptDeployer output: Error mkdir on target!");
	    retStatus = new ExecutionDescriptor(retVal, exitval,commandShell[1],commandShell[2], description);
	}
	catch (Exception e) {
	    Object[] messageArguments = {LOC_COPY, e.toString(), stackTrace(e)};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	return retStatus;
    }

    /**
     * Only an exception makes this method fail. The chown exit code is not parsed, so a chown that
     * runs and exits nonzero still returns (0,0).
     */
    public  ExecutionDescriptor Chown(String targetDir,String user) {
	String [] commandShell=null;
	ExecutionDescriptor retStatus = null;

	// For root no command runs, so commandShell stays null and the null branch below returns an
	// empty successful result.
	if(!user.equals("root"))
	    {
		String command = "chown " + user + " " + targetDir;

		try {
		    commandShell=execcommandSH(command);
		}
		catch (Exception e) {
		    Object[] messageArguments = {LOC_COPY, e.toString(), stackTrace(e)};
		    MessageFormat formatter = new MessageFormat("");
		    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
		    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
		    return(retStatus);
		}
	    }
	// no chown is run for root, so there is no command output
	if (commandShell == null) {
	    return( new ExecutionDescriptor(0,0,"",""," ") );
	}
	return( new ExecutionDescriptor(0,0,commandShell[1],commandShell[2], " ") );
    }

    /**
     * Recursively sets mode 700, so only the owner can read, write or enter the tree. As with
     * Chown, only an exception produces a failure.
     */
    public  ExecutionDescriptor Chmod(String targetDir) {
	String [] commandShell=null;
	ExecutionDescriptor retStatus;
	String command = "chmod -R 700 " + targetDir;
	try {
	    commandShell=execcommandSH(command);
	}
	catch (Exception e) {
	    Object[] messageArguments = {LOC_COPY, e.toString(), stackTrace(e)};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	    return(retStatus);
	}
	return( new ExecutionDescriptor(0,0,commandShell[1],commandShell[2], " ") );
    }

    /**
     * Moves one file or directory; the exit code is mapped as in runShell.
     */
    public  ExecutionDescriptor Move(String sourceFile, String targetFile) {
	String [] commandShell;
	ExecutionDescriptor retStatus;
	String command = "mv " + sourceFile + " " + targetFile;

	String description = " ";

	try {
	    commandShell=execcommandSH(command);

	    int exitval;
	    int retcode = 1;
	    int retVal = 1;
	    retcode=Integer.parseInt(commandShell[0].trim());

	    switch (retcode) {
	    case 0:
		retVal=0;
		exitval=0;
		break;
	    case 1:
		retVal=1;
		exitval=1;
		break;
	    case 2:
		retVal=1;
		exitval=2;
		break;
	    default:
		retVal=1;
		exitval=2;
		break;
	    }
	    if(retVal != 0)
		description = MsgHandler.getString("95", "LocalScriptDeployer output: Error moving files on target!");
	    retStatus = new ExecutionDescriptor(retVal, exitval,commandShell[1],commandShell[2], description);
	}
	catch (Exception e) {
	    Object[] messageArguments = {LOC_COPY, e.toString(), stackTrace(e)};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	return retStatus;
    }

    /**
     * sourceDirs may hold several space-separated paths. Off Windows, Runtime.exec splits them
     * into separate cp arguments, which copy(URL[],URL) relies on.
     */
    public  ExecutionDescriptor Rcopy(String sourceDirs, String targetDir) {
	String [] commandShell;
	ExecutionDescriptor retStatus;
	String command = "cp -r " + sourceDirs + " " + targetDir;

	String description = " ";

	try {
	    commandShell=execcommandSH(command);

	    int exitval;
	    int retcode = 1;
	    int retVal = 1;
	    retcode=Integer.parseInt(commandShell[0].trim());

	    switch (retcode) {
	    case 0:
		retVal=0;
		exitval=0;
		break;
	    case 1:
		retVal=1;
		exitval=1;
		break;
	    case 2:
		retVal=1;
		exitval=2;
		break;
	    default:
		retVal=1;
		exitval=2;
		break;
	    }
	    if(retVal != 0)
		description = MsgHandler.getString("96", "LocalScriptDeployer output: Error copying files to target!");
	    retStatus = new ExecutionDescriptor(retVal, exitval,commandShell[1],commandShell[2], description);
	}
	catch (Exception e) {
	    Object[] messageArguments = {LOC_COPY, e.toString(), stackTrace(e)};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), messageArguments);
	    retStatus = new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}
	return retStatus;
    }

    /**
     * Deploys a tree in order: create the target directory, give it to toolUser, copy the source
     * into it, restrict permissions, then move each pre-provisioning file to its own destination.
     * Any nonzero majorCode returns at once, and an exception becomes a (1,2) descriptor.
     */
    public ExecutionDescriptor copy(URL fromURL,URL toURL,ArrayList preProvObjectList) {

	Runtime rt=Runtime.getRuntime();
	String fromWithPath = fromURL.getFile();
	String toWithPath = toURL.getFile();

	ExecutionDescriptor ret2 = null;

	String fromDir = null;
	String toDir = null;

	try {
	    ret2 = Mkdir(toWithPath.toString());
	    if (ret2.majorCode != 0) {
		return ret2;
	    }

	    ret2 = Chown(toWithPath.toString(),toolUser);
	    if (ret2.majorCode != 0) {
		return ret2;
	    }

	    toDir = toURL.getFile();
	    fromDir = fromURL.getFile();

	    ret2 = Rcopy(fromDir,toDir);
	    if (ret2.majorCode != 0) {
		return ret2;
	    }

	    ret2 = Chmod(toWithPath.toString());
	    if (ret2.majorCode != 0) {
		return ret2;
	    }

	    // Walks from the last index down to 0 (size 3 gives 2, 1, 0), removing as it goes. A full
	    // pass leaves the caller's list empty, while an early return leaves the earlier entries in
	    // it.
	    int len = preProvObjectList.size() - 1;
	    PreProvObject ppobject;
	    for (int i = len; i >= 0; i--) {
		ppobject = (PreProvObject) preProvObjectList.remove(i);
		if (null != ppobject) {
		    // Each object's file was copied under toDir by its file name, and is now moved to the
		    // path it names in the target.
		    ret2 = Move(toDir + "/" + ppobject.getFileName(),ppobject.getDestInTarget());
		    if (ret2.majorCode != 0) {
			return ret2;
		    }
		}
		else {
		    // A null entry stops deployment with (1,2), even if earlier moves succeeded.
		    return new ExecutionDescriptor(1, 2, MsgHandler.getString("9", "Error during preprovisioning"), MsgHandler.getString("10", "Null object found in list of pre-provisioning objects"), MsgHandler.getString("97", "LocalScriptDeployer output: Error during pre-provisioning"));
		}
	    }
	}

	catch (Exception e) {
	    Object[] messageArguments = {e.toString()};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("98", "Error caught while attempting to deploy scripts to target: {0}"), messageArguments);
	    return new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}

	// ret2 holds the last successful step's result: the last Move, or Chmod if the list was empty.
	// It is rewrapped with the generic output description.
	return ( new ExecutionDescriptor(ret2.majorCode,ret2.minorCode,ret2.stdout,ret2.stderr, MsgHandler.getString("93", "LocalScriptDeployer output")) );
    }



    /**
     * Copies one source to an exact target path. The target's parent directory is created, handed
     * to toolUser and, after the copy, restricted with chmod. copyFromTarget delegates here
     * because both ends are local.
     */
    public ExecutionDescriptor copy(URL fromURL,URL toURL) {

	String fromWithPath=null, toWithPath=null;
	ExecutionDescriptor ret = null;
	StringTokenizer st = null;
	StringBuffer outpath = new StringBuffer();
	int len = 0;

	String targetHost=inetaddress.getHostAddress();

	// Copy the templates
	fromWithPath=fromURL.getFile();
	toWithPath=toURL.getFile();

	// outpath is the parent directory of the target
	st=new StringTokenizer(toWithPath,"/");
	outpath.append("/");
	len = st.countTokens() - 1;
	for(int sc = 0;sc < len -1; sc++)
    {
    		outpath.append(st.nextToken()).append("/");
    }
    outpath.append(st.nextToken());

	try {

	    ret = Mkdir(outpath.toString());
	    if (ret.majorCode != 0) {
		return ret;
	    }

	    ret = Chown(outpath.toString(),toolUser);
	    if (ret.majorCode != 0) {
		return ret;
	    }

	    ret = Rcopy(fromWithPath,toWithPath);
	    if (ret.majorCode != 0) {
		return ret;
	    }

	    ret = Chmod(outpath.toString());
	    if (ret.majorCode != 0) {
		return ret;
	    }
	}

	catch (Exception e) {
	    Object[] messageArguments = {e.toString()};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("98", "Error caught while attempting to deploy scripts to target: {0}"), messageArguments);
	    return new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}

	return new ExecutionDescriptor(ret.majorCode,ret.minorCode,ret.stdout,ret.stderr, MsgHandler.getString("93", "LocalScriptDeployer output"));
    }

    public ExecutionDescriptor copyFromTarget(URL fromURL,URL toURL) {
	return copy(fromURL,toURL);
    }

    /**
     * Copies several sources into one target directory with a single cp -r call, after creating
     * the directory and setting its owner.
     */
    public ExecutionDescriptor copy(URL fromURL[],URL toURL) {

	ExecutionDescriptor ret = null;

	// Copy the templates
	String fromWithPath = "";
	String toWithPath = toURL.getFile();

	try {
	    ret = Mkdir(toWithPath);
	    if (ret.majorCode != 0) {
		return ret;
	    }

	    ret = Chown(toWithPath,toolUser);
	    if (ret.majorCode != 0) {
		return ret;
	    }

	    // build the space separated list of source files
	    for (int fc = 1; null != fromURL && fc < fromURL.length+1; fc++) {
		fromWithPath = fromWithPath + (fromURL[fc-1]).getFile() + " ";
	    }

	    ret = Rcopy(fromWithPath,toWithPath);
	    if (ret.majorCode != 0) {
		return ret;
	    }
	}

	catch (Exception e) {
	    Object[] messageArguments = {e.toString()};
	    MessageFormat formatter = new MessageFormat("");
	    String errMsg = formatter.format(MsgHandler.getString("98", "Error caught while attempting to deploy scripts to target: {0}"), messageArguments);
	    return new ExecutionDescriptor(1,2,"",errMsg, MsgHandler.getString("93", "LocalScriptDeployer output"));
	}

	return new ExecutionDescriptor(ret.majorCode,ret.minorCode,ret.stdout,ret.stderr, MsgHandler.getString("93", "LocalScriptDeployer output"));
    }

    public void setTimeout( long timeout ) {
	//no op: does not apply to local script deployer
    }

    public long getTimeout( ) {
	//no op: does not apply to local script deployer
	return 32000L;
    }

    public void setRetryNumber( int retries ) {
	//no op: does not apply to local script deployer
    }

    public int getRetryNumber( ) {
	//no op: does not apply to local script deployer
	return 0;
    }

    public void setRetryInterval( int interval ) {
	//no op: does not apply to local script deployer
    }

    public int getRetryInterval( ) {
	//no op: does not apply to local script deployer
	return 0;
    }

    public void setUser (String user) {
	toolUser=user;
    }

    /**
     * On Windows the command is wrapped as sh -c "cmd" so a shell interprets it. Elsewhere
     * Runtime.exec(String) splits it on whitespace and runs the program directly, with no shell
     * expansion or redirection.
     */
    public String [] execcommandSH(String cmd) throws Exception {

	Runtime rt=Runtime.getRuntime();
	String shellcmd = null;

        if (OS.OSisWindows()) {
            shellcmd = "sh -c " + "\"" + cmd + "\"";
        } else {
            shellcmd = cmd;
        }

	Process proc=rt.exec(shellcmd);

	reader inreader=new reader(proc.getInputStream(),"STDOUT");
	reader readerr=new reader(proc.getErrorStream(),"STDERR");

	// Waits for exit, then joins both readers so their collected text is complete before it is
	// parsed.
	int status=proc.waitFor();

	inreader.join();
	readerr.join();

	String exitval[]=_getexitval(inreader.toString());

	// Without an exit marker in stdout, the process's own exit status becomes the code.
	if(exitval[0].compareTo("")==0) {
	    exitval[0]=""+status;
	}

	// Slot 2 starts empty, so it ends as a newline followed by the captured stderr.
	exitval[2]=exitval[2] + "\n" + readerr.toString();

	return new String[] {exitval[0], exitval[1], exitval[2]};
    }

    /**
     * Like execcommandSH, but the caller's argument array is passed straight to exec, with no
     * shell and no word splitting.
     */
    public String [] execcommand(String command[]) throws Exception {

	Runtime rt=Runtime.getRuntime();

	Process proc=rt.exec(command);

	reader inreader=new reader(proc.getInputStream(),"STDOUT");
	reader readerr=new reader(proc.getErrorStream(),"STDERR");

	int status=proc.waitFor();

	inreader.join();
	readerr.join();

	String exitval[]=_getexitval(inreader.toString());

	if(exitval[0].compareTo("")==0) {
	    exitval[0]=""+status;
	}

	exitval[2]=exitval[2] + "\n" + readerr.toString();

	return new String[] {exitval[0], exitval[1], exitval[2]};
    }

    /**
     * Builds one argv from the optional su prefix words, then "sh" and "-c", then a single script
     * of exports followed by the command. For example, cmd "sudo -u x" and one property A=v give
     * [sudo, -u, x, sh, -c, "export A=<quoted v>; <command>"].
     */
    public String [] execcommandshell(String cmd, AttributeValue[] propList, String command, String dir) throws Exception {

	Runtime rt=Runtime.getRuntime();
	StringBuffer buff = new StringBuffer();

	ArrayList shell = new ArrayList();
	if(cmd != null)
	    {
		shell.addAll(Arrays.asList(cmd.trim().split("\\s+")));
	    }

	shell.add("sh");
	shell.add("-c");

        for (int fc = 0; null != propList && fc < propList.length; fc++) {
             // Names and values are trimmed, and only the value is quoted. Exports come before the
             // command so that it sees them in its environment.
             buff.append("export " + ((propList[fc]).attribute).trim() + "=" + CommandLineScriptDeployer.shellQuote(((propList[fc]).value).trim()) + "; ");
        }
	buff.append(command);
	shell.add(buff.toString());

	Process proc = null;

	proc=rt.exec((String[]) shell.toArray(new String[0]));

	reader inreader=new reader(proc.getInputStream(),"STDOUT");
	reader readerr=new reader(proc.getErrorStream(),"STDERR");

	int status = proc.waitFor();

	inreader.join();
	readerr.join();

	String exitval[]=_getexitval(inreader.toString());
	if(exitval[0].compareTo("")==0) {
	    exitval[0]=""+status;
	}
	exitval[2]=exitval[2] + "\n" + readerr.toString();

	return new String[] {exitval[0], exitval[1], exitval[2]};
    }

    /**
     * Splits stdout at the last "exitValue=". The text before it becomes slot 1 and the text after
     * it slot 0, while slot 2 starts empty. Example: "hi\nexitValue=0\n" gives code "0\n", which
     * callers trim, and stdout "hi\n". With no marker, all output is stdout and the code is empty.
     */
    private static String[]  _getexitval(String outstream) {

	// find out the exit value from the output stream

	String sep=EXITPROMPT;
	int ind=outstream.lastIndexOf(sep);
	String[] estr=new String[3];
	String op2="";
	String op1="";

	if (ind != -1) {
	    op2=outstream.substring(0,ind);
	    op1=outstream.substring(ind+sep.length());
	    estr[2]="";
	    estr[1]=op2;
	    estr[0]=op1;
	}

	else {
	    estr[2]="";
	    estr[1]=outstream;
	    estr[0]="";
	}

	return estr;
    }

    /**
     * Renders the full stack trace as text for embedding in error descriptors.
     */
    private static String stackTrace(Throwable t) {
	StringWriter writer = new StringWriter();
	t.printStackTrace(new PrintWriter(writer, true));
	return writer.toString();
    }
}
