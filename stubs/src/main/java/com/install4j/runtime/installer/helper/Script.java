/*
 * Stand-in for the install4j runtime (com.install4j.runtime.installer.helper.Script), which no registry serves.
 * The base class of the compiled installer scripts (I4jScript_Internal_*): the host hands a script its parameters
 * (context first, then the action, screen or form component and its extras) and gets the wrapped result back.
 */
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Runs the script body; each script casts the parameters to the types of its hook.
     */
    protected abstract Object evaluate(Object[] args) throws Exception;

    /**
     * The host's way in: evaluates the script with the given parameters.
     */
    public final Object execute(Object... args) throws Exception {
        return evaluate(args);
    }
}
