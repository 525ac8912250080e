/*
 * Builds shell command lines for scripts, commands and copies, quoting each path and argument with
 * shellQuote, and passes them to run, which puts export statements in front and hands the line to
 * execute. execute opens a session channel on the shared client from connection(), writes optional
 * bytes to standard input, waits for the channel to close and returns the exit code, which result
 * turns into an ExecutionDescriptor. Uploads stream file bytes into cat on the target, and
 * downloads capture cat's output. Directory steps run before uploads, and any nonzero major code
 * ends the sequence. The public methods turn exceptions into descriptors through failure instead
 * of throwing them.
 */
package com.hp.ov.activator.deployment;

import static com.hp.ov.activator.deployment.CommandLineScriptDeployer.shellQuote;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.deployment.adapter.PreProvObject;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.util.AttributeValue;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Runs scripts and copies files on a target over one SSH connection made with an SSH library,
 * logging in with a private key. Each command runs on its own session channel; exit codes map
 * as in CommandLineScriptDeployer: 0 to (0,0), 1 to (1,1), any other to (1,2).
 */
public class SSHScriptDeployer implements ScriptDeployer
{
	/**
	 * Target host: its address is used to connect and is named in connection-failure messages.
	 */
	private final InetAddress inetAddress;
	private String username;
	private String identity;
	private String sshPath;
	/**
	 * Read only by connection(), so a change applies to the next connection made; 0 makes it use
	 * 32000, and any other value is cast to int.
	 */
	private long timeout = 0;
	private int retries = 1;
	private int retryInterval = 0;
	/**
	 * One client is shared by every command; connection() creates it lazily and replaces it once
	 * it is no longer connected.
	 */
	private SshClient client;

	public SSHScriptDeployer(InetAddress inetAddress)
	{
		this.inetAddress = inetAddress;
	}

	private static String description()
	{
		return MsgHandler.getString("116", "SSHScriptDeployer output");
	}

	@Override
	public ExecutionDescriptor executeScript(URL script, AttributeValue[] env, String[] args)
	{
		File file = new File(script.getFile());
		// The script runs from its own directory: for /opt/x/run.sh with args a b, the line is cd
		// and quoted /opt/x, then ./ with quoted run.sh, then " a" and " b", each quoted.
		return run("cd " + shellQuote(file.getParent()) + "; ./" + shellQuote(file.getName()) + arguments(args), env, script);
	}

	@Override
	public ExecutionDescriptor executeScript(URL interpreter, URL script, AttributeValue[] env, String[] args)
	{
		if (interpreter == null)
		{
			// Running ./name directly needs the script to be executable on the target.
			return executeScript(script, env, args);
		}
		File file = new File(script.getFile());
		// The interpreter is the file part of its URL, taken as a path on the target.
		return run("cd " + shellQuote(file.getParent()) + "; " + shellQuote(interpreter.getFile()) + " ./" + shellQuote(file.getName()) + arguments(args), env, script);
	}

	@Override
	public ExecutionDescriptor executeScript(URL script, String[] args)
	{
		return executeScript(script, null, args);
	}

	@Override
	public ExecutionDescriptor executeCommand(URL workpath, URL command, AttributeValue[] env, String[] args)
	{
		// With no workpath the line starts straight with the quoted command.
		String cd = workpath == null ? "" : "cd " + shellQuote(workpath.getFile()) + "; ";
		return run(cd + shellQuote(command.getFile()) + arguments(args), env, command);
	}

	/**
	 * Copies a file to the target, making its directory first.
	 */
	@Override
	public ExecutionDescriptor copy(URL from, URL to)
	{
		try
		{
			String target = to.getFile();
			// The directory is made first because cat > path fails when the parent is missing; if
			// that step fails, no upload is attempted.
			ExecutionDescriptor ed = makeDirectory(new File(target).getParent());
			return ed.majorCode != 0 ? ed : upload(new File(from.getFile()), target);
		}
		catch (Exception e)
		{
			return failure("scp", e);
		}
	}

	/**
	 * Copies files into a directory of the target.
	 */
	@Override
	public ExecutionDescriptor copy(URL[] from, URL to)
	{
		try
		{
			ExecutionDescriptor ed = makeDirectory(to.getFile());
			// Stops at the first upload whose major code is nonzero; an empty array returns the
			// makeDirectory result.
			for (int i = 0; ed.majorCode == 0 && i < from.length; i++)
			{
				File file = new File(from[i].getFile());
				// Each file keeps its base name, so two sources with the same name end in one
				// remote file, the later one winning.
				ed = upload(file, to.getFile() + "/" + file.getName());
			}
			return ed;
		}
		catch (Exception e)
		{
			return failure("scp", e);
		}
	}

