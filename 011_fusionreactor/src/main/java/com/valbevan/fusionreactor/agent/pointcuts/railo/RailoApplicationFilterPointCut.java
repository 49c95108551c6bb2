/*
 * Hooks the service method of Railo's CFMLServlet to time CFML lines per request. When a service
 * method is matched during class transformation, it registers a line-performance instrumentation
 * under the key "cflpi" and starts the Railo plugin. The advice looks up that same entry on each
 * call, starting a thread tracker on entry and finishing it on normal exit or error. The
 * registration in matches must happen before any advice runs, or the lookups in the advice fail.
 */
package com.valbevan.fusionreactor.agent.pointcuts.railo;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.AgentInstrumentation;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.railo.RailoLinePerformanceTransformer;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.railo.RailoLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.railo.RailoPluginStarter;

public class RailoApplicationFilterPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches( String className, ClassReader classReader,
      Class<?> classBeingRedefined, ClassLoader loader ) {
    // Class names arrive in internal slash-separated form, so only this exact servlet class is
    // considered.
    return "railo/loader/servlet/CFMLServlet".equals( className );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
      String className, int access, String name, String desc, String signature, String[] exceptions ) {
    if ( "service".equals( name ) ) {
      // Registration is a side effect of matching, so it runs again for every method named service
      // that is matched, whatever its descriptor.
      AgentInstrumentation.add( "cflpi", RailoLinePerformanceInstrumentation.createInstance( AgentInstrumentation.getInstrumentation(), new RailoLinePerformanceTransformer() ) );
      
      RailoPluginStarter.start();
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
          // The class loader of the object at args[1] is stored before the tracker starts; a short
          // args array or a missing "cflpi" entry ends in the catch, which only prints the stack
          // trace.
          ClassLoader classLoader = args[1].getClass().getClassLoader();
          RailoLinePerformanceInstrumentation.setClassLoader( classLoader );
          ( (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get( "cflpi" ) ).initializeThreadTracker();
        } catch ( Throwable t ) {
          t.printStackTrace();
        }
      }
  
      @Override
      public void finish( Object[] args ) {
        // The timestamp is taken before the lookup and cast, so the finish time leaves out that
        // overhead.
        long currentNanoTime = System.nanoTime();
        
        try {
          ( (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get( "cflpi" ) ).finishThreadTracker( currentNanoTime );
        } catch ( Throwable t ) {
          t.printStackTrace();
        }
      }
  
      @Override
      public void error( Object[] args ) {
        // An error takes the same path as a normal exit, so a tracker started on entry is finished
        // even when service throws.
        finish( args );
      }
    };
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
