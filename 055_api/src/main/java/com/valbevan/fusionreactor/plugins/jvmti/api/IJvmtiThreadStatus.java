package com.valbevan.fusionreactor.plugins.jvmti.api;

/**
 * Pause state is keyed by numeric thread id. Callers can check hasSuspendSupport and
 * canSuspendThread before suspending, since support may be partial.
 */
public interface IJvmtiThreadStatus {

  /**
   * Returns whether agent completely supports thread suspend/resume.
   */
  public boolean hasSuspendSupport();

  /**
   * Returns whether specified thread is suspended/paused.
   */
  public boolean isPaused(long threadId);

  /**
   * Suspend/Pause specified thread.
   */
  public void suspendThread(long threadID);

  /**
   * Resume/Unpause specified thread.
   */
  public void resumeThread(long threadID);

  /**
   * Returns number of threads currently suspended/paused.
   */
  public int getNumberOfPausedThreads();

  /**
   * Returns whether specified thread can be suspended/paused.
   */
  boolean canSuspendThread(long threadId);
}
