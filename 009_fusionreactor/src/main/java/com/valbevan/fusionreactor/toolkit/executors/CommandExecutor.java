package com.valbevan.fusionreactor.toolkit.executors;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommandExecutor {

    /**
     * Run the command on a separate {@link CommandRunnerThread}. We start the thread and,
     * if asked, wait for it and return the results.
     *
     * @param cmdArray   the cmd Array
     * @param workingDir the work directory
     * @param envp       the environment variables
     * @param waitFor    if we should wait for the response
     * @return the response, or {@code null} if not waiting
     * @throws InterruptedException when interrupted
     */
    public static CommandResponse doRun(String[] cmdArray, File workingDir, String[] envp, boolean waitFor) throws InterruptedException {
        // Each run gets its own thread. When waitFor is false the process keeps running in the
        // background and its output is dropped.
        CommandRunnerThread runner = new CommandRunnerThread(cmdArray, workingDir, envp);
        runner.start();
        if (waitFor) {
            // join makes sure the return code and output written by the runner thread are visible
            // before they are read.
            runner.join();
            return new CommandResponse(runner.getReturnCode(), runner.getOut(), runner.getErr());
        }
        return null;
    }

    /**
     * Execute a command on the systems default shell.
     *
     * <p>
     * Args are taken as defined, so if passing a arg with space in it should be quoted.
     * For commands that use {@code cmd.exe} on windows the command should be on the
     * same arg as the {@code /C} arg. Many arguments should be split, the best way to know
     * if you should split the args is that the args work correctly on the underlying OS's
     * command line.
     *
     * <p>
     * A relative command is run by its name and so is resolved from the PATH
     *
     * @param command the command to run, must not be {@code null}
     * @param args    the args to use - may be {@code null}
     * @return the commands output
     * @throws InterruptedException when interrupted
     */
    public static final String execute(File command, String[] args) throws InterruptedException {
        return execute(command, args, false);
    }

    /**
     * Execute a command on the systems default shell.
     *
     * <p>
     * Args are taken as defined, so if passing a arg with space in it should be quoted.
     * For commands that use {@code cmd.exe} on windows the command should be on the
     * same arg as the {@code /C} arg. Many arguments should be split, the best way to know
     * if you should split the args is that the args work correctly on the underlying OS's
     * command line.
     *
     * <p>
     * A relative command is run by its name and so is resolved from the PATH
     *
     * @param command      the command to run, must not be {@code null}
     * @param args         the args to use - may be {@code null}
     * @param getErrOutput if the command should return the error output
     * @return the commands output
     * @throws InterruptedException when interrupted
     */
    public static final String execute(File command, String[] args, boolean getErrOutput) throws InterruptedException {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
        File workingDir = null;
        //get the workingDir from the path seperated pieces in the path - if there is one
        if (command.isAbsolute()) {
            workingDir = command.getParentFile();
        }
        return execute(command, args, getErrOutput, workingDir);

    }

    /**
     * Execute a command on the systems default shell.
     *
     * <p>
     * Args are taken as defined, so if passing a arg with space in it should be quoted.
     * For commands that use {@code cmd.exe} on windows the command should be on the
     * same arg as the {@code /C} arg. Many arguments should be split, the best way to know
     * if you should split the args is that the args work correctly on the underlying OS's
     * command line.
     *
     * <p>
     * A relative command is run by its name and so is resolved from the PATH
     *
     * @param command      the command to run, must not be {@code null}
     * @param args         the args to use - may be {@code null}
     * @param getErrOutput if the command should return the error output
     * @param workingDir   the location to use when running command
     * @return the commands output
     * @throws InterruptedException when interrupted
     */
    public static final String execute(File command, String[] args, boolean getErrOutput, File workingDir) throws InterruptedException {
        return execute(command, args, getErrOutput, workingDir, null);
    }

    /**
     * Execute a command on the systems default shell.
     *
     * <p>
     * Args are taken as defined, so if passing a arg with space in it should be quoted.
     * For commands that use {@code cmd.exe} on windows the command should be on the
     * same arg as the {@code /C} arg. Many arguments should be split, the best way to know
     * if you should split the args is that the args work correctly on the underlying OS's
     * command line.
     *
     * <p>
     * A relative command is run by its name and so is resolved from the PATH
     *
     * @param command      the command to run, must not be {@code null}
     * @param args         the args to use - may be {@code null}
     * @param getErrOutput if the command should return the error output
     * @param workingDir   the location to use when running command
     * @param envs         custom environment variables - may be {@code null}
     * @return the commands output
     * @throws InterruptedException when interrupted
     */
    public static final String execute(File command, String[] args, boolean getErrOutput, File workingDir, String[] envs) throws InterruptedException {
        return execute(command, args, getErrOutput, workingDir, envs, true);

    }

    /**
     * Execute a command on the systems default shell.
     *
     * <p>
     * Args are taken as defined, so if passing a arg with space in it should be quoted.
     * For commands that use {@code cmd.exe} on windows the command should be on the
     * same arg as the {@code /C} arg. Many arguments should be split, the best way to know
     * if you should split the args is that the args work correctly on the underlying OS's
     * command line.
     *
     * <p>
     * A relative command is run by its name and so is resolved from the PATH
     *
     * @param command      the command to run, must not be {@code null}
     * @param args         the args to use - may be {@code null}
     * @param getErrOutput if the command should return the error output
     * @param workingDir   the location to use when running command
     * @param envs         custom environment variables - may be {@code null}
     * @param waitFor      if we should wait for the command to finish
     * @return the commands output or {@code null} if not wait
     * @throws InterruptedException When the thread is interrupted
     */
    public static final String execute(File command, String[] args, boolean getErrOutput, File workingDir, String[] envs, boolean waitFor) throws InterruptedException {
        List<String> argList = new ArrayList<String>();
        // On Windows the command is run through "cmd.exe /C", so arguments are interpreted by the
        // shell.
        if (OSUtils.isWindows()) {
            argList.add("cmd.exe");
            argList.add("/C");
        }
        if (command.isAbsolute()) {
            argList.add(command.getAbsolutePath());
        } else {
            // A relative command keeps only its file name, so "bin/tool" runs "tool" as found on
            // the PATH.
            argList.add(command.getName());
        }
        if (args != null) {
            argList.addAll(Arrays.asList(args));
        }
        String[] cmdArray = argList.toArray(new String[argList.size()]);
        CommandResponse response = doRun(cmdArray, workingDir, envs, waitFor);
        if (waitFor && response != null) {
            // On a non-zero exit code stderr is returned instead of stdout, even when getErrOutput
            // is false, so callers cannot tell success from failure by the text alone.
            if (getErrOutput || response.getReturnCode() != 0) {
                return response.getErr();
            }
            return response.getOut();
        }
        return null;
    }

    /**
     * Executes a command directly. On windows this runs through {@code cmd.exe}, so the
     * args are subject to shell interpretation.
     * <p>
     * This does not make large effort to validate the command/args directly.
     *
     * @param command    the command to use, must not be {@code null} or empty
     * @param args       the command args - {@code null} allowed. Must not
     *                   contain {@code null} elements
     * @param workingDir the working dir to use - {@code null} allowed
     * @param envs       the environment varibles to use - {@code null} allowed
     * @param waitFor    if we should wait for the process to finish
     * @return the command response, or {@code null} if not waiting
     * @throws InterruptedException when interrupted
     */
    public static final CommandResponse rawExecute(File command, String[] args, File workingDir, String[] envs, boolean waitFor) throws InterruptedException {
        List<String> argList = new ArrayList<String>();
        if (OSUtils.isWindows()) {
            argList.add("cmd.exe");
            argList.add("/C");
        }
        // Unlike execute, the path is always made absolute here, so a relative command is resolved
        // against the current directory and not the PATH.
        argList.add(command.getAbsolutePath());
        if (args != null) {
            argList.addAll(Arrays.asList(args));
        }
        String[] cmdArray = argList.toArray(new String[argList.size()]);
        return doRun(cmdArray, workingDir, envs, waitFor);
    }

    /**
     * Get the Environment vars to use when running a sub process.
     *
     * <p>
     * This will get the existing FR environment and add/override with the given {@code toInsert}.
     *
     * @param toInsert variables to insert
     * @return a key, value array
     */
    public static final String[] getMergedEnv(Map<String,String> toInsert) {
        // Inserted variables are added after the existing ones. A duplicate key therefore appears
        // twice, and the later entry is the override.
        Map<String, String> env = System.getenv();
        List<String> envp = new ArrayList<String>();
        for (String key : env.keySet()) {
            envp.add(key + "=" + env.get(key));
        }
        if (toInsert != null) {
            for (String key : toInsert.keySet()) {
                envp.add(key + "=" + toInsert.get(key));
            }
        }
        return envp.toArray(new String[envp.size()]);
    }
}
