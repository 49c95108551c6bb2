/*
 * Holds constants shared by the agent: the class-path location of the management jar, and the
 * position of each argument in the standard pointcut argument array.
 */
package com.valbevan.fusionreactor.agent;

/**
 * Some constants that are used throughout the agent
 */
public interface IAgentConstants {

    /**
     * Agent.premain loads this resource through its own class loader and writes it into the
     * instance folder as fr-management.jar.
     */
    public static final String FUSIONREACTOR_AGENT_MANAGEMENT_JAR = "com.valbevan.fusionreactor.resources/management/fr-management-1.1.0.jar";

    // argument indices of the standard pointcut
    public static final int STANDARD_POINTCUT_METHOD_RETURN_VALUE_ARG = 9;
    public static final int STANDARD_POINTCUT_METHOD_RETURN_OPCODE_ARG = 8;
    public static final int STANDARD_POINTCUT_METHOD_ACCESS_ARG = 7;
    public static final int STANDARD_POINTCUT_TARGET_CLASS_ARG = 6;
    public static final int STANDARD_POINTCUT_PROPERTIES_ARG = 5;
    public static final int STANDARD_POINTCUT_METHOD_ARGUMENTS_ARG = 4;
    public static final int STANDARD_POINTCUT_METHOD_DESC_ARG = 3;
    public static final int STANDARD_POINTCUT_METHOD_ARG = 2;
    public static final int STANDARD_POINTCUT_TARGET_ARG = 1;
    /**
     * Together these indices cover 0 through 9, each used once.
     */
    public static final int STANDARD_POINTCUT_CLASSNAME_ARG = 0;
}
