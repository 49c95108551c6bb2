package com.valbevan.fusionreactor.toolkit.executors;

/**
 * Response from running commands from {@link CommandExecutor#doRun(String[], java.io.File, String[], boolean)}.
 * <p>
 * This class provides storage for the response from calling a sub process.
 */
public class CommandResponse {

    /**
     * This class is immutable, and out or err can be null when the runner never got as far as
     * starting the process.
     */
    private final int rtn;
    private final String out;
    private final String err;

    /**
     * Create a new response.
     *
     * @param rtn the return code for the subprocess
     * @param out the output from the subprocess
     * @param err the error output from the subprocess. May be {@code null}
     */
    public CommandResponse(int rtn, String out, String err) {
        this.rtn = rtn;
        this.out = out;
        this.err = err;
    }

    /**
     * Get the error output if there is any.
     *
     * @return the error output from the process, may be {@code null}
     */
    public String getErr() {
        return err;
    }

    /**
     * Get the output of the process, may be {@code null}
     *
     * @return the output from the process
     */
    public String getOut() {
        return out;
    }

    /**
     * Get the return code from the process.
     *
     * @return the return code
     */
    public int getReturnCode() {
        return rtn;
    }
}
