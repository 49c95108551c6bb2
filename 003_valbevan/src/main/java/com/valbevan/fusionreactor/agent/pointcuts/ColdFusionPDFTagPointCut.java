/*
 * Records each execution of the cfpdf tag as a transaction of flavor "CFPDF" by advising
 * PDFTag.doEndTag with descriptor ()I. After the inherited start, an opened transaction gets the
 * tag's name, read reflectively from the intercepted tag object. The name is stored both as the
 * name property and as a "name=" description. canBeARecursiveSubTransaction returns false, and
 * failures in start are printed.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Transaction point cut for {@code <cfpdf>}
 * 
 */
public class ColdFusionPDFTagPointCut extends TransactionPointCut
{

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#classMatches(java.lang.String, com.valbevan.fusionreactor.ext.asm.ClassReader, java.lang.Class, java.lang.ClassLoader)
	 */
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader)
	{
		if (className != null && className.equals("coldfusion/tagext/lang/PDFTag")) //$NON-NLS-1$
			return true;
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
		// Name and descriptor must both match, so only the no-argument doEndTag returning int is
		// advised.
		return "doEndTag".equals(name) && "()I".equals(desc); //$NON-NLS-1$ //$NON-NLS-2$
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
					super.start(args);

					// Only when the inherited start produced a transaction; otherwise nothing is
					// set.
					if (transaction != null)
					{
						// args[1] is the intercepted PDFTag instance.
						Object applicationTag = args[1];
						// Calls the tag's name method through the Reflection helper; a non-String
						// result fails the cast and is printed below.
						String name = (String)Reflection.callMethod("name", null, applicationTag, null); //$NON-NLS-1$
						transaction.setProperty("name", name); //$NON-NLS-1$
						// For example a tag named report gives the description name=report.
						transaction.setProperty("description", "name=" + name); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}

			/* (non-Javadoc)
			 * @see com.valbevan.fusionreactor.agent.advice.AbstractAdvice#canBeARecursiveSubTransaction()
			 */
			@Override
			public boolean canBeARecursiveSubTransaction()
			{
				return false;
			}

			@Override
			public String getFlavor(Object[] args)
			{
				return "CFPDF";
			}

		};
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return true;
	}
}
