/*
 * Applies the inherited NewDriverConnectionPointCut behaviour to ColdFusion query-of-queries
 * classes under coldfusion/sql/imq. isActive returns false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

/**
 * QoQ PointCut
 * 
 */
public class ColdFusionQueryOfQueriesPointCut extends NewDriverConnectionPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		// Only interfaces the class's own bytecode lists are checked, so a subclass inheriting
		// java/sql/Driver is not matched.
		if (className != null && className.startsWith("coldfusion/sql/imq") && classReader.getInterfaces().length > 0
				&& Arrays.asList(classReader.getInterfaces()).contains("java/sql/Driver"))
		{
			return true;
		}

		return false;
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
