package com.valbevan.fusionreactor.plugin.jvmti.trigger;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

public class MethodEntryTrigger implements ITrigger, ICell {

    @Expose private final String classname;
    @Expose private final String methodName;

    /**
     * Constructor for GSON, Never use this.
     */
    private MethodEntryTrigger() {
        classname = "";
        methodName = "";
    }

    public MethodEntryTrigger(String className, String methodName) {
        this.classname = className;
        this.methodName = methodName;
    }

    @Override
    public String getName() {
        return classname + "." + methodName;
    }

    @Override
    public String getPath() {
        // Every dot in the class name becomes an underscore, so com.a.B with run gives
        // com_a_B/run.
        return classname.replace(".", "_") + "/" + methodName;
    }

    @Override
    public String toString() {
        return "Method Entry " + classname + "." + methodName;
    }

    public String getClassname() {
        return classname;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object right) {
        if (right instanceof MethodEntryTrigger) {
            final MethodEntryTrigger rl = (MethodEntryTrigger) right;
            // Equality depends on the class name and the method name together, matching the two
            // values hashed below.
            return rl.classname.equals(this.classname) && rl.methodName.equals(this.methodName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + this.classname.hashCode();
        hash = 83 * hash + this.methodName.hashCode();
        return hash;
    }

    @Override
    public Cell getCell() {
        final StringBuilder nameStr = new StringBuilder();
        nameStr.append("Method Entry ");

        nameStr.append("<span class='traceClass'>");
        // Brackets are removed only for the class link. For com.a.B[], the link names com.a.B,
        // while the visible text keeps com.a.B[].
        final String decompileClass = Formatter.htmlEscape(classname.replace("[]", ""));
        final String escapedClassname = Formatter.htmlEscape(classname);
        nameStr
          .append("<a class='decompileLink' href='")
          .append(Link.reactorCommand("decompile", "&classname=" + decompileClass))
          .append("'>")
          .append(escapedClassname)
          .append("</a>");
        nameStr.append("</span>");

        nameStr.append(".<span class='traceMethod'>");
        final String escapedMethodName = Formatter.htmlEscape(methodName);

        // The method link carries both values as parameters. For com.a.B and run, the command
        // suffix is &classname=com.a.B&method=run, and the HTML-escaped method name is the link
        // text.
        nameStr
          .append("<a class='decompileLink' href='")
          .append(Link.reactorCommand("decompile",
            "&classname=" + escapedClassname + "&method=" + escapedMethodName))
          .append("'>")
          .append(escapedMethodName)
          .append("</a>");
        nameStr.append("</span>");
        return new Cell(nameStr.toString());
    }
}
