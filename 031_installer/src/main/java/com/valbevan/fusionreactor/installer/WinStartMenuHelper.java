package com.valbevan.fusionreactor.installer;

import java.io.File;

/**
 * Removes the start menu shortcuts that a FusionReactor 3 installation put into its program group.
 * The group may be found in two places, the start menu's Programs folder and the programs
 * directory, so both are cleaned.
 */
public class WinStartMenuHelper {

    private final File programsGroup;

    private final File startMenuGroup;

    /**
     * @param programsGroup  the program group folder below the programs directory
     * @param startMenuGroup the program group folder below the start menu's Programs folder
     */
    public WinStartMenuHelper(String programsGroup, String startMenuGroup) {
        this.programsGroup = new File(programsGroup);
        this.startMenuGroup = new File(startMenuGroup);
    }

    /**
     * Deletes the shortcuts (.lnk and .url files) in both group folders and their sub-folders,
     * such as the per-instance "Administrator" entries, then the folders left empty.
     *
     * @return false when a shortcut could not be deleted; true also when there were none
     */
    public boolean deleteFR3Shortcuts() {
        boolean deleted = deleteShortcuts(programsGroup);
        // Both are cleaned even when the first failed.
        return deleteShortcuts(startMenuGroup) && deleted;
    }

    private boolean deleteShortcuts(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return true;
        }
        boolean deleted = true;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleted &= deleteShortcuts(files[i]);
            } else if (isShortcut(files[i]) && !files[i].delete()) {
                deleted = false;
            }
        }
        // delete only removes a folder that is now empty
        folder.delete();
        return deleted;
    }

    private boolean isShortcut(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".lnk") || name.endsWith(".url");
    }
}
