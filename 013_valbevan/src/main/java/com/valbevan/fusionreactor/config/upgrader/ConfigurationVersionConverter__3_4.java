package com.valbevan.fusionreactor.config.upgrader;

import com.valbevan.fusionreactor.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The part of the version 3 to version 4 configuration conversion that concerns the log folder.
 * <p>
 * Version 4 added the new (centralized) loggers. The traditional loggers write their files
 * straight into the log folder; the new loggers write into a folder below it whose name is the
 * time stamp of its creation (only digits), and the scheduler rotates such folders. The log path
 * key "logpath" names the folder the loggers currently write to.
 */
public class ConfigurationVersionConverter__3_4 {

    private static final String CK_LOGPATH = "logpath";

    /** The name of a new-logger folder: the time of its creation, digits only. */
    private static final SimpleDateFormat FOLDER_NAME = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Tells whether a path ends with the given names.
     *
     * @param path the path to check; may be null
     * @param endings the names the path must end with, innermost first: for
     *            /opt/fr/instance/tomcat/log and {"log", "tomcat", "instance"} the answer is true
     * @return true if the last components of path are, from the innermost outwards, the given names
     */
    public static boolean checkPathEndsWith(File path, String[] endings) {
        File current = path;
        for (int i = 0; i < endings.length; i++) {
            if (current == null || !current.getName().equals(endings[i])) {
                return false;
            }
            current = current.getParentFile();
        }
        return true;
    }

    /**
     * Moves the log files to the log folder the new configuration asks for, and sets its
     * "logpath" to the folder the loggers will write to.
     * <p>
     * The base log folder is the new configuration's "logpath" (or, when it has none, the current
     * one), without a trailing time stamp folder. With the new loggers the files go into a fresh
     * time stamp folder below it; with the traditional loggers they go into the base folder
     * itself.
     *
     * @param current the configuration in force, which tells where the log files are now
     * @param newConfig the incoming configuration, whose "logpath" is updated
     * @param keepOriginals true to copy the log files, leaving the old ones in place; false to move
     *            them
     * @param useNewLoggers true if the new (centralized) loggers are to be used
     */
    public static void upgradeLogs(Configuration current, Configuration newConfig, boolean keepOriginals,
            boolean useNewLoggers) {

        String oldPath = current.getStringValue(CK_LOGPATH);
        String newPath = newConfig.getStringValue(CK_LOGPATH);
        if (newPath == null) {
            newPath = oldPath;
        }
        if (newPath == null) {
            // Nowhere to move to; logging sets up its folder when it starts.
            return;
        }

        File base = new File(newPath);
        if (isTimeStampFolder(base) && base.getParentFile() != null) {
            base = base.getParentFile();
        }

        File target;
        if (useNewLoggers) {
            String name;
            synchronized (FOLDER_NAME) {
                name = FOLDER_NAME.format(new Date());
            }
            target = new File(base, name);
        } else {
            target = base;
        }
        target.mkdirs();

        if (oldPath != null) {
            File source = new File(oldPath);
            if (source.isDirectory() && !source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
                moveLogFiles(source, target, keepOriginals);
            }
        }

        newConfig.setValue(CK_LOGPATH, target.getPath());
    }

    /**
     * @return true if the folder's name is a time stamp, that is digits only
     */
    private static boolean isTimeStampFolder(File folder) {
        return folder.getName().length() > 0 && folder.getName().matches("[0-9]+");
    }

    /**
     * Moves (or copies) the *.log files of one folder into another. A file that cannot be renamed
     * is copied, and then deleted unless the originals are to be kept. Failures are reported on
     * standard error and do not stop the other files from being moved.
     */
    private static void moveLogFiles(File source, File target, boolean keepOriginals) {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isFile() || !file.getName().endsWith(".log")) {
                continue;
            }
            File destination = new File(target, file.getName());
            if (!keepOriginals && file.renameTo(destination)) {
                continue;
            }
            try {
                copy(file, destination);
                if (!keepOriginals) {
                    file.delete();
                }
            } catch (IOException e) {
                System.err.println("FusionReactor: could not move log file " + file + " to " + target + ": "
                        + e.getMessage());
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
