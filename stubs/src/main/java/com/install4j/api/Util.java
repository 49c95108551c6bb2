/*
 * Stand-in for the install4j runtime (com.install4j.api.Util), which no registry serves. Platform checks read the
 * running JVM's os.name and os.arch; the log calls write to standard error; the message and option dialogs are
 * asked on the console (standard error and standard input), since this stand-in has no wizard window.
 */
package com.install4j.api;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

public final class Util {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private static BufferedReader stdin;

    private Util() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isSolaris() {
        return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
    }

    public static boolean isAix() {
        return OS_NAME.startsWith("aix");
    }

    public static boolean isHpux() {
        return OS_NAME.startsWith("hp-ux");
    }

    /**
     * True on a 64-bit Windows, also when this JVM is a 32-bit one running on it.
     */
    public static boolean is64BitWindows() {
        if (!isWindows()) {
            return false;
        }
        return System.getProperty("os.arch", "").endsWith("64")
                || System.getenv("ProgramW6432") != null
                || System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }

    /**
     * @param source the object that logs, may be null
     */
    public static void logInfo(Object source, String message) {
        log("INFO", source, message);
    }

    /**
     * @param source the object that logs, may be null
     */
    public static void logError(Object source, String message) {
        log("ERROR", source, message);
    }

    public static void showErrorMessage(String message) {
        showMessage(message, 0);
    }

    /**
     * @param type a javax.swing.JOptionPane message type (0 error, 1 information, 2 warning)
     */
    public static void showMessage(String message, int type) {
        String label;
        switch (type) {
            case 0:
                label = "Error";
                break;
            case 2:
                label = "Warning";
                break;
            default:
                label = "Information";
        }
        System.err.println(label + ": " + message);
    }

    /**
     * Asks the user to pick one of the options.
     *
     * @return the index of the option picked, or -1 when the answer is no option (or input has ended)
     */
    public static int showOptionDialog(String message, String[] options, int type) {
        System.err.println(message);
        for (int i = 0; i < options.length; i++) {
            System.err.println("  [" + (i + 1) + "] " + options[i]);
        }
        String answer = readLine();
        if (answer == null) {
            return -1;
        }
        try {
            int picked = Integer.parseInt(answer.trim()) - 1;
            return picked >= 0 && picked < options.length ? picked : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Opens the URL in the desktop's browser where there is one, else prints it.
     */
    public static void showUrl(URL url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(url.toURI());
                return;
            }
        } catch (Exception e) {
            // no browser: fall through and print
        }
        System.err.println("Open " + url);
    }

    /**
     * One line of standard input, shared by every console question; null when input has ended.
     */
    public static synchronized String readLine() {
        try {
            if (stdin == null) {
                stdin = new BufferedReader(new InputStreamReader(System.in));
            }
            return stdin.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private static void log(String level, Object source, String message) {
        String from = source == null ? "" : " [" + (source instanceof Class ? ((Class) source).getName() : source.getClass().getName()) + "]";
        System.err.println(level + from + ": " + message);
    }
}
