/*
 * Records an ended Jetty session when the protected removeSession(String) of a session manager
 * runs. The context path is reached by reflection through args[1].getContext().getContextPath(). A
 * non-empty path becomes the session name; otherwise the active master transaction's application
 * name is used, or "ROOT" when there is none. As with the other session pointcuts, the work
 * happens in getAdvice and exceptions are swallowed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import static com.valbevan.fusionreactor.ext.asm.Opcodes.ACC_PROTECTED;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.lang.reflect.Method;

public class JettySessionDestroyedPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String name, ClassReader classReader,
                               Class<?> classBeingRedefined, ClassLoader loader ) {
    return name != null && name.startsWith(
        "org/eclipse/jetty/server/session" ) && name.endsWith( "SessionManager" );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
                          String className, int access, String methodName, String descriptor,
                          String signature, String[] exceptions ) {
    // The descriptor must take one String and return boolean, and access must equal ACC_PROTECTED
    // exactly. A protected method that also carries another flag, such as final or synchronized,
    // therefore does not match, and other removeSession overloads are skipped.
    return "removeSession".equals( methodName ) && descriptor.equals("(Ljava/lang/String;)Z")
        && access == ACC_PROTECTED;
  }

  @Override
  public IAdvice getAdvice( Object args[] ) {
    try {
      Object o = args[ 1 ];
      Class<?> aClass = o.getClass();
      // getContext and getContextPath are looked up with getMethod, so both must be public on the
      // runtime classes. A null context throws and ends in the catch, so no session is destroyed.
      Method getContext = aClass.getMethod( "getContext" );
      Object invoke = getContext.invoke( o );
      aClass = invoke.getClass();
      Method getContextPath = aClass.getMethod( "getContextPath" );
      invoke = getContextPath.invoke( invoke );
      String sessionName = (String) invoke;

      if ( sessionName != null && !sessionName.isEmpty() ) {
        SessionTracker.getInstance().destroySession( sessionName );
      } else {
        //Try transit; a session expiring on a background thread has no transaction, so it takes
        // the name the request handler gives a root context path
        BaseTransaction master = AgentImplementationHook.getTransit().getActiveMasterTransaction();
        String name = master != null ? master.getApplicationName().getName() : "ROOT";
        SessionTracker.getInstance().destroySession( name );
      }
    } catch ( Throwable e ) {
      // ignore
      return super.getAdvice( args );
    }
    return super.getAdvice( args );
  }
}
