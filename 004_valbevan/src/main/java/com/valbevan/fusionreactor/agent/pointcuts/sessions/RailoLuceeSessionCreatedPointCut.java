/*
 * Instruments the constructors of the five Railo and five Lucee session-scope classes so that each
 * new scope counts as a new session for the application of the current master transaction.
 * classMatches picks the classes by exact internal name, and matches picks their constructors.
 * getAdapter wraps each picked method in an on-enter adapter, and getAdvice supplies advice whose
 * start calls newSession. newSession reads the active master transaction from the transit hook and
 * passes its application name to the shared SessionTracker.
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

/**
 * PointCut to capture the initialisation of the railo and lucee session scopes.
 * Both railo and lucee have 5 different java implementations.
 * <p>
 * A new session is recorded for the active application when one of them is constructed.
 *
 */
public class RailoLuceeSessionCreatedPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader,
			Class<?> classBeingRedefined, ClassLoader loader) {
		// A null name is rejected before the prefix tests, which would otherwise throw on it.
		if(className == null)
			return false;

		// The prefix only chooses which list to check, and names use the slash form, so
		// "railo/runtime/type/scope/session/SessionFile" matches while
		// "railo.runtime.type.scope.session.SessionFile" does not.
		if(className.startsWith("railo")) {
			return "railo/runtime/type/scope/session/SessionCache".equals(className)
					|| "railo/runtime/type/scope/session/SessionFile".equals(className)
					|| "railo/runtime/type/scope/session/SessionCookie".equals(className)
					|| "railo/runtime/type/scope/session/SessionDatasource".equals(className)
					|| "railo/runtime/type/scope/session/SessionMemory".equals(className);
		}

		if(className.startsWith("lucee")) {
			return "lucee/runtime/type/scope/session/SessionCache".equals(className)
					|| "lucee/runtime/type/scope/session/SessionFile".equals(className)
					|| "lucee/runtime/type/scope/session/SessionCookie".equals(className)
					|| "lucee/runtime/type/scope/session/SessionDatasource".equals(className)
					|| "lucee/runtime/type/scope/session/SessionMemory".equals(className);
		}

		// Any other class is rejected, including classes with the same simple names in other
		// packages.
		return false;
	}

	/**
	 * Every constructor of a matched class is selected whatever its descriptor, so each overloaded
	 * constructor gets the advice.
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader,
			Class<?> clazz, String className, int access, String name, String desc,
			String signature, String[] exceptions) {
		// The constructor for common session scopes
		return "<init>".equals(name);
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		// The adapter wraps the given visitor at the ASM5 API level, and the empty anonymous body
		// overrides nothing.
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access,
				name, desc, this){
		};
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args){
			@Override
			public void start(Object[] args) {
				// The base start runs first, so whatever it sets up for the advice is in place
				// before the session is counted.
				super.start(args);
				newSession();
			}
		};
	}

	/**
	 * Record a new session for the application of the active master transaction.
	 */
	private void newSession() {
		// Checking for a transit first keeps the chained call below from failing when no transit
		// is installed.
		if (AgentImplementationHook.getTransit() != null) {
			BaseTransaction activeMasterTransaction = AgentImplementationHook.getTransit()
					.getActiveMasterTransaction();
			// A scope built with no active master transaction is not counted.
			if (activeMasterTransaction != null) {
				ApplicationName applicationName = activeMasterTransaction.getApplicationName();
				String appName = applicationName.getName();
				// Each constructor call that gets here adds one session for that application name.
				SessionTracker.getInstance().createSession(appName);
			}
		}
	}

	@Override
	public boolean isActive() {
		// Always reports active, so the pointcut is never switched off here.
		return true;
	}
}
