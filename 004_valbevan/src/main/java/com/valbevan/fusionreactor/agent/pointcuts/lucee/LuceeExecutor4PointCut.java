/*
 * Connects the HTTP transaction of a Lucee http tag to the Apache HTTP context used by the Lucee
 * Executor4 and Executor41 execute methods. In start, the "http" field of the executor is read
 * reflectively, and its transaction is placed on the context passed as the first argument. In
 * finish, the context's transaction is reset to null. Both steps only act when the objects carry
 * the expected mixin interfaces.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;

/**
 * Passes the transaction of the Lucee http tag to the HTTP context while execute() runs,
 * and clears it again afterwards.
 */
public class LuceeExecutor4PointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    return "lucee/runtime/tag/Executor4".equals(className) || "lucee/runtime/tag/Executor41".equals(className);
  }

  @Override
  public boolean matches(ClassLoader classLoader,
                         ClassReader classReader,
                         Class<?> clazz,
                         String className,
                         int access,
                         String name,
                         String desc,
                         String signature,
                         String[] exceptions) {
    // Every execute overload in either class is matched by name.
    return name.equals("execute");
  }

  @Override
  public IAdvice getAdvice(Object[] args) {
    return new AbstractAdvice(args) {

      @Override
      public void start(Object[] args) {
        try {
          super.start(args);

          // The first argument of execute is the HTTP context object.
          Object context = PointCutUtil.getMethodArgument(args, 0);

          Object target = PointCutUtil.getTarget(args);
          Object http = Reflection.castGetField("http", target);

          // If the tag or the context lacks its mixin, nothing is copied and execute runs as
          // usual.
          if (http instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin) {
            LuceeHTTPMixin.$fr$ILuceeHTTPMixin cast = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) http;

            ITransaction txn = cast.$fr$getTransaction();
            if (context instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
              BasicHTTPContextMixin.$fr$IBasicHTTPContext basicHTTPContext = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) context;
              // The tag's transaction is copied as it is, even when it is null.
              basicHTTPContext.$fr$setTransaction(txn);
            }
          }
        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        }
      }

      @Override
      public void finish(Object[] args) {
        try {
          super.finish(args);
          Object context = PointCutUtil.getMethodArgument(args, 0);
          if (context instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
            BasicHTTPContextMixin.$fr$IBasicHTTPContext basicHTTPContext = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) context;
            // After execute the context holds no transaction, whether or not one was set in start.
            basicHTTPContext.$fr$setTransaction(null);
          }
        } catch (Throwable t) {
          // Failures in either step are only debug-logged, so execute itself is never affected.
          PointCutUtil.debugLogException(t);
        }
      }
    };
  }

}
