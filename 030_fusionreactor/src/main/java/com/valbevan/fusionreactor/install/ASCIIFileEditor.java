/*
 * Holds a text file in memory as a list of lines, edits it by substring removal or per-line regex
 * replacement, and writes it back, copying the old file to a .bak first when backup is on. Call
 * load before editing, since save writes only what the list holds.
 */
package com.valbevan.fusionreactor.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ASCIIFileEditor extends FileEditor {
   /**
    * Each entry keeps its line ending, so save and toString print entries without adding
    * separators.
    */
   protected List lines = new ArrayList();

   public ASCIIFileEditor() {
   }

   public ASCIIFileEditor(File file) throws FileEditorException {
      super(file);
   }

   public ASCIIFileEditor(String fileName) throws FileEditorException {
      super(new File(fileName));
   }

   /**
    * Keeps the caller's list itself, so edits made here show up in that list.
    */
   public ASCIIFileEditor(String fileName, List lines) throws FileEditorException {
      super(fileName);
      this.lines = lines;
   }

   public List getLines() {
      return this.lines;
   }

   public void load() throws FileEditorException {
      try {
         // readLine drops the file's own endings and the platform separator is added instead, so a
         // file with LF endings loaded on Windows is saved with CRLF.
         String sep = System.getProperty("line.separator");
         FileReader fr = new FileReader(this.file);
         BufferedReader br = new BufferedReader(fr);

         while(true) {
            String line = br.readLine();
            if (line == null) {
               br.close();
               return;
            }

            // Appends to whatever the list holds, so loading twice doubles the content.
            this.lines.add(line + sep);
         }
      } catch (IOException ex) {
         throw new FileEditorException(ex);
      }
   }

   public void removeLinesWith(String substring) {
      ListIterator it = this.lines.listIterator();

      while(it.hasNext()) {
         String line = (String)it.next();
         // Plain substring test, not a regex.
         if (line.indexOf(substring) != -1) {
            it.remove();
         }
      }

   }

   public void replaceAll(String regex, String replacement) {
      ListIterator it = this.lines.listIterator();

      while(it.hasNext()) {
         String line = (String)it.next();
         // Each line is replaced on its own, so a pattern cannot span lines.
         it.set(line.replaceAll(regex, replacement));
      }

   }

   public void save() throws FileEditorException {
      try {
         if (this.backup) {
            this.createBackup();
         }

         PrintWriter pw = new PrintWriter(new FileWriter(this.file));
         Iterator it = this.lines.iterator();

         while(it.hasNext()) {
            pw.print(it.next());
         }

         pw.close();
      } catch (IOException ex) {
         throw new FileEditorException(ex);
      }
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("file=");
      buf.append(this.file.getAbsolutePath());
      buf.append("; size=");
      buf.append(this.file.length());
      buf.append("b; backup=");
      buf.append(this.backup);
      buf.append("; content=\n");
      Iterator it = this.lines.iterator();

      while(it.hasNext()) {
         String line = (String)it.next();
         buf.append(line);
      }

      return buf.toString();
   }
}
