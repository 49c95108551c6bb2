package com.valbevan.fusionreactor.toolkit.executors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This drains one process stream line by line into a consumer so the child process does not block
 * on a full pipe.
 */
public class StreamHandler extends Thread {
	private final String streamName;
	private final InputStream is;
	private final StreamOutputConsumer out;
	
    public StreamHandler(String name, InputStream is) {
    	// The default consumer collects this stream's output on its own.
    	this(name, is, StreamOutputConsumer.newSingleOutputConsumer());
    }
    /**
     * Create a new stream handler
     * 
     * @param is InputStream to process
     */
    public StreamHandler(String name, InputStream is, StreamOutputConsumer out) {
        this.is = is;
        this.streamName = name;
        setName( this.streamName );
        this.out = out;
    }

    public void run() {
        final BufferedReader rin = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            while ((line = rin.readLine()) != null) {
            	// readLine strips the line ending and '\n' is appended instead, so CRLF output is
            	// normalised to LF.
            	out.append(line);
            	out.append('\n');
            }
        } catch (IOException ioEx) {
            // A read failure only ends collection early. Whatever output was gathered up to that
            // point is kept.
            ioEx.printStackTrace(); 
        } finally {
        	try {
        		rin.close();
			} catch (IOException ex) {
				/// We can ignore this one. 
			}
        }
    }
    
    public void cleanup() {
    	try {
			// The join waits at most 100 ms, so the caller is never held up for long by a stream
			// that does not close.
			join(100L);
		} catch (InterruptedException e) {
			// ignore
		}
    }
    
    /**
     * Get the output collected from the stream
     *
     * @return String of the updated stream
     */
    public String toString() {
    	// This returns whatever has been collected so far, and may be partial if the thread is
    	// still running.
    	return this.out.toString();
    }
}
