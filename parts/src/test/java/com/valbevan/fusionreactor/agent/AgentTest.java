package com.valbevan.fusionreactor.agent;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.Test;

/**
 * The agent's start, where the jar path is taken from a -javaagent option that names no fusionreactor.jar.
 */
public class AgentTest {

    @Test
    public void agentPropertiesAreEmptyWithoutAJarPath() throws Exception {
        Method read = Agent.class.getDeclaredMethod("getAgentTransformerProperties");
        read.setAccessible(true);
        System.setProperty("fr.useinput.args.jarpath", "true");
        try {
            assertTrue(((Properties) read.invoke(null)).isEmpty());
        } finally {
            System.clearProperty("fr.useinput.args.jarpath");
        }
    }
}
