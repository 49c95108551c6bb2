/*
 * Base for one-purpose folder searches. The constructor configures a FileSearch from its arguments
 * and registers the subclass as its listener, so hits arrive in matchedFile and skipped entries
 * are ignored.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

abstract class AbstractSearch
implements FileSearchEventListener {

  protected FileSearch search;

  protected AbstractSearch(String root, String pattern, int depth,
                         int duration, boolean onlyFolders) {
    this.search = new FileSearch();
    search.setRoot(new File(root));
    search.setMatchPattern(pattern);
    search.setSearchDepth(depth);
    search.setSearchDuration(duration);
    search.setOnlyFolders(onlyFolders);
    search.addFileSearchEventListener(this);
  }

  /**
   * Blocks the caller until the walk ends, is stopped, or the configured duration elapses.
   */
  public void search() {
    search.startSearch();
  }
  
  public abstract void matchedFile(File file);
  
  public void skippedFile(File file) {
  }

}
