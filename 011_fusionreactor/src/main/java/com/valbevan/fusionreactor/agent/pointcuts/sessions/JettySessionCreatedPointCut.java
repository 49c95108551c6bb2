/*
 * Records a new Jetty session whenever newSession runs on a session manager class under
 * org/eclipse/jetty/server/session. The application name is the context path of the first call
 * argument, found by reflection. When that path is null or empty, the name comes from the active
 * master transaction instead. All work happens in getAdvice, and any Throwable is swallowed before
 * the default advice is returned.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.lang.reflect.Method;

public class JettySessionCreatedPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String name, ClassReader classReader,
                               Class<?> classBeingRedefined, ClassLoader loader ) {
    // Any class in that package tree whose name ends with SessionManager qualifies, whether base
    // class or subclass.
    return name != null && name.startsWith(
        "org/eclipse/jetty/server/session" ) && name.endsWith( "SessionManager" );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
                          String className, int access, String methodName, String descriptor,
                          String signature, String[] exceptions ) {
    return "newSession".equals( methodName );
  }

  @Override
  public IAdvice getAdvice( Object args[] ) {
    try {
      Object[] callArgs = (Object[]) args[ 4 ];
      Object o = callArgs[ 0 ];
      Class<?> aClass = o.getClass();
      // getContextPath must be a public method on the runtime class of the first argument, because
      // getMethod only finds public members.
      Method getContextPath = aClass.getMethod( "getContextPath" );
      Object contextPath = getContextPath.invoke( o );
      String sessionName = (String) contextPath;
      // An empty path, such as "" for a root context, falls back to the application name of the
      // active master transaction.
      if ( sessionName != null && !sessionName.isEmpty() ) {
        SessionTracker.getInstance().createSession( sessionName );
      } else {
        //try transit
        ApplicationName name = AgentImplementationHook.getTransit().getActiveMasterTransaction()
            .getApplicationName();
         SessionTracker.getInstance().createSession( name.getName() );
      }

    } catch ( Throwable e ) {
      // ignore
      return super.getAdvice( args );
    }
    return super.getAdvice( args );
  }
}
