/*
 * Times a Vert.x event bus delivery as a transaction by matching the run method of the class named
 * in clazz. Its advice reads the message and handler from fields of the instrumented object and
 * skips excluded addresses. It then starts the transaction and names it after the handler's simple
 * class name. Both system properties are read once, at class load, and isActive reports false.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.vertx.FusionReactorVertxBaseMessageMixin;

public class VertxHandlePointCut extends TransactionPointCut {

	/**
	 * Presence alone turns body capture on; the property's value is ignored.
	 */
	private static boolean recordMessageBody = System.getProperty("fr.vertxmessage.recordmessagebody") != null;

	private static String excludeAddresses = System.getProperty("fr.vertx.exclude.addresses");

	/**
	 * Slash-form JVM class name compared exactly in classMatches; being static, a setClassName
	 * call changes it for every instance.
	 */
	public static String clazz = "org/vertx/java/core/eventbus/impl/DefaultEventBus$11";

	public static void setClassName(String className) {
		clazz = className;
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
								ClassLoader loader) {
		return clazz.equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
						   int access, String name, String desc, String signature, String[] exceptions) {
		return "run".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {
					// args[1] is the instrumented object. A failed read or cast lands in the catch
					// before super.start, so no transaction begins.
					FusionReactorVertxBaseMessageMixin message = (FusionReactorVertxBaseMessageMixin) Reflection
							.getDeclaredFieldValue("val$msg",
									args[1]);

					StringBuilder builder = new StringBuilder("/");
					builder.append(message.address());
					builder.append("/");

					// Skip messages sent to excluded addresses
					if (VertxHandlePointCut.excludeAddresses != null && VertxHandlePointCut.excludeAddresses.contains(builder)) {
						return;
					}

					super.start(args);

					if (getTransaction() != null) {

						getTransaction().setSubFlavour("Handle");
						getTransaction().setProperty("address", message.address());
						String replyAddress = message.replyAddress();
						if (replyAddress != null) {
							getTransaction().setProperty("replyAddress", replyAddress);
						}

						// Let's store off the body too, so we can capture that if required
						if (VertxHandlePointCut.recordMessageBody) {
							getTransaction().setProperty("body", message.body());
						}

						// Runs after the transaction exists, so a failure here leaves it started
						// with address properties but without description or framework name.
						Object obj = Reflection.getDeclaredFieldValue("val$holder", args[1]);
						String handler = Reflection.getDeclaredFieldValue("handler", obj).getClass()
								.getName();
						// Keeps the text after the last dot: "com.x.MyHandler" gives "MyHandler".
						// A name with no dot gives -1 + 1 = 0, so the whole name is kept.
						String shortName = handler.substring(handler.lastIndexOf(".") + 1, handler.length());
						// Lets give some initial context about what we are capturing
						getTransaction().setProperty("description", shortName);

						AgentImplementationHook.getTransit().getTransactionNamingService()
								.setTransactionName(getTransaction(),
										new TransactionName(shortName, TransactionName.Source.FRAMEWORK));
					}

				}
				catch (Exception e) {
					// ignore
				}

			}

			@Override
			public String getFlavor(Object[] args) {
				return "Vertx";
			}
		};
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
