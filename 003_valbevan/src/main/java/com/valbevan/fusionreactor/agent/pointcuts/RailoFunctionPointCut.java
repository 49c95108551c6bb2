package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

/**
 * Treats udfCall on compiled CFML page classes as a transaction when the UDF's metadata names a
 * transaction flavor; inactive as shipped.
 */
public class RailoFunctionPointCut extends TransactionPointCut
{
	@Override
	public TransactionAdvice getAdvice(Object[] args)
	{
		return new TransactionAdvice(args)
		{
			String flavor = null;
			boolean trackedTransaction = false;

			@Override
			public void start(Object[] args)
			{
				try {
					String clazz = (String) args[0];
					Object target = args[1];
					String method = (String) args[2];
					String desc = (String) args[3];
					// Slot 4 is the intercepted method's argument array, and its element 1 is
					// taken as the UDF object.
					Object udf = ((Object[])args[4])[1];
	
					ObjectMethodInvoker omi;
					omi = new ObjectMethodInvoker(udf, "getMeta", null);
					
					Map metaData = (Map) omi.invoke(null);
					// Keys are checked in this order, so Transaction wins over BaseTransaction,
					// which wins over TrackedTransaction; a UDF without any of them starts no
					// transaction.
					if (metaData.containsKey("com.valbevan.apm.transit.txn.Transaction"))
					{
						flavor = (String) metaData.get("com.valbevan.apm.transit.txn.Transaction");
						trackedTransaction = false;
						super.start(args);
					}
					else if (metaData.containsKey("com.valbevan.apm.transit.txn.BaseTransaction"))
					{
						flavor = (String) metaData.get("com.valbevan.apm.transit.txn.BaseTransaction");
						trackedTransaction = false;
						super.start(args);
					}
					else if (metaData.containsKey("com.valbevan.apm.transit.txn.TrackedTransaction"))
					{
						flavor = (String) metaData.get("com.valbevan.apm.transit.txn.TrackedTransaction");
						trackedTransaction = true;
						super.start(args);
					}
				} catch (Throwable t) {
				}
			}

			@Override
			public String getFlavor(Object[] args)
			{
				// A null flavor means no metadata key matched, so the default flavor from the
				// superclass is used.
				if (flavor != null)
					return flavor;
				else
					return super.getFlavor(args);
			}

			@Override
			public boolean isTrackedTransaction(Object[] args)
			{
				return trackedTransaction;
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		// Matches names ending in "$cf" that contain no upper-case letters.
		if (className != null &&
			className.endsWith("$cf") &&
			className.toLowerCase().equals(className))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
			int access, String name, String desc, String signature, String[] exceptions)
	{
		return "udfCall".equals(name);
	}

	@Override
	public boolean isActive()
	{
		return false;
	}
}
