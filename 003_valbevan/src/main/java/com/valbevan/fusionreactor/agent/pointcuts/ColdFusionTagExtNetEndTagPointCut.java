package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * A PointCut to hook into the ColdFusion FTP {@code <cfftp>} and SMTP {@code <cfmail>} tags.
 * 
 */
public class ColdFusionTagExtNetEndTagPointCut extends TransactionPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		if (className != null && className.startsWith("coldfusion/tagext/net/"))
		{
			// This takes the simple class name, for example "coldfusion/tagext/net/MailTag" gives
			// "MailTag".
			String classNameEnding = className.substring(className.lastIndexOf('/') + 1);
			// This is a substring test against the list, so any fragment of it such as "Tag" or
			// "Mail" also matches.
			return "FtpTag,MailTag".contains(classNameEnding);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#matches(java.lang.ClassLoader, com.valbevan.fusionreactor.ext.asm.ClassReader,
	 * java.lang.Class, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String className, int access, String name,
			String desc, String signature, String[] exceptions)
	{
		return "doEndTag".equals(name) && "()I".equals(desc);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}
}
