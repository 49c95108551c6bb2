/*
 * Detects whether the JVM was started by the runwar.LaunchUtil launcher and, if so, records the
 * launcher home, its version and details of the engine it runs. The launcher home is two
 * directories above the jar that holds runwar.LaunchUtil, and the version is read from
 * cfml/.version under that home. Engine home and properties are parsed from the sun.java.command
 * system property. For Lucee and Adobe engines, the Lucee, ColdFusion and Tomcat helpers are then
 * queried through getHome(). All the work happens in the constructors, and the getters only return
 * the stored results.
 */
package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandBox2 implements IServer {

    /**
     * Set to false if any exception escapes detection in the public constructor, so getHome() then
     * returns null.
     */
    private boolean isCommandBox;

    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Stays "Unknown" unless --web-xml-path is on the command line, in which case getHome() yields
     * a relative File with that name.
     */
    private String cbEngineHome = "Unknown";
    private String commandBoxVersion;
    private Path cbHome;
    public static final String UNKNOWN = "Unknown";

    public CommandBox2() {
        try {
            cbHome = detectCommandBox();
            isCommandBox = cbHome != null;

            if (isCommandBox) {
                commandBoxVersion = getCommandBoxVersion(cbHome);
                // Must run after cbHome and isCommandBox are set: it assigns cbEngineHome before
                // the engine helpers call getHome(), which is gated on isCommandBox.
                detectColdFusionEngine(properties);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isCommandBox = false;
        }
    }

    /**
     * Takes the home directly and skips the class lookup; unlike the public constructor, it does
     * not catch exceptions thrown by engine detection.
     */
    protected CommandBox2(Path cbHome) {
        isCommandBox = cbHome != null;
        this.cbHome = cbHome;

        if (isCommandBox) {
            commandBoxVersion = getCommandBoxVersion(cbHome);
            detectColdFusionEngine(properties);
        }
    }

    @Override
    public Server getServer() {
        return Server.COMMANDBOX;
    }

    /**
     * Null when this JVM was not started by CommandBox, so the server lookup moves on.
     */
    @Override
    public File getHome() {
        return isCommandBox ? new File(cbEngineHome) : null;
    }

    @Override
    public String getVersion() {
        return commandBoxVersion;
    }

    @Override
    public Map<String, String> getServerProperties() {
        // Returns the internal map itself, so changes made by a caller show up in later calls.
        return properties;
    }

    private Path detectCommandBox() {
        try {
            Class<?> clazz = Class.forName("runwar.LaunchUtil");
            // On Windows the scheme-specific part of a file URI looks like "/C:/..." and needs its
            // leading slash removed. Example: a jar at /opt/box/lib/runwar.jar gives /opt/box/lib,
            // then /opt/box.
            String cb = clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getSchemeSpecificPart();
            if (cb.startsWith("/") && System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                cb = cb.substring(1);
            }

            return Paths.get(cb).getParent().getParent();
        } catch (Exception e) {
            if (Boolean.getBoolean("_FR_DEBUG")) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private String getCommandBoxVersion(Path commandBoxHome) {
        Path dotVersion = commandBoxHome.resolve("cfml").resolve(".version").normalize();
        try {
            // A single read of up to 256 bytes is taken as is, so a trailing newline is kept. An
            // empty file makes read return -1, the String constructor throws, and the catch
            // returns UNKNOWN.
            byte[] buffer = new byte[256];
            FileInputStream fis = new FileInputStream(dotVersion.toFile());
            int read = fis.read(buffer);
            fis.close();
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {

            if (Boolean.getBoolean("_FR_DEBUG")) {
                e.printStackTrace();
            }

            return UNKNOWN;
        }
    }

    private void detectColdFusionEngine(Map<String, String> properties) {
        // Holds the main class followed by the launch arguments, separated by spaces.
        String command = System.getProperty("sun.java.command");

        if (command == null) {
            return;
        }

        String cbEngineHomeCandidate = optionValue(command, "--web-xml-path", null);
        if (cbEngineHomeCandidate != null) {
            // Example: --web-xml-path=/srv/engine/WEB-INF/web.xml sets the engine home to
            // /srv/engine/WEB-INF.
            cbEngineHome = Paths.get(cbEngineHomeCandidate).getParent().toString();
        }

        // @formatter:off
        properties.put("application_directory",	            optionValue(command, "-war",                UNKNOWN));
        properties.put("server_name",	                    optionValue(command, "--server-name",       UNKNOWN));

        String engine = optionValue(command, "--cfengine-name", UNKNOWN);
        properties.put("engine", engine);
        // Matching ignores case. Any other engine name adds only the three entries above.
        switch(engine.toLowerCase()) {
            case "lucee":
                properties.putAll(getLuceeProperties());
                break;
            case "coldfusion":
            case "adobe":
                properties.putAll(getColdFusionProperties());
                break;
        }
        // @formatter:on
    }

    private Map<String, String> getLuceeProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        File luceeJar = Lucee.findLuceeJar(getHome());
        properties.put("lucee_version", Lucee.getVersion(luceeJar));
        return properties;
    }

    private Map<String, String> getColdFusionProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        // Entries copied from the ColdFusion helper go in first, so tomcat_* and
        // coldfusion_version_string put later replace any entries with the same key.
        ColdFusion cf = new ColdFusion(new File(getHome(), "cfusion"));
        properties.putAll(cf.getServerProperties());

        File tomcatHome = new File(getHome(), "lib");
        if (tomcatHome.exists()) {
            properties.put("tomcat_home", tomcatHome.getAbsolutePath());
        }

        String tcVersion = Tomcat.getVersion(getHome());
        if (tcVersion != null) {
            properties.put("tomcat_version", tcVersion);
        }

        properties.put("coldfusion_version_string", cf.getVersion());
        return properties;
    }

    /**
     * Get an options value from a command string
     *
     * @param commandString the string to get the details from
     * @param option        the option to find the value for
     * @param def           the default value to return if the option is not found
     * @return the option or default value
     */
    private static String optionValue(String commandString, String option, String def) {
        if (!commandString.contains(option)) {
            return def;
        }

        // Skips one separator character after the option, which may be a space or '='. Example:
        // "... --server-name myapp --port 80" yields "myapp". Only the first occurrence counts,
        // and a value is cut at its first space.
        int startIndex = commandString.indexOf(option) + option.length() + 1;
        int endIndex = commandString.indexOf(' ', startIndex);
        endIndex = endIndex == -1 ? commandString.length() : endIndex;
        return commandString.substring(startIndex, endIndex);
    }

    Path getCommandBoxHome() {
        return cbHome;
    }

}
