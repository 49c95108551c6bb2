/*
 * Uninstall step that clears what is left of the product install. performAction finds the
 * canonical install directory and removes the product's system preference keys along with the
 * program group folder one of them points to. It then deletes the etc, html and license trees and
 * the uninstaller, and tries to remove the install directory itself, both now and at JVM exit.
 * deleteRecursively reports through the progress field, so performAction sets that field before
 * any deletion.
 */
package com.valbevan.fusionreactor.install.i4j;

import com.install4j.api.Context;
import com.install4j.api.ProgressInterface;
import com.install4j.api.UninstallAction;
import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class PostUninstallAction extends UninstallAction {

    private Context installContext;
    private File installDirectory;
    private ProgressInterface progress;
    private ResourceBundle messages = ResourceBundle.getBundle("messages");
    /**
     * Set when the property exists with any value; each deletion result is then printed to stderr.
     */
    public boolean debug = System.getProperty("fusionreactor.setup.debug") != null;

    public int getPercentOfTotalInstallation() {
        // Claims 10 percent of the overall uninstall progress.
        return 10;
    }

    public boolean performAction(Context context, ProgressInterface progress) {
        installContext = context;
        this.progress = progress;
        if (!resolveInstallDirectory()) {
            // The step fails only when the install directory cannot be resolved; deletion failures
            // do not change the result.
            return false;
        }
        clearRegistryPreferences();
        progress.setStatusMessage(messages.getString("postuninstall.msg2"));

        deleteRecursively(new File(installDirectory, "etc"));
        deleteRecursively(new File(installDirectory, "html"));
        deleteRecursively(new File(installDirectory, "license"));
        // For a plain file, deleteRecursively skips the child loop and just deletes the file.
        deleteRecursively(new File(installDirectory, "uninstall.exe"));
        //delete uninstall.exe on exit
        (new File(installDirectory, "uninstall.exe")).deleteOnExit();
        //delete installdir if empty
        installDirectory.delete();
        installDirectory.deleteOnExit();
        progress.setPercentCompleted(100);
        return true;
    }

    private void deleteRecursively(File directory) {
        //first remove files in dir
        if (directory.isDirectory()) {
            File files[] = directory.listFiles();
            // Subdirectories are emptied depth first before they are deleted. A failed delete is
            // ignored and only shown in debug output.
            for (int n = 0; n < files.length; n++) {
                if (files[n].isDirectory()) {
                    deleteRecursively(files[n]);
                }
                progress.setDetailMessage(files[n].getAbsolutePath());
                boolean success = files[n].delete();
                if (debug) {
                    System.err.println("removed " + files[n].getAbsolutePath() + " " + success);
                }
            }
        }
        //now remove dir
        progress.setDetailMessage(directory.getAbsolutePath());
        boolean success = directory.delete();
        if (debug) {
            System.err.println("removed " + directory.getAbsolutePath() + " " + success);
        }
    }

    private void clearRegistryPreferences() {
        Preferences prefs = Preferences.systemRoot().node("/com/valbevan/fusionreactor");
        prefs.remove("fusionreactor.home");
        prefs.remove("fusionreactor.version");
        // The program group path is read before its key is removed at the end.
        File programGroup = new File(prefs.get("fusionreactor.programgroup", ""));
        if (programGroup.exists()) deleteRecursively(programGroup);
        prefs.remove("fusionreactor.programgroup");

    }

    private boolean resolveInstallDirectory() {
        try {
            // The canonical form resolves links and "..", so the deletions act on the real
            // location.
            installDirectory = installContext.getInstallationDirectory().getCanonicalFile();
            //note when the install directory lies under a repository
            if (installDirectory.getAbsolutePath().indexOf("repository") != -1) {
                if (debug) {
                    System.err.println("install directory under repository " + installDirectory.getAbsolutePath());
                }
            }
            return true;
        } catch (IOException e) {
            Object arguments[] = {
                    e.getMessage()
                    };
            Util.showMessage(new MessageFormat(messages.getString("preuninstall.msg10")).format(arguments), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }
}
