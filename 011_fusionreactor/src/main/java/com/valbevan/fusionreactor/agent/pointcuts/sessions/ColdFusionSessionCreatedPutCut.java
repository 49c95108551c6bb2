/*
 * Records a new ColdFusion session whenever createSession on coldfusion/runtime/SessionTracker is
 * matched for advice. The work happens inside getAdvice itself, while the advice is being built.
 * The superclass's default advice is returned whether or not the name could be read.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

public class ColdFusionSessionCreatedPutCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String name, ClassReader classReader,
                               Class<?> classBeingRedefined, ClassLoader loader ) {
    return "coldfusion/runtime/SessionTracker".equals( name );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
                          String className, int access, String methodName, String descriptor,
                          String signature, String[] exceptions ) {
    return "createSession".equals( methodName );
  }


  @Override
  public IAdvice getAdvice( Object args[] ) {
    try {
      Object[] callArgs = (Object[]) args[ 4 ];
      Object o = callArgs[ 0 ];
      String app;
      // The name is the first call argument when it is a String, otherwise the second. For
      // arguments (sessionObj, "myApp") the else branch yields "myApp". A non-String second
      // argument throws ClassCastException, which is ignored.
      if ( o instanceof String ) {
        app = (String) callArgs[ 0 ];
      } else {
        app = ( (String) callArgs[ 1 ] );
      }
      ColdFusionSessionsTracker.instance().createSession( app );
    } catch ( Exception e ) {
      // ignore
      return super.getAdvice( args );
    }
    return super.getAdvice( args );
  }
}
