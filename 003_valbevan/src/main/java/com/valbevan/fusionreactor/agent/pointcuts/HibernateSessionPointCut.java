/*
 * Times Hibernate `Session` operations as `"Hibernate"` transactions. Only the two `SessionImpl`
 * class names are advised, and methods are chosen by name from a fixed list. After `super.start`
 * opens a transaction, the advice sets its sub-flavour to the method name. The `"description"`
 * property is a compact dump of the call arguments when the system property is present, and
 * otherwise the method name.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Collection;

public class HibernateSessionPointCut extends TransactionPointCut {


	/**
	 * Read once when the class initialises. Only the property's presence counts, not its value.
	 */
	private static boolean recordSessionArguments = System.getProperty("fr.hibernatesessionpointcut.recordsessionarguments") != null;

	@Override
	public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
		if ("org/hibernate/impl/SessionImpl".equals(className) || "org/hibernate/internal/SessionImpl".equals(className)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
		// Names only, so every overload of these methods is advised.
		return "delete".equals( name ) ||
				"find".equals( name ) ||
				"get".equals( name ) ||
				"list".equals( name ) ||
				"load".equals( name ) ||
				"merge".equals( name ) ||
				"persist".equals( name ) ||
				"persistOnFlush".equals( name ) ||
				"replicate".equals( name ) ||
				"save".equals( name ) ||
				"saveOrUpdate".equals( name ) ||
				"saveOrUpdateCopy".equals( name ) ||
				"update".equals( name ) ||
				"flush".equals( name ) ||
				"refresh".equals( name );
	}

	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(final Object[] args)
			{
				try
				{
					super.start( args );

					if( this.getTransaction() != null ) {

						if(recordSessionArguments) {

							// Argument texts are joined with no separator inside one pair of
							// brackets. For example, `("Order", 42)` yields `"[Order42]"`. A null
							// argument or element throws at `toString`, and the catch then leaves
							// description and sub-flavour unset.
							StringBuffer methodArgsString = new StringBuffer();

							Object[] methodArgs = (Object[]) args[4];

							methodArgsString.append("[");

							for(Object methodArg : methodArgs) {

								String argValue = "";

								int charLimit = 64;

								if (methodArg instanceof Collection) {

									// Collections are turned into arrays so their elements are
									// concatenated the same way.
									methodArg = ((Collection<?>) methodArg).toArray();
								}

								if (methodArg instanceof Object[]) {
									for (int i = 0; (argValue.length() < charLimit) && (i < ((Object[]) methodArg).length); i++) {
										argValue += ((Object[]) methodArg)[i].toString();
									}
								} else {

									argValue = methodArg.toString();
								}


								if(!argValue.isEmpty()) {

									methodArgsString.append(argValue.substring(0, argValue.length() <= charLimit ? argValue.length() : charLimit));
								}
							}

							methodArgsString.append("]");

							this.getTransaction().setProperty("description", methodArgsString.toString());

						} else {

							// Without argument recording, the description is simply the
							// intercepted method's name, e.g. `"save"`.
							this.getTransaction().setProperty( "description", (String) args[2] );
						}

						this.getTransaction().setSubFlavour( (String) args[2] );
					}
				}
				catch( Throwable ignored )
				{
				}
			}

			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}

			@Override
			public String getFlavor( final Object[] args )
			{
				return "Hibernate";
			}
		};
	}
}
