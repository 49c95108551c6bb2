package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

/**
 * This PointCut will instrument the buttonClick events from Vaadin.
 */
public class ClickListenerPointCut extends TransactionPointCut {
	/**
	 * Check if the class implements the Vaadin button ClickListener
	 * @param className the instrumented class
	 * @param classReader the constant pool
	 * @param classBeingRedefined the class being redefined
	 * @param loader the class loader
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Only directly declared interfaces are checked, so a class that inherits ClickListener
		// through a superclass does not match.
		return Arrays.asList(classReader.getInterfaces()).contains("com/vaadin/ui/Button$ClickListener");
	}

	/**
	 * see if function is active
	 * @param classLoader the classloader
	 * @param classReader the constant pool
	 * @param clazz the Class for this classreader
	 * @param className the instrumented class
	 * @param access the access level
	 * @param name the name of the function
	 * @param desc the JVM descriptor of the function
	 * @param signature the JVM signature for the function
	 * @param exceptions the exceptions
	 * @return if this function is instrumented
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
												 int access, String name, String desc, String signature, String[] exceptions) {
		return "buttonClick".equals(name);
	}

	/**
	 * Return a advice for this function
	 * @param args all the passed in arguments
	 * @return a {@link TransactionAdvice} instrumenting this function
	 */
	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);
					// Naming is skipped when the base start did not produce a transaction.
					if (getTransaction() != null) {
						String className = args[1].getClass().getName();
						// The simple name is cut at the last '$', so this expects a nested or
						// anonymous listener; a top-level class has no '$', substring throws, and
						// the catch below drops the naming. Example: "a.b.Main$1" gives "Main".
						className = className.substring(className.lastIndexOf(".") + 1, className.lastIndexOf("$"));
						// The first argument of buttonClick is the click event, which is asked for
						// its button.
						Object obj = Reflection.callMethod("getButton", null, ((Object[]) args[4])[0], null);
						StringBuilder desc = new StringBuilder(className);
						desc.append("::");
						// Example: class "Main" and caption "Save" give "Main::Save".
						desc.append((String) Reflection.callMethod("getCaption", null, obj, null));
						AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(), new TransactionName(desc.toString(), TransactionName.Source.FRAMEWORK));
						getTransaction().setDescription(desc.toString());
						getTransaction().setSubFlavour("Event");
					}
				} catch (Exception e) {}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "Vaadin";
			}
		};
	}

	/**
	 * The pointcut is inactive by default
	 * @return false
	 */
	@Override
	public boolean isActive() {
		// Returning false keeps this pointcut inactive by default.
		return false;
	}
}
