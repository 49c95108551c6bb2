/*
 * Builds a Java-identifier-style class name from a CFML file: the prefix "cf", then the file name
 * with non-identifier characters hex-encoded, then a non-negative hash of the absolute path.
 */
package com.valbevan.fusionreactor.toolkit.cf;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;

public class CFUtils {
    public static String toClassName(File filePath) {
        String fileName = filePath.getName();
        StringBuffer buf = new StringBuffer(fileName.length());
        buf.append("cf");
        // Case variants of these two special names are normalised, so they give the same name and
        // the same path hash.
        if (fileName.equalsIgnoreCase("application.cfm")) {
            fileName = "Application.cfm";
            filePath = new File(filePath.getParentFile(), fileName);
        } else if (fileName.equalsIgnoreCase("onrequestend.cfm")) {
            fileName = "OnRequestEnd.cfm";
            filePath = new File(filePath.getParentFile(), fileName);
        }

        for(int i = 0; i < fileName.length(); ++i) {
            char c = fileName.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                // For example, "index.cfm" gives "cfindex2ecfm", since '.' is char code 0x2e.
                buf.append(c == '/' ? "__" : Integer.toHexString(c));
            } else {
                buf.append(c);
            }
        }

        int hashCode = getPortableHashCode(filePath);
        // ~h equals -h-1 (for example, -5 becomes 4), so the numeric suffix never carries a minus
        // sign.
        buf.append(hashCode >= 0 ? hashCode : ~hashCode);
        return buf.toString();
    }

    private static int getPortableHashCode(File filePath) {
        // On Windows the path is lowercased before hashing, so paths that differ only in case hash
        // alike.
        return OSUtils.isWindows() ? filePath.getAbsolutePath().toLowerCase().hashCode() ^ 0x12d591 : filePath.getAbsolutePath().hashCode() ^ 0x12d591;
    }
}