	/**
	 * Copies a directory tree into toBase on the target, makes it 700 and moves each
	 * pre-provisioning file, named below toBase, to its destination.
	 */
	@Override
	public ExecutionDescriptor copy(URL from, URL toBase, ArrayList preProvObjects)
	{
		try
		{
			String base = toBase.getFile();
			ExecutionDescriptor ed = makeDirectory(base);
			if (ed.majorCode != 0)
			{
				return ed;
			}
			File tree = new File(from.getFile());
			// The tree keeps its top directory name: /tmp/pkg copied to /opt/p lands in
			// /opt/p/pkg.
			ed = uploadTree(tree, base + "/" + tree.getName());
			if (ed.majorCode != 0)
			{
				return ed;
			}
			// The chmod result is not checked, so the moves run whatever it returned.
			run("chmod -R 700 " + shellQuote(base), null, toBase);
			// Walks from the end and removes each entry, so the caller's list is emptied as files
			// are moved; after an early return the unprocessed entries stay in it.
			for (int i = preProvObjects.size() - 1; i >= 0; i--)
			{
				PreProvObject obj = (PreProvObject) preProvObjects.remove(i);
				if (obj == null)
				{
					return new ExecutionDescriptor(1, 2, MsgHandler.getString("9", "Error during preprovisioning"),
							MsgHandler.getString("10", "Null object found in list of pre-provisioning objects"), description());
				}
				// getFileName is taken relative to base.
				ed = run("mv " + shellQuote(base + "/" + obj.getFileName()) + " " + shellQuote(obj.getDestInTarget()), null, toBase);
				if (ed.majorCode != 0)
				{
					return ed;
				}
			}
			// With an empty list this is the uploadTree result.
			return ed;
		}
		catch (Exception e)
		{
			return failure("scp", e);
		}
	}

