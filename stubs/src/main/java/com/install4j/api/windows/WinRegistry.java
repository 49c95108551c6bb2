/*
 * Stand-in for the install4j runtime (com.install4j.api.windows.WinRegistry), which no registry serves. Reads and
 * deletes registry keys through the Windows reg.exe tool; elsewhere there is no registry, so no key exists, values
 * and sub-key lists are null and nothing is deleted.
 */
package com.install4j.api.windows;

import com.install4j.api.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WinRegistry {

    private WinRegistry() {
    }

    public static boolean keyExists(RegistryRoot root, String key) {
        return reg("query", path(root, key)) != null;
    }

    /**
     * @return the names of the key's direct sub-keys, or null when the key does not exist
     */
    public static String[] getSubKeyNames(RegistryRoot root, String key) {
        List<String> lines = reg("query", path(root, key));
        if (lines == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String line : lines) {
            String full = line.trim();
            // reg.exe prints sub-keys with the long root name
            int sep = full.indexOf('\\');
            if (sep > 0 && full.startsWith("HKEY_")) {
                String relative = full.substring(sep + 1);
                String ownKey = key.endsWith("\\") ? key : key + "\\";
                if (relative.regionMatches(true, 0, ownKey, 0, ownKey.length())) {
                    names.add(relative.substring(ownKey.length()));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return a String (REG_SZ), an ExpandString (REG_EXPAND_SZ), an Integer (REG_DWORD), a String[] (REG_MULTI_SZ),
     *         or null when the value or key does not exist
     */
    public static Object getValue(RegistryRoot root, String key, String valueName) {
        List<String> lines = reg("query", path(root, key), "/v", valueName);
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.regionMatches(true, 0, valueName, 0, valueName.length())) {
                continue;
            }
            String rest = trimmed.substring(valueName.length()).trim();
            int typeEnd = rest.indexOf(' ');
            String type = typeEnd < 0 ? rest : rest.substring(0, typeEnd);
            String data = typeEnd < 0 ? "" : rest.substring(typeEnd).trim();
            if ("REG_EXPAND_SZ".equals(type)) {
                return new ExpandString(data);
            } else if ("REG_DWORD".equals(type)) {
                return Integer.valueOf((int) Long.decode(data).longValue());
            } else if ("REG_MULTI_SZ".equals(type)) {
                return data.split("\\\\0");
            } else if (type.startsWith("REG_")) {
                return data;
            }
        }
        return null;
    }

    /**
     * Deletes a key of the root given in the older int form (see RegistryRoot).
     *
     * @param onlyIfEmpty true to keep a key that still has sub-keys
     * @return whether the key was deleted
     */
    public static boolean deleteKey(int root, String key, boolean onlyIfEmpty) {
        RegistryRoot registryRoot = RegistryRoot.fromCode(root);
        if (onlyIfEmpty) {
            String[] subKeys = getSubKeyNames(registryRoot, key);
            if (subKeys == null || subKeys.length > 0) {
                return false;
            }
        }
        return reg("delete", path(registryRoot, key), "/f") != null;
    }

    private static String path(RegistryRoot root, String key) {
        return root.getShortName() + "\\" + key;
    }

    /**
     * Runs reg.exe and returns its output lines, or null when it failed or this is not Windows.
     */
    private static List<String> reg(String... arguments) {
        if (!Util.isWindows()) {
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
     * A REG_EXPAND_SZ value: text that may hold %VARIABLE% references.
     */
    public static class ExpandString {

        private final String value;

        public ExpandString(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String toString() {
            return value;
        }
    }
}
