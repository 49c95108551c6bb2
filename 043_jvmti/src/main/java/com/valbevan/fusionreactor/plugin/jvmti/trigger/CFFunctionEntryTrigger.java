/*
 * Describes a watch point on entry to a named function inside a given file. The two exposed fields
 * are set once, through the public constructor or the private no-argument one used by GSON, and
 * they alone drive the name, path, equality and hash. The class name is not exposed. It is
 * resolved lazily from the file and function through CFUtils the first time getClassname is
 * called, and then kept on the instance.
 */
package com.valbevan.fusionreactor.plugin.jvmti.trigger;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;

import java.io.File;

public class CFFunctionEntryTrigger implements ITrigger {

    @Expose private final String filename;
    @Expose private final String functionName;

    private String classname;

    /**
     * Constructor for GSON, Never use this.
     */
    private CFFunctionEntryTrigger() {
        filename = "";
        functionName = "";
    }

    public CFFunctionEntryTrigger(String filename, String functionName) {
        this.filename = filename;
        this.functionName = functionName;
    }

    @Override
    public String getName() {
        return filename + "." + functionName;
    }

    @Override
    public String getPath() {
        // Every dot in the file name becomes an underscore, so app.cfm with function run gives
        // app_cfm/run.
        return filename.replace(".", "_") + "/" + functionName;
    }

    @Override
    public String toString() {
        return "CF Function Entry " + filename + "." + functionName;
    }

    public String getFilename() {
        return filename;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public boolean equals(Object right) {
        if (right instanceof CFFunctionEntryTrigger) {
            final CFFunctionEntryTrigger rl = (CFFunctionEntryTrigger) right;
            // Only the file name and the function name are compared. The lazily cached class name
            // plays no part, which keeps equals in step with hashCode.
            return rl.filename.equals(this.filename)
                && rl.functionName.equals(this.functionName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + this.filename.hashCode();
        hash = 83 * hash + this.functionName.hashCode();
        return hash;
    }

    public String getClassname() {
        // The class name is worked out on the first call and reused afterwards. If CFUtils returns
        // null, the lookup runs again on the next call.
        if (classname == null) {
            this.classname = CFUtils.getClassName(new File(filename), functionName);
        }

        return classname;
    }
}
