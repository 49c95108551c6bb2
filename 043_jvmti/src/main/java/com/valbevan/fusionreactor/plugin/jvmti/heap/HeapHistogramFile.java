/*
 * Wraps one histogram .csv file: its name without suffix, modification time, size, deletion and
 * renaming. It parses lines into a listener callback; readAll and read(filter) gather entries
 * through a HeapHistogramResult used as that listener. toMap indexes entries by display class
 * name.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeapHistogramFile {
  /**
   * Marked volatile so that other threads see the new File after a rename.
   */
  private volatile File file;

  public HeapHistogramFile(File file) {
    if (file == null) throw new NullPointerException("file is null");
    this.file = file;
  }

  public static String getNameWithoutSuffix(String filename) {
    // Cuts at the last dot: "a.b.csv" gives "a.b", and a name with no dot comes back unchanged.
    int dot = filename.lastIndexOf('.');
    if (dot != -1) {
      return filename.substring(0, dot);
    } else {
      return filename;
    }
  }

  public String getName() {
    return getNameWithoutSuffix(file.getName());
  }

  public long getLastModified() {
    return file.lastModified();
  }

  public long getSize() {
    return file.length();
  }

  public void delete() {
    file.delete();
  }

  public boolean exists() {
    return file.exists();
  }

  public void rename(String newName) {
    // The .csv suffix is kept. If renameTo fails, the object still points at the old file and no
    // error is raised.
    File newFile = new File(file.getParentFile(), newName + ".csv");
    boolean renamed = file.renameTo(newFile);
    if (renamed) {
      file = newFile;
    }
  }

  public List<HeapHistogramEntry> readAll() throws IOException {
    HeapHistogramResult result = new HeapHistogramResult(null);
    read(result);
    return result.getEntries();
  }

  public List<HeapHistogramEntry> read(IHeapHistogramClassnameFilter filter) throws IOException {
    HeapHistogramResult result = new HeapHistogramResult(filter);
    read(result);
    return result.getEntries();
  }

  public void read(IHeapHistogramEntryListener callback) throws IOException {
    FileInputStream fin = new FileInputStream(file);
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
      String line = reader.readLine();
      // The first line must match this header exactly. Lines starting with "#" are skipped, except
      // that "#TIMEOUT" calls timedout().
      if (!line.equals("CLASS_NAME,COUNT,SIZE")) {
        throw new IllegalStateException("Incorrect header");
      }
      while ((line = reader.readLine()) != null) {
        boolean isComment = line.startsWith("#");
        if (isComment) {
          if (line.startsWith("#TIMEOUT")) {
            callback.timedout();
          }
        } else {
          // A line is split at its first two commas, so a class name cannot contain one.
          // "Foo,10,240" visits Foo with count 10 and size 240. A line with fewer than two commas
          // throws IllegalStateException.
          int comma = line.indexOf(',');
          if (comma == -1) {
            throw new IllegalStateException("line isnt correctly formatted");
          }
          String classname = line.substring(0, comma);
          int next = line.indexOf(',', comma + 1);
          if (next == -1) {
            throw new IllegalStateException("line isnt correctly formatted");
          }
          long count = Long.parseLong(line.substring(comma + 1, next));
          long size = Long.parseLong(line.substring(next + 1, line.length()));
          callback.visit(classname, count, size);
        }
      }
    } finally {
      // Closing the stream in finally releases the file even when parsing throws.
      fin.close();
    }
  }

  @Override
  public String toString() {
    return file.getName() + ":" + file.lastModified();
  }

  public static Map<String, HeapHistogramEntry> toMap(List<HeapHistogramEntry> list) {
    Map<String, HeapHistogramEntry> map = new HashMap<String, HeapHistogramEntry>();
    for (HeapHistogramEntry entry : list) {
      // If a display name repeats, the later entry replaces the earlier one.
      map.put(entry.getClassname(), entry);
    }
    return map;
  }
}
