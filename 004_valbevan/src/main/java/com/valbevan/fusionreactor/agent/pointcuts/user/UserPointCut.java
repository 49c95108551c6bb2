/*
 * Builds a pointcut from a JSON definition and applies it to methods chosen by class name,
 * required interfaces, and method name or descriptor. The constructor reads every setting once,
 * and classMatches and matches then decide where the advice goes. getAdvice uses the transaction
 * flag to choose between two kinds of advice. Transaction advice fills the transaction with values
 * read by field path, the method arguments, a description and a name, and adds the returned value
 * on finish. The other advice times each call in milliseconds and posts the time as a metric named
 * after the pointcut.
 */
package com.valbevan.fusionreactor.agent.pointcuts.user;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONArray;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * A pointcut that has been defined by a user.
 */
public class UserPointCut extends AbstractPointCut {
	private final String            name;
	private final String            className;
	private final String            methodName;
	private final String            methodDesc;
	private final Set<String>       interfaces;
	private final Set<String>       paths;
	private final boolean           transaction;
	private final boolean           tracked;
	private final boolean           aggregate;

	public UserPointCut(JSONObject json) {
		this.name = (String) json.get("name");
		this.className = (String) json.get("className");
		this.methodName = (String) json.get("methodName");
		this.methodDesc = (String) json.get("methodDesc");
		this.interfaces = new HashSet<>((JSONArray) json.get("interfaces"));
		this.paths = new HashSet<>((JSONArray) json.get("paths"));
		// Going through String.valueOf means a missing key becomes "null" and so false; only a
		// value whose text is "true", ignoring case, gives true, whether it is stored as a Boolean
		// or a String.
		this.transaction = Boolean.valueOf(String.valueOf(json.get("transaction")));
		this.tracked = Boolean.valueOf(String.valueOf(json.get("tracked")));
		this.aggregate = Boolean.valueOf(String.valueOf(json.get("aggregate")));


		// These checks run after every field is set: a definition needs a class name or at least
		// one interface, and a method name or a descriptor.
		if(className == null && interfaces.size() == 0) throw new IllegalArgumentException("Class name, or interfaces must be specified.");
		if(methodName == null && methodDesc == null) throw new IllegalArgumentException("Must specify method name or description");

	}

	@Override
	public String getPointCutName() {
		return name;
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
			Class<?> classBeingRedefined, ClassLoader loader) {
		// A configured class name must equal the given name exactly; with no class name, every
		// class passes this step.
		if(this.className != null && !className.equals(this.className))
			return false;

		if(interfaces == null || interfaces.size() == 0)
			return true;

		// Every listed interface is required, so with interfaces {A, B} a class that implements
		// only A is rejected.
		for(String anInterface : interfaces) {
			if(!PointCutUtil.implementsInterface(classReader, anInterface, loader))
				return false;
		}
		return true;
	}

	/**
	 * Match against either the name or description.
	 * @return Whether or not to apply this point cut.
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader,
			Class<?> clazz, String className, int access, String name, String desc,
			String signature, String[] exceptions) {

		// The name takes priority: when both are set only the name is compared, so all overloads
		// with that name match, and the descriptor is used only when no name is given.
		return methodName == null ? methodDesc.equals(desc) : methodName.equals(name);
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		if (transaction) {
			return new TransactionAdvice(args) {
				public void start(final Object[] args) {
					try {
						super.start(args);
						BaseTransaction transaction = getTransaction();
						// With no transaction, nothing else is recorded for this call.
						if (transaction == null)
							return;

						final Object target = PointCutUtil.getTarget(args);

						// Each path becomes a property keyed by the path text itself, with its
						// value read from the target object's fields.
						for (String path : paths) {
							Object byPath = Reflection.castGetDeclaredFieldRecursiveByPath(path, target);
							transaction.setProperty(path, byPath);
						}

						final Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
						// Arguments are stored as text by position, so a call with (5, null) sets
						// method_argument_0 to "5" and method_argument_1 to "null".
						for (int i = 0; i < methodArguments.length; i++) {
							Object methodArgument = methodArguments[i];
							transaction.setProperty("method_argument_" + i, String.valueOf(methodArgument));
						}

						// Class.toString adds the "class " prefix, so a pointcut named myCut on
						// com.x.Foo#bar gives "myCut: class com.x.Foo#bar".
						transaction.
								setDescription(getPointCutName() + ": "
										+ target.getClass()
										+ "#" + PointCutUtil.
										getMethodName(args));


						ITransit transit = AgentImplementationHook.getTransit();

						if (transit != null) {
							ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
							if (transactionNamingService != null) {
								// The transaction is named after the pointcut with FRAMEWORK as
								// the source; this is skipped when there is no transit or no
								// naming service.
								transactionNamingService.setTransactionName(transaction, getPointCutName(), TransactionName.Source.FRAMEWORK);
							}
						}
					} catch (Exception e) {
						// Any failure while recording is logged at FINEST and is not rethrown.
						IFusionLoggerService logger = FusionLoggerServiceHook.getLogger();
						logger.log(
								"pointcuts",
								Level.FINEST,
								"Error executing pointcut: " + name, e);
					}
				}

				@Override
				public String getFlavor(Object[] args) {
					return name;
				}

				@Override
				public void finish(Object[] args) {
					try {
						BaseTransaction transaction = getTransaction();
						if (transaction == null)
							return;

						final Object returnedValue = PointCutUtil.getReturnedValue(args);
						// A null return value leaves no "returned" property.
						if (returnedValue == null)
							return;

						transaction.setProperty("returned", String.valueOf(returnedValue));

					} catch (Exception e) {
						IFusionLoggerService logger = FusionLoggerServiceHook.getLogger();
						logger.log(
								"pointcuts",
								Level.FINEST,
								"Error executing pointcut: " + name, e);
					}finally {
						// The base finish sits in finally, so it runs even when recording the
						// return value fails.
						super.finish(args);
					}
				}

				public void error(final Object[] args) {
					super.error(args);
				}

				@Override
				public boolean isTrackedTransaction(Object[] args) {
					// Comes straight from the "tracked" setting.
					return tracked;
				}
			};
		}
		// Not a transaction: post the execution time as a metric
		return new AbstractAdvice(args) {
			// The start time is kept on the advice instance, so start must run before finish on
			// the same instance; a start at 1000 and a finish at 1250 posts 250.
			private long start;
			public void start(Object[] args) {
				start = System.currentTimeMillis();
			}
			public void finish(Object[] args) {
				long end = System.currentTimeMillis();
				FRAPI instance = FRAPI.getInstance();
				if (instance != null) {
					// Chooses an aggregate metric or a plain one; nothing is posted when FRAPI has
					// no instance.
					if(aggregate) {
						instance.postNumericAggregateMetric(name, end - start);
					}else {
						instance.postMetric(name, end - start);
					}
				}
			}
		};
	}
}
