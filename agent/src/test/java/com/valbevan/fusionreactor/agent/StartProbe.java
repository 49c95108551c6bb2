package com.valbevan.fusionreactor.agent;

/**
 * A monitored application for the start test: reports which loader defined the management API, then idles
 * while the agent starts the framework.
 */
public class StartProbe {

    public static void main(String[] args) throws Exception {
        Class<?> management = Class.forName("java.management.fusionreactor.Management");
        System.out.println("PROBE management loader: " + (management.getClassLoader() == null ? "bootstrap" : management.getClassLoader()));
        System.out.flush();
        Thread.sleep(Long.parseLong(args[0]));
    }
}
