/*
 * Static helpers to copy a file into a folder and to delete a file or a whole folder tree.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemBean {
   protected FileSystemBean() {
   }

   public static void copy(File src, File dest) throws IOException {
      // Does nothing unless dest is an existing folder and src is not one; for src a/x.jar and
      // dest lib it writes lib/x.jar, overwriting any file there.
      if (dest.exists() && dest.isDirectory() && !src.isDirectory()) {
         FileInputStream fIn = new FileInputStream(src);
         FileOutputStream fOut = new FileOutputStream(new File(dest, src.getName()));
         copy(fIn, fOut);
         fIn.close();
         fOut.close();
      }
   }

   private static int copy(InputStream in, OutputStream out) throws IOException, ArrayIndexOutOfBoundsException {
      int bytesWritten = 0;
      int offset = 0;
      int bytesRead = 0;
      byte[] buffer = new byte[4096];

      while((bytesRead = in.read(buffer, offset, buffer.length)) != -1) {
         out.write(buffer, offset, bytesRead);
         bytesWritten += bytesRead;
      }

      out.flush();
      return bytesWritten;
   }

   public static void delete(File file) {
      if (file != null) {
         // Children go first since File.delete fails on a non-empty folder; failures are not
         // reported.
         if (file.isDirectory()) {
            File[] f = file.listFiles();

            // listFiles gives null when the folder cannot be read.
            if (f != null) {
               for(int n = 0; n < f.length; ++n) {
                  delete(f[n]);
               }
            }
         }

         file.delete();
      }

   }
}
