package com.valbevan.fusionreactor.toolkit.executors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Util that reads an input stream as a background task.
 */
public class StreamHandler extends Thread {
	
	private final String streamName;
	private final InputStream is;
	private final StringBuilder str = new StringBuilder();
	
	/**
	 * Create a new Stream Handler. This should not normally be used as it is used
	 * as part of processing sub process output.
	 * 
	 * @param name the name to use for the stream
	 * @param is the input stream to read and collect
	 */
	public StreamHandler(String name, InputStream is) {
		this.is = is;
		this.streamName = name;
		this.setName(streamName);
	}
	
	public void run() {
		// This uses the platform default charset. Line endings are normalised to "\n", so the
		// original separators are lost.
		BufferedReader rin = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line=rin.readLine()) != null) {
				str.append(line).append('\n');
			}
		} catch (IOException ioEx) {
			// Read errors only print a stack trace, so the output captured so far is kept.
			ioEx.printStackTrace();
		} finally {
			try {
				rin.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Clean up after the input stream has been closed. This joins the thread,
	 * waiting at most 100ms for it to finish reading.
	 */
	public void cleanup() {
		try {
			join(100);
		} catch (InterruptedException ex) {
			
		}
	}
	
	/**
	 * Reading this while the thread is still running can return partial output, because the
	 * builder is not synchronized.
	 */
	public String toString() {
		return str.toString();
	}	
}
