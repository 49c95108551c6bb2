/*
 * Marks methods as transaction entry points when two user-supplied regular expressions match. One
 * pattern is tested against the class name and the other against the method name joined to its
 * descriptor. The flavor and tracked flag go up to the enter pointcut base. getProperties packs
 * both as strings for the advice.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDefinedTransactionOnMethodEnterPointCut extends TransactionOnMethodEnterPointCut {

	private Pattern classPattern;
	private Pattern methodPattern;
	private String classPatternDefinition;
	private String methodPatternDefinition;
	
	public UserDefinedTransactionOnMethodEnterPointCut(String classPatternDefinition, String methodPatternDefinition,
			String flavor, boolean tracked)
			throws Exception {
		super(flavor, tracked);
		
		this.classPatternDefinition = classPatternDefinition;
		this.methodPatternDefinition = methodPatternDefinition;	
	
		// Pattern.compile rejects a malformed or null definition with an exception, so a bad
		// pattern fails construction.
		classPattern = Pattern.compile(this.classPatternDefinition);
		methodPattern = Pattern.compile(this.methodPatternDefinition);

	}
	
	public UserDefinedTransactionOnMethodEnterPointCut(){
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
		
		// Name and descriptor are joined with no separator. For example, "doGet" and "(I)V" give
		// "doGet(I)V", and the whole string must match.
		Matcher m = methodPattern.matcher(name+desc);
		if (m.matches()) { 
			return true; 
		} 
		
		return false;
	}
	
	@Override
	public Object[] getProperties(){
		// The tracked flag travels as text, "true" or "false".
		return new Object[] {new String(getFlavor()), "" + isTrackedTransaction()};
	}

}
