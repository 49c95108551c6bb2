/*
 * Intercepts every compile method of Railo's CFML compiler. On entry, it removes the
 * line-performance entry keyed by the string form of the second intercepted argument. It uses the
 * "cflpi" instrumentation that the servlet pointcut registers; if that entry is missing, the cast
 * or call fails and the error is swallowed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.railo;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

public class RailoLinePerformanceCachePointCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String name, ClassReader classReader, Class<?> classBeingRedefined,
      ClassLoader loader ) {
    return "railo/runtime/compiler/CFMLCompilerImpl".equals( name );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
      String className, int access, String methodName, String descriptor, String signature,
      String[] exceptions ) {
    // Any method whose name starts with compile matches, including overloads with any descriptor;
    // a null name does not match.
    if ( methodName != null && methodName.startsWith( "compile" ) ) {
      return true;
    }
    return false;
  }

  @Override
  public AbstractAdvice getAdvice( Object[] args ) {
    return new AbstractAdvice( args ) {
      @Override
      public void start( Object[] args ) {
        try {
          if ( System.getProperty( "__FR_AGENT_DEBUG" ) != null ) {
            // Tracing is printed only when the __FR_AGENT_DEBUG system property is set to any
            // value; args[4] is treated as the call's argument array.
            System.out.println( "Railo#CFMLCompilerImpl#" + args[ 2 ] + ": "
                + ( (Object[]) args[ 4 ] )[ 1 ] );
          }
          ( (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get( "cflpi" ) ).remove( ( (Object[]) args[ 4 ] )[ 1 ].toString() );
        } catch ( Throwable t ) {
          // Without the debug property, failures here leave no trace at all.
          if ( System.getProperty( "__FR_AGENT_DEBUG" ) != null ) {
            t.printStackTrace();
          }
        }
      }
    };
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
