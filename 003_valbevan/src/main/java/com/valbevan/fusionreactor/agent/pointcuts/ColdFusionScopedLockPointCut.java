/*
 * Measures waits for a ColdFusion scope lock as a transaction of flavor "CFLockWait::Scope" by
 * advising LockManager.requestScopedLock. After the inherited start, an existing transaction is
 * described by the scope, lock type and timeout read from the call's arguments. On error the
 * transaction is flagged timedout and its description gains a "[TIMEDOUT]," prefix. super.finish
 * runs in a finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * 
 * Scope Lock PointCut
 * 
 * Currently inactive.
 * 
 */
public class ColdFusionScopedLockPointCut extends TransactionPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		return "coldfusion/runtime/LockManager".equals(className);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		return "requestScopedLock".equals(name);
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut#getAdvice(java.lang.Object[])
	 */
	@Override
	public TransactionAdvice getAdvice(Object[] args)
	{
		return new TransactionAdvice(args){

			@Override
			public void start(Object[] args)
			{
				try
				{
					// Runs the inherited start first; a null transaction afterwards means nothing
					// is described.
					super.start(args);

					if (getTransaction() != null)
					{
						// The indexes differ from the named lock: 0 is the scope, 2 the Boolean
						// read-only flag and 3 the Long timeout, while index 1 is not read.
						Object[] methodsArgs = (Object[])args[4];
						String type = ((Boolean)methodsArgs[2]) ? "readonly" : "exclusive"; //$NON-NLS-1$ //$NON-NLS-2$
						long timeout = -1;

						try
						{
							// A null or non-Long value leaves -1; a value of 10000 becomes 10,
							// with any remainder dropped.
							timeout = ((Long)methodsArgs[3]) / 1000;
						}
						catch (Exception e)
						{
						}

						// For example scope application, read-only false and timeout 10000 give
						// scope=application,type=exclusive,timeout=10.
						getTransaction().setProperty("description", "scope=" + methodsArgs[0] + ",type=" + type + ",timeout=" + timeout); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Throwable t)
				{
				}
			}

			@Override
			public void error(Object[] args)
			{
				try
				{
					if (getTransaction() != null)
					{
						getTransaction().setProperty("timedout", "true");
						getTransaction().setProperty("description", "[TIMEDOUT]," + getTransaction().getProperty("description"));
					}
				}
				catch (Throwable t)
				{
				}
				finally
				{
					// Placed in finally so the transaction is finished whether or not the
					// properties could be set.
					super.finish(args);
				}
			}

			/* (non-Javadoc)
			 * @see com.valbevan.fusionreactor.agent.advice.AbstractAdvice#getFlavor(java.lang.Object[])
			 */
			@Override
			public String getFlavor(Object[] args)
			{
				return "CFLockWait::Scope";
			}

		};
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}
}
