/*
 * Implements the profile contract with empty methods and a zero duration, so code can make every
 * profiling call without recording, timing or writing anything.
 */
package com.valbevan.fusionreactor.agent.transformer;

import java.util.Set;

public class NoopProfile implements IProfile {

  @Override
  public void checkPoint(String name) { }

  @Override
  public void end() { }

  @Override
  public void setMatched(Object[] matchingClassPointCuts) { }

  @Override
  public void setMatched(Set matchingClassPointCuts) { }

  @Override
  public void print() { }

  @Override
  public double duration() { return 0d; }
}
