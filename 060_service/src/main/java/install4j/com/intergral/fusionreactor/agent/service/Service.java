/*
 * Starts the service on Unix by setting launcher system properties, then passing a fixed main
 * class name, an id string, a property table and the unchanged command-line arguments to
 * UnixLauncher.start.
 */
package install4j.com.intergral.fusionreactor.agent.service;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

// Emulate the launcher EXE for unix.
public final class Service {

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private Service() {
    }

    /**
     * The system properties are set before start is called so the launcher can read them.
     */
    public static void main(String[] args) {
        System.setProperty("install4j.launcherId", "63");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.valbevan.fusionreactor.agent.service.Service", null, "fabb687d", getProperties(), args);
    }

    /**
     * Builds a new table on each call, holding a log file name and a relative executable path.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "1");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "1");
        properties.setProperty("103", "framd.log");
        properties.setProperty("104", "1");
        properties.setProperty("105", "framd.log");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        properties.setProperty("executablePath", "instance/FRAM/framd");
        return properties;
    }
}
