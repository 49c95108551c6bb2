package com.valbevan.fusionreactor.toolkit.executors;

import com.valbevan.fusionreactor.toolkit.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Util that executes a subprocess and pulls stderr and sdout as separate streams.
 * 
 * <p><strong>Note</strong> if you execute a sub process then you must read streams from it 
 * before you wait for the exit code.
 */
public class CommandRunnerThread extends Thread {
	
	/**
	 * Each runner takes a new number at construction, and this number names the runner and its
	 * stream threads.
	 */
	private final int pid = newPid();
	
	private final String[] cmdArray;
	private final File workingDir;
	private final String[] envp;
	
	/**
	 * This stays 0 until the process exits, so 0 is also what is seen if exec failed.
	 */
	private int rtn = 0;
	private StreamHandler errStream = null;
	private StreamHandler outStream = null;
	
	/**
	 * Create a new Command Runner.
	 * 
	 * @param cmdArray the command array to execute
	 * @param workingDir the working directory - the sub process will run here
	 * @param envp the environment to use - if {@code null} then the current environment is inherited
	 */
	public CommandRunnerThread(String[] cmdArray, File workingDir, String[] envp) {
		this.setPriority(NORM_PRIORITY);
		this.setName("FusionReactor - Command Executor " + pid);
		// As a daemon thread, a hung subprocess wait does not keep the JVM alive.
		this.setDaemon(true);
		
		this.cmdArray = cmdArray;
		this.workingDir = workingDir;
		this.envp = envp;
	}
	
	public void run() {
		try {
			rtn = runCommand(cmdArray, workingDir, envp);
			if (rtn != 0) {
				// there was some error.
			}
		} catch (IOException ex) {
			// The checked exception is passed to ExceptionUtils.throwException, and the error
			// streams may stay null in that case.
			ExceptionUtils.throwException(ex);
		} catch (InterruptedException ex) {
			ExceptionUtils.throwException(ex);
		}
		
	}

	/**
	 * Get the return code for the subprocess. This will only work <b>after</b> the
	 * sub process has finished or you will get {@code 0}.
	 * 
	 * @return the sub process exit code
	 */
	public int getReturnCode() {
		return rtn;
	}

	/**
	 * Get the stderr output from the sub process. This will only work <b>after</b> the
	 * sub process has finished or you will get {@code null}.
	 * 
	 * @return the process stderr.
	 */
	public String getErr() {
		StreamHandler s = errStream;
		if (s != null) {
			return s.toString();
		}
		return null;
	}

	/**
	 * Get the stdout output from the sub process. This will only work <b>after</b> the
	 * sub process has finished or you will get {@code null}.
	 * 
	 * @return the process stdout.
	 */
	public String getOut() {
		StreamHandler s = outStream;
		if (s != null) {
			return s.toString();
		}
		return null;
	}

	/**
	 * Start the sub process. This will configure streams for the std out/err.
	 * 
	 * @param cmdArray the command array to execute
	 * @param workingDir the working directory - the sub process will run here
	 * @param envp the environment to use - if {@code null} then the current environment is inherited
	 * 
	 * @return the exit code from the process
	 * @throws IOException when an io error happens
	 * @throws InterruptedException whhen interrupted
	 */
	private int runCommand(String[] cmdArray, File workingDir, String[] envp) throws IOException, InterruptedException {
		Runtime rt = Runtime.getRuntime();
		Process proc = rt.exec(cmdArray, envp, workingDir);
		// Both streams must be drained at the same time as waitFor, or a process that fills one
		// pipe would block forever.
		errStream = new StreamHandler(pid + ".stderr." + arrayToString(cmdArray), proc.getErrorStream());
		outStream = new StreamHandler(pid + ".stdout." + arrayToString(cmdArray), proc.getInputStream());
		
		try {
			// The child's stdin is closed at once so that a command waiting for input sees
			// end-of-file and does not hang.
			proc.getOutputStream().close(); // no data from us now
			errStream.start();
			outStream.start();
			return proc.waitFor();
		} finally {
			// Each cleanup waits at most 100ms, so output still being read after the process has
			// exited can be cut short.
			outStream.cleanup();
			errStream.cleanup();
		}
	}
	
	/**
	 * This counter is shared by all runners, so numbers are unique within the JVM and start at 1.
	 */
	private static final AtomicInteger PID = new AtomicInteger();	
	/**
	 * Get a new PID for the command. This also acts as a counter for all commands that are run.
	 * 
	 * @return the PID to use
	 */
	public static int newPid() {
		return PID.incrementAndGet();
	}
	
	/**
	 * Flatten the array into a string separated by {@code ","}.
	 * 
	 * @param args the array to flatten
	 * @return the flattened string
	 */
	public static String arrayToString(String[] args) {
		StringBuilder s = new StringBuilder();
		// Every element is followed by a comma, including the last one, e.g. {"a","b"} gives
		// "a,b,".
		for (String arg : args) {
			s.append(arg);
			s.append(",");
		}
		return s.toString();
	}
}
