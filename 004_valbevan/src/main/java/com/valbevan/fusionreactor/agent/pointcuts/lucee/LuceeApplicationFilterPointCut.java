/*
 * Adds per-line performance tracking to Lucee requests served by CFMLServlet. When a service
 * method is matched, a Lucee line-performance instrumentation is registered under the key "cflpi"
 * and the Lucee plugin is started. The advice looks that instrumentation up again by the same key,
 * starts a per-thread tracker before service runs and finishes it when service ends or fails.
 * Because the instrumentation is registered during method matching, it exists before the advice
 * first needs it.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.AgentInstrumentation;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.transformer.lucee.LuceeLinePerformanceTransformer;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceeLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.lucee.LuceePluginStarter;

import java.lang.reflect.Field;

public class LuceeApplicationFilterPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // Only the exact loader servlet class is matched.
    return "lucee/loader/servlet/CFMLServlet".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                         String signature, String[] exceptions) {

    if ("service".equals(name)) {
      // This registration and the plugin start run inside matching for each method named service
      // that is checked, not only once per class.
      AgentInstrumentation
          .add("cflpi", LuceeLinePerformanceInstrumentation.createInstance(AgentInstrumentation.getInstrumentation(), new LuceeLinePerformanceTransformer()));

      LuceePluginStarter.start();

      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads the static VERSION field without initialising the class and returns true only for
   * version 5 or higher. Any failure, such as a missing class or field, gives false, with the
   * message printed only in debug mode.
   */
  private boolean checkLuceeVersion(ClassLoader classLoader){
    try {
      Class<?> luceeInfo = Class.forName("lucee.loader.Version", false, classLoader);
      Field declaredMethod = luceeInfo.getDeclaredField("VERSION");
      if (!declaredMethod.isAccessible()) {
        declaredMethod.setAccessible(true);
      }
      double version = declaredMethod.getDouble(null);
      if(version >= 5) {
        return true;
      }
    } catch (Exception e) {
      if (FusionLoggerServiceHook.FR_DEBUG) {
        System.out.println("LuceeApplicationFilterPointCut : " + e.getMessage());
      }
    }
    return false;
  }

  /*
   * Hands the class loader of the second service argument to LuceeLinePerformanceInstrumentation
   * and tracks line performance for the thread while the request is serviced.
   */
  @Override
  public AbstractAdvice getAdvice(final Object[] args) {
    return new AbstractAdvice(args) {

      @Override
      public void start(Object[] args) {
        try {
          ClassLoader classLoader = args[1].getClass().getClassLoader();
          LuceeLinePerformanceInstrumentation.setClassLoader(classLoader);
          ILinePerformanceInstrumentation instrumentation = (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi");
          // The tracker is started per thread, so finish must run on the same thread that ran
          // start.
          instrumentation.initializeThreadTracker();
        } catch (Throwable t) {
          // Failures are printed rather than rethrown, so the servlet request proceeds without
          // tracking.
          t.printStackTrace();
        }
      }

      @Override
      public void finish(Object[] args) {
        // The end time is taken before the instrumentation lookup so that the lookup is not
        // counted in the measured time.
        long currentNanoTime = System.nanoTime();
        try{
          ILinePerformanceInstrumentation instrumentation = (ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi");
          instrumentation.finishThreadTracker(currentNanoTime);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }

      @Override
      public void error(Object[] args) {
        // A failed request ends its tracker the same way as a normal one, so the thread is not
        // left tracking.
        this.finish(args);
      }

    };
  }

  @Override
  public boolean isActive() {
    return true;
  }

}
