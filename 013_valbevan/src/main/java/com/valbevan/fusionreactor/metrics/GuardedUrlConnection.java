/*
 * Sends one HTTP/1.1 GET over a plain socket and reads the reply as text, using one timeout for
 * both connecting and reading. The caller must call connect first, which opens the socket and
 * writes the request line, Host, Connection and caller-supplied headers. Next comes getContent,
 * which reads the status code, headers and body, including chunked bodies, and closes the input
 * stream. getResultCode is meaningful only after getContent, and close releases the streams and
 * socket. Body lines are joined without line breaks.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.universalProcessor.CaseInsensitiveProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * This class mimics the function of java.net.URLConnection,
 * issuing a plain HTTP GET over a socket with connect and read timeouts.
 *    
 * Usage - used as per java.net.URLConnection
 *
 */
public class GuardedUrlConnection {
	private URL url;
	private long timeout;
	private Map params;
	private Socket clientSocket;
	private OutputStream socketOutputStream;
	private InputStream socketInputStream;
	private int resultCode;
	
	private GuardedUrlConnection() throws IllegalArgumentException {
		throw new IllegalArgumentException("Invalid constructor");
	}
	
	public GuardedUrlConnection(URL url, long timeout, Map params) {
		this.url = url;
		this.timeout = timeout;
		this.params = params;
	}
	
	public void connect() throws IOException, SocketTimeoutException, ConnectException {
		// A URL without an explicit port connects to 80.
		int port = (url.getPort() == -1)?80:url.getPort();
		
		clientSocket = new Socket();
		clientSocket.setReuseAddress(true);
		// The timeout is narrowed to int milliseconds and bounds each blocking read as well as the
		// connect.
		clientSocket.setSoTimeout((int)timeout);
		clientSocket.connect(new InetSocketAddress(url.getHost(),port),(int)timeout);

		StringBuffer request = new StringBuffer();
		// An empty path is sent as "/", and the query is appended only when the URL has one.
		request.append("GET "+(url.getPath().length()==0?"/":url.getPath())+(url.getQuery()==null?"":"?"+url.getQuery())+" HTTP/1.1\n");
		request.append("Host: "+url.getHost()+"\n");
		// Asking the server to close the connection ends the stream after the response, which lets
		// the read loop stop at end of input.
		request.append("Connection: close\n");

		Map.Entry entry = null;
		// Each map entry becomes a request header. Keys and values must be Strings, or the casts
		// throw ClassCastException.
		Iterator i = params.entrySet().iterator();
		while(i.hasNext()){
			entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			request.append(key+": "+value+"\n");
		}
		request.append("\n");

		socketOutputStream = clientSocket.getOutputStream();
		// The request is encoded with the platform default charset.
		socketOutputStream.write(request.toString().getBytes());
		socketOutputStream.flush();
		
		socketInputStream = clientSocket.getInputStream();
	}
	
	public String getContent() throws IOException {
		StringBuffer bodyBuffer = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(socketInputStream));
		String line;
		
		boolean headersread = false;
		boolean chunking = false;
		boolean chunk = true;
		long chunkRemaining = 0;
		
		line = reader.readLine();
		CaseInsensitiveProperties headers = new CaseInsensitiveProperties();
		
		try {
			//first line is the response	
			if (line != null) {
				// For "HTTP/1.1 200 OK" the second space-separated token gives 200. A malformed
				// status line throws here.
				resultCode = Integer.parseInt(line.split(" ")[1]); //IndexOutOfBounds || NumberFormat ||
				while ((line = reader.readLine()) != null) {

					if (!headersread) {
							// A blank line ends the headers, and chunked decoding is chosen from
							// Transfer-Encoding at that point.
							if (line.equals("")) {
							headersread = true;
							final String te = headers.getProperty("Transfer-Encoding");
							if (te != null && te.equalsIgnoreCase("chunked")) chunking = true;
							continue;
							}
						
						// For "Content-Type: text/html" the colon is at index 12, and the value
						// starts two characters later, which assumes one space after the colon.
						final int separator = line.indexOf(':');
						final String hdr = line.substring(0, separator);
						final String val = line.substring(separator+2);
						headers.setProperty(hdr, val);
					}
						
					// Chunked bodies give a size line followed by that many bytes of data, which
					// may span several lines; the zero-size chunk ends the body.
					if (headersread) {
						if (!chunking) bodyBuffer.append(line);
						else if (chunk) {
							if (line.trim().length() == 0) continue;
							final int ext = line.indexOf(';');
							// The size is hex and any ";extension" is dropped, so "1a;x" gives 26.
							chunkRemaining = Long.parseLong((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
							if (chunkRemaining == 0) break;
							chunk = false;
						} else {
							bodyBuffer.append(line);
							// Adds 2 for the line ending that readLine removed. A 26-byte chunk
							// sent as one 24-byte line drops to 0, so the next line is read as a
							// size.
							chunkRemaining -= line.getBytes().length + 2;
							if (chunkRemaining <= 0) chunk = true;
						}
					} 
				 }
				return(bodyBuffer.toString());
			} 
		} finally {
			// The input stream is closed even when parsing fails; close later closes it again.
			socketInputStream.close();
		}

		// Reached only when the response has no status line at all.
		throw new IOException("Null body from remote host "+url);
	}
	
	public void close() throws IOException {
		socketInputStream.close();
		socketOutputStream.close();
		clientSocket.close();
	}
	
	public int getResultCode() {
		return(resultCode);
	}
}
