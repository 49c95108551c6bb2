package com.valbevan.fusionreactor.agent;

/**
 * These are indexes into the Object[] passed to the IAdvice start, finish and error methods.
 */
public interface IAgentConstants {
	public static final String FUSIONREACTOR_AGENT_MANAGEMENT_JAR =
			"com.valbevan.fusionreactor.resources/management/fr-management.jar";

	/*
	 Arguments passed into starting an advice.
	 Starting point of the pointcut
	 */
	public static final int STANDARD_POINTCUT_CLASSNAME_ARG = 0;
	public static final int STANDARD_POINTCUT_TARGET_ARG = 1;
	public static final int STANDARD_POINTCUT_METHOD_ARG = 2;
	public static final int STANDARD_POINTCUT_METHOD_DESC_ARG = 3;
	public static final int STANDARD_POINTCUT_METHOD_ARGUMENTS_ARG = 4;
	public static final int STANDARD_POINTCUT_PROPERTIES_ARG = 5;
	public static final int STANDARD_POINTCUT_TARGET_CLASS_ARG = 6;

	// Arguments passed into the finish method at the end
	public static final int STANDARD_POINTCUT_METHOD_ACCESS_ARG = 7;
	/**
	 * error reads indexes 8 and 9, so the arrays it gets must be at least ten long.
	 */
	public static final int STANDARD_POINTCUT_METHOD_RETURN_OPCODE_ARG = 8;
	public static final int STANDARD_POINTCUT_METHOD_RETURN_VALUE_ARG = 9;
}
