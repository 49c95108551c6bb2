/*
 * Stand-in for the install4j runtime (com.install4j.api.windows.WinFileSystem), which no registry serves. Resolves
 * the Windows shell folders from the environment (USERPROFILE, PUBLIC, APPDATA, ProgramData, SystemRoot); off
 * Windows they do not exist and null is returned. A start menu entry for a file is made by copying the file (an
 * Internet shortcut .url, or a .lnk) into the program group.
 */
package com.install4j.api.windows;

import com.install4j.api.FileOptions;
import com.install4j.api.InstallerWizardContext;
import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;

public final class WinFileSystem {

    private WinFileSystem() {
    }

    /**
     * @param allUsers the folder shared by all users rather than the current user's
     * @return the folder, or null off Windows
     */
    public static File getSpecialFolder(SpecialFolder folder, boolean allUsers) {
        if (!Util.isWindows()) {
            return null;
        }
        switch (folder) {
            case DESKTOP:
                if (allUsers) {
                    String common = System.getenv("PUBLIC");
                    return common != null ? new File(common, "Desktop") : new File(System.getenv("ALLUSERSPROFILE"), "Desktop");
                }
                return new File(System.getProperty("user.home"), "Desktop");
            case STARTMENU:
            default:
                String base = allUsers ? System.getenv("ProgramData") : System.getenv("APPDATA");
                if (base == null) {
                    base = System.getenv(allUsers ? "ALLUSERSPROFILE" : "USERPROFILE");
                    return new File(base, "Start Menu");
                }
                return new File(base, "Microsoft\\Windows\\Start Menu");
        }
    }

    /**
     * The older int form: 1 the desktop, 2 the start menu.
     */
    public static File getSpecialFolder(int folder, boolean allUsers) {
        return getSpecialFolder(SpecialFolder.fromCode(folder), allUsers);
    }

    /**
     * @return the Windows directory, or null off Windows
     */
    public static File getWindowsDirectory() {
        if (!Util.isWindows()) {
            return null;
        }
        String root = System.getenv("SystemRoot");
        return new File(root != null ? root : "C:\\Windows");
    }

    /**
     * Puts an entry for the file into the installation's program group of the all-users start menu.
     *
     * @param entryName the entry's name, may hold sub-folders ("Administrator/name")
     * @param options   how to install the entry; null for the defaults
     */
    public static void createStartMenuEntry(InstallerWizardContext context, String entryName, File target,
            FileOptions options) throws IOException {
        File startMenu = getSpecialFolder(SpecialFolder.STARTMENU, true);
        if (startMenu == null) {
            return;
        }
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot);
        File group = new File(new File(startMenu, "Programs"), context.getProgramGroup());
        context.installFile(target, new File(group, entryName + extension), options);
    }
}
