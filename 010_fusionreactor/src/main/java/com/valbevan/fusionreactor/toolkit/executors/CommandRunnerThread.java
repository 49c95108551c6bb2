package com.valbevan.fusionreactor.toolkit.executors;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CommandRunnerThread executes a command through the Runtime within a separate daemon thread.
 */

public class CommandRunnerThread extends Thread {
	
	/**
	 * Each runner gets a sequence number from the shared counter. It is used in the thread and
	 * stream-handler names and is not an OS process id.
	 */
	private final int pid = newPid();
	private final String[] cmdArray;
	private final File workingDir;
	private final String[] envp;
	private final boolean jointOutput;
	
	/**
	 * This holds 0 until the process ends. It is only meaningful after this thread has been
	 * joined.
	 */
	private int rtn = 0;
	private StreamHandler errStream = null;
	private StreamHandler outStream = null;

	public CommandRunnerThread( String[] cmdArray
							  , File workingDir
							  , String[] envp ) {
		this(cmdArray, workingDir, envp, false);
	}
	
	public CommandRunnerThread( String[] cmdArray
							  , File workingDir
							  , String[] envp
							  , boolean jointOutput ) {
		
		setPriority( Thread.NORM_PRIORITY );
    	setName( "FusionReactor - Command Executor " + this.pid );
    	// As a daemon thread, it does not keep the JVM alive while a command is running.
    	setDaemon( true );
    	
		this.cmdArray = cmdArray;
		this.workingDir = workingDir;
		this.envp = envp;
		this.jointOutput = jointOutput;
	}
	
	
	public void run() {
		try {
			this.rtn = runCommand(cmdArray, workingDir, envp, jointOutput);
			if (rtn != 0) {
			}
		} catch (IOException ex) {
			// Failures are rethrown unchecked, which ends this thread. The return code then stays
			// 0 and the streams may be null.
			throw new RuntimeException(ex);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Return the return code of the process, should only be called after a join.
	 *
	 * @return int of the return code
	 */
	public int getReturnCode() {
		return this.rtn;
	}
	
	/**
	 * Return the complete text formatted Error Stream from the command executed by this Thread.
	 *
	 * @return String of the Error stream associated with this thread.
	 */
	public String getErr() {
		StreamHandler s = this.errStream;
		if (s != null) {
			return s.toString();
		}
		return null;
	}
	
	/**
	 * Return the complete text formatted Out Stream from the command executed by this Thread.
	 *
	 * @return String of the Out stream associated with this thread.
	 */
	public String getOut() {
		StreamHandler s = this.outStream;
		if (s != null) {
			return s.toString();
		}
		return null;
	}
	
	/**
	 * Execute the command described by this object
	 */
	private int runCommand( String[] cmdArray, File workingDir, String[] envp, boolean jointOutput )
		throws IOException, InterruptedException {
	
		/// Get the runtime of the current application
    	Runtime rt = java.lang.Runtime.getRuntime();
    	
    	// A null envp inherits this JVM's environment, and a null workingDir uses its current
    	// directory.
    	Process proc = rt.exec( cmdArray, envp, workingDir );
    	
    	/// Streams need to be read so that they don't hang
    	/// on some systems.  Create a StreamHandler to do
    	/// this.
    	if (!jointOutput) {
    		// Each stream gets its own collector, so getErr and getOut return separate text.
    		errStream = new StreamHandler( pid + ".stderr." + arrayToString(cmdArray), proc.getErrorStream());
        	outStream = new StreamHandler( pid + ".stdout." + arrayToString(cmdArray), proc.getInputStream());
    	} else {
    		// Both handlers share one consumer, so stderr and stdout lines interleave in a single
    		// buffer. getErr and getOut then return the same text.
    		StreamOutputConsumer out = StreamOutputConsumer.newJointOutputConsumer();
    		errStream = new StreamHandler( pid + ".stderr." + arrayToString(cmdArray), proc.getErrorStream(), out);
        	outStream = new StreamHandler( pid + ".stdout." + arrayToString(cmdArray), proc.getInputStream(), out);    		
    	}
    	
    	try {
	    	/// Close the output stream for the process, nothing there will be read!
	    	proc.getOutputStream().close();
	    	
	    	/// Start the Stream Handlers
	    	errStream.start();
	    	outStream.start();
	    	
	    	/// Wait for the process to return
	  	  	return proc.waitFor();
    	} finally {
    		// Each handler is waited on for at most 100 ms after the process ends, so output still
    		// being read may be missing from the result.
    		outStream.cleanup();
    		errStream.cleanup();
    	}
	}
	
	/**
	 * This counter is shared by all runners and starts at 0, so the first id handed out is 1.
	 */
	private static final AtomicInteger PID = new AtomicInteger();
    
    /**
     * Create a new Pid for this thread, so we can identify different threads!
     * @return a new int for the PID
     */
    public static int newPid() {
    	return PID.incrementAndGet();
    }
    
	/**
     * Convert an array to a simple comma delimited string.
     *
     * @return String of the contents of the current array.
     */
    public static String arrayToString(String[] args) {
    	// Every argument is followed by a comma, including the last; for example, {"ls","-l"}
    	// gives "ls,-l,".
    	StringBuilder s = new StringBuilder();
    	for ( String arg : args ) {
    		s.append(arg).append(",");
    	}
    	return s.toString();
    }
}
