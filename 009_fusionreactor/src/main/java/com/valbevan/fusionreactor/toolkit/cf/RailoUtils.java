package com.valbevan.fusionreactor.toolkit.cf;

/**
 * Builds the Java class name that Railo and Lucee give the class compiled from a CFML template,
 * the counterpart of {@link CFUtils} for those engines.
 */
public class RailoUtils {

    /**
     * The class name in internal form for a template path: each folder becomes a package level
     * and the file "name.ext" becomes the class "name_ext$cf", every part made a valid Java
     * identifier and lower-cased. For example "/shop/Index.cfm" gives "shop/index_cfm$cf". Both
     * '/' and '\' separate folders, and empty parts are skipped.
     */
    public static String toClassName(String filePath) {
        if (filePath == null) {
            return null;
        }
        String[] parts = filePath.replace('\\', '/').split("/");
        StringBuilder buf = new StringBuilder(filePath.length() + 3);
        String fileName = null;
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            // The previous part was a folder, since another part follows it.
            if (fileName != null) {
                if (buf.length() > 0) {
                    buf.append('/');
                }
                buf.append(toVariableName(fileName).toLowerCase());
            }
            fileName = part;
        }
        if (fileName == null) {
            return null;
        }
        if (buf.length() > 0) {
            buf.append('/');
        }
        // The extension joins the name with '_', so index.cfm and index.cfc give different classes.
        int dot = fileName.lastIndexOf('.');
        String className = dot == -1 ? toVariableName(fileName) : toVariableName(fileName.substring(0, dot) + "_" + fileName.substring(dot + 1));
        buf.append(className.toLowerCase()).append("$cf");
        return buf.toString();
    }

    /**
     * Makes a Java identifier of a name: characters other than letters, digits, '_' and '$' become
     * '_', and a leading digit gets a '_' in front.
     */
    private static String toVariableName(String name) {
        StringBuilder buf = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0 && c >= '0' && c <= '9') {
                buf.append('_').append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$') {
                buf.append(c);
            } else {
                buf.append('_');
            }
        }
        return buf.toString();
    }
}
