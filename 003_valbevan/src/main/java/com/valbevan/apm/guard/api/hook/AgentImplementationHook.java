/*
 * Holds one process-wide IGuard in a static field, and getGuard returns null until setGuard has
 * been called.
 */
package com.valbevan.apm.guard.api.hook;

import com.valbevan.apm.guard.api.IGuard;

public abstract class AgentImplementationHook {
  private static IGuard guard;

  public static IGuard getGuard() {
    return guard;
  }

  public static void setGuard( IGuard guard ) {
    AgentImplementationHook.guard = guard;
  }
}
