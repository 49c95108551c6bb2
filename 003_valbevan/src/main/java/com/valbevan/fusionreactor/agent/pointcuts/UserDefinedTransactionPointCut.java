/*
 * Turns every method whose class name and name-plus-descriptor fully match two user regular
 * expressions into one transaction. It uses TransactionAdvice with its flavor and tracked lookups
 * overridden. The constructor stores the flavor and tracked flag, and getProperties packs them as
 * strings. The advice reads them back from the properties array at args[5], so the two must agree
 * on order: flavor at position 0, tracked text at position 1.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDefinedTransactionPointCut extends TransactionPointCut  {

	private Pattern classPattern;
	private Pattern methodPattern;
	private String classPatternDefinition;
	private String methodPatternDefinition;
	private String flavor;
	private boolean trackedTransaction = false;

	public UserDefinedTransactionPointCut(String classPatternDefinition, String methodPatternDefinition,
			String flavor, boolean tracked)
			throws PointCutException {

		// Only the flavor is checked here. A null pattern definition fails later, inside
		// Pattern.compile.
		if(flavor == null) {
			throw new PointCutException("Flavor Cannot be null");
		} 

		this.flavor = flavor;
		this.trackedTransaction = tracked;

		this.classPatternDefinition = classPatternDefinition;
		this.methodPatternDefinition = methodPatternDefinition;

		classPattern = Pattern.compile(this.classPatternDefinition);
		methodPattern = Pattern.compile(this.methodPatternDefinition);

	}

	public UserDefinedTransactionPointCut(){
	}


	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public String getFlavor(Object[] args) { 
				// Position 0 is the flavor placed there by getProperties.
				Object[] pointCutDefinition = (Object[])args[5];
				return (String) pointCutDefinition[0]; 
			}

			@Override
			public boolean isTrackedTransaction(Object[] args){
				Object[] pointcutProperties = (Object[])args[5];
				// Boolean parsing ignores case. "true" or "TRUE" gives true, and any other text,
				// including null, gives false.
				return new Boolean((String)pointcutProperties[1]).booleanValue();
			}
		};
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

		Matcher m = methodPattern.matcher(name+desc);
		if (m.matches()) { 
			return true; 
		} 

		return false;
	}

	public String getFlavor() {
		return flavor;
	}

	public boolean isTrackedTransaction() {
		return trackedTransaction;
	}
	
	@Override
	public Object[] getProperties(){
		// The flavor is returned as is; the tracked flag becomes "true" or "false".
		return new Object[] {getFlavor(), "" + isTrackedTransaction()};
	}
}
