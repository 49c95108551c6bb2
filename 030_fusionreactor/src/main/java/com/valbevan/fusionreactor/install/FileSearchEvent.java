/*
 * Event object whose source is the file a search reached.
 */
package com.valbevan.fusionreactor.install;

import java.io.File;
import java.util.EventObject;

public class FileSearchEvent extends EventObject {
   private static final long serialVersionUID = 9027342544891931270L;

   public FileSearchEvent(File file) {
      super(file);
   }
}
