/*
 * Records an ended ColdFusion session when CleanUp runs on a session scope subclass. As in the
 * created-session pointcut, the tracking call is made inside getAdvice. The superclass advice is
 * returned whether or not the application name lookup succeeds.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

import java.lang.reflect.Method;

public class ColdFusionSessionDestroyedPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String name, ClassReader classReader,
                               Class<?> classBeingRedefined, ClassLoader loader ) {
    // Matches any class under coldfusion/runtime/ whose name ends in SessionScope, except the base
    // SessionScope class itself; for example, coldfusion/runtime/XSessionScope matches.
    return name != null && !name.equals( "coldfusion/runtime/SessionScope" ) && name.startsWith(
        "coldfusion/runtime/" ) && name.endsWith( "SessionScope" );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
                          String className, int access, String methodName, String descriptor,
                          String signature, String[] exceptions ) {
    return "CleanUp".equals( methodName );
  }

  @Override
  public IAdvice getAdvice( Object args[] ) {
    try {
      Object o = args[ 1 ];
      Class<?> aClass = o.getClass();
      // getAppName is found with getMethod on the runtime class of args[1], so it must be public.
      // If it is missing or returns a non-String, the exception is swallowed and nothing is
      // destroyed.
      Method getAppName = aClass.getMethod( "getAppName" );
      Object appName = getAppName.invoke( o );
      String sessionName = (String) appName;

      ColdFusionSessionsTracker.instance().destroySession( sessionName );
    } catch ( Exception e ) {
      // ignore
      return super.getAdvice( args );
    }
    return super.getAdvice( args );
  }
}
