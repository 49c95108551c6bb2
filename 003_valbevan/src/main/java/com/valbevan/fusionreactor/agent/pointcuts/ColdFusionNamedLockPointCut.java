/*
 * Measures waits for a ColdFusion named lock as a transaction of flavor "CFLockWait::Named" by
 * advising LockManager.requestNamedLock. After the inherited start, an existing transaction gets a
 * description built from the lock name, the read-only flag and the timeout among the call's
 * arguments. error marks the transaction timed out and prefixes its description with
 * "[TIMEDOUT],". It runs super.finish in a finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Named lock PointCut
 * 
 * Currently inactive.
 * 
 */
public class ColdFusionNamedLockPointCut extends TransactionPointCut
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
		return "requestNamedLock".equals(name);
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
					// The inherited start runs first; if it opened no transaction, nothing more is
					// done.
					super.start(args);

					if (getTransaction() != null)
					{
						// Read as index 0 the lock name, 1 a Boolean read-only flag and 2 a Long
						// timeout.
						Object[] methodsArgs = (Object[])args[4];
						String type = ((Boolean)methodsArgs[1]) ? "readonly" : "exclusive"; //$NON-NLS-1$ //$NON-NLS-2$
						// Stays -1 when the timeout is missing or not a Long; otherwise it is
						// divided by 1000 with truncation, so 2500 becomes 2.
						long timeout = -1;
						
						try
						{
							timeout = ((Long)methodsArgs[2]) / 1000;
						}
						catch (Exception e)
						{
						}

						// For example name cart, read-only true and timeout 5000 give
						// name=cart,type=readonly,timeout=5.
						getTransaction().setProperty("description", "name=" + methodsArgs[0] + ",type=" + type + ",timeout=" + timeout); //$NON-NLS-1$ //$NON-NLS-2$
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
					// In the finally block finish runs even if setting the properties throws.
					super.finish(args);
				}
			}

			/* (non-Javadoc)
			 * @see com.valbevan.fusionreactor.agent.advice.AbstractAdvice#getFlavor(java.lang.Object[])
			 */
			@Override
			public String getFlavor(Object[] args)
			{
				return "CFLockWait::Named";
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
