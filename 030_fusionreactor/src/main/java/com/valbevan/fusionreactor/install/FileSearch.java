/*
 * Walks a folder tree from root on a background thread and tells every listener, for each entry
 * reached, whether its name matches the regex pattern. Root and pattern must be set before
 * startSearch, which waits for the walk at most searchDuration milliseconds; stopSearch clears the
 * active flag so the walk unwinds.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FileSearch {
   /**
    * Checked at each visited entry, so clearing it stops the walk.
    */
   private boolean active = true;
   /**
    * A set, so a listener added twice is notified once, in no fixed order.
    */
   private Set listeners;
   /**
    * Depth of the entry being visited, counting root as 0.
    */
   private int recursion = 0;
   private File root;
   private int searchDepth = 0;
   private long searchDuration = 0L;
   private String searchPattern;
   private Thread searchThread;

   public FileSearch() {
      this.listeners = new HashSet();
   }

   public void addFileSearchEventListener(FileSearchEventListener listener) {
      this.listeners.add(listener);
   }

   public File getRoot() {
      return this.root;
   }

   public int getSearchDepth() {
      return this.searchDepth;
   }

   public long getSearchDuration() {
      return this.searchDuration;
   }

   public String getSearchPattern() {
      return this.searchPattern;
   }

   public void removeFileSearchEventListener(FileSearchEventListener listener) {
      this.listeners.remove(listener);
   }

   public void setMatchPattern(String pattern) {
      this.searchPattern = pattern;
   }

   public void setRoot(File root) {
      this.root = root;
   }

   public void setSearchDepth(int depth) {
      // Values below 1 mean no limit. Left at the default 0, only root itself is reported.
      if (depth < 1) {
         depth = Integer.MAX_VALUE;
      }

      this.searchDepth = depth;
   }

   public void setSearchDuration(long searchDuration) {
      this.searchDuration = searchDuration;
   }

   public void setSearchPattern(String searchPattern) {
      this.searchPattern = searchPattern;
   }

   public void startSearch() {
      this.active = true;
      if (this.root.exists() && this.root.canRead()) {
         this.searchThread = new Thread() {
            public void run() {
               FileSearch.this.search(FileSearch.this.root);
            }
         };
         this.searchThread.start();

         try {
            // 0 waits for the whole walk; any other value may return while the walk goes on, with
            // events still arriving on the search thread.
            this.searchThread.join(this.searchDuration);
         } catch (InterruptedException e) {
         }

      }
   }

   public void stopSearch() {
      this.active = false;
      this.searchThread.interrupt();
   }

   private void fireEvent(File file, boolean matched) {
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         FileSearchEventListener listener = (FileSearchEventListener)it.next();
         if (matched) {
            listener.matchedFile(file);
         } else {
            listener.skippedFile(file);
         }
      }

   }

   private void search(File file) {
      if (this.active) {
         // Example: with depth 2, root, its children and its grandchildren are reported and deeper
         // entries are not; the decrement below runs for skipped entries too, keeping the count
         // even.
         if (this.recursion++ <= this.searchDepth) {
            // String.matches needs the whole name to match, and folders are tested too.
            this.fireEvent(file, file.getName().matches(this.searchPattern));
            if (file.isDirectory()) {
               File[] files = file.listFiles();
               if (files != null) {
                  for(int i = 0; i < files.length; ++i) {
                     this.search(files[i]);
                  }
               }
            }
         }

         --this.recursion;
      }
   }
}
