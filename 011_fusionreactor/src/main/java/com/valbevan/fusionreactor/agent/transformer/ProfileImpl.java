/*
 * Times one class transformation and appends a report to the PROFILE file. Construction records
 * the start, checkPoint stamps named moments, end records the finish, and setMatched supplies the
 * pointcuts that print lists; print writes nothing unless at least one pointcut matched.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProfileImpl implements IProfile {

  private final String className;
  /**
   * A LinkedHashMap keeps checkpoints in the order they were first recorded; calling checkPoint
   * again with an existing name updates its time but keeps its original position.
   */
  private final Map<String, Long> checkpoints;
  private final long start;
  private long end;
  private IPointCut[] matchingClassPointCuts;

  public ProfileImpl(String className) {
    this.start = System.nanoTime();
    this.end = 0;
    this.className = className;
    this.checkpoints = new LinkedHashMap<String, Long>();
  }

  @Override public void checkPoint(String name) {
    checkpoints.put(name, System.nanoTime());
  }

  /**
   * Nanoseconds between construction and the last end() call, as two System.nanoTime readings
   * subtracted.
   */
  @Override public double duration() {
    return this.end - this.start;
  }

  @Override public void end() {
    this.end = System.nanoTime();
  }

  @Override public void setMatched(IPointCut[] matchingClassPointCuts) {
    this.matchingClassPointCuts = matchingClassPointCuts;
  }

  @Override public void print() {
    // Profiling output is only wanted for classes that some pointcut matched, so a null or empty
    // array writes nothing.
    if (this.matchingClassPointCuts == null || this.matchingClassPointCuts.length == 0)
      return;

    // The file is opened in append mode, so reports for successive classes accumulate in one file.
    PrintStream out = loadStream();

    if (out == null)
      return;
    try {
      out.println("Profile for class: " + className);

      out.println("Matched: " + matchingClassPointCuts.length + " pointcuts.");
      int count = 0;
      for (IPointCut matchingClassPointCut : matchingClassPointCuts) {
        out.println(matchingClassPointCut.getClass().getName());
        // Only the first five pointcut class names are listed, although the total is reported:
        // with 8 matches the report shows "Matched: 8 pointcuts." followed by five names.
        if (++count == 5) {
          break;
        }
      }

      out.println("Checkpoints.");
      out.println("Name - Nano TS - Time from Start - Time from last check");
      // Starting from the start time makes the first checkpoint's two deltas equal: start 1000, a
      // at 1500, b at 1800 gives a: 500, 500 and b: 800, 300.
      long previous = this.start;
      Set<Map.Entry<String, Long>> entries = this.checkpoints.entrySet();
      for (Map.Entry<String, Long> entry : entries) {
        Long value = entry.getValue();
        long timeFromStart = timeFrom(value, this.start);
        long timeFromprevious = timeFrom(value, previous);
        out.println(String.format("%s - %d - %d - %d", entry.getKey(), value, timeFromStart, timeFromprevious));

        previous = value;
      }
      long l = timeFrom(this.end, this.start);
      // Milliseconds use integer division, so 2,500,000 ns prints as 2 ms.
      out.println("Total duration: " + l + " nano (" + l / 1000000 + " ms)");
      out.flush();
    } finally {
      out.close();
    }
  }

  private PrintStream loadStream() {
    File fSample = new File(PROFILE);

    try {
      FileOutputStream fos = new FileOutputStream(fSample, true);
      return new PrintStream(fos);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  private long timeFrom(Long value, long previous) {
    return value - previous;
  }
}
