package com.valbevan.fusionreactor.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the FusionReactor system preferences (install directory, version and program
 * group) on 64-bit Windows. Earlier installers stored them through java.util.prefs from a 32-bit
 * JVM, so they sit in the 32-bit view of the registry, which a 64-bit JVM's Preferences do not
 * see. This helper reaches that view through reg.exe and keeps the encoding java.util.prefs uses
 * for Windows values, so both sides read each other's entries.
 */
public class WinX64RegHelper {

    /** The preferences node com/valbevan/fusionreactor below the system root. */
    private static final String PREFS_KEY = "HKLM\\SOFTWARE\\JavaSoft\\Prefs\\com\\valbevan\\fusionreactor";

    private static final String HOME = "fusionreactor.home";
    private static final String VERSION = "fusionreactor.version";
    private static final String PROGRAM_GROUP = "fusionreactor.programgroup";

    /** Returned by getFrVersion for an installation older than FusionReactor 3. */
    private static final String PRE_FR3 = "PREFR3";

    private WinX64RegHelper() {
    }

    /**
     * @return true when an earlier installation recorded its install directory
     */
    public static boolean findFRPrefs() {
        return readValue(HOME) != null;
    }

    /**
     * @return the recorded install directory, or an empty path when there is none
     */
    public static String getFrInstallationDir() {
        String home = readValue(HOME);
        return home == null ? "" : home;
    }

    /**
     * @return the recorded version, or "PREFR3" when none is recorded or it is older than 3
     */
    public static String getFrVersion() {
        String version = readValue(VERSION);
        if (version == null) {
            return PRE_FR3;
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        try {
            return Integer.parseInt(version.substring(0, end)) < 3 ? PRE_FR3 : version;
        } catch (NumberFormatException e) {
            return PRE_FR3;
        }
    }

    /**
     * @return the recorded program group, "FusionReactor" when there is none
     */
    public static String getFrProgramGroup() {
        String group = readValue(PROGRAM_GROUP);
        return group == null ? "FusionReactor" : group;
    }

    /**
     * Records the install directory, version and program group.
     *
     * @return whether all three were written
     */
    public static boolean saveFRPrefs(String installDir, String version, String programGroup) {
        return writeValue(HOME, installDir) && writeValue(VERSION, version) && writeValue(PROGRAM_GROUP, programGroup);
    }

    private static String readValue(String name) {
        List<String> lines = reg("query", PREFS_KEY, "/v", name, "/reg:32");
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith(name)) {
                String rest = trimmed.substring(name.length()).trim();
                if (rest.startsWith("REG_SZ")) {
                    return toJavaValue(rest.substring("REG_SZ".length()).trim());
                }
            }
        }
        return null;
    }

    private static boolean writeValue(String name, String value) {
        if (value == null) {
            return false;
        }
        return reg("add", PREFS_KEY, "/v", name, "/t", "REG_SZ", "/d", toWindowsValue(value), "/f", "/reg:32") != null;
    }

    /**
     * Runs reg.exe; returns its output lines, or null when it failed (or this is not Windows).
     */
    private static List<String> reg(String... arguments) {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            return null;
        }
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
            return process.waitFor() == 0 ? lines : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * java.util.prefs' Windows value encoding: an upper-case letter gets a leading '/', '\' becomes
     * "//", '/' becomes '\' and a character outside printable ASCII becomes "/u" and four hex
     * digits.
     */
    static String toWindowsValue(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 || ch > 0x7f) {
                String hex = Integer.toHexString(ch);
                result.append("/u");
                for (int pad = hex.length(); pad < 4; pad++) {
                    result.append('0');
                }
                result.append(hex);
            } else if (ch == '\\') {
                result.append("//");
            } else if (ch == '/') {
                result.append('\\');
            } else if (ch >= 'A' && ch <= 'Z') {
                result.append('/').append(ch);
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Reverses toWindowsValue.
     */
    static String toJavaValue(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '/' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'u' && i + 5 < value.length()) {
                    ch = (char) Integer.parseInt(value.substring(i + 2, i + 6), 16);
                    i += 5;
                } else if (next >= 'A' && next <= 'Z') {
                    ch = next;
                    i++;
                } else if (next == '/') {
                    ch = '\\';
                    i++;
                }
            } else if (ch == '\\') {
                ch = '/';
            }
            result.append(ch);
        }
        return result.toString();
    }
}
