/*
 * Counts a new session in the shared SessionTracker each time one of the listed Railo or Lucee
 * session scope classes is constructed. classMatches accepts five concrete scope classes per
 * engine, and matches selects their constructors. getAdapter wraps those constructors in an
 * OnMethodEnterAdviceAdapter, and the advice's start calls newSession. newSession names the
 * session after the active master transaction's application.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class RailoLuceeSessionCreatedPointCut extends AbstractPointCut {
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // A null class name is rejected here, before startsWith could be called on it.
        if (className == null) {
            return false;
        }
        // The prefix only chooses which list of five exact names to compare against; a class under
        // either prefix that is not listed is not matched.
        if (className.startsWith("railo")) {
            return "railo/runtime/type/scope/session/SessionCache".equals(className) ||
                    "railo/runtime/type/scope/session/SessionFile".equals(className) ||
                    "railo/runtime/type/scope/session/SessionCookie".equals(className) ||
                    "railo/runtime/type/scope/session/SessionDatasource".equals(className) ||
                    "railo/runtime/type/scope/session/SessionMemory".equals(className);
        } else if (className.startsWith("lucee")) {
            return "lucee/runtime/type/scope/session/SessionCache".equals(className) ||
                    "lucee/runtime/type/scope/session/SessionFile".equals(className) ||
                    "lucee/runtime/type/scope/session/SessionCookie".equals(className) ||
                    "lucee/runtime/type/scope/session/SessionDatasource".equals(className) ||
                    "lucee/runtime/type/scope/session/SessionMemory".equals(className);
        }

        // Names outside both prefixes are never matched.
        return false;
    }


    public boolean matches(ClassLoader classLoader, ClassReader classReader,
                           Class<?> clazz, String className, int access, String name,
                           String desc, String signature, String[] exceptions) {
        // Every constructor overload of a matched class is selected, whatever its descriptor.
        return "<init>".equals(name);
    }

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM7, methodVisitor, className, access, name, desc, this) {
        };
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                newSession();

            }
        };
    }

    /**
     * Static and package-private, so it can be called without a pointcut instance. If the transit
     * hook is unset or no master transaction is active, nothing is counted. Otherwise the
     * transaction's application name becomes the key given to createSession.
     */
    static void newSession() {
        if (AgentImplementationHook.getTransit() != null) {
            BaseTransaction activeMasterTransaction = AgentImplementationHook.getTransit().getActiveMasterTransaction();
            if (activeMasterTransaction != null) {
                ApplicationName applicationName = activeMasterTransaction.getApplicationName();
                String appName = applicationName.getName();

                SessionTracker.getInstance().createSession(appName);
            }
        }
    }

    @Override
    public boolean isActive() {
        // Overrides the base class's answer with a constant true.
        return true;
    }
}
