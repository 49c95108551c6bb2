/*
 * Records a new Railo or Lucee session by advising the constructors of the concrete session scope
 * classes. The custom adapter weaves the advice in. On start, the advice reads the application
 * name from the active master transaction and records a session under it. Only the five storage
 * variants listed for each engine are matched. Sessions created while no master transaction is
 * active are not recorded.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import static com.valbevan.fusionreactor.ext.asm.Opcodes.ASM5;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class RailoLuceeSessionCreatedPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String name, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // A null name is rejected first. The engine prefix then picks which list of five class names
    // to test, and any other prefix returns false.
    if (name == null) {
      return false;
    } else if (name.startsWith("railo")) {
      // ensure that the context we are modifying is the Session and not
      // application Context
      return "railo/runtime/type/scope/session/SessionCache".equals(name)
          || "railo/runtime/type/scope/session/SessionFile".equals(name)
          || "railo/runtime/type/scope/session/SessionCookie".equals(name)
          || "railo/runtime/type/scope/session/SessionDatasource".equals(name)
          || "railo/runtime/type/scope/session/SessionMemory".equals(name);
    } else if (name.startsWith("lucee")) {
      // ensure that the context we are modifying is the Session and not
      // application Context
      return "lucee/runtime/type/scope/session/SessionCache".equals(name)
          || "lucee/runtime/type/scope/session/SessionFile".equals(name)
          || "lucee/runtime/type/scope/session/SessionCookie".equals(name)
          || "lucee/runtime/type/scope/session/SessionDatasource".equals(name)
          || "lucee/runtime/type/scope/session/SessionMemory".equals(name);
    }
    return false;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
      int access, String methodName, String descriptor, String signature, String[] exceptions) {
    // Every constructor of a matched class is advised, whatever its descriptor.
    return "<init>".equals(methodName);
  }

  @Override
  public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String methodName,
      String descriptor) {
    // The anonymous subclass adds no overrides; it only builds OnMethodEnterAdviceAdapter at the
    // ASM5 API level with this pointcut as the advice source.
    return new OnMethodEnterAdviceAdapter(cn, ASM5, methodVisitor, className, access, methodName, descriptor, this) {

    };
  }

  @Override
  public IAdvice getAdvice(Object args[]) {
    AbstractAdvice advice = new AbstractAdvice(args) {
      @Override
      public void start(Object[] args) {
        // The superclass start runs before the session is recorded.
        super.start(args);
        newSession();
      }
    };
    return advice;
  }

  private void newSession() {
    BaseTransaction transaction = AgentImplementationHook.getTransit().getActiveMasterTransaction();
    // Without an active master transaction, the constructor runs but no session is recorded.
    if (transaction != null) {
      ApplicationName applicationName = transaction.getApplicationName();
      String name = applicationName.getName();
      SessionTracker.getInstance().createSession(name);
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
