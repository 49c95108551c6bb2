/*
 * Renames the active transaction after the Clojure handler when a Ring adapter handler class runs
 * its handle method. Class matching picks Ring classes whose direct superclass is Jetty's
 * AbstractHandler, and method matching picks handle. The advice then reads the wrapped handler and
 * uses its cleaned string form as a framework transaction name. The same name is stored as the
 * transaction pivot.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jetty;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

/**
 * Sets better Clojure Txn names when executing ring Clojure handlers.
 */
public class RingClojureTransactionNamePointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // Only the direct superclass is checked, so a Ring class that extends AbstractHandler through
    // an intermediate class is not matched.
    if (className.startsWith("ring/")) {
      String parent = classReader.getSuperName();
      return "org/eclipse/jetty/server/handler/AbstractHandler".equals(parent);
    }
    return false;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
                         String signature, String[] exceptions) {
    // Matching is by name alone, so every handle overload in a matched class gets the advice
    // whatever its descriptor.
    return name.equals("handle");
  }

  @Override
  public AbstractAdvice getAdvice(Object[] arguments) {
    return new AbstractAdvice(arguments) {

      private void setClojureTransactionName(BaseTransaction txn, Object[] args) {
        // The map is looked up reflectively on the instrumented object; if it, the "handle" entry
        // or its "handler" field is null, the transaction name is left unchanged.
        Map fnMap = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("__clojureFnMap", PointCutUtil.getTarget(args));
        if (fnMap != null) {
          Object obj = fnMap.get("handle");
          if (obj != null) {
            Object real = Reflection.castGetField("handler", obj);
            if (real != null) {
              txn.setTransactionName(new TransactionName(makeNiceClojure(String.valueOf(real)), TransactionName.Source.FRAMEWORK));
              txn.setInternalProperty("__txn_pivot", txn.getTransactionName().getName());
            }
          }
        }
      }

      private String makeNiceClojure(String handlerName) {
        // For a handler string such as "app.core$handler@5e3a", end is 8 and the result is
        // "app.core"; with no match, or a match at index 0, the whole string is kept.
        int end = handlerName.indexOf("$handler@");
        if (end > 0) {
          return handlerName.substring(0, end);
        }
        return handlerName;
      }

      @Override
      public void start(Object[] args) {
        try {
          // Nothing is started here; the name is only applied when a transaction is already active
          // on the thread, and any failure is only debug-logged so the handler itself still runs.
          BaseTransaction transaction = AgentImplementationHook.getTransit().getActiveTransaction();
          if (transaction != null) {
            setClojureTransactionName(transaction, args);
          }
        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        }
      }
    };
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
