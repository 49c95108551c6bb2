/*
 * Base for editors of one file on disk: keeps the file and a backup flag, and gives subclasses
 * copy and createBackup, which copies the current file to the same name plus .bak in its folder
 * before save overwrites it.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileEditor {
   protected boolean backup = true;
   /**
    * The no-argument constructor leaves an empty path, so setFile must come before load or save.
    */
   protected File file = new File("");

   public FileEditor() {
   }

   public FileEditor(File file) throws FileEditorException {
      this.file = file;

      try {
         // Creates an empty file when missing and leaves an existing one alone, so load on a new
         // path reads no lines.
         file.createNewFile();
      } catch (Exception ex) {
         throw new FileEditorException(ex);
      }
   }

   public FileEditor(String fileName) throws FileEditorException {
      this.file = new File(fileName);

      try {
         this.file.createNewFile();
      } catch (Exception ex) {
         throw new FileEditorException(ex);
      }
   }

   public File getFile() {
      return this.file;
   }

   public boolean isBackup() {
      return this.backup;
   }

   public abstract void load() throws FileEditorException;

   public abstract void save() throws FileEditorException;

   public void setBackup(boolean backup) {
      this.backup = backup;
   }

   public void setFile(File file) {
      this.file = file;
   }

   /**
    * offset stays 0, so each pass fills the buffer from its start with up to 4096 bytes; the
    * streams are left open for the caller.
    */
   protected int copy(InputStream in, OutputStream out) throws FileEditorException {
      try {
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
      } catch (Exception ex) {
         throw new FileEditorException(ex);
      }
   }

   protected void createBackup() throws FileEditorException {
      try {
         FileInputStream in = new FileInputStream(this.file);
         File backup = this.getBackupFile();
         FileOutputStream out = new FileOutputStream(backup);
         this.copy(in, out);
         in.close();
         out.close();
      } catch (Exception ex) {
         throw new FileEditorException(ex);
      }
   }

   /**
    * Example: /srv/conf/web.xml gives /srv/conf/web.xml.bak, replacing any earlier backup.
    */
   private File getBackupFile() {
      File dir = this.file.getParentFile();
      String basename = this.file.getName();
      basename = basename + ".bak";
      return new File(dir, basename);
   }
}
