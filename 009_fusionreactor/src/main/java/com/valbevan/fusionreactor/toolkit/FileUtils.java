/*
 * Static helpers that read a file or stream into a String or a list of lines, write a String to a
 * file, compute a file's MD5 digest as bytes or hex, and gzip a byte array. Overloads without a
 * charset use UTF-8, and a charset name is resolved with Charset.forName before the call is passed
 * on to the Charset overload, which does the work. Every reader, writer or stream these methods
 * use is closed in a finally block, including a stream passed in by the caller.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

public class FileUtils{
	
	/**
	 * Read file from File
	 * 
	 * @param file
	 * @return String 
	 * @throws IOException
	 */
	public static String readFile(File file) throws IOException{
		return readFile(file, "UTF-8");
	}
	/**
	 * Read file from File with charset
	 * 
	 * @param file
	 * @param csName
	 * @return String
	 * @throws IOException
	 */
	public static String readFile(File file, String csName) throws IOException{
		// An unknown or malformed name throws an unchecked charset exception here, not an
		// IOException.
		Charset charSet = Charset.forName(csName);
		return readFile(file, charSet);
	}
	/**
	 * Read file from File with charset
	 * 
	 * @param file
	 * @param charSet
	 * @return String
	 * @throws IOException
	 */
	public static String readFile(File file, Charset charSet) throws IOException{
		return readFile(new FileInputStream(file), charSet);
	}	
	
	
	public static String readFile(FileInputStream file, Charset charSet)
			throws IOException {
		Reader reader = new BufferedReader(new InputStreamReader(file, charSet));
		try {
			StringBuilder builder = new StringBuilder();
			// Reads up to 8192 chars per pass until read returns -1; a 20000-char file might
			// arrive as 8192, 8192 and 3616.
			char[] buffer = new char[8192];
			for (;;) {
				int rsz = reader.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				builder.append(buffer, 0, rsz);
			}
			return builder.toString();
		} finally {
			// Closing the reader also closes the FileInputStream passed in.
			reader.close();
		}
	}

	public static Collection<String> readLines(File file) throws IOException{
		return readLines(new FileInputStream(file));
	}
	public static Collection<String> readLines(InputStream stream) throws IOException{
		return readLines(stream, "UTF-8");
	}
	public static Collection<String> readLines(InputStream stream, String charSet) throws IOException{
		return readLines(stream, Charset.forName(charSet));
	}
	public static Collection<String> readLines(InputStream stream, Charset charSet) throws IOException{
		ArrayList<String> strings = new ArrayList<String>();
		// readLine strips line terminators, and an empty stream yields an empty list.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charSet));
		try {
			 String line;
			 while ((line = reader.readLine()) != null)
			 	 strings.add(line);
		} finally {
			reader.close();
		}
		return strings;
	}

	public static void writeFile(File file, String contents) throws IOException{
		writeFile(file, contents, "UTF-8");
	}
	public static void writeFile(File file, String contents, String csName) throws IOException{
		Charset charSet = Charset.forName(csName);
		writeFile(file, contents, charSet);
	}
	public static void writeFile(File file, String contents, Charset charSet) throws IOException{
		// FileOutputStream truncates an existing file before the new contents are written.
		FileOutputStream fout = new FileOutputStream(file);
		try{
			OutputStreamWriter streamWriter = new OutputStreamWriter(fout, charSet);
			try{
				BufferedWriter out = new BufferedWriter(streamWriter);
				try{
					out.append(contents);
				}finally{
					// Closing the BufferedWriter flushes its text to the file; the outer finally
					// blocks still close the lower layers if building an inner one throws.
					out.close();
				}
			}finally{
				streamWriter.close();
			}
		}finally{
			fout.close();
		}
	}
	
	public static byte[] generateMD5Checksum(File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException{
		InputStream fis = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8096];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// The loop ends only when read returns -1, and a zero-byte read skips update; an empty
			// file gives the digest of no input.
			while (numRead != -1) {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			}
			return complete.digest();
		} finally {
			fis.close();
		}
	}
	
	public static String getMD5Checksum(File file) throws IOException  {
		try{
			byte[] b = generateMD5Checksum(file);
			String result = "";

			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff", and
				// byte 10 gives "a", padded to "0a", so the 16-byte MD5 digest becomes 32 hex
				// chars.
				String hex = Integer.toHexString(0xFF & b[i]);
				if (hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}
			result = hexString.toString();

			return result;
		}catch(NoSuchAlgorithmException nsae){
			// Wraps a missing MD5 algorithm so callers handle only IOException.
			throw new IOException(nsae);
		}
	}

	public static byte[] gzipCompress(byte data[])throws IOException{
		// data.length is only the starting capacity; the buffer grows if the gzip output is
		// larger.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(data.length);
		try {
			GZIPOutputStream zipStream = new GZIPOutputStream(byteStream);
			try {
				zipStream.write(data);
			} finally {
				// Closing the gzip stream writes its trailer, so the bytes are read only after
				// this.
				zipStream.close();
			}
		} finally {
			byteStream.close();
		}
		return byteStream.toByteArray();
	}
}
