/*
 * Static helpers that drain an InputStream into a String or byte array, or copy it to an
 * OutputStream, in 4096-element chunks until read returns -1. Only streamToString closes the
 * stream it reads; streamToBytes and copy leave their streams open for the caller.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class StreamUtils{
	
	public static final String UTF8 = "utf-8";
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	
	public static String streamToString(InputStream stream) throws IOException{
		return streamToString(stream,UTF8);
	}
	public static String streamToString(InputStream stream, String encoding) throws IOException{
		char[] buffer = new char[DEFAULT_BUFFER_SIZE];
		StringBuilder out = new StringBuilder();
		// An unknown encoding name throws UnsupportedEncodingException, an IOException, here.
		Reader in = new InputStreamReader(stream, encoding);
		try{
			for(;;){
				int rsz = in.read(buffer);
				if(rsz<0){
					break;
				}
				out.append(buffer, 0, rsz);
			}
		}finally{
			in.close();
		}
		return out.toString();
	}

	public static byte[] streamToBytes(InputStream stream) throws IOException{
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
		for(;;){
			int rsz = stream.read(buffer);
			if(rsz<0){
				break;
			}
			byteArrayBuffer.write(buffer, 0, rsz);
		}

		return byteArrayBuffer.toByteArray();
	}
	
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return copy(input, output, new byte[DEFAULT_BUFFER_SIZE]);
	}
	
	public static long copy(InputStream input, OutputStream output, byte[] buffer) throws IOException {
		long count = 0L;
		for(;;){
			int rsz = input.read(buffer);
			if(rsz<0){
				break;
			}
			output.write(buffer, 0, rsz);
			// count is the number of bytes written: a 10000-byte input copies as 4096, 4096 and
			// 1808 with the default buffer, and 10000 is returned.
			count += rsz;
		}

		return count;
	}
}
