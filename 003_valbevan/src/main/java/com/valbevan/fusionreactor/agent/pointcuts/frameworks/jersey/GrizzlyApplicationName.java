/*
 * Keeps a per-thread application name while Jersey's ApplicationHandler.handle runs, so other
 * classes in this package can read it through getName. start reads the fr.application.name entry
 * from the application's state properties and stores it in a static ThreadLocal. finish removes
 * it, so the value is visible only between the two calls on the handling thread. isActive reports
 * false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.HashMap;

public class GrizzlyApplicationName extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className.equals("org/glassfish/jersey/server/ApplicationHandler");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return name.equals("handle");
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void finish(Object[] args) {
				try {
					removeApp();
				} catch (Exception ignored) {
				}
			}

			@Override
			public void start(Object[] args) {
				try {

					Object target = PointCutUtil.getTarget(args);
					Object application = Reflection.getFieldValue("application", target);
					Object state = Reflection.getFieldValue("state", application);

					// A failure anywhere in this chain, including a missing properties map, is
					// swallowed and leaves nothing registered for the thread.
					@SuppressWarnings("unchecked") HashMap<String, String> props = (HashMap) Reflection.castGetDeclaredFieldRecursive("properties", state);
					String appName = props.get("fr.application.name");

					registerAppName(appName);

				} catch (Exception ignored) {

				}
			}
		};
	}

	private void removeApp() {
		appNames.remove();
	}

	/**
	 * This field is static, so all instances share one slot per thread. finish must run on the
	 * same thread as start for the removal to clear the value.
	 */
	private static ThreadLocal<String> appNames = new ThreadLocal<>();

	private void registerAppName(String appName) {
		appNames.set(appName);
	}

	static String getName() {
		return appNames.get();
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
