/*
 * Exposes, per thread, an application name configured on a Jersey ApplicationHandler while its
 * handle method runs. On entry the advice walks reflectively from the handler to its application,
 * then that object's state, then the state's properties map. It reads the fr.application.name
 * entry and stores it in a static ThreadLocal, and on exit it removes it. Neither advice method
 * calls its superclass version, and any exception in the walk is swallowed, leaving the thread's
 * earlier value in place.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.HashMap;

public class GrizzlyApplicationName extends TransactionPointCut {
  @Override
  public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
    return className.equals( "org/glassfish/jersey/server/ApplicationHandler" );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
    return name.equals( "handle" );
  }

  @Override
  public TransactionAdvice getAdvice( Object[] args ) {
    return new TransactionAdvice( args ) {

      @Override
      public void finish( Object[] args ) {
        try {
          // remove the app name for this thread
          removeApp();
        } catch( Exception ignore ) {
        }
      }

      @Override
      public void start( Object[] args ) {
        try {
          Object target = PointCutUtil.getTarget( args );

          Object application = Reflection.getFieldValue( "application", target );

          Object state = Reflection.getFieldValue( "state", application );

          HashMap<String, String> props = ( HashMap<String, String> ) Reflection.castGetDeclaredFieldRecursive( "properties", state );

          String appName = props.get( "fr.application.name" );

          registerAppName( appName );
        } catch( Exception ignore ) {
        }
      }
    };
  }

  private void removeApp() {
    appNames.remove();
  }

  /**
   * Static, so all instances share one slot per thread. Clearing it in finish keeps a pooled
   * thread from carrying a name into an unrelated request.
   */
  private static ThreadLocal<String> appNames = new ThreadLocal<>();

  private void registerAppName( String appName ) {
    appNames.set( appName );
  }

  /**
   * Returns null when the thread is outside a handled call, or when the properties map had no
   * fr.application.name entry.
   */
  static String getName() {
    return appNames.get();
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
