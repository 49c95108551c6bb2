/*
 * Matches classes and methods against user regular expressions for the exit side of a transaction.
 * It takes its flavor and tracked flag from the enter pointcut it was built with, not from its own
 * arguments. The inherited exit advice reads that flavor from the properties to choose which open
 * transaction to close. It walks up to 100 parents and closes the first one whose flavor starts
 * with it.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDefinedTransactionOnMethodExitPointCut extends TransactionOnMethodExitPointCut {

	private Pattern classPattern;
	private Pattern methodPattern;
	private String classPatternDefinition;
	private String methodPatternDefinition;

	public UserDefinedTransactionOnMethodExitPointCut(String classPatternDefinition, String methodPatternDefinition,
			TransactionOnMethodEnterPointCut onMethodEnterPointCut)
					throws PointCutException {
		// The super constructor throws PointCutException for a null enter pointcut before any
		// pattern is compiled.
		super(onMethodEnterPointCut);

		this.classPatternDefinition = classPatternDefinition;
		this.methodPatternDefinition = methodPatternDefinition;	
	
		classPattern = Pattern.compile(this.classPatternDefinition);
		methodPattern = Pattern.compile(this.methodPatternDefinition);

	}

	public UserDefinedTransactionOnMethodExitPointCut(){
		super();
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader,
			Class<?> classBeingRedefined,
			ClassLoader loader) {

		Matcher m = classPattern.matcher(className);

		return m.matches();

	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader,
			Class<?> clazz,
			String className,
			int access,
			String name,
			String desc,
			String signature,
			String[] exceptions) {

		// As on the enter side, the concatenated name and descriptor must match in full, because
		// matches is used rather than find.
		Matcher m = methodPattern.matcher(name+desc);
		if (m.matches()) { 
			return true; 
		} 

		return false;
	}


	/**
	 * This returns the flavour and tracked transaction values from the {@link TransactionOnMethodEnterPointCut} associated with this class
	 */
	@Override
	public Object[] getProperties(){
		// An enter pointcut with flavor "MyFlavor" and tracked false gives {"MyFlavor", "false"}.
		// The exit advice then closes the nearest transaction whose flavor starts with "MyFlavor".
		return new Object[] {new String(getOnMethodEnterPointCut().getFlavor()), "" + getOnMethodEnterPointCut().isTrackedTransaction()};
	}
}