	/**
	 * Copies a file of the target to a local file, making its directory first.
	 */
	@Override
	public ExecutionDescriptor copyFromTarget(URL remote, URL local)
	{
		try
		{
			SshEventListener listener = new SshEventListener();
			// The whole remote file is held in memory as cat's output before anything is written
			// locally.
			int exit = execute("cat " + shellQuote(remote.getFile()), listener, null);
			if (exit != 0)
			{
				// On a nonzero exit no local file is written.
				return result(exit, listener.getStdout(), listener.getStderr());
			}
			File file = new File(local.getFile());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), listener.getStdoutBytes());
			return result(0, "", "");
		}
		catch (Exception e)
		{
			return failure("scp", e);
		}
	}

	private ExecutionDescriptor makeDirectory(String directory)
	{
		// -p makes missing parents and succeeds when the directory already exists.
		ExecutionDescriptor ed = run("mkdir -p -m 755 " + shellQuote(directory), null, null);
		// A non-root login becomes the owner of the directory; for root the chown step is skipped.
		if (ed.majorCode == 0 && !"root".equals(username))
		{
			ed = run("chown " + shellQuote(username) + " " + shellQuote(directory), null, null);
		}
		return ed;
	}

	private ExecutionDescriptor uploadTree(File local, String remote) throws IOException
	{
		if (!local.isDirectory())
		{
			return upload(local, remote);
		}
		// A directory is made before its children; recursion stops at the first failing child.
		ExecutionDescriptor ed = run("mkdir -p " + shellQuote(remote), null, null);
		File[] children = local.listFiles();
		for (int i = 0; ed.majorCode == 0 && i < children.length; i++)
		{
			ed = uploadTree(children[i], remote + "/" + children[i].getName());
		}
		return ed;
	}

	/**
	 * Writes the local file's bytes to the remote file through the standard input of cat.
	 */
	private ExecutionDescriptor upload(File local, String remote) throws IOException
	{
		// The whole file is read into memory and written to cat's standard input, so the remote
		// file is created by the shell redirection.
		return run("cat > " + shellQuote(remote), null, "scp", Files.readAllBytes(local.toPath()));
	}

	/**
	 * Runs a command with the variables exported before it.
	 */
	private ExecutionDescriptor run(String command, AttributeValue[] env, URL subject)
	{
		// The failure subject is the URL text, or the command itself when there is no URL.
		return run(command, env, subject == null ? command : subject.toString(), null);
	}

	/**
	 * @param subject what a failure message names
	 * @param input bytes for the command's standard input, or null
	 */
	private ExecutionDescriptor run(String command, AttributeValue[] env, String subject, byte[] input)
	{
		StringBuffer exports = new StringBuffer();
		for (int i = 0; env != null && i < env.length; i++)
		{
			// Names and values are trimmed, and only the value is quoted: attribute " PATH " with
			// value " /bin " gives export PATH=, the quoted /bin, then "; ".
			exports.append("export " + env[i].attribute.trim() + "=" + shellQuote(env[i].value.trim()) + "; ");
		}
		try
		{
			SshEventListener listener = new SshEventListener();
			int exit = execute(exports + command, listener, input);
			return result(exit, listener.getStdout(), listener.getStderr());
		}
		catch (Exception e)
		{
			return failure(subject, e);
		}
	}

	/**
	 * Runs the command on a new session channel and waits until the channel closes.
	 *
	 * @param input bytes for the command's standard input, or null
	 * @return the command's exit code
	 */
	private int execute(String command, SshEventListener listener, byte[] input) throws SshException, IOException, InterruptedException
	{
		// Each call opens a fresh channel, so commands share the connection but not shell state.
		SshChannel channel = connection().openSessionChannel();
		channel.addChannelEventListener(listener);
		try
		{
			// wait releases the listener's monitor; the one-second limit rechecks isClosed even if
			// no notification arrives.
			synchronized (listener)
			{
				channel.executeCommand(command);
				OutputStream stdin = channel.getOutputStream();
				if (input != null)
				{
					stdin.write(input);
				}
				// Standard input is closed even with no input, so commands such as cat see end of
				// input and finish.
				stdin.close();
				while (!channel.isClosed())
				{
					listener.wait(1000);
				}
			}
			return channel.exitCode();
		}
		finally
		{
			// The channel is closed on every path, including exceptions.
			channel.close();
		}
	}

	/**
	 * Synchronized so that concurrent commands create at most one client at a time; the key file
	 * in identity and the user must be set before the first command.
	 */
	private synchronized SshClient connection() throws SshException
	{
		if (client == null || !client.isConnected())
		{
			client = SshClient.connect(inetAddress.getHostAddress(), username, identity, (int) (timeout == 0 ? 32000 : timeout));
		}
		return client;
	}

	private static ExecutionDescriptor result(int exit, String stdout, String stderr)
	{
		switch (exit)
		{
			case 0:
				return new ExecutionDescriptor(0, 0, stdout, stderr, description());
			case 1:
				return new ExecutionDescriptor(1, 1, stdout, stderr, description());
			default:
				return new ExecutionDescriptor(1, 2, stdout, stderr, description());
		}
	}

	private ExecutionDescriptor failure(String subject, Exception e)
	{
		// An SshException is reported as a connection failure with major and minor code 1; any
		// other exception gives code (1,2) with its stack trace in stderr.
		if (e instanceof SshException)
		{
			Object[] args = { subject, inetAddress.getHostAddress() };
			String msg = MessageFormat.format(MsgHandler.getString("4", "Error occurred while deploying {0} to target {1}: Unable to establish SSH connection!"), args);
			return new ExecutionDescriptor(1, 1, "", msg + " " + e.getMessage(), description());
		}
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace, true));
		Object[] args = { subject, e.toString(), trace.toString() };
		return new ExecutionDescriptor(1, 2, "", MessageFormat.format(MsgHandler.getString("3", "Error occurred when executing {0} // {1} {2}"), args), description());
	}

	private static String arguments(String[] args)
	{
		StringBuffer sb = new StringBuffer();
		// Every argument gets a leading space and its own quoting; null args give an empty string.
		for (int i = 0; args != null && i < args.length; i++)
		{
			sb.append(" " + shellQuote(args[i]));
		}
		return sb.toString();
	}

	@Override
	public void setTimeout(long duration)
	{
		timeout = duration;
	}

	@Override
	public long getTimeout()
	{
		return timeout;
	}

	@Override
	public void setRetryNumber(int i)
	{
		retries = i;
	}

	@Override
	public int getRetryNumber()
	{
		return retries;
	}

	@Override
	public void setRetryInterval(int i)
	{
		retryInterval = i;
	}

	@Override
	public int getRetryInterval()
	{
		return retryInterval;
	}

	/**
	 * @param identityfile path of the private key file the login uses
	 */
	public void setIdentity(String identityfile)
	{
		identity = identityfile;
	}

	/**
	 * Kept for the factory: the SSH library needs no ssh program.
	 */
	public void setExecutable(String path)
	{
		sshPath = path;
	}

	public void setUser(String uname)
	{
		// Used for the login and to decide whether makeDirectory runs chown.
		username = uname;
	}
}
