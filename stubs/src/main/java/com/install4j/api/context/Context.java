/*
 * Stand-in for the install4j runtime (com.install4j.api.context.Context), which no registry serves. The context
 * that installer and uninstaller scripts read and set their variables through.
 * - Variables live in a map; it starts with the system properties named "install4j.variable.NAME" (for example
 *   -Dinstall4j.variable.sys.installerDir=/tmp/x). "sys.installationDir" always gives the installation directory.
 * - The installation directory starts from the system property "install4j.installationDir" (else the working
 *   directory).
 * - Compiler variables, fixed when the installer was built, come from the system properties
 *   "install4j.compilerVariable.NAME".
 * - Console and unattended mode follow the system properties "install4j.console" and "install4j.unattended".
 * - Messages come from the resource bundle named by "install4j.messages" (default "messages"); a key it lacks is
 *   returned as it is.
 */
package com.install4j.api.context;

import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Context {

    private static final String VARIABLE_PREFIX = "install4j.variable.";

    private final Map<String, Object> variables = new HashMap<String, Object>();

    private final WizardContext wizardContext = new WizardContext();

    private volatile File installationDirectory =
            new File(System.getProperty("install4j.installationDir", System.getProperty("user.dir")));

    public Context() {
        Properties system = System.getProperties();
        for (Enumeration<?> names = system.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name.startsWith(VARIABLE_PREFIX)) {
                variables.put(name.substring(VARIABLE_PREFIX.length()), system.getProperty(name));
            }
        }
    }

    public synchronized Object getVariable(String name) {
        if ("sys.installationDir".equals(name)) {
            return installationDirectory.getPath();
        }
        return variables.get(name);
    }

    public synchronized void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * @return true for a Boolean true or the text "true"; false for anything else, an unset variable included
     */
    public boolean getBooleanVariable(String name) {
        Object value = getVariable(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value != null && Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public String getCompilerVariable(String name) {
        return System.getProperty("install4j.compilerVariable." + name);
    }

    public boolean isConsole() {
        return Boolean.getBoolean("install4j.console");
    }

    public boolean isUnattended() {
        return Boolean.getBoolean("install4j.unattended");
    }

    public File getInstallationDirectory() {
        return installationDirectory;
    }

    void setInstallationDirectoryInternal(File dir) {
        installationDirectory = dir;
    }

    public String getMessage(String key) {
        return lookup(key);
    }

    public String getMessage(String key, Object... arguments) {
        return MessageFormat.format(lookup(key), arguments);
    }

    public WizardContext getWizardContext() {
        return wizardContext;
    }

    private String lookup(String key) {
        try {
            return ResourceBundle.getBundle(System.getProperty("install4j.messages", "messages")).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
