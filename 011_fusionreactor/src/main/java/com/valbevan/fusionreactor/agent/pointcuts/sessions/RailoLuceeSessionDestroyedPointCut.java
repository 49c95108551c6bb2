/*
 * Records an ended Railo or Lucee session when onSessionEnd runs on the modern or mixed
 * application listener of either engine. The application name is read when the method finishes,
 * from the second call argument. It is passed as a string to the session tracker.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class RailoLuceeSessionDestroyedPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String name, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    if (name == null) {
      return false;
    } else if (name.startsWith("railo")) {
      // Only the ModernAppListener and MixedAppListener classes of each engine match; other
      // listener classes are not instrumented.
      return "railo/runtime/listener/ModernAppListener".equals(name) || "railo/runtime/listener/MixedAppListener".equals(name);
    } else if (name.startsWith("lucee")) {
      return "lucee/runtime/listener/ModernAppListener".equals(name) || "lucee/runtime/listener/MixedAppListener".equals(name);
    }
    return false;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
      int access, String methodName, String descriptor, String signature, String[] exceptions) {
    return "onSessionEnd".equals(methodName);
  }

  @Override
  public IAdvice getAdvice(Object args[]) {
    AbstractAdvice advice = new AbstractAdvice(args) {
      @Override
      public void start(Object[] args) {
        super.start(args);
      }

      @Override
      public void finish(Object[] args) {
        try {
          // args[4] holds the call arguments, and the second one is taken as the application name.
          // For example, an argument "myApp" destroys a session under "myApp", while null leaves
          // the counts unchanged.
          Object[] params = (Object[]) args[4];
          Object appName = params[1];
          if (appName != null) {
            SessionTracker.getInstance().destroySession(String.valueOf(appName));
          }
        } finally {
          // The superclass finish runs even when the cast or tracker call throws; that exception
          // then propagates out of finish.
          super.finish(args);
        }
      }
    };
    return advice;
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
