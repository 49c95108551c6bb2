/*
 * Records nanosecond timestamps for transforming one class and appends a report to a file once
 * pointcuts have matched. The start time is taken at construction, and named checkpoints and the
 * end time are added as work proceeds. print then writes the matched pointcuts, a checkpoint table
 * and the total duration.
 */
package com.valbevan.fusionreactor.agent.transformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProfileImpl implements IProfile {
  private final String className;
  private final String name;
  private final long start;
  private long end;
  /**
   * Insertion-ordered, so checkpoints print in the order first recorded; reusing a name overwrites
   * its time but keeps its original position.
   */
  private final Map<String, Long> checkpoints;
  private Object[] matchingClassPointCuts;

  public ProfileImpl(String className, String name) {
    start = System.nanoTime();
    checkpoints = new LinkedHashMap<String, Long>();
    end = 0;
    this.className = className;
    this.name = name;
  }

  @Override
  public void checkPoint(String name) {
    checkpoints.put(name, System.nanoTime());
  }

  @Override
  public double duration() {
    return end - start;
  }

  @Override
  public void end() {
    end = System.nanoTime();
  }

  @Override
  public void setMatched(Object[] matchingClassPointCuts) {
    this.matchingClassPointCuts = matchingClassPointCuts;
  }

  @Override
  public void setMatched(Set matchingClassPointCuts) {
    setMatched(matchingClassPointCuts.toArray());
  }

  @Override
  public void print() {
    // When no pointcuts matched, nothing is written and no file is opened.
    if (matchingClassPointCuts == null || matchingClassPointCuts.length == 0) {
      return;
    }
    PrintStream stream = loadStream();
    if (stream == null) return;
    try {
      stream.println("Profile for class: " + className);
      stream.println("Matched: " + matchingClassPointCuts.length + " pointcuts.");
      int count = 0;
      for (Object matchingClassPointCut : matchingClassPointCuts) {
        if (matchingClassPointCut instanceof Class) {
          stream.println(((Class<?>) matchingClassPointCut).getName());
        } else {
          stream.println(matchingClassPointCut.getClass().getName());
        }
        count++;
        // Only the first five matches are listed, though the count line above shows them all.
        if (count == 5) break;
      }
      stream.println("Checkpoints.");
      stream.println("Name - Nano TS - Time from Start - Time from last check");
      long previous = start;
      for (Map.Entry<String, Long> entry : checkpoints.entrySet()) {
        Long value = entry.getValue();
        // With start 1000 and checkpoints a at 1500 and b at 1800, a prints 500 and 500, and b
        // prints 800 and 300.
        long timeFromStart = timeFrom(value, start);
        long timeFromprevious = timeFrom(value, previous);
        stream.println(String.format("%s - %d - %d - %d", entry.getKey(), value, timeFromStart, timeFromprevious));
        previous = value;
      }
      long total = timeFrom(end, start);
      // Milliseconds use integer division, so 2,500,000 ns prints as 2 ms.
      stream.println("Total duration: " + total + " nano (" + (total / 1000000) + " ms)");
      stream.flush();
    } finally {
      // Runs even if writing fails, separating reports in the appended file with two blank lines
      // and then closing the stream.
      stream.println();
      stream.println();
      stream.close();
    }
  }

  private PrintStream loadStream() {
    // Opens the file named by this profile under the PROFILE directory in append mode, creating
    // directories and the file as needed. On failure it returns null, which makes print skip the
    // report.
    File file = new File(PROFILE, name);
    if (!file.exists()) {
      File parentFile = file.getParentFile();
      if (!parentFile.exists()) parentFile.mkdirs();
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(file, true);
      return new PrintStream(fileOutputStream);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  private long timeFrom(Long value, long previous) {
    return value - previous;
  }


}
