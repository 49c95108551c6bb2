package com.valbevan.fusionreactor.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

/**
 * Misc File utilities to read and write files with minimal footprint and
 * ambiguity
 */
public class FileUtils
{
   /**
    * Read all the content of the file into a string and return it as a string.
    * 
    * Defaults to UTF-8 encoding
    * 
    * @param file the file to read
    * @return the file contents as a string
    * @throws IOException
    */
   public static String readFile(File file) throws IOException
   {
      // Decoding is UTF-8 whatever the platform default is.
      return readFile(file, "UTF-8");
   }

   /**
    * Read all the content of the file into a string and return it as a string.
    * 
    * @param file the file to read
    * @param csName the name of the character set to use
    * @return the file contents as a string
    * @throws IOException
    */
   public static String readFile(File file, String csName) throws IOException
   {
      // An unknown or unsupported charset name fails here before the file is opened.
      Charset charSet = Charset.forName(csName);
      return readFile(file, charSet);
   }

   /**
    * Read all the content of the file into a string and return it as a string.
    * 
    * @param file the file to read
    * @param charSet character set for the file
    * @return the file contents as a string
    * @throws IOException
    */
   public static String readFile(File file, Charset charSet) throws IOException
   {
      // The whole file is held in memory, so very large files need a matching heap.
      Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charSet));
      try
      {
         StringBuilder builder = new StringBuilder();
         char[] buffer = new char[8192];
         int read;
         // Loops until read returns -1; a zero-length file gives an empty string.
         while ((read = reader.read(buffer, 0, buffer.length)) >= 0)
         {
            builder.append(buffer, 0, read);
         }
         return builder.toString();
      }
      finally
      {
         // Closing the outer reader also closes the file stream under it.
         reader.close();
      }
   }

   /**
    * Write a string to a file using the UTF-8 character set
    * 
    * @param file the file to write
    * @param contents the content of the string
    * @throws IOException
    */
   public static void writeFile(File file, String contents) throws IOException
   {
      writeFile(file, contents, "UTF-8");
   }

   /**
    * Write a string to a file providing the character set this file should use
    * 
    * @param file the file to write
    * @param contents the content of the string
    * @param csName the name of the character set of the file
    * @throws IOException
    */
   public static void writeFile(File file, String contents, String csName) throws IOException
   {
      Charset charSet = Charset.forName(csName);
      writeFile(file, contents, charSet);
   }

   /**
    * Write a string to a file providing the character set this file should use
    * 
    * @param file the file to write
    * @param contents the content of the string
    * @param charSet the character set of the file
    * @throws IOException
    */
   public static void writeFile(File file, String contents, Charset charSet) throws IOException
   {
      // Opening the stream truncates an existing file or creates a new one, before anything is
      // written.
      FileOutputStream fout = new FileOutputStream(file);
      try
      {
         OutputStreamWriter streamWriter = new OutputStreamWriter(fout, charSet);
         try
         {
            BufferedWriter out = new BufferedWriter(streamWriter);
            try
            {
               out.append(contents);
            }
            finally
            {
               // Closing the buffered writer flushes the contents first; the later closes of the
               // inner streams do no further work.
               out.close();
            }
         }
         finally
         {
            streamWriter.close();
         }
      }
      finally
      {
         fout.close();
      }
   }

   /**
    * Generates a MD5 checksum of the file provided.
    * 
    * @param file the file to generate the checksum from
    * @return A 16byte array holding the value of the MD5 checksum
    * @throws FileNotFoundException
    * @throws IOException
    * @throws NoSuchAlgorithmException if the MD5 digest shema can not be found
    */
   public static byte[] generateMD5Checksum(File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException
   {
      InputStream fis = new FileInputStream(file);
      try
      {
         // The buffer size only affects speed, not the result.
         byte[] buffer = new byte[8096];
         MessageDigest complete = MessageDigest.getInstance("MD5");
         int read = 0;
         // Stops once read returns -1; a read of zero bytes adds nothing to the digest.
         while (read != -1)
         {
            read = fis.read(buffer);
            if (read > 0)
            {
               complete.update(buffer, 0, read);
            }
         }
         // An MD5 digest is always 16 bytes, whatever the file size.
         return complete.digest();
      }
      finally
      {
         fis.close();
      }
   }

   /**
    * Generate a MD5 checksum string from the file provided
    * 
    * @param file the file to generate the checksum from
    * @return a string holding the hex representation of the checksum
    * @throws IOException
    * @see #generateMD5Checksum(File)
    */
   public static String getMD5Checksum(File file) throws IOException
   {
      try
      {
         byte[] b = generateMD5Checksum(file);
         StringBuilder hexString = new StringBuilder();
         for (byte aB : b)
         {
            // Masking with 0xFF stops sign extension; for example byte -1 gives "ff", not
            // "ffffffff".
            String hex = Integer.toHexString(0xFF & aB);
            // Pads to two digits, so 0x0a gives "0a" and the result is always 32 characters.
            if (hex.length() == 1)
            {
               hexString.append('0');
            }
            hexString.append(hex);
         }
         return hexString.toString();
      }
      catch (NoSuchAlgorithmException nsae)
      {
         // Turns the algorithm lookup failure into an IOException, so callers deal with only one
         // exception type.
         throw new IOException(nsae);
      }
   }
}
