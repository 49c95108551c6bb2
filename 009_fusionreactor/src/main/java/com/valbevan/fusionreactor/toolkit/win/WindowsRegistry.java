package com.valbevan.fusionreactor.toolkit.win;

import com.valbevan.fusionreactor.toolkit.executors.CommandExecutor;

import java.io.File;

/**
 * Helper to read from the Windows Registry
 *
 */
public class WindowsRegistry {

    /**
     * Read a key from the path in the registry
     *
     * @param keyPath   the path to use for the query
     * @param valueName the name of the key to read from the location
     * @return the output of the query, or <b>null</b> if reg.exe could not be found
     * @throws InterruptedException if we are interrupted during the command execution
     */
    public static String readKeyFromReg(String keyPath, String valueName) throws InterruptedException {
        CommandFinder windowsRegCommandFinder = new CommandFinder("reg.exe");
        File exe = windowsRegCommandFinder.find();
        if (exe != null) {
            // The finder searches twice; the second result is what gets executed, not the checked
            // one.
            return CommandExecutor.execute(windowsRegCommandFinder.find(), new String[]{"Query", keyPath, "/v", valueName});
        }
        // Null here means reg.exe was not found, separate from whatever output the query produces.
        return null;
    }
}
